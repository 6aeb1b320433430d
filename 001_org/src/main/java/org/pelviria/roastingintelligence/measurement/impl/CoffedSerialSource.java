/*
 * Reads bean and exhaust temperatures from two Modbus RTU units on one serial connection. The
 * constructor opens nothing: it sets the read timeout and picks the temperature register from the
 * version name, and open must succeed before getValues returns data. configure keeps copies of
 * only the channels that have a known unit id. getValues reads one register per kept channel and
 * scales it by one tenth. getModbusTransaction and the protected connection and channel fields are
 * also used by the gas/airflow subclass.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Coffed Manual Machine Modbus RTU interface over a serial line.
 * 
 * Reads the bean and exhaust temperatures.
 */
public class CoffedSerialSource extends AbstractMeasurementSource
{
    private static final Log _log = LogFactory.getLog(CoffedSerialSource.class);

    /**
     * Delay in milliseconds between transactions, applied through getModbusTransaction.
     */
    private static final int TRANS_DELAY = 50;

    /**
     * Serial read timeout in milliseconds, set on the connection.
     */
    private static final int READ_TIMEOUT = 300;

    private static final int BEAN_TEMPERATURE_UNIT_ID = 4;

    private static final int EXHAUST_TEMPERATURE_UNIT_ID = 3;

    protected final SerialConnection _connection;

    protected final Collection<Channel> _channels;

    /**
     * Maps temperature channel names to their Modbus unit ids. configure uses its keys as the set
     * of supported channels.
     */
    private final Map<String, Integer> _unitIds;

    private final int _temperatureRegister;

    public CoffedSerialSource(MeasurementSourceFactory factory, SerialParameters parameters,
            CoffedSerialSourceFactory.CoffedManualVersion coffedManualVersion)
    {
        super(factory);
        // The copy-on-write list lets getValues iterate while configure clears and refills it,
        // without a ConcurrentModificationException.
        _channels = new CopyOnWriteArrayList<Channel>();
        _unitIds = new HashMap<String, Integer>();
        _connection = new SerialConnection(parameters);
        _connection.setTimeout(READ_TIMEOUT);
        // Any version whose name contains DELTA reads register 0x1000, e.g. SR15_DELTA, while SR3
        // and SR5 read 0x34.
        _temperatureRegister = coffedManualVersion.name().contains("DELTA") ? 0x1000 : 0x34;

        _unitIds.put("exhaustTemperature", EXHAUST_TEMPERATURE_UNIT_ID);
        _unitIds.put("beanTemperature", BEAN_TEMPERATURE_UNIT_ID);
    }

    /**
     * Listeners are notified only when opening succeeds. A failed open closes the connection, logs
     * the error and does not rethrow, so callers check isReady afterwards.
     */
    @Override
    public void open()
    {
        try
        {
            _log.info("Open port " + _connection.getDescriptivePortName());
            _connection.open();
            fireStatusChanged();
        }
        catch (Exception ex)
        {
            _connection.close();
            _log.error("Error opening serial Modbus RTU connection", ex);
        }
    }

    @Override
    public boolean isReady()
    {
        return _connection.isOpen();
    }

    @Override
    public synchronized void configure(Collection<Channel> channels)
    {
        _channels.clear();
        for (Channel channel : channels)
        {
            if (_unitIds.containsKey(channel.getName()))
            {
                // Stores clones, so later changes to the caller's Channel objects do not affect
                // this source.
                _channels.add(channel.clone());
            }
        }
    }

    private Double getDoubleValue(int registerValue)
    {
        // Registers hold tenths of a degree, e.g. 253 becomes 25.3.
        return (registerValue / 10.0);
    }

    @Override
    public Double getValue(String channelName)
    {
        return getValues().get(channelName);
    }

    public ModbusSerialTransaction getModbusTransaction()
    {
        // Creates a new transaction on each call, with one retry and the fixed delay; every
        // transaction shares the one connection.
        ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
        transaction.setRetries(1);
        transaction.setTransDelayMS(TRANS_DELAY);
        return transaction;
    }

    @Override
    public Map<String, Double> getValues()
    {
        if (!isReady())
        {
            // Returns an immutable empty map while the port is closed.
            return Collections.emptyMap();
        }
        ModbusSerialTransaction transaction = getModbusTransaction();
        Map<String, Double> temperatureValues = new LinkedHashMap<String, Double>();
        for (Channel channel : _channels)
        {
            try
            {
                ModbusRequest request = new ReadMultipleRegistersRequest(_temperatureRegister, 1);
                request.setUnitID(_unitIds.get(channel.getName()));
                request.setHeadless();
                transaction.setRequest(request);
                synchronized (this)
                {
                    transaction.execute();
                }
                ReadMultipleRegistersResponse response =
                        (ReadMultipleRegistersResponse) transaction.getResponse();
                temperatureValues.put(channel.getName(),
                        getDoubleValue(response.getRegisterValue(0)));
            }
            catch (Exception ex)
            {
                // A failure on one channel is logged and the loop moves on to the next channel. If
                // the connection has closed, the source is closed instead, listeners are notified
                // and the readings gathered so far are returned.
                _log.error("Error processing Modbus request reading " + channel.getName(), ex);
                if (!_connection.isOpen())
                {
                    IOUtils.closeQuietly(this);
                    fireStatusChanged();
                    return temperatureValues;
                }
            }
        }
        return temperatureValues;
    }

    @Override
    public void close() throws IOException
    {
        _log.info("Close port");
        _connection.close();
    }
}
