/*
 * Reads the bean temperature and gas output of a serial Modbus RTU controller and writes the gas
 * setting back. configure picks the supported measure names and their float register addresses.
 * getValues then reads each picked register in order within one transaction, and setValue writes
 * gas to a separate register. open must succeed first: reads and writes do nothing while the
 * connection is closed, and a failure that leaves it closed fires a status change.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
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

/**
 * Serial Modbus RTU source for the Eurotherm EPC3008 controller of the machine. Values are read
 * and written as IEEE floats in the controller's floating point region, where a parameter at
 * address n lies at 0x8000 + 2n: the process value (address 1) is the bean temperature, the
 * working output (address 4) the gas setting, and gas is written to the manual output (address 3).
 * Temperatures come in the controller's display unit.
 */
public class SanFranciscanEurothermSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

	private static final Log log = LogFactory.getLog(SanFranciscanEurothermSource.class);

	/**
	 * Each parameter takes two 16-bit registers holding one float, hence the stride of 2: address
	 * 1 is 0x8002, 3 is 0x8006 and 4 is 0x8008.
	 */
	private static final int FLOAT_REGION = 0x8000;
	private static final int PROCESS_VALUE = FLOAT_REGION + 2 * 1;
	private static final int MANUAL_OUTPUT = FLOAT_REGION + 2 * 3;
	private static final int WORKING_OUTPUT = FLOAT_REGION + 2 * 4;

	/**
	 * Measure names this source can read, mapped to their register; gasControl reads the working
	 * output, while setValue writes the manual output.
	 */
	private static final Map<String, Integer> SUPPORTED_MEASUREMENTS = new HashMap<String, Integer>();

	static {
		SUPPORTED_MEASUREMENTS.put("beanTemperature", PROCESS_VALUE);
		SUPPORTED_MEASUREMENTS.put("gasControl", WORKING_OUTPUT);
	}

	/**
	 * Channels picked by configure, kept in their given order, which is also the read order in
	 * getValues.
	 */
	private final Map<String, Integer> configuredValues = new LinkedHashMap<String, Integer>();
	private final SerialConnection connection;

	public SanFranciscanEurothermSource(WatlowEzZoneSourceFactory factory, SerialParameters parameters) {
		super(factory);
		connection = new SerialConnection(parameters);
	}

	@Override
	public void open() {
		// Failure at any step closes the connection so isReady stays false; the error is logged,
		// not thrown.
		try {
			connection.open();
			connection.setTimeout(300);
			fireStatusChanged();
		} catch (Exception ex) {
			connection.close();
			log.error("Error opening serial Modbus RTU connection", ex);
		}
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
				configuredValues.put(channel.getName(), SUPPORTED_MEASUREMENTS.get(channel.getName()));
			} else {
				log.warn("Measure not supported by Eurotherm source: " + channel.getName());
			}
		}
	}

	@Override
	public Double getValue(String channelName) {
		// Each single lookup does a full read of every configured register.
		return getValues().get(channelName);
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}
		try {
			// A fresh transaction for each poll, with one retry per request.
			ModbusSerialTransaction transaction = new ModbusSerialTransaction(connection);
			transaction.setRetries(1);

			Map<String, Double> values = new LinkedHashMap<String, Double>();
			for (Map.Entry<String, Integer> entry : configuredValues.entrySet()) {
				// A failure on any register drops the values already read, so a poll returns
				// either all configured values or none.
				double valueRead = new FloatRegisterRead(entry.getValue()).execute(transaction);
				values.put(entry.getKey(), valueRead);
			}
			return values;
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
		// Only gasControl can be written, and only after configure has picked it.
		if (!"gasControl".equals(field) || !configuredValues.containsKey(field)) {
			log.error("Value '" + field + "' was not configured to be used");
			return;
		}
		try {
			// one decimal, like the controller shows it
			float rounded = (float) (Math.round(value * 10) / 10f);
			// The value is rounded to one decimal before the write: 42.37 becomes 42.4. A null
			// value fails inside the try and is logged.
			new FloatRegisterWrite(MANUAL_OUTPUT, rounded).execute(connection);
		} catch (Exception ex) {
			log.error("Value for '" + field + "' could not be written", ex);
			if (!connection.isOpen()) {
				fireStatusChanged();
			}
		}
	}

	@Override
	public Set<String> getConfiguredChannels() {
		// This is the live key view of configuredValues, so it changes with the next configure.
		return configuredValues.keySet();
	}
}
