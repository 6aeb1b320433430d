/*
 * Reads one block of seven holding registers per poll from a Mill City roaster over a serial
 * Modbus link. It scales them into exhaust, bean and inlet temperatures, gas, drum speed and
 * airflow. open() must succeed before getValues() contacts the device. Until then, and after any
 * failed read, getValues() returns an empty map.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * {@link MeasurementSource} implementation for Mill City roasters
 * read via serial Modbus.
 * 
 * Supported measurements: exhaust, bean and inlet temperature, gas, drum speed and airflow
 */
public class MillCityMcrSource extends AbstractMeasurementSource {

	private static final Log _log = LogFactory.getLog(MillCityMcrSource.class);
	/**
	 * Unit ID set on every request, addressing device 1 on the serial line.
	 */
	private static final int UNIT_ID = 1;
	final private SerialConnection _connection;

	public MillCityMcrSource(MillCitySourceFactory factory, SerialParameters parameters) {
		super(factory);
		_connection = new SerialConnection(parameters);
	}

	@Override
	public void open() {
		try {
			_connection.open();
			// The 300 ms response timeout is applied to the port once it is open.
			_connection.setTimeout(300);
			fireStatusChanged();
		} catch (Exception ex) {
			_log.error("Error opening serial Modbus connection", ex);
		}

	}

	@Override
	public boolean isReady() {
		return _connection.isOpen();
	}

	@Override
	public void configure(Collection<Channel> channels) {
		// nothing needs to be configured
	}

	@Override
	public Double getValue(String channelName) {
		// Every lookup runs a full poll; unknown channels give null.
		return getValues().get(channelName);
	}

	private Double getTemperatureValue(int in) {
		// Tenths of a degree: 2053 becomes 205.3.
		return in / 10.0;
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}

		ModbusTransaction transaction = new ModbusSerialTransaction(_connection);

		transaction.setRetries(1);
		Map<String, Double> values = new LinkedHashMap<String, Double>();

		try {
			// Seven registers from 0x1000; only indices 0 and 2 to 6 are used, and index 1 is
			// skipped.
			ModbusRequest request = new ReadMultipleRegistersRequest(0x1000, 7);
			request.setUnitID(UNIT_ID);
			transaction.setRequest(request);
			transaction.execute();

			ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

			values.put("exhaustTemperature", getTemperatureValue(response.getRegisterValue(0)));
			values.put("beanTemperature", getTemperatureValue(response.getRegisterValue(2)));
			values.put("inletTemperature", getTemperatureValue(response.getRegisterValue(3)));
			// Gas is scaled by 1000 (750 gives 0.75), while drum speed and airflow are scaled by
			// 100 (4500 gives 45.0).
			values.put("gas", response.getRegisterValue(4) / 1000.0 );
			values.put("drumSpeed", response.getRegisterValue(5) / 100.0 );
			values.put("airflow", response.getRegisterValue(6) / 100.0 );
		} catch (Exception ex) {
			_log.error("Error processing Modbus request", ex);
			// Status listeners are told only if the failure left the port closed; the port is not
			// closed here, so an error with the port still open leaves the source ready for the
			// next poll.
			if(! isReady()) {
				fireStatusChanged();
			}
			// Values gathered before the failure are discarded rather than returned in part.
			return Collections.emptyMap();
		}

		return values;
	}

	@Override
	public void close() throws IOException {
		_connection.close();
	}
}
