/*
 * Reads three temperatures from a Modbus TCP controller as 32-bit floats split over pairs of
 * holding registers. Each getValues call fetches ten registers in one transaction and decodes
 * three register pairs, with the lower word first. A failed read closes the connection and
 * notifies listeners, after which isReady is false and later polls return an empty map until open
 * is called again.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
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

public class PetronciniModbusSource extends AbstractMeasurementSource 
{
    private static final Log _log = LogFactory.getLog(PetronciniModbusSource.class);    
    
	private final TCPMasterConnection _connection;
	
	public PetronciniModbusSource(MeasurementSourceFactory factory, InetAddress ipAddress)
    {
	// 502 is the standard Modbus TCP port.
	this(factory, ipAddress, 502);
    }
	
	public PetronciniModbusSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port)
	{
		super(factory);
        this._connection = new TCPMasterConnection(ipAddress);
        this._connection.setPort(port);
        // Timeout in milliseconds for connecting and for each response.
        this._connection.setTimeout(300);
	}
	
	@Override
	public void open() 
	{
	    try
	    {
		this._connection.connect();
		// Status listeners are notified only when connect succeeds; otherwise the failure is only
		// logged.
		fireStatusChanged();
	    } 
	    catch (Exception ex)
	    {
		_log.error("Error opening Modbus connection", ex);
	    }
	}

	@Override
	public boolean isReady() 
	{
		return this._connection.isConnected();
	}

	@Override
	public void configure(Collection<Channel> channels) 
	{
	}
	
	public Unit getUnit()
	{
		return Unit.CELSIUS;
	}

	/**
	 * Reads two subsequent registers from the response buffer and combines them into a float.
	 * 
	 * @param response The response from the Modbus request.
	 * @param i The index of the lower register.
	 * @return The float value of both registers.
	 */
	private double getDoubleWord(ReadMultipleRegistersResponse response, int i) 
	{
		int lower = response.getRegisterValue(i);
		int higher = response.getRegisterValue(i + 1);
		
		// The register at i supplies the low 16 bits and the one at i + 1 the high 16; e.g. higher
		// 0x4348 and lower 0x0000 form bits 0x43480000, which decode to 200.0.
		return Float.intBitsToFloat((higher << 16) | lower);
	}
	
	@Override
	public Double getValue(String channelName) 
	{
	    // Each call performs a complete Modbus read.
	    return this.getValues().get(channelName);
	}

	@Override
	public Map<String, Double> getValues() 
	{
	    if (!isReady()) {
		return Collections.emptyMap();
	    }
	    
	    try
	    {
		final ModbusTCPTransaction transaction = new ModbusTCPTransaction(this._connection);
		transaction.setRetries(1);

		// Ten registers from address 10400 cover five float pairs; response indices are relative
		// to that start.
		ModbusRequest request = new ReadMultipleRegistersRequest(10400, 10);
		transaction.setRequest(request);
		transaction.execute();
		ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

		Map<String, Double> values = new LinkedHashMap<String, Double>();
		// Pairs at indices 8-9, 4-5 and 0-1 give bean, exhaust and burner temperature.
		values.put("beanTemperature", this.getDoubleWord(response, 8));
		values.put("exhaustTemperature", this.getDoubleWord(response, 4));
		values.put("burnerTemperature", this.getDoubleWord(response, 0));
		return values;
	    }
	    catch (Exception ex)
	    {
		_log.error("Error processing Modbus request", ex);
		// Any failure, including a bad response, drops the connection, so the next poll sees
		// isReady false.
		this._connection.close();
		this.fireStatusChanged();
		return Collections.emptyMap();
	    }
	}

	@Override
	public void close() throws IOException 
	{
		this._connection.close();
	}
}
