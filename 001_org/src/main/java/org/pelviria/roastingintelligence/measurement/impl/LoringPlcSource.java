/*
 * Polls a Loring roaster's PLC over Modbus TCP and decodes BCD-encoded registers into bean, inlet,
 * stack and return temperatures and gas. open() connects and, when auto-start is on, probes a
 * fixed set of inputs and coils only to log which ones answer. While auto-start is enabled, each
 * getValues() call first reads the roasting bit and signals the registered AutoStartListener when
 * it changes. The bit is a coil on V1 machines and a discrete input on V2. The call then reads one
 * register block. settingsChanged() switches auto-start on or off, and a failed poll closes the
 * connection and notifies status listeners.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadCoilsRequest;
import com.ghgande.j2mod.modbus.msg.ReadCoilsResponse;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.AutoStartSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * {@link MeasurementSource} implementation for Loring Coffee Roasters 
 * with a Modbus networked PLC.
 */
public class LoringPlcSource extends AbstractMeasurementSource implements AutoStartSource, SettingsListener {

	private static final Log _log = LogFactory.getLog(LoringPlcSource.class);
	private static final int MODBUS_INPUT_OFFSET = 2048;
	/**
	 * Coil address read on V1 machines; getRoastingModeV1 requests three coils starting one below
	 * it and takes the middle one, which is this address.
	 */
	private static final int ROASTING_BIT_V1 = 5123;
	/**
	 * Discrete input address read on V2 machines, fetched the same way through getRoastingModeV2.
	 */
	private static final int ROASTING_BIT_V2 = 284;
	final private TCPMasterConnection _connection;
	/**
	 * Last roasting state seen by getValues; comparing each new reading with it turns the bit's
	 * level into separate start and stop events.
	 */
	private boolean _roastingMode = false;
	/**
	 * Fixed in the constructor from the machine version: true reads the V1 coil, false the V2
	 * discrete input.
	 */
	private boolean _roastingBitV1 = false;
	/**
	 * False until settingsChanged reports the preference, so neither the probes in open() nor the
	 * roasting bit checks run before then.
	 */
	private boolean _autoStartEnabled = false;
	private AutoStartListener _roastingStartListener;

