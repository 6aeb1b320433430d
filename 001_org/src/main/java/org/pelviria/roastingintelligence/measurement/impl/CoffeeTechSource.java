/*
 * Reads Coffee-Tech controller values over a serial Modbus RTU line, sending one request per
 * enabled target each time values are asked for. The factory supplies the serial parameters and a
 * map of targets keyed by channel name. configure picks from that map the targets whose channel is
 * configured, and getValues walks them in that order: it reads input or holding registers and
 * decodes them through the target's storage. configure and getValues are both synchronized, so a
 * round of reads never sees the enabled set change partway through. Results are keyed by target
 * name, and a port that is not open yields an empty map.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusSource.ModbusConfig;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Serial Modbus RTU source for Coffee-Tech controllers. Each configured channel is read from its
 * own target (unit ID, function, register and storage from the factory), one transaction per
 * channel.
 */
public class CoffeeTechSource extends AbstractMeasurementSource {
    private static final Log _log = LogFactory.getLog(CoffeeTechSource.class);
    /**
     * Pause in milliseconds that the transaction keeps between consecutive requests on the shared
     * line.
     */
    private static final int TRANS_DELAY = 50;
    /**
     * Receive timeout in milliseconds, applied to the connection before it is opened.
     */
    private static final int READ_TIMEOUT = 300;

    private final SerialConnection _connection;
    private final Map<String, ModbusConfig> _targets;
    /**
     * Targets chosen by the last configure call, in channel order; cleared and rebuilt on every
     * call.
     */
    private final Map<String, ModbusConfig> _enabledTargets = new LinkedHashMap<String, ModbusConfig>();

    public CoffeeTechSource(MeasurementSourceFactory factory, SerialParameters parameters, Map<String, ModbusConfig> targets) {
        super(factory);
        _connection = new SerialConnection(parameters);
        _connection.setTimeout(READ_TIMEOUT);
        _targets = targets;
    }

    @Override
    public void open() {
        try {
            _log.info("Open port " + _connection.getDescriptivePortName());
            _connection.open();
            fireStatusChanged();
        } catch (Exception ex) {
            // A failed open closes the port again and fires no status change, so isReady stays
            // false and getValues returns an empty map.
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
        _enabledTargets.clear();
        for (Channel channel : channels) {
            // channels without a target are ignored
            if (_targets.containsKey(channel.getName())) {
                _enabledTargets.put(channel.getName(), _targets.get(channel.getName()));
            }
        }
    }

    @Override
    public Double getValue(String channelName) {
        // Each call runs a full round of transactions over every enabled target, so reading
        // several channels this way polls the line several times.
        return getValues().get(channelName);
    }

    private double getDoubleValue(InputRegister[] registers, ModbusConfig target) {
        int[] registerValues = new int[registers.length];
        for (int i = 0; i < registerValues.length; i++) {
            registerValues[i] = registers[i].getValue();
        }
        // The false flag is the word-order argument that GenericModbusRtuSource fills from its
        // bigEndian setting; here it is fixed.
        int value = target.getStorage().extract(registerValues, false);
        return target.getStorage().decode(value);
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
        // One retry per request before a failure reaches the catch below.
        transaction.setRetries(1);
        transaction.setTransDelayMS(TRANS_DELAY);

        Map<String, Double> values = new LinkedHashMap<String, Double>();
        for (ModbusConfig target : _enabledTargets.values()) {
            try {
                // function 4 reads input registers, anything else holding registers
                ModbusRequest request;
                if (target.getFunction() == 4) {
                    request = new ReadInputRegistersRequest(target.getRegister(), target.getStorage().getRegisterCount());
                } else {
                    request = new ReadMultipleRegistersRequest(target.getRegister(), target.getStorage().getRegisterCount());
                }
                request.setUnitID(target.getUnitId());
                // Serial frames carry no Modbus TCP header, so the request is marked headless.
                request.setHeadless();
                transaction.setRequest(request);
                transaction.execute();
                if (target.getFunction() == 4) {
                    // The response cast matches the request type chosen above by the same function
                    // test.
                    ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
                    values.put(target.getName(), getDoubleValue(response.getRegisters(), target));
                } else {
                    ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
                    values.put(target.getName(), getDoubleValue(response.getRegisters(), target));
                }
            } catch (Exception ex) {
                _log.error(String.format("Error processing Modbus request for %s (unit %d)", target.getName(), target.getUnitId()), ex);
                // A failing unit only loses its own value while the port stays open.
                if (!_connection.isOpen()) {
                    // close does not fire a status change itself, so one is fired here after
                    // closing. The values read before the port dropped are still returned.
                    IOUtils.closeQuietly(this);
                    fireStatusChanged();
                    return values;
                }
            }
        }
        return values;
    }

    @Override
    public void close() throws IOException {
        _log.info("Close port");
        // Unlike the failure path in getValues, closing here fires no status change.
        _connection.close();
    }
}
