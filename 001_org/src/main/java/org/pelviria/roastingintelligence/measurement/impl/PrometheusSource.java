/*
 * Reads and controls a roaster over a serial Modbus RTU line, addressing unit 5. getValues reads
 * the register block 0 to 12 in one request, scales the two temperatures and reports gas, airflow
 * and drum speed both as readings and as their Control counterparts; setValue writes one of those
 * three registers and checks the echoed value. getValues, configure and the write inside setValue
 * all lock on this instance, so a read and a write never interleave on the line. open must succeed
 * before getValues returns data; setValue reopens on its own, and listeners get fireStatusChanged
 * after a successful open and after a read failure finds the port closed.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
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

/**
 * Modbus RTU source for Prometheus controller. Supports input and control.
 *
 * The two temperatures (register 0 and 1 respectively) are divided by 10.
 *
 */
public class PrometheusSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

    private static final Log _log = LogFactory.getLog(PrometheusSource.class);
    /**
     * Timeout applied to the serial connection for each response.
     */
    private static final int READ_TIMEOUT = 300;
    /**
     * Slave address placed on every read and write request.
     */
    private static final int UNIT_ID = 5;
    /**
     * These indices serve both as offsets into the block read from register 0 and as write
     * addresses in setValue.
     */
    private static final int GAS_REGISTER = 9;
    private static final int AIRFLOW_REGISTER = 12;
    private static final int DRUM_SPEED_REGISTER = 11;
    protected final SerialConnection _connection;
    /**
     * Null until configure runs, so getConfiguredChannels returns null before that.
     */
    private Set<String> _channelNames;

    public PrometheusSource(MeasurementSourceFactory factory, SerialParameters parameters) {
        super(factory);

        this._connection = new SerialConnection(parameters);
        this._connection.setTimeout(READ_TIMEOUT);
    }

    @Override
    public void open() {
        // Failures are logged rather than thrown, and the port is closed again; callers learn the
        // outcome through isReady.
        try {
            _log.info("Open port " + _connection.getDescriptivePortName());
            _connection.open();

            fireStatusChanged();
        } catch (Exception ex) {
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
        // A fresh set replaces the old one, keeping the order in which the channels were given.
        this._channelNames = new LinkedHashSet<>();
        for (Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }

    @Override
    public Double getValue(String channelName) {
        // Performs a complete register read for each single channel requested.
        return getValues().get(channelName);
    }

    /**
     * Builds a new transaction per call that retries once, bound to this source's serial
     * connection.
     */
    public ModbusSerialTransaction getModbusTransaction() {
        ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
        transaction.setRetries(1);
        return transaction;
    }

    /**
     * Register values are tenths of a degree, e.g. 2153 becomes 215.3.
     */
    private Double getTemperature(int registerValue) {
        return registerValue / 10.0;
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        // A closed port yields an empty map with no attempt to reopen, unlike setValue.
        if (!isReady()) {
            return Collections.emptyMap();
        }

        Map<String, Double> values = new LinkedHashMap<>();
        ModbusSerialTransaction transaction = getModbusTransaction();
        try {
            // read registers 0 to 12
            ModbusRequest request = new ReadMultipleRegistersRequest(0, 13);
            request.setUnitID(UNIT_ID);
            request.setHeadless();
            transaction.setRequest(request);
            transaction.execute();
            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
            Double value;

            values.put("beanTemperature", getTemperature(response.getRegisterValue(0)));
            values.put("exhaustTemperature", getTemperature(response.getRegisterValue(1)));

            // Raw register value with no scaling, stored under both the reading and the Control
            // name so a control shows its current setting.
            value = (double) response.getRegisterValue(GAS_REGISTER);
            values.put("gas", value);
            values.put("gasControl", value);

            value = (double) response.getRegisterValue(AIRFLOW_REGISTER);
            values.put("airflow", value);
            values.put("airflowControl", value);

            value = (double) response.getRegisterValue(DRUM_SPEED_REGISTER);
            values.put("drumSpeed", value);
            values.put("drumSpeedControl", value);

        } catch (Exception ex) {
            // Values put before the failure are still returned, so the map may be partial or
            // empty.
            _log.error("Error processing Modbus request", ex);

            // Only when the failure left the port closed is this source closed and a status change
            // fired.
            if (!_connection.isOpen()) {
                IOUtils.closeQuietly(this);
                fireStatusChanged();
            }
        }

        return values;
    }

    @Override
    public void setValue(String field, Double value) {
        // Any field other than the three controls is rejected before any I/O.
        if (!("gasControl".equals(field)
                || "airflowControl".equals(field)
                || "drumSpeedControl".equals(field))) {
            throw new IllegalArgumentException("Field not supported: " + field);
        }

        // Tries a single reopen; if the port stays closed the write is dropped after logging.
        if (!isReady()) {
            open();
            if (!isReady()) {
                _log.error(String.format("Failed to write %s value because connecting failed", field));
                return;
            }
        }

        try {
            _log.debug(String.format("Write %s value: %f", field, value));
            int register;
            switch (field) {
                case "airflowControl":
                    register = AIRFLOW_REGISTER;
                    break;
                case "drumSpeedControl":
                    register = DRUM_SPEED_REGISTER;
                    break;
                // Only gasControl can reach the default, given the check above.
                default:
                    register = GAS_REGISTER;
                    break;
            }

            ModbusSerialTransaction transaction = this.getModbusTransaction();
            // intValue truncates toward zero, e.g. 42.7 is written as 42.
            WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(register, new SimpleRegister(value.intValue()));
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);

            // Locks on the same monitor as getValues so a write cannot run in the middle of a read
            // transaction.
            synchronized (this) {
                transaction.execute();
            }

            WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
            // The device echoes the written value; a mismatch is raised here and then only logged
            // by the catch below, so the caller never sees the failure.
            if (response.getRegisterValue() != value.intValue()) {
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
        // Lower bounds: 5 for gas and airflow, 10 for drum speed, null for any other field.
        switch (field) {
            case "gasControl":
            case "airflowControl":
                return 5d;
            case "drumSpeedControl":
                return 10d;
        }
        return null;
    }

    @Override
    public Double getMaxValue(String field) {
        // Upper bounds: 70 for drum speed, 100 for gas and airflow, null for any other field.
        switch (field) {
            case "drumSpeedControl":
                return 70d;
            case "gasControl":
            case "airflowControl":
                return 100d;
        }
        return null;
    }

    @Override
    public Set<String> getConfiguredChannels() {
        return _channelNames;
    }

}
