package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.fazecast.jSerialComm.SerialPort;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**  
 * Trinitas T2 measurement source (Modbus RTU).
 */
public class TrinitasT2Source extends AbstractMeasurementSource {
	/**
	 * Each temperature sits on its own Modbus unit: exhaust on 1, bean on 2. Every channel costs
	 * one request per poll.
	 */
	private static final Log _log = LogFactory.getLog(TrinitasT2Source.class);
	
	/**
	 * No retries, so a failed channel read is skipped for that poll.
	 */
	private static final int MODBUS_RETRIES = 0;
	
	private static final int BEAN_TEMPERATURE_UNIT_ID = 2;
	private static final int EXHAUST_TEMPERATURE_UNIT_ID = 1;
	
	private final SerialConnection _connection;
	
	private final Collection<Channel> _channels = new ArrayList<>();
	private final Map<String, Integer> _unitIds = new HashMap<>();
	
	public TrinitasT2Source(MeasurementSourceFactory factory, String serialPortName) throws Exception {
		super(factory);
		SerialParameters params = new SerialParameters();
		params.setPortName(serialPortName);
		params.setBaudRate(9600);
		params.setDatabits(8);
		params.setParity(SerialPort.NO_PARITY);
		// T2 uses two stop bits, while T7 uses one.
		params.setStopbits(SerialPort.TWO_STOP_BITS);
		params.setEncoding("rtu");
		params.setEcho(false);
		
		_unitIds.put("exhaustTemperature", EXHAUST_TEMPERATURE_UNIT_ID);
		_unitIds.put("beanTemperature", BEAN_TEMPERATURE_UNIT_ID);
		
		_connection = new SerialConnection(params);
	}

	@Override
	public void open() {
		try {
			_connection.open();
			// The timeout is set only after a successful open.
			_connection.setTimeout(300);
			fireStatusChanged();
		} catch (Exception ex) {
			// The connection is closed on failure so a partly opened port is released and
			// isReady() reports false.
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
		// Only channels with a known unit id are kept, stored as clones rather than the caller's
		// instances.
		_channels.clear();
		
		for(Channel channel : channels) {
			if(_unitIds.containsKey(channel.getName())) {
				_channels.add(channel.clone());
			}
		}
	}
	
	@Override
	public Double getValue(String measureName) {
		Map<String, Double> values = getValues();
		return values.get(measureName);
	}
	
	private Double sendRequest(ModbusSerialTransaction transaction, int unitId) throws ModbusIOException, ModbusSlaveException, ModbusException {
		// Send request
		ModbusRequest request = new ReadInputRegistersRequest(1000, 3);
		request.setUnitID(unitId);
		// Serial RTU framing has no Modbus TCP header.
		request.setHeadless();
		transaction.setRequest(request);
		transaction.execute();
		
		// Process response
		ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
		Double temperature = getValue(response, 0);
		int digits = response.getRegisterValue(1);
		// With digits 0 the raw value is used as is. With digits 1, 1853 becomes 185.3.
		if(digits > 0) temperature = temperature / (digits * 10.0);
		
		// Convert to celsius as needed
		int unit = response.getRegisterValue(2);
		// A unit flag of 1 marks Fahrenheit, which is converted. Any other flag is taken as
		// Celsius.
		if(unit == 1) {
			// F
			temperature = Unit.CELSIUS.from(BigDecimal.valueOf(temperature), Unit.FAHRENHEIT).doubleValue();
		}
		return temperature;
	}
	
	private Double getValue(ReadInputRegistersResponse response, int index) {
		int value = response.getRegisterValue(index);
		return (double) value;
	}

	@Override
	public Map<String, Double> getValues() {
		if(!isReady()) return Collections.emptyMap();

		ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
		transaction.setRetries(MODBUS_RETRIES);
		Map<String, Double> values = new LinkedHashMap<>();

		for(Channel channel : _channels) {
			try {
				Double value = sendRequest(transaction, _unitIds.get(channel.getName()));
				values.put(channel.getName(), value);
			} catch (Exception ex) {
				_log.error(String.format("Error processing Modbus request (unit %d)", _unitIds.get(channel.getName())), ex);
				// A failing channel is skipped while others are still read. If the port has
				// closed, the source closes itself and drops values already read.
				if(!_connection.isOpen()) {
					IOUtils.closeQuietly(this);
					fireStatusChanged();;
					return Collections.emptyMap();
				}
			}
		}
		return values;
	}
	
	@Override
	public void close() throws IOException {
		_connection.close();
	}
}
