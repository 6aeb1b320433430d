/*
 * Reads bean and exhaust temperatures over Modbus TCP. The constructor only configures the
 * connection (default port 502, timeout 300), open connects it, and getValues sends one register
 * read on each call. Status listeners are notified after a successful connect and when a failed
 * read finds the link down, so isReady follows the connection state.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class ToperSource extends AbstractMeasurementSource {
	private static final Log _log = LogFactory.getLog(ToperSource.class);
	
	private static final int UNIT_ID = 1;
	
	private static final int BEAN_TEMPERATURE_REGISTER = 0;
	
	private final TCPMasterConnection _connection;
	
	public ToperSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
		this(factory, ipAddress, 502);
	}
	
	public ToperSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
		super(factory);
		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port);
		_connection.setTimeout(300);
	}
	
	@Override
	public void open() {
		try {
			_log.info("Open connection to " + _connection.getAddress().toString());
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
		// No configuration needed
	}
	
	@Override
	public Double getValue(String measureName) {
		// Performs a full Modbus read for every single measure requested, so asking for two
		// measures means two network round trips.
		Map<String, Double> values = getValues();
		return values.get(measureName);
	}
	
	/**
	 * Registers hold tenths of a degree, e.g. a raw 2153 gives 215.3.
	 */
	Double getTemperature(int rawValue) {
		return rawValue / 10.0;
	}
	
	@Override
	public Map<String, Double> getValues() {
		if(!isReady()) return Collections.emptyMap();

		try {
			ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			transaction.setRetries(1);
			
			// Send request
			ModbusRequest request = new ReadMultipleRegistersRequest(BEAN_TEMPERATURE_REGISTER, 3);
			request.setUnitID(1);
			transaction.setRequest(request);
			transaction.execute();
			
			// Process response
			ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
			Map<String, Double> data = new LinkedHashMap<>();
			data.put("beanTemperature", getTemperature(response.getRegisterValue(0)));
			data.put("exhaustTemperature", getTemperature(response.getRegisterValue(2)));
			return data;
		} catch (Exception ex) {
			_log.error("Error processing Modbus request", ex);
			// The connection is closed and listeners notified only when it has actually dropped; a
			// failed read on a live connection just returns an empty map and is retried on the
			// next call.
			if(!_connection.isConnected()) {
				_connection.close();
				fireStatusChanged();;
			}
			return Collections.emptyMap();
		}
	}
	
	@Override
	public void close() throws IOException {
		_log.info("Close connection");
		_connection.close();
	}
}
