/*
 * Polls a PLC over Modbus TCP for three temperatures, gas, airflow and drum speed. open() connects
 * and notifies listeners, and readiness simply mirrors the TCP connection. getValues() reads
 * twelve holding registers in one request and decodes each consecutive pair as a 32-bit float. Any
 * failure closes the connection and fires a status change, so the source stays not ready until
 * open() succeeds again.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.net.TCPMasterConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Coffeetool PLC connected via Ethernet
 *
 * The values read from the PLC.
 * Each value is a float split into two words (lower word first).
 */
public class CoffeetoolPlcSource extends AbstractMeasurementSource {

    private static final Log _log = LogFactory.getLog(CoffeetoolPlcSource.class);

    private final TCPMasterConnection _connection;

    public CoffeetoolPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        // 502 is the standard Modbus TCP port.
        this(factory, ipAddress, 502);
    }

    public CoffeetoolPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        // Timeout in milliseconds for the TCP connection.
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        try {
            _connection.connect();
            fireStatusChanged();
        } catch (Exception ex) {
            // A failed connect is only logged; no status event fires and isReady() stays false.
            _log.error("Error opening Modbus connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isConnected();
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // ignored
    }

    public Unit getUnit() {
        return Unit.CELSIUS;
    }

    @Override
    public Double getValue(String channelName) {
        // Each call issues the full twelve-register read and returns one entry, or null if the
        // read failed or the name is unknown.
        return getValues().get(channelName);
    }

    private double getDoubleWord(ReadMultipleRegistersResponse response, int i) {
        int lowerWord = response.getRegisterValue(i);
        int upperWord = response.getRegisterValue(i+1);
        // The register value is an unsigned 16-bit word, so the OR puts the upper word in the high
        // half: lower 0x0000 and upper 0x42C8 give bits 0x42C80000, which is 100.0f.
        int value = (upperWord << 16) | lowerWord; // or adds the two word values
        float realValue = Float.intBitsToFloat(value);
        return realValue;
    }

    /**
     * [burnerTemperature,exhaustTemperature,beanTemperature,
     *      gas,airflow,drumSpeed]
     * @return Map with the channel names and values
     */
    @Override
    public Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        try {
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            // Twelve registers starting at 0 hold six floats of two words each, in the order the
            // map is filled below.
            ModbusRequest request = new ReadMultipleRegistersRequest(0, 12);
            transaction.setRequest(request);
            transaction.execute();

            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
            Map<String, Double> temperatureValues = new LinkedHashMap<String, Double>();

            // burner temperature
            temperatureValues.put("burnerTemperature", getDoubleWord(response,0));

            // exhaust temperature
            temperatureValues.put("exhaustTemperature", getDoubleWord(response,2));

            // bean temperature
            temperatureValues.put("beanTemperature", getDoubleWord(response,4));

            // gas
            temperatureValues.put("gas", getDoubleWord(response,6));

            // airflow
            temperatureValues.put("airflow", getDoubleWord(response,8));

            // drum speed
            temperatureValues.put("drumSpeed", getDoubleWord(response,10));

            return temperatureValues;
        } catch (Exception ex) {
            // Closing the connection makes isReady() false, so later polls return an empty map
            // until the source is reopened.
            _log.error("Error processing Modbus request", ex);
            _connection.close();
            fireStatusChanged();
            return Collections.emptyMap();
        }
    }

    @Override
    public void close() throws IOException {
        _connection.close();
    }
}
