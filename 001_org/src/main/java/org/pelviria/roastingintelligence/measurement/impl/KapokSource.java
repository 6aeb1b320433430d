/*
 * Polls temperature controllers on a single serial Modbus RTU line. It sends one request per
 * configured unit and addresses each unit by its Modbus unit ID. The unit map from
 * KapokSourceFactory links channel names to ControllerUnit objects, and this class updates their
 * enabled flag and retry counter. open re-enables every unit, configure selects the units for the
 * active channels, and getValues skips units that are set to disable on error and are no longer
 * enabled. open, configure and getValues all synchronize on the source, so a poll never runs while
 * the unit list is changing.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.KapokSourceFactory.ControllerUnit;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * MeasurementSource that reads from a PLC connected using Modbus RTU over a serial connection.
 *
 * @see KapokSourceFactory
 */
public class KapokSource extends AbstractMeasurementSource {
	private static final Log _log = LogFactory.getLog(KapokSource.class);

	/**
	 * Delay in milliseconds that j2mod waits between serial transactions.
	 */
	private static final int TRANS_DELAY = 50;
	/**
	 * Initial read timeout in milliseconds. configure replaces it once at least one channel
	 * matches a unit.
	 */
	private static final int READ_TIMEOUT = 500;

	private static final int TEMPERATURE_REGISTER = 0x4700;

	private final SerialConnection _connection;
	/**
	 * Units are kept in the order of the channels passed to configure, which sets the order in
	 * which requests go out on the bus.
	 */
	private final List<ControllerUnit> _channels = new ArrayList<ControllerUnit>();
	private final Map<String, ControllerUnit> _unitIds;

	public KapokSource(MeasurementSourceFactory factory, SerialParameters parameters,
			Map<String, KapokSourceFactory.ControllerUnit> unitIds) {
		super(factory);
		_connection = new SerialConnection(parameters);
		_connection.setTimeout(READ_TIMEOUT);
		_unitIds = unitIds;
	}

	@Override
	public synchronized void open() {
		try {
			_log.info("Open port " + _connection.getDescriptivePortName());
			_connection.open();
			fireStatusChanged();
			// Every successful open re-enables all units and resets their retry counters. Units
			// disabled during an earlier session are therefore tried again after a reconnect. If
			// the port fails to open, this loop does not run.
			for (ControllerUnit unit : _unitIds.values()) {
				unit.setEnabled(true);
				unit.resetRetriesBeforeDisable();
			}
		} catch (Exception ex) {
			// Closing after a failed open releases a partially opened port and keeps isReady
			// false.
			_connection.close();
			_log.error("Error opening serial Modbus RTU connection", ex);
		}
	}

	@Override
	public boolean isReady() {
		return _connection.isOpen();
	}

	@Override
	public synchronized void configure(Collection<Channel> channels) {
		_channels.clear();
		for (Channel channel : channels) {
			ControllerUnit unit = _unitIds.get(channel.getName());
			if (unit != null) {
				_channels.add(unit);
			}
		}
		if (_channels.size() > 0) {
			// Splits 900 ms across the polled units using integer division: 3 units get 300 ms
			// each, and 7 units get 128 ms each. An empty match keeps the previous timeout.
			_connection.setTimeout(900 / _channels.size());
		}
	}

	@Override
	public Double getValue(String channelName) {
		// Each call polls every configured unit before returning one entry.
		return getValues().get(channelName);
	}

	private Double getDoubleValue(int value) {
		// Controllers report tenths, so a raw register value of 253 becomes 25.3.
		return value / 10.0;
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}
		ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
		transaction.setRetries(1);
		transaction.setTransDelayMS(TRANS_DELAY);
		Map<String, Double> temperatureValues = new LinkedHashMap<String, Double>();
		for (ControllerUnit unit : _channels) {
			if (unit.isDisableOnError() && !unit.isEnabled()) {
				continue;
			}
			try {
				// Reads a single register at TEMPERATURE_REGISTER from each unit.
				ModbusRequest request = new ReadMultipleRegistersRequest(TEMPERATURE_REGISTER, 1);
				request.setUnitID(unit.getUnitID());
				// Marks the request as headless, since serial RTU framing carries no TCP header.
				request.setHeadless();

				transaction.setRequest(request);
				transaction.execute();
				// A successful read resets the counter, so only consecutive failures move a unit
				// toward being disabled.
				unit.resetRetriesBeforeDisable();

				ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
				temperatureValues.put(unit.getName(), getDoubleValue(response.getRegisterValue(0)));
			} catch (Exception ex) {
				_log.error(String.format("Error processing Modbus request (unit %d)", unit.getUnitID()), ex);
				// A status event fires here only if the failure left the port closed.
				if (!_connection.isOpen()) {
					fireStatusChanged();
				}
				if (unit.isDisableOnError()) {
					// Each failure of a unit that disables on error lowers its retry count. Once
					// isEnabled reports false, the unit is logged and skipped by later polls until
					// open re-enables it.
					unit.setRetriesBeforeDisable(unit.getRetriesBeforeDisable() - 1);
					if (!unit.isEnabled()) {
						_log.info(String.format("Disabling unit %d", unit.getUnitID()), ex);
					}
				}
			}
		}
		// If no unit produced a value, the port is closed and a status change is fired, so isReady
		// becomes false. This includes the cases of no configured units and of every unit being
		// disabled.
		if (temperatureValues.isEmpty()) {
			IOUtils.closeQuietly(this);
			fireStatusChanged();
		}
		return temperatureValues;
	}

	@Override
	public void close() throws IOException {
		_log.info("Close port");
		_connection.close();
	}

}
