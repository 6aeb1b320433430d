/*
 * Reads bean and exhaust temperatures over a serial Modbus link from two instruments addressed by
 * unit ids 4 and 3. configure keeps only channels with a known unit id. getValues then sends one
 * single-register read per kept channel, in configured order, and scales each raw value by a
 * tenth. A failed read is logged and skipped; only when the port itself has closed does the source
 * close, notify listeners and return an empty map. configure and getValues are synchronized, so
 * the channel list cannot change during a poll.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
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

public class DaetgenSource extends AbstractMeasurementSource {

    private static final Log _log = LogFactory.getLog(DaetgenSource.class);
    /**
     * TRANS_DELAY is passed to setTransDelayMS for each transaction, and READ_TIMEOUT is the
     * answer timeout set in open.
     */
    private static final int TRANS_DELAY = 50;
    private static final int READ_TIMEOUT = 500;
    /**
     * The same register address is read on both units; only the unit id differs.
     */
    private static final int TEMPERATURE_REGISTER = 0x4700;
    private final SerialConnection _connection;
    private final Collection<Channel> _channels = new ArrayList<>();
    /**
     * Fixed at construction; configure drops any channel whose name is not a key here.
     */
    private final Map<String, Integer> _unitIds = new HashMap<>();

    public DaetgenSource(MeasurementSourceFactory factory, SerialParameters parameters) {
        super(factory);
        _connection = new SerialConnection(parameters);
        _unitIds.put("beanTemperature", 4);
        _unitIds.put("exhaustTemperature", 3);
    }

    @Override
    public void open() {
        try {
            _log.info("Open port " + _connection.getDescriptivePortName());
            _connection.open();
            // sets a timeout for waiting for an answer after sending
            _connection.setTimeout(READ_TIMEOUT);
            fireStatusChanged();
        } catch (Exception ex) {
            // Closing after a failure leaves isOpen false, so isReady reports not ready; the
            // status event fires only on success.
            _connection.close();
            _log.error("Error opening serial Modbus RTU connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isOpen();
    }

    @Override
    public synchronized void configure(Collection<Channel> channels) {
        _channels.clear();
        for (Channel channel : channels) {
            if (_unitIds.containsKey(channel.getName())) {
                // Stores clones, not the caller's channel objects.
                _channels.add(channel.clone());
            }
        }
    }

    @Override
    public Double getValue(String channelName) {
        // Each call polls every configured channel.
        return getValues().get(channelName);
    }

    private Double getDoubleValue(int value) {
        // For example, a raw value of 2154 becomes 215.4.
        double result = value / 10.0;
        return result;
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        // Setup transaction
        ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
        // Sets the number of retries for a transaction before it fails
        transaction.setRetries(1);
        // Sets the transmit delay
        transaction.setTransDelayMS(TRANS_DELAY);

        Map<String, Double> temperatureValues = new LinkedHashMap<>();
        for (Channel channel : _channels) {
            try {
                // Create the request
                ModbusRequest request = new ReadMultipleRegistersRequest(TEMPERATURE_REGISTER, 1);
                // The lookup always finds an id, because configure kept only known names.
                request.setUnitID(_unitIds.get(channel.getName()));
                request.setHeadless(); // Suppresses slave address

                // prepare request
                transaction.setRequest(request);
                // execute transaction
                transaction.execute();
                // get response
                ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
                temperatureValues.put(channel.getName(), getDoubleValue(response.getRegisterValue(0)));
            } catch (Exception ex) {
                // While the port is still open, the failed channel is simply missing from the
                // result and polling continues with the next one.
                _log.error(String.format("Error processing Modbus request (unit %d)", _unitIds.get(channel.getName())), ex);
                if (!_connection.isOpen()) {
                    IOUtils.closeQuietly(this);
                    fireStatusChanged();
                    return Collections.emptyMap();
                }
            }
        }
        // The map may be partial or empty if reads failed.
        return temperatureValues;
    }

    @Override
    public void close() throws IOException {
        _log.info("Close port");
        _connection.close();
    }
}
