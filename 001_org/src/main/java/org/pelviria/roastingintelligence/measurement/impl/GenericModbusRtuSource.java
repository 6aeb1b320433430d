/*
 * Polls a fixed list of Modbus targets over one serial connection built from the factory's line
 * settings, and returns decoded values keyed by target name. open sets the receive timeout after
 * the port opens and reports the change. getValues, synchronized with open, sends one read per
 * target through a single transaction object and decodes each answer with the target's storage and
 * the configured word order. close reports its status change, so a failure path that closes the
 * port also tells listeners the source is no longer ready.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.ModbusException;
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
 * Generic Modbus source on a serial line (RTU or ASCII framing): reads the configured targets,
 * each from its own slave. It reads like {@link GenericModbusSource}, but through j2mod, whose
 * serial line (jSerialComm) the build has; the jamod serial line needs an RXTX it lacks.
 */
public class GenericModbusRtuSource extends AbstractMeasurementSource {
    private static final Log _log = LogFactory.getLog(GenericModbusRtuSource.class);

    /**
     * Delay in milliseconds between consecutive transactions on the line.
     */
    private static final int TRANS_DELAY = 50;

    private final SerialParameters _parameters;
    private final SerialConnection _connection;
    private final int _timeout;
    /**
     * Retry count handed to each transaction.
     */
    private final int _retries;
    private final Collection<ModbusConfig> _targets;
    /**
     * Word order passed to Storage.extract for every target.
     */
    private final boolean _bigEndian;

    public GenericModbusRtuSource(MeasurementSourceFactory factory, SerialParameters parameters, int timeout, int retries,
            Collection<ModbusConfig> targets, boolean bigEndian) {
        super(factory);
        _parameters = parameters;
        _connection = new SerialConnection(parameters);
        _timeout = timeout;
        _retries = retries;
        _targets = targets;
        _bigEndian = bigEndian;
    }

    @Override
    public synchronized void open() {
        try {
            _log.info("Open port " + _parameters.getPortName());
            _connection.open();
            // Receive timeout in milliseconds.
            _connection.setTimeout(_timeout);
            fireStatusChanged();
        } catch (Exception ex) {
            // Closing after a failed open leaves isReady false; no status change is fired on this
            // path.
            _connection.close();
            _log.error("Error opening serial Modbus connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isOpen();
    }

    /**
     * Channels are ignored: what is read is decided only by the targets the factory passed in.
     */
    @Override
    public void configure(Collection<Channel> channels) {
        // NOP
    }

    @Override
    public Double getValue(String channelName) {
        // Each call runs the whole round of transactions for one value.
        return getValues().get(channelName);
    }

    private double getDoubleValue(InputRegister[] registers, ModbusConfig target) {
        int[] intRegisters = new int[registers.length];
        for (int i = 0; i < intRegisters.length; i++) {
            intRegisters[i] = registers[i].getValue();
        }
        // The raw register values are first combined into one int by extract, using the word
        // order, and then turned into the reading by decode.
        return target.getStorage().decode(target.getStorage().extract(intRegisters, _bigEndian));
    }

    /**
     * Function 4 reads input registers, any other function holding registers. A target whose
     * transaction fails is left out; any other error closes the port.
     */
    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        try {
            ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
            // The same transaction object is reused for every target, with only its request
            // swapped.
            transaction.setRetries(_retries);
            transaction.setTransDelayMS(TRANS_DELAY);
            Map<String, Double> values = new LinkedHashMap<String, Double>();
            for (ModbusConfig target : _targets) {
                // The request length comes from the storage format, so a format spanning n
                // registers reads n consecutive registers from the configured address.
                int count = target.getStorage().getRegisterCount();
                ModbusRequest request = target.getFunction() == 4 ? new ReadInputRegistersRequest(target.getRegister(), count)
                        : new ReadMultipleRegistersRequest(target.getRegister(), count);
                request.setUnitID(target.getUnitId());
                transaction.setRequest(request);
                try {
                    transaction.execute();
                    InputRegister[] registers = target.getFunction() == 4
                            ? ((ReadInputRegistersResponse) transaction.getResponse()).getRegisters()
                            : ((ReadMultipleRegistersResponse) transaction.getResponse()).getRegisters();
                    values.put(target.getName(), getDoubleValue(registers, target));
                } catch (ModbusException ex) {
                    _log.error("Error executing Modbus transaction for " + target.getName() + ": " + ex);
                }
            }
            return values;
        } catch (Exception ex) {
            _log.error("Error processing Modbus request", ex);
            // Values already read in this round are discarded, and closing fires the status change
            // so listeners see the port gone.
            IOUtils.closeQuietly(this);
            return Collections.emptyMap();
        }
    }

    @Override
    public void close() throws IOException {
        _log.info("Close port");
        _connection.close();
        // Fired after closing so listeners read isReady as false.
        fireStatusChanged();
    }
}