	/**
	 * Constructor
	 * 
	 * @param factory The factory which created this source.
	 */
	public LoringPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress,
			LoringPlcSourceFactory.LoringVersion version) {
		// 502 is the standard Modbus TCP port.
		this(factory, ipAddress, 502, version);
	}

	/**
	 * Constructor
	 * 
	 * @param factory The factory which created this source.
	 */
	public LoringPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port,
			LoringPlcSourceFactory.LoringVersion version) {
		super(factory);
		switch (version) {
		case V1:
			_roastingBitV1 = true;
			break;
		case V2:
			_roastingBitV1 = false;
			break;
		default:
			_roastingBitV1 = false;
		}

		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port);
		// j2mod takes this timeout in milliseconds, so each attempt waits up to 300 ms for the PLC
		// to answer.
		_connection.setTimeout(300);
	}

	@Override
	public void open() {
		try {
			_connection.connect();
			// Listeners learn of the new connection before the optional probes run.
			fireStatusChanged();

			if (!_autoStartEnabled)
				return; // no auto-start requested
			
			// The probes below only log whether each address answers; nothing is stored and
			// polling is unaffected. Each has its own catch, so one rejected address does not stop
			// the rest.
			ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			transaction.setRetries(1);

			ModbusRequest request;
			try {
				request = new ReadInputDiscretesRequest(1023, 1);
				transaction.setRequest(request);
				transaction.execute();
				_log.info("Testing Input 1023 succeeded");
			} catch (ModbusException ex) {
				_log.info("Testing Input 1023 failed: ", ex);
			}

			try {
				request = new ReadInputDiscretesRequest(1024, 1);
				transaction.setRequest(request);
				transaction.execute();
				_log.info("Testing Input 1024 succeeded");
			} catch (ModbusException ex) {
				_log.info("Testing Input 1024 failed: ", ex);
			}

			try {
				request = new ReadInputDiscretesRequest(3071, 1);
				transaction.setRequest(request);
				transaction.execute();
				_log.info(String.format("Testing Input %d succeeded", 3071));
			} catch (ModbusException ex) {
				_log.info(String.format("Testing Input %d failed", 3071), ex);
			}

			try {
				request = new ReadInputDiscretesRequest(3072, 1);
				transaction.setRequest(request);
				transaction.execute();
				_log.info(String.format("Testing Input %d succeeded", 3072));
			} catch (ModbusException ex) {
				_log.info(String.format("Testing Input %d failed", 3072), ex);
			}

			try {
				request = new ReadInputDiscretesRequest(284, 1);
				transaction.setRequest(request);
				transaction.execute();
				_log.info(String.format("Testing Input %d succeeded", 284));
			} catch (ModbusException ex) {
				_log.info(String.format("Testing Input %d failed", 284), ex);
			}

			try {
				request = new ReadInputDiscretesRequest(285, 1);
				transaction.setRequest(request);
				transaction.execute();
				_log.info(String.format("Testing Input %d succeeded", 285));
			} catch (ModbusException ex) {
				_log.info(String.format("Testing Input %d failed", 285), ex);
			}

			try {
				request = new ReadInputDiscretesRequest(2332, 1);
				transaction.setRequest(request);
				transaction.execute();
				_log.info(String.format("Testing Input %d succeeded", 2332));
			} catch (ModbusException ex) {
				_log.info(String.format("Testing Input %d failed", 2332), ex);
			}

			try {
				request = new ReadInputDiscretesRequest(2333, 1);
				transaction.setRequest(request);
				transaction.execute();
				_log.info(String.format("Testing Input %d succeeded", 2333));
			} catch (ModbusException ex) {
				_log.info(String.format("Testing Input %d failed", 2333), ex);
			}

			try {
				request = new ReadCoilsRequest(5123, 1);
				transaction.setRequest(request);
				transaction.execute();
				_log.info(String.format("Testing Coil %d succeeded", 5123));
			} catch (ModbusException ex) {
				_log.info(String.format("Testing Coil %d failed", 5123), ex);
			}

			try {
				request = new ReadCoilsRequest(5124, 1);
				transaction.setRequest(request);
				transaction.execute();
				_log.info(String.format("Testing Coil %d succeeded", 5124));
			} catch (ModbusException ex) {
				_log.info(String.format("Testing Coil %d failed", 5124), ex);
			}
		} catch (Exception ex) {
			// Connection failures and any other exception end up here and are only logged, so
			// open() never throws; callers learn of the failure through isReady().
			_log.error("Error opening Modbus connection", ex);
		}
	}

	@Override
	public boolean isReady() {
		return _connection.isConnected();
	}

	@Override
	public void configure(Collection<Channel> channels) {
		// nothing
	}

	@Override
	public Double getValue(String channelName) {
		// Each call runs a full poll, the roasting bit check included, and picks one entry;
		// unknown names and the empty map returned on failure both give null.
		return getValues().get(channelName);
	}

	/**
	 * Decodes eight packed 4-bit decimal digits, least significant first: 0x00001234 gives 4 +
	 * 3*10 + 2*100 + 1*1000 = 1234. A nibble above 9 throws IllegalArgumentException, which
	 * getValues handles like any other failed read.
	 */
	private int decodeBcd(int bcd) {
		int shift = 0;
		int factor = 1;
		int decimal = 0;
		for (int i = 0; i < 8; i++) {
			int bcdDigit = (bcd >>> shift) & 0xF;

			if (bcdDigit > 9) {
				throw new IllegalArgumentException(String.format("Invalid BCD digit %d: 0x%s", i,
						StringUtils.leftPad(Integer.toHexString(bcd), 8, "0")));
			}
			decimal = decimal + (bcdDigit * factor);

			shift += 4;
			factor *= 10;
		}
		return decimal;
	}

	/**
	 * Get BCD-Encoded short integer (16bit) from response.
	 */
	private int getWord(ReadMultipleRegistersResponse response, int index) {
		// A 16-bit register leaves the upper four nibbles zero, so at most four digits contribute.
		return decodeBcd(response.getRegisterValue(index));
	}

	/**
	 * Get BCD-Encoded int(32bit) from response
	 */
	private int getDoubleWord(ReadMultipleRegistersResponse response, int index) {
		// we have to decode values here as well...
		int lower = response.getRegisterValue(index);
		// The low-order digits sit in the first register: registers 0x0123 and 0x0001 combine to
		// 0x00010123, which decodes to 10123.
		int higher = response.getRegisterValue(index + 1);
		return decodeBcd(higher << 16 | lower);
	}

	private boolean getRoastingModeV2(ModbusTCPTransaction transaction) throws ModbusException {
		// Reads addresses 283 to 285, so index 1 of the response is address 284.
		ReadInputDiscretesRequest discreteRequest = new ReadInputDiscretesRequest(ROASTING_BIT_V2 - 1, 3);
		transaction.setRequest(discreteRequest);
		transaction.execute();
		ReadInputDiscretesResponse discreteResponse = (ReadInputDiscretesResponse) transaction.getResponse();
		_log.debug("Roasting Bit V2: " + discreteResponse.getDiscretes().toString());
		return discreteResponse.getDiscreteStatus(1);
	}

	private boolean getRoastingModeV1(ModbusTCPTransaction transaction) throws ModbusException {
		// Reads coils 5122 to 5124, so index 1 of the response is coil 5123.
		ReadCoilsRequest coilRequest = new ReadCoilsRequest(ROASTING_BIT_V1 - 1, 3);
		transaction.setRequest(coilRequest);
		transaction.execute();
		ReadCoilsResponse coilResponse = (ReadCoilsResponse) transaction.getResponse();
		_log.debug("Roasting Bit V1: " + coilResponse.getCoils().toString());
		return coilResponse.getCoilStatus(1);
	}

	/**
	 * Synchronized so concurrent polls do not interleave transactions on the shared connection or
	 * race on _roastingMode.
	 */
	@Override
	public synchronized Map<String, Double> getValues() {
		if (!isReady()) {
			// Without a connection the PLC is not contacted at all.
			return Collections.emptyMap();
		}
		try {
			ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			transaction.setRetries(1);

			if (_autoStartEnabled) { // check for roasting mode
				// Starts from the previous state, so a failed bit read produces no start or stop
				// event.
				boolean roastingBit = _roastingMode;

				try {
					roastingBit = _roastingBitV1 ? getRoastingModeV1(transaction) : getRoastingModeV2(transaction);
				} catch (ModbusException e) {

					if (_log.isDebugEnabled()) { // in debug output stack trace
						_log.error("Error reading roasting bit " + (_roastingBitV1 ? "V1" : "V2"), e);
					} else { // otherwise just message
						_log.error("Error reading roasting bit " + (_roastingBitV1 ? "V1" : "V2"));
					}
				}

				// Only transitions fire: false to true calls autoStart, true to false calls
				// autoStop, and an unchanged bit calls neither.
				if (roastingBit && !_roastingMode) {
					_roastingStartListener.autoStart();
				} else if (!roastingBit && _roastingMode) {
					_roastingStartListener.autoStop();
				}
				_roastingMode = roastingBit;
			}

			// One 13-register block from 0x300: double words at indices 0, 2, 4 and 6 hold the
			// four temperatures, and the single word at index 10 holds gas; the remaining
			// registers are read but not used.
			ModbusRequest request = new ReadMultipleRegistersRequest(0x300, 13);
			transaction.setRequest(request);

			transaction.execute();
			ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

			Map<String, Double> temperatureValues = new LinkedHashMap<String, Double>();
			// Temperatures arrive in tenths of a degree, so a decoded 4125 becomes 412.5.
			temperatureValues.put("beanTemperature", getDoubleWord(response, 0) / 10.0);
			temperatureValues.put("inletTemperature", getDoubleWord(response, 2) / 10.0);
			temperatureValues.put("stackTemperature", getDoubleWord(response, 4) / 10.0);
			temperatureValues.put("returnTemperature", getDoubleWord(response, 6) / 10.0);
			temperatureValues.put("gas", (double)getWord(response, 10));
			return temperatureValues;
		} catch (Exception ex) {
			_log.error("Error processing Modbus request", ex);
			// Any failure, BCD decoding errors included, closes the connection and notifies status
			// listeners, and any values read so far are discarded.
			_connection.close();
			fireStatusChanged();
			return Collections.emptyMap();
		}
	}

	@Override
	public void close() throws IOException {
		_connection.close();
	}

	@Override
	public void addRoastingStartListener(AutoStartListener roastingListener) {
		_roastingStartListener = roastingListener;
	}

	@Override
	public void settingsChanged(AppModel appModel) {
		// The new flag takes effect at the next open() or poll.
		_autoStartEnabled = appModel.getPreferences().isAutoStartEnabled();
	}

}
