/*
 * Reads and controls a roaster over Modbus TCP, unit 1, by default on the standard Modbus port
 * 502. getValues fetches the 17 registers from 0x6000 to 0x6010 in one request and maps fixed
 * offsets to channel names without scaling; setValue writes either the gas control register or the
 * airflow register and checks the echoed value. open must connect before getValues returns data,
 * while setValue reconnects on its own. setValue is synchronized, whereas getValues and configure
 * take no lock.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Modbus TCP source for RCE controller. Supports input and control.
 *
 */
public class RceSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

    private static final Log _log = LogFactory.getLog(RceSource.class);
    private static final int UNIT_ID = 1;
    /**
     * Offsets within the block read from 0x6000: gas control 0x600e is 14, airflow 0x600f is 15
     * and drum speed 0x6010 is 16.
     */
    private static final int BEAN_TEMPERATURE_REGISTER = 0x6000;
    private static final int EXHAUST_TEMPERATURE_REGISTER = 0x6001;
    private static final int GAS_REGISTER = 0x6002;
    private static final int GAS_CONTROL_REGISTER = 0x600e;
    private static final int AIRFLOW_REGISTER = 0x600f;
    private static final int DRUM_SPEED_REGISTER = 0x6010;
    private final TCPMasterConnection _connection;
    /**
     * Starts as an empty set, so getConfiguredChannels never returns null before configure.
     */
    private Set<String> _channelNames = Collections.emptySet();

    public RceSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        this(factory, ipAddress, 502);
    }

    public RceSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
        super(factory);

        this._connection = new TCPMasterConnection(ipAddress);
        this._connection.setPort(port);
        // Timeout applied to each Modbus exchange on this connection.
        this._connection.setTimeout(300);
    }

    @Override
    public void open() {
        // Connect errors are only logged; isReady reports whether the connection came up.
        try {
            this._connection.connect();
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
        // A new set replaces the previous one, in the order the channels were given.
        _channelNames = new LinkedHashSet<>();
        for (Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }

    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    @Override
    public Map<String, Double> getValues() {
        // Returns an empty map when disconnected and does not try to reconnect.
        if (!isReady()) {
            return Collections.emptyMap();
        }

        try {
            // read 17 registers starting at the bean temperature register
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(1);

            // Seventeen registers from 0x6000 reach 0x6010, the last address used below.
            ModbusRequest request = new ReadMultipleRegistersRequest(BEAN_TEMPERATURE_REGISTER, 17);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();

            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

            Map<String, Double> values = new LinkedHashMap<>();
            // Values are taken raw, without the tenth-degree scaling used by the serial Prometheus
            // source.
            values.put("beanTemperature", (double) response.getRegisterValue(0));
            values.put("exhaustTemperature", (double) response.getRegisterValue(1));
            values.put("gas", (double) response.getRegisterValue(2));
            values.put("gasControl", (double) response.getRegisterValue(14));
            
            // Airflow reading and airflow control share register 0x600f, which is also the
            // register setValue writes for airflowControl.
            Double value = (double) response.getRegisterValue(15);
            values.put("airflow", value);
            values.put("airflowControl", value);
            
            // Drum speed is read only; setValue rejects any drum speed field.
            values.put("drumSpeed", (double) response.getRegisterValue(16));
            return values;
        } catch (Exception ex) {
            // Any failure returns an empty map, and listeners are notified only if the connection
            // has dropped.
            _log.error("Error processing Modbus request", ex);
            if (!isReady()) {
                fireStatusChanged();
            }
        }

        return Collections.emptyMap();
    }

    @Override
    public synchronized void setValue(String field, Double value) {
        // Only gasControl and airflowControl can be written; other names throw before any I/O.
        if (!("gasControl".equals(field) || "airflowControl".equals(field))) {
            throw new IllegalArgumentException(String.format("Field not %s supported!", field));
        }

        // Tries one reconnect; if that fails the write is dropped after logging.
        if (!isReady()) {
            open();
            if (!isReady()) {
                _log.error(String.format("Failed to write %s value because connecting failed", field));
                return;
            }
        }

        try {
            _log.debug(String.format("Write %s value: %f", field, value));
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(1);

            // Truncates toward zero, e.g. 55.9 is written as 55.
            int newValue = value.intValue();
            int writeRegister = "gasControl".equals(field)
                    ? GAS_CONTROL_REGISTER
                    : AIRFLOW_REGISTER;

            WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(writeRegister, new SimpleRegister(newValue));
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();

            WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
            // The device echoes the written value; a mismatch becomes an IOException that the
            // catch below only logs.
            if (response.getRegisterValue() != newValue) {
                throw new IOException(String.format("Error writing %s value", field));
            }
        } catch (Exception ex) {
            _log.error("Error writing to PLC", ex);
        }
    }

    @Override
    public void close() throws IOException {
        _log.info("Close connection");
        _connection.close();
    }

    @Override
    public Double getMinValue(String field) {
        // Both writable controls range from 0 to 100; any other field has no bound.
        return ("gasControl".equals(field)
                || "airflowControl".equals(field))
                ? 0d : null;
    }

    @Override
    public Double getMaxValue(String field) {
        return ("gasControl".equals(field)
                || "airflowControl".equals(field))
                ? 100d : null;
    }

    @Override
    public Set<String> getConfiguredChannels() {
        return _channelNames;
    }

}
