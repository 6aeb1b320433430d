/*
 * Reads bean and exhaust temperatures from a serial Modbus RTU device at unit id 1. Both values
 * come from one holding-register request. open() opens the port and starts a helper thread that
 * marks the source not ready for a settle period and then notifies listeners. getValues() is
 * synchronized over the shared connection and scales each raw word by a tenth. After a failure
 * with the port closed, it shuts the source down and returns an empty map.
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
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class BescaManualV2Source extends AbstractMeasurementSource {

    private static final Log _log = LogFactory.getLog(BescaManualV2Source.class);

    private static final int OPEN_DELAY = 500;

    private static final int TRANS_DELAY = 150;

    private static final int READ_TIMEOUT = 800;

    /**
     * Milliseconds the helper thread keeps the source not ready after opening.
     */
    private static final int INIT_TIMEOUT = 3000;

    private static final int RETRIES = 1;

    /**
     * Both temperatures are read from this single slave.
     */
    private static final int UNIT_ID = 1;

    /**
     * Start of two consecutive holding registers: 45 holds the bean temperature and 46 the exhaust
     * temperature.
     */
    private static final int BEAN_TEMPERATURE_REGISTER = 45;

    private final SerialConnection _connection;
    /**
     * volatile because the helper thread writes it while polling threads read it in isReady().
     */
    private volatile boolean _initializing;

    public BescaManualV2Source(BescaManualSourceFactory factory, SerialParameters parameters) {
        super(factory);
        parameters.setOpenDelay(OPEN_DELAY);
        _connection = new SerialConnection(parameters);
        _connection.setTimeout(READ_TIMEOUT);
    }

    @Override
    public void open() {
        try {
            _log.info("Open port " + _connection.getDescriptivePortName());
            _connection.open();
            _log.info("Port open " + _connection.isOpen());
            // delay initialization
            Thread initThread = new Thread("InitThread") {
                @Override
                public void run() {
                    try {
                        // The flag is raised inside the helper thread, so it turns true only once
                        // that thread runs.
                        _initializing = true;
                        Thread.sleep(INIT_TIMEOUT);
                        _initializing = false;
                        _log.info("Port initialized");
                        fireStatusChanged();
                    } catch (Exception ex) {
                        _log.error("Error initializing", ex);
                        _initializing = false;
                        IOUtils.closeQuietly(BescaManualV2Source.this);
                        fireStatusChanged();
                    }
                }
            };
            initThread.start();

        } catch (Exception ex) {
            // On an open failure the port is released and listeners are told the status changed.
            _log.error("Error opening serial Modbus RTU connection", ex);
            _initializing = false;
            IOUtils.closeQuietly(this);
            fireStatusChanged();
        }
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // ignored
    }

    @Override
    public boolean isReady() {
        // Ready only with an open port and no settle period running.
        return _connection.isOpen() && !_initializing;
    }

    @Override
    public Double getValue(String channelName) {
        // Each call does a full serial read; an unknown name or a failed read gives null.
        return getValues().get(channelName);
    }

    Double getDoubleValue(int value) {
        // Scales tenths: raw 812 becomes 81.2.
        return ((double) value) / 10;
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
        transaction.setRetries(RETRIES);
        transaction.setTransDelayMS(TRANS_DELAY);

        Map<String, Double> values = new LinkedHashMap<String, Double>();
        try {
            // Two registers in one request, so both channels come from the same reply.
            ModbusRequest request = new ReadMultipleRegistersRequest(BEAN_TEMPERATURE_REGISTER, 2);
            request.setUnitID(UNIT_ID);
            request.setHeadless();
            transaction.setRequest(request);
            transaction.execute();

            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
            // Index 0 is register 45 and index 1 is register 46.
            values.put("beanTemperature", getDoubleValue(response.getRegisterValue(0)));
            values.put("exhaustTemperature", getDoubleValue(response.getRegisterValue(1)));
        } catch (Exception ex) {
            // If the port is still open after a failure, the empty map is returned as is; a closed
            // port also closes the source and fires a status change.
            _log.error("Error processing Modbus request", ex);
            if (!_connection.isOpen()) {
                IOUtils.closeQuietly(this);
                fireStatusChanged();
                return Collections.emptyMap();
            }
        }

        return values;
    }

    @Override
    public void close() throws IOException {
        _log.info("Close port " + _connection.getDescriptivePortName());
        _connection.close();
    }
}
