/*
 * Reads and writes a third-generation roaster controller over Modbus TCP. Each getValues call runs
 * one transaction that reads eight holding registers from address 0. Registers 0–5 hold three
 * 32-bit floats for bean, inlet and exhaust temperature, and registers 6 and 7 hold gas and
 * airflow as plain integers. setValue writes those same two registers for the control channels.
 * Reads and writes are synchronized on the instance, and after any failure both close and reopen
 * the connection so the next call starts on a fresh socket.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class DiedrichAutoZ3Source extends AbstractMeasurementSource implements MeasurementReaderWriter {

    private static final Log _log = LogFactory.getLog(DiedrichAutoZ3Source.class);

    /**
     * Modbus unit identifier set on every request.
     */
    private static final int UNIT_ID = 1;
    /**
     * Registers 6 and 7 are read as the current setting and written as the new one, so a
     * successful write shows up in the next read.
     */
    private static final int GAS_REGISTER = 6;
    private static final int AIRFLOW_REGISTER = 7;

    /**
     * Timeout in milliseconds handed to the j2mod connection.
     */
    private static final int READ_TIMEOUT = 800;

    private final TCPMasterConnection _connection;
    /**
     * Empty until configure runs.
     */
    private Set<String> _channelNames = Collections.emptySet();

    public DiedrichAutoZ3Source(MeasurementSourceFactory factory, InetAddress ipAddress) {
        // Port 8010 is used when none is given.
        this(factory, ipAddress, 8010);
    }

    public DiedrichAutoZ3Source(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        _connection.setTimeout(READ_TIMEOUT);
    }

    @Override
    public void open() {
        // Exceptions are logged and swallowed, so callers learn the outcome only through isReady;
        // listeners are notified only after a successful connect.
        try {
            _log.info("Open connection to " + _connection.getAddress().getHostAddress());
            _connection.connect();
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
    public void configure(Collection<Channel> channel) {
        // Replaces the set rather than adding to it, so channels from an earlier configure are
        // dropped; duplicate names collapse and order is kept.
        _channelNames = new LinkedHashSet<>();
        for(Channel ch : channel) {
            _channelNames.add(ch.getName());
        }
    }

    @Override
    public Double getValue(String name) {
        // Each call performs a full read of all eight registers and picks one entry. The result is
        // null when not connected, when the read failed before that entry was stored, or for an
        // unknown name.
        return getValues().get(name);
    }

    /**
     * The register at index supplies the lower 16 bits of the float's bit pattern and the next
     * register the upper 16 bits. For example, registers 0x0000 and 0x42C8 give bits 0x42C80000,
     * which is 100.0.
     */
    private double getDoubleWord(ReadMultipleRegistersResponse response, int index) {
        int devReadHigh = response.getRegisterValue(index);
        int devReadLow = response.getRegisterValue(index + 1);

        return Float.intBitsToFloat((devReadLow << 16) | devReadHigh);
    }

    @Override
    public synchronized Map<String, Double> getValues() {

        // When not connected this returns an empty map without trying to connect; reconnecting
        // here happens only after a failed transaction.
        if (!isReady()) {
            return Collections.emptyMap();
        }

        Map<String, Double> values = new LinkedHashMap<String, Double>();

        try {
            // Send a master request and retrieve response from PLC
            final ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(1);
            // Reference 0 with count 8 covers registers 0 to 7, exactly the indices used below.
            final ModbusRequest request = new ReadMultipleRegistersRequest(0, 8);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();

            // Cast to a read multiple registers response
            final ReadMultipleRegistersResponse response =(ReadMultipleRegistersResponse) transaction.getResponse();

            values.put("beanTemperature", getDoubleWord(response, 0));
            values.put("inletTemperature", getDoubleWord(response, 2));
            values.put("exhaustTemperature", getDoubleWord(response, 4));
            // Gas and airflow are reported both as measurements and as the control channels'
            // current values, taken from the same register.
            Double gasValue = Double.valueOf(response.getRegisterValue(GAS_REGISTER));
            values.put("gas", gasValue);
            values.put("gasControl", gasValue);
            Double airflowValue = Double.valueOf(response.getRegisterValue(AIRFLOW_REGISTER));
            values.put("airflow", airflowValue);
            values.put("airflowControl", airflowValue);

        } catch (Exception ex) {
            _log.error("Error processing Modbus request", ex);
            // Values stored before the failure stay in the map, so the caller may receive a
            // partial result; the reconnect is finished before returning.
            IOUtils.closeQuietly(this);
            open();
        }
        return values;
    }

    @Override
    public synchronized void setValue(String name, Double value) {
        // Only the two control channels can be written. Other names throw IllegalArgumentException
        // outside the try, so that exception is not caught here.
        if ("gasControl".equals(name) || "airflowControl".equals(name)) {
            // Unlike getValues, a write first tries to connect once, and gives up with a log entry
            // if that fails.
            if (!isReady()) {
                open();
                if (!isReady()) {
                    _log.error(String.format("Failed to write %s value because connecting failed", name));
                    return;
                }
            }

            try {
                _log.debug(String.format("Write %s value: %f", name, value));
                final ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
                transaction.setRetries(1);
                // intValue truncates toward zero, so 42.9 writes 42.
                final int doubleValue = value.intValue();
                final int register = "gasControl".equals(name) ? GAS_REGISTER : AIRFLOW_REGISTER;
                final WriteSingleRegisterRequest writeSingleRegister = new WriteSingleRegisterRequest(register, new SimpleRegister(doubleValue));
                writeSingleRegister.setUnitID(UNIT_ID);
                transaction.setRequest(writeSingleRegister);
                transaction.execute();

                // Cast to a write registers response
                final WriteSingleRegisterResponse devResponse =(WriteSingleRegisterResponse) transaction.getResponse();
                // The device echoes the written value back. A mismatch becomes an IOException so
                // that it goes through the same reconnect path below.
                if (devResponse.getRegisterValue() != doubleValue) {
                    throw new IOException(String.format("Error writing %s value", name));
                }
            } catch (Exception ex) {
                _log.error("Error writing to PLC", ex);
                IOUtils.closeQuietly(this);
                open();
            }
        } else {
            throw new IllegalArgumentException("Field not supported!");
        } 
    }

    @Override
    public void close() throws IOException {
        _log.info("Close connection");
        _connection.close();
        fireStatusChanged();
    }

    @Override
    public Double getMinValue(String name) {
        // Control limits of 0 to 100 match the percent unit; measurements have no limits.
        return ("gasControl".equals(name) || "airflowControl".equals(name)) ? 0.0 : null;
    }

    @Override
    public Double getMaxValue(String name) {
        return ("gasControl".equals(name) || "airflowControl".equals(name)) ? 100.0 : null;
    }

    @Override
    public Set<String> getConfiguredChannels() {
        return _channelNames;
    }

}
