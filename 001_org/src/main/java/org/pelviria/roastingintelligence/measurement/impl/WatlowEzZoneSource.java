/*
 * Reads temperatures and a gas setting from a serial Modbus RTU controller, and writes the gas
 * setting back. open connects and reads the controller's unit code once. configure decides which
 * named channels map to which float register, and getValues and setValue then use those mappings
 * on the shared connection. Both getValues and setValue are synchronized on the instance, so a
 * read pass and a write never interleave on the serial line. Failures are logged rather than
 * thrown.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.ModbusIOException;
import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.modbus.FloatRegisterRead;
import org.pelviria.roastingintelligence.util.modbus.FloatRegisterWrite;

public class WatlowEzZoneSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

	private static final Log log = LogFactory.getLog(WatlowEzZoneSource.class);

	/**
	 * Unit code the controller reports when its temperature registers hold Celsius; any other code
	 * leaves readings unconverted.
	 */
	private static final int COMM_UNIT_CELSIUS = 15;

	/**
	 * Maps each channel name to its register address. Exhaust and environmental temperature share
	 * register 360, so configure keeps at most one of them.
	 */
	private static final Map<String, Integer> SUPPORTED_MEASUREMENTS = new HashMap<String, Integer>();

	private final Map<String, Integer> configuredValues = new HashMap<String, Integer>();
	private final SerialConnection connection;
	private int commUnit;

	static {
		SUPPORTED_MEASUREMENTS.put("beanTemperature", 450);
		SUPPORTED_MEASUREMENTS.put("exhaustTemperature", 360);
		SUPPORTED_MEASUREMENTS.put("environmentalTemperature", 360);
		SUPPORTED_MEASUREMENTS.put("gasControl", 2642);
	}
	
	
	public WatlowEzZoneSource(WatlowEzZoneSourceFactory factory, SerialParameters parameters) {
		super(factory);
		connection = new SerialConnection(parameters);
	}

	@Override
	public void open() {
		try {
			connection.open();
			connection.setTimeout(300);

			// commUnit is set before listeners are notified. If any step throws, the connection is
			// closed and no status event fires.
			commUnit = determineCommUnit();

			fireStatusChanged();
		} catch (Exception ex) {
			connection.close();
			log.error("Error opening serial Modbus RTU connection", ex);
		}
	}

	private int determineCommUnit() throws ModbusIOException,
			ModbusSlaveException, ModbusException {
		ModbusSerialTransaction transaction = new ModbusSerialTransaction(connection);
		transaction.setRetries(1);
		// Reads one input register at address 2970 from unit 1; getValues compares its value with
		// COMM_UNIT_CELSIUS.
		ModbusRequest request = new ReadInputRegistersRequest(2970, 1);
		request.setUnitID(1);
		request.setHeadless();
		transaction.setRequest(request);
		transaction.execute();
		ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
		return response.getRegisterValue(0);
	}

	@Override
	public boolean isReady() {
		return connection.isOpen();
	}

	@Override
	public void configure(Collection<Channel> channels) {
		configuredValues.clear();
		for (Channel channel : channels) {
			if (SUPPORTED_MEASUREMENTS.containsKey(channel.getName())) {
				int register = SUPPORTED_MEASUREMENTS.get(channel.getName());
				// The first channel to claim a register wins: given exhaustTemperature and then
				// environmentalTemperature, only exhaustTemperature is mapped and the second is
				// warned about.
				if (configuredValues.values().contains(register)) {
					log.warn("Two measures would write to the same register. Ignored value: " + channel.getName());
				} else {
					configuredValues.put(channel.getName(), register);
				}
			} else {
				log.warn("Measure not supported by Watlow source: " + channel.getName());
			}
		}	
	}

	@Override
	public Double getValue(String channelName) {
		// Runs a full read pass over every configured register and picks one entry. An unknown
		// name or a failed pass gives null.
		return getValues().get(channelName);
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}
		try {
			ModbusSerialTransaction transaction = new ModbusSerialTransaction(connection);
			transaction.setRetries(1);
			
			Map<String, Double> temperatureValues = new LinkedHashMap<String, Double>();
			for (Map.Entry<String, Integer> entry : configuredValues.entrySet()) {
				double valueRead = new FloatRegisterRead(entry.getValue()).execute(transaction);

				String measureName = entry.getKey();
				// gasControl is a percentage and is never converted. Temperatures go through the
				// unit call only when the controller reported code 15, so values match the
				// Fahrenheit unit the factory declares.
				if (!"gasControl".equals(measureName) 
						&& commUnit == COMM_UNIT_CELSIUS) {
					// konvertiere Temperaturen -> Controller hat die Rueckgabe in Celsius
					valueRead = Unit.FAHRENHEIT.from(BigDecimal.valueOf(valueRead), Unit.CELSIUS).doubleValue();
				}

				temperatureValues.put(entry.getKey(), valueRead);
			}
			return temperatureValues;
		} catch (Exception ex) {
			log.error("Error processing Modbus request", ex);
			if (!connection.isOpen()) {
				fireStatusChanged();
			}
			return Collections.emptyMap();
		}
	}

	@Override
	public void close() throws IOException {
		connection.close();
	}

	@Override
	public Double getMinValue(String field) {
		// Only gasControl has bounds, 0 to 100; every other field gets null, meaning no bound.
		if ("gasControl".equals(field)) {
			return 0d;
		}
		return null;
	}

	@Override
	public Double getMaxValue(String field) {
		if ("gasControl".equals(field)) {
			return 100d;
		}
		return null;
	}

	@Override
	public synchronized void setValue(String field, Double value) {
		if (!isReady()) {
			return;
		}
		if (!configuredValues.containsKey(field)) {
			log.error("Value '" + field + "' was not configured to be used");
			return;
		}
		int register;
		try {
			register = configuredValues.get(field);
			// Rounds to one decimal before writing as a float, e.g. 42.37 -> 423.7 -> 424 -> 42.4.
			// A null value fails the unboxing here and ends in the logged catch branch.
			float rounded = (float) (Math.round(value * 10) / 10f);
			new FloatRegisterWrite(register, rounded).execute(connection);
		} catch (Exception ex) {
			log.error("Value for '" + field + "' could not be written", ex);
			if (!connection.isOpen()) {
				fireStatusChanged();
			}
		} 
	}

	@Override
	public Set<String> getConfiguredChannels() {
		// Returns the live key view of configuredValues, so it changes with the next configure
		// call.
		return configuredValues.keySet();
	}
}
