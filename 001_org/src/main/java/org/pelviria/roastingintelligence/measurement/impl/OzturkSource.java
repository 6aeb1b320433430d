/*
 * Reads temperatures over a serial Modbus RTU line where each probe answers at its own unit ID.
 * configure picks the requested channels that have a known unit ID, and getValues sends one
 * single-register read per such channel through a shared transaction, collecting raw values into a
 * map. A failed read on an open port is logged and skipped, while a closed port stops the loop and
 * reports a status change.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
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

public class OzturkSource extends AbstractMeasurementSource {
    private static final Log _log = LogFactory.getLog(OzturkSource.class);
    /**
     * Delay in milliseconds j2mod waits between transactions on the serial line.
     */
    private static final int TRANS_DELAY = 50;
    /**
     * Used both as the register address requested and as the index into the one-register response.
     */
    private static final int TEMPERATURE_REGISTER = 0;

    private final SerialConnection _connection;
    private final Collection<Channel> _channels = new ArrayList<Channel>();
    /**
     * Maps channel names to RS-485 unit IDs: beanTemperature to 1 and exhaustTemperature to 2;
     * channels not listed here are never polled.
     */
    private final Map<String, Integer> _unitIds = new HashMap<String, Integer>();

    public OzturkSource(final MeasurementSourceFactory factory, final SerialParameters parameters) {
        super(factory);
        this._connection = new SerialConnection(parameters);
        this._connection.setTimeout(300);
        this._unitIds.put("beanTemperature", 1);
        this._unitIds.put("exhaustTemperature", 2);
    }

    @Override
    public void open() {
        try {
            _log.info("Open port " + _connection.getDescriptivePortName());
            this._connection.open();
            this.fireStatusChanged();
        } catch (Exception ex) {
            // Closes the port on failure so a half-opened port is not left held; isReady then
            // stays false.
            this._connection.close();
            _log.error("Error opening serial Modbus RTU connection", ex);

        }
    }

    @Override
    public boolean isReady() {
        return this._connection.isOpen();
    }

    @Override
    synchronized public void configure(Collection<Channel> channels) {
        // Replaces the previous selection; channels are cloned so later changes by the caller do
        // not affect polling.
        this._channels.clear();
        for (Channel channel : channels) {
            if (this._unitIds.containsKey(channel.getName()))
                this._channels.add(channel.clone());
        }
    }

    @Override
    public Double getValue(String channelName) {
        // Polls every configured channel per call, so one value costs as many serial round trips
        // as there are channels.
        return getValues().get(channelName);
    }

    @Override
    synchronized public Map<String, Double> getValues() {
        if (!isReady()) {
            // Returns an empty map while the port is closed, and also when configure has picked no
            // channels.
            return Collections.emptyMap();
        }

        final ModbusSerialTransaction transaction = new ModbusSerialTransaction(this._connection);
        transaction.setRetries(1);
        transaction.setTransDelayMS(TRANS_DELAY);

        Map<String, Double> temperatureValues = new LinkedHashMap<String, Double>();

        for (Channel channel : this._channels) {
            try {
                ModbusRequest request = new ReadInputRegistersRequest(TEMPERATURE_REGISTER, 1);
                request.setUnitID(this._unitIds.get(channel.getName()));
                // Marks the request headless, as RTU framing carries no TCP header.
                request.setHeadless();
                transaction.setRequest(request);
                transaction.execute();
                ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
                // The register value is stored unscaled.
                temperatureValues.put(channel.getName(), (double) response.getRegisterValue(TEMPERATURE_REGISTER));
            } catch (Exception ex) {
                _log.error(String.format("Error processing Modbus request (unit %d)", this._unitIds.get(channel.getName())), ex);
                // On an open port the failing channel is just missing from the result; on a closed
                // port the values read so far are returned.
                if (!this._connection.isOpen()) {
                    IOUtils.closeQuietly(this);
                    this.fireStatusChanged();
                    return temperatureValues;
                }
            }
        }

        return temperatureValues;
    }

    @Override
    public void close() throws IOException {
        _log.info("Close port");
        // No status notification here, unlike the failure path in getValues, which fires one
        // itself.
        this._connection.close();
    }
}
