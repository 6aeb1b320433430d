/*
 * Reads and writes a roaster controller over Modbus TCP. getValues reads one block of holding
 * registers in a single transaction and maps fixed offsets to named measures. setValue writes a
 * single register for either of the two control fields and checks the echoed value. The connection
 * is opened by open, or by setValue when it finds the connection closed. A failed read closes the
 * connection and notifies listeners, and getValues itself never reconnects.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class RceSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

	private static final Log _log = LogFactory.getLog(RceSource.class);

	private static final int UNIT_ID = 0x01; // default unit identifier
	private static final int BEAN_TEMPERATURE_REGISTER = 0x6000;
	private static final int EXHAUST_TEMPERATURE_REGISTER = 0x6001;
	private static final int GAS_REGISTER = 0x6002;
	private static final int GAS_CONTROL_REGISTER = 0x600e;
	private static final int AIRFLOW_REGISTER = 0x600f;
	private static final int DRUM_SPEED_REGISTER = 0x6010;

	/**
	 * Retry count given to each Modbus transaction.
	 */
	private static final int MODBUS_TCP_RETRIES = 1;

	private final TCPMasterConnection _connection;
	/**
	 * Names from the last configure call, in channel order; empty until configure runs.
	 */
	private Set<String> _channelNames = Collections.emptySet();

	public RceSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
		this(factory, ipAddress, Modbus.DEFAULT_PORT);
	}

	public RceSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
		super(factory);

		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port);
		// Timeout in milliseconds for this connection.
		_connection.setTimeout(300);
	}

	@Override
	public void open() {
		_log.info("Open connection");

		try {
			// Listeners are told only on success. On failure the error is logged and the
			// connection stays closed, which isReady reports.
			_connection.connect();
			fireStatusChanged();
		} catch (Exception ex) {
			_log.error("Error opening Modbus connection", ex);
		}
	}

	@Override
	public boolean isReady() {
		return _connection.isConnected();
	}

	@Override
	public void configure(Collection<Channel> channels) {
		// Each call replaces the previous set rather than adding to it.
		_channelNames = new LinkedHashSet<>();

		for (Channel channel : channels) {
			_channelNames.add(channel.getName());
		}
	}

	@Override
	public Double getValue(String channelName) {
		// Every call performs a full register read, so reading several channels this way costs one
		// Modbus round trip each. Unknown names or a failed read give null.
		return getValues().get(channelName);
	}

	public double getTemperature(int value) {
		// Registers hold tenths of a degree: 2155 becomes 215.5.
		return (double) value / 10.0;
	}

	@Override
	public Map<String, Double> getValues() {
		// When disconnected, an empty map is returned without trying to reconnect.
		if (!isReady()) {
			return Collections.emptyMap();
		}
		
		try {
			ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			transaction.setRetries(MODBUS_TCP_RETRIES);

			// Reads 17 consecutive registers starting at the bean temperature address, so index n
			// is address 0x6000 + n. Index 14 is 0x600e (gas control), 15 is 0x600f (airflow) and
			// 16 is 0x6010 (drum speed). Changing a register constant means matching this count
			// and the indexes below.
			ModbusRequest request = new ReadMultipleRegistersRequest(BEAN_TEMPERATURE_REGISTER, 17);
			request.setUnitID(UNIT_ID);
			transaction.setRequest(request);
			transaction.execute();

			ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

			Map<String, Double> values = new LinkedHashMap<>();
			values.put("beanTemperature", getTemperature(response.getRegisterValue(0)));
			values.put("exhaustTemperature", getTemperature(response.getRegisterValue(1)));
			values.put("gas", (double)response.getRegisterValue(2));
			values.put("gasControl", (double)response.getRegisterValue(14));
			// The airflow register is also the write target for airflowControl, so its value is
			// reported under both names.
			Double airflow = (double)response.getRegisterValue(15);
			values.put("airflow", airflow);
			values.put("airflowControl", airflow);
			values.put("drumSpeed", (double)response.getRegisterValue(16));

			return values;
		} catch (Exception ex) {
			_log.error("Error processing Modbus request", ex);
			// Closing marks the source not ready, so later getValues calls return empty maps until
			// something reopens the connection.
			IOUtils.closeQuietly(this);
			fireStatusChanged();
			return Collections.emptyMap();
		}
	}

	@Override
	public synchronized void setValue(String field, Double value) {
		if (!"gasControl".equals(field) && !"airflowControl".equals(field)) {
			throw new IllegalArgumentException(String.format("Field not %s supported!", field));
		}
		
		// Unlike getValues, a write tries once to reconnect; if that fails, the value is dropped
		// with a logged error.
		if (!isReady()) {
			open();
			
			if (!isReady()) {
				_log.error(String.format("Failed to write %s value because connecting failed", field));
				return;
			}
		}

		try {
			_log.debug(String.format("Write %s value: %f", field, value));
			
			ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			transaction.setRetries(MODBUS_TCP_RETRIES);

			// The fractional part is dropped: 42.7 is written as 42.
			int newValue =  value.intValue();
			int writeRegister = "gasControl".equals(field) ? GAS_CONTROL_REGISTER : AIRFLOW_REGISTER;
			WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(writeRegister, new SimpleRegister(newValue));
			request.setUnitID(UNIT_ID);
			transaction.setRequest(request);
			transaction.execute();

			WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();

			// The write response echoes the register value. A mismatch is thrown here and logged
			// by the catch below, so callers never see an exception.
			if (response.getRegisterValue() != newValue) {
				throw new IOException(String.format("Error writing %s value", field));
			}
		} catch (Exception ex) {
			_log.error("Error writing to PLC", ex);
		} 
	}

	@Override
	public void close() throws IOException {
		_log.info("Close connection");
		_connection.close();
	}

	@Override
	public Double getMinValue(String field) {
		// The 0 to 100 range applies only to the two writable control fields; every other field
		// gets null.
		return "gasControl".equals(field) || "airflowControl".equals(field) ? 0.0 : null;
	}

	@Override
	public Double getMaxValue(String field) {
		return "gasControl".equals(field) || "airflowControl".equals(field) ? 100.0 : null;
	}

	@Override
	public Set<String> getConfiguredChannels() {
		return _channelNames;
	}

}
