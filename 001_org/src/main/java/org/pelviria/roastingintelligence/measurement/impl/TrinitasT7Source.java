/*
 * Reads temperatures, airflow and gas from a Trinitas T7 over serial Modbus RTU. The constructor
 * fixes the line settings at 9600 baud, 8 data bits, no parity and one stop bit; open opens the
 * port, and each getValues call sends a single request for four registers to unit 3. When a read
 * fails and the port is found closed, the source closes itself and notifies listeners.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.fazecast.jSerialComm.SerialPort;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class TrinitasT7Source extends AbstractMeasurementSource {
	private static final Log _log = LogFactory.getLog(TrinitasT7Source.class);
	
	/**
	 * Passed to each transaction, so a failed request is attempted again before the exception
	 * reaches getValues.
	 */
	private static final int MODBUS_RETRIES = 2;

	private final SerialConnection _connection;
	
	public TrinitasT7Source(MeasurementSourceFactory factory, String serialPortName) {
		super(factory);
		SerialParameters params = new SerialParameters();
		params.setPortName(serialPortName);
		params.setBaudRate(9600);
		params.setDatabits(8);
		params.setParity(SerialPort.NO_PARITY);
		params.setStopbits(SerialPort.ONE_STOP_BIT);
		params.setEncoding("rtu");
		params.setEcho(false);
		_connection = new SerialConnection(params);
		_connection.setTimeout(300);
	}
	
	@Override
	public void open() {
		try {
			_log.info("Open port " + _connection.getDescriptivePortName());
			_connection.open();
			fireStatusChanged();
		} catch (Exception ex) {
			// Closes the port after a failed open so isReady reports false and a later open can
			// start over.
			_connection.close(); 
			_log.error("Error opening serial Modbus RTU connection", ex);
		}
	}
	
	@Override
	public boolean isReady() {
		return _connection.isOpen();
	}
	
	@Override
	public void configure(Collection<Channel> channels) {
		// No config required
	}
	
	@Override
	public Double getValue(String measureName) {
		// Each call triggers a complete four-register read.
		Map<String, Double> values = getValues();
		return values.get(measureName);
	}
	
	Double getDoubleValue(int value) {
		return value / 10.0;
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		if(!isReady()) return Collections.emptyMap();

		// Send request
		ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
		transaction.setRetries(MODBUS_RETRIES);
		Map<String, Double> values = new LinkedHashMap<>();

		try {
			// Register mapping: 0 is exhaust, 1 is bean, 2 is airflow, all in tenths (e.g. 2150
			// gives 215.0), and 3 is gas, taken as a whole number (e.g. 75 gives 75.0).
			ModbusRequest request = new ReadMultipleRegistersRequest(0, 4);
			request.setUnitID(3);
			request.setHeadless();
			transaction.setRequest(request);
			transaction.execute();

			// Process response
			ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
			
			values.put("beanTemperature", getDoubleValue(response.getRegisterValue(1)));
			values.put("exhaustTemperature", getDoubleValue(response.getRegisterValue(0)));
			values.put("airflow", getDoubleValue(response.getRegisterValue(2)));
			values.put("gas", (double) response.getRegisterValue(3));
		} catch (Exception ex) {
			_log.error("Error processing Modbus request", ex);
			if(!_connection.isOpen()) {
				// closeQuietly calls this source's close and suppresses its IOException.
				IOUtils.closeQuietly(this);
				fireStatusChanged();;
				return Collections.emptyMap();
			}
		}
		return values;
	}
	
	@Override
	public void close() throws IOException {
		_log.info("Close port");
		_connection.close();
	}
}
