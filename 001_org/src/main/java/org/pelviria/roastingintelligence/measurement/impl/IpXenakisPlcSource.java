/*
 * Polls a PLC over Modbus TCP for three temperatures and three percentage settings in one call of
 * getValues and returns them keyed by measure name. open must connect the shared
 * TCPMasterConnection first; while it is not connected, getValues and getValue return empty
 * results. A failed read closes the connection and fires a status change. configure ignores the
 * channel list, so every successful poll returns all six values.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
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

/**
 * MeasurementSource that reads from an IP Xenakis connected PLC using Modbus TCP/IP.
 * 
 */
public class IpXenakisPlcSource extends AbstractMeasurementSource {
	private static final Log _log = LogFactory.getLog(IpXenakisPlcSource.class);

	private final TCPMasterConnection _connection;

	public IpXenakisPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
		// 502 is the standard Modbus TCP port.
		this(factory, ipAddress, 502);
	}

	public IpXenakisPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
		super(factory);
		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port);
		// The j2mod connection timeout, in milliseconds.
		_connection.setTimeout(300);
	}

	@Override
	public void open() {
		try {
			_connection.connect();
			// A status change fires only after a successful connect. A failure is only logged, and
			// isReady stays false.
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
	}

	public Unit getUnit() {
		return Unit.CELSIUS;
	}

	@Override
	public Double getValue(String channelName) {
		// Each call runs the full two-request poll and then picks one entry. A caller that needs
		// several values should call getValues once.
		return getValues().get(channelName);
	}

	private double getTemperature(ReadInputRegistersResponse response, int address) {
		// The register holds tenths of a degree, so a raw value of 1234 becomes 123.4.
		return Double.valueOf(response.getRegisterValue(address)) / 10.0;
	}

	private double getPercent(ReadMultipleRegistersResponse response, int address) {
		// Percent registers are taken as they are, with no scaling.
		return Double.valueOf(response.getRegisterValue(address));
	}

	@Override
	public Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}
		try {
			ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			// Each execute gets one retry.
			transaction.setRetries(1);

			// Reads three consecutive input registers starting at 0x0002. The indexes 0 to 2
			// passed to getTemperature count from that start address, not from register zero.
			ModbusRequest request = new ReadInputRegistersRequest(0x0002, 3);
			transaction.setRequest(request);
			transaction.execute();
			ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();

			Map<String, Double> values = new LinkedHashMap<String, Double>();
			values.put("beanTemperature", getTemperature(response, 0));
			values.put("exhaustTemperature", getTemperature(response, 1));
			values.put("burnerTemperature", getTemperature(response, 2));

			// Reads 21 holding registers starting at 0x001E in a single request, so that indexes
			// 0, 10 and 20 of one response supply airflow, drum speed and gas. The registers in
			// between are read but not used.
			request = new ReadMultipleRegistersRequest(0x001E, 21);
			transaction.setRequest(request);
			transaction.execute();
			ReadMultipleRegistersResponse response2 = (ReadMultipleRegistersResponse) transaction.getResponse();

			values.put("airflow", getPercent(response2, 0));
			values.put("drumSpeed", getPercent(response2, 10));
			values.put("gas", getPercent(response2, 20));

			return values;
		} catch (Exception ex) {
			_log.error("Error processing Modbus request", ex);
			// Closing the connection makes isReady false. Later polls then return an empty map
			// until open is called again.
			_connection.close();
			fireStatusChanged();
		}
		return Collections.emptyMap();
	}

	@Override
	public void close() throws IOException {
		_connection.close();
	}

}
