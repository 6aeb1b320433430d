/*
 * Talks Modbus TCP to a Besca automatic roaster: it reads temperatures, drum speed, airflow and
 * gas, and writes three control set points. One TCPMasterConnection is shared by getValues and
 * setValue, which are both synchronized so their transactions never interleave on it. Raw register
 * values become percentages through the injected LinearValueConverters on read and are converted
 * back on write. The _controls table maps each control name to its converter and register. open
 * must succeed before getValues returns data; a failed read closes the connection, while setValue
 * tries to reconnect on its own.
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.LinearValueConverter;
import org.pelviria.roastingintelligence.util.MathUtil;

public class BescaAutoSource extends AbstractMeasurementSource implements MeasurementReaderWriter {
    private final static Log _log = LogFactory.getLog(BescaAutoSource.class);

    /**
     * AIRFLOW_REGISTER is two after DRUM_SPEED_REGISTER, which lets getValues fetch both in one
     * three-register read.
     */
    private static final int GAS_REGISTER = 3904;
    private static final int AIRFLOW_REGISTER = 1003;
    private static final int DRUM_SPEED_REGISTER = 1001;

    /**
     * Empty until configure runs, and replaced wholesale on each configure call.
     */
    private Set<String> _channelNames = Collections.emptySet();
    private final TCPMasterConnection _connection;
    private final LinearValueConverter _gasConverter;
    private final LinearValueConverter _drumSpeedConverter;
    private final LinearValueConverter _fanSpeedConverter;
    /**
     * Maps each writable field name to the converter and register that setValue needs; filled once
     * in the constructor.
     */
    private final Map<String, Control> _controls = new HashMap<String, Control>(3);

    public BescaAutoSource(MeasurementSourceFactory factory,
                           final InetAddress ipAddress,
                           final LinearValueConverter gasConverter,
                           final LinearValueConverter fanSpeedConverter,
                           final LinearValueConverter drumSpeedConverter) {
        // Port 502 is the standard Modbus TCP port.
        this(factory, ipAddress, 502, gasConverter, fanSpeedConverter, drumSpeedConverter);
    }

    public BescaAutoSource(MeasurementSourceFactory factory,
                           final InetAddress ipAddress,
                           final int port,
                           final LinearValueConverter gasConverter,
                           final LinearValueConverter fanSpeedConverter,
                           final LinearValueConverter drumSpeedConverter) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        // A request that gets no answer within this timeout fails, and in getValues such a failure
        // drops the connection.
        _connection.setTimeout(300);
        _gasConverter = gasConverter;
        _fanSpeedConverter = fanSpeedConverter;
        _drumSpeedConverter = drumSpeedConverter;
        _controls.put("gasControl", new Control(_gasConverter, GAS_REGISTER));
        _controls.put("airflowControl", new Control(_fanSpeedConverter, AIRFLOW_REGISTER));
        _controls.put("drumSpeedControl", new Control(_drumSpeedConverter, DRUM_SPEED_REGISTER));
    }

    @Override
    public void open() {
        // Errors are only logged; callers learn the outcome from isReady, and the status event is
        // fired only when connecting succeeds.
        try {
            _connection.connect();
            fireStatusChanged();
        }
        catch (Exception ex) {
            _log.error("Error opening Modbus connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isConnected();
    }

    @Override
    public void configure(final Collection<Channel> channels) {
        // A LinkedHashSet keeps the channels in configuration order and drops repeated names.
        _channelNames = new LinkedHashSet<String>();
        for (Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }

    @Override
    public Set<String> getConfiguredChannels() {
        return _channelNames;
    }

    /**
     * Each call performs a full read of every register group, so fetching several channels this
     * way costs several round trips; an unknown name gives null.
     */
    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    /**
     * Registers hold tenths, so a raw 2035 becomes 203.5.
     */
    Double getTemperature(int value) {
        return value / 10.0;
    }
    Double getSpeed(int value) {
        return value / 10.0;
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        // There is no reconnect here: once a failure has closed the connection, reads return an
        // empty map until open is called again.
        if (!isReady()) {
            return Collections.emptyMap();
        }
        try {
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(1);
            // Read drum speed
            ModbusRequest request = new ReadMultipleRegistersRequest(DRUM_SPEED_REGISTER, 3);
            transaction.setRequest(request);
            transaction.execute();
            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
            Map<String, Double> values = new LinkedHashMap<String, Double>();
            // The converted percent is rounded and kept only if it is non-null and finite;
            // otherwise both the reading key and its control key are left out of the map.
            Double percent = MathUtil.roundHalfToEven(_drumSpeedConverter.convertValueToPercent(response.getRegisterValue(0)));
            if(percent != null && Double.isFinite(percent)) {
              values.put("drumSpeed", percent);
              // The control key gets the same value as the reading, so a reader of
              // drumSpeedControl, airflowControl or gasControl sees the value currently in the PLC
              // register.
              values.put("drumSpeedControl", percent);
            }
            percent = MathUtil.roundHalfToEven(_fanSpeedConverter.convertValueToPercent(response.getRegisterValue(2)));
            if(percent != null && Double.isFinite(percent)) {
                values.put("airflow", percent);
                values.put("airflowControl", percent);
            }
            // fanSpeed is always added, taken straight from the raw airflow register in tenths,
            // whether or not the percent conversion succeeded.
            values.put("fanSpeed", getSpeed(response.getRegisterValue(2)));
            // Read temperatures
            request = new ReadMultipleRegistersRequest(6, 2);
            transaction.setRequest(request);
            transaction.execute();
            response = (ReadMultipleRegistersResponse) transaction.getResponse();
            values.put("beanTemperature", getTemperature(response.getRegisterValue(0)));
            values.put("exhaustTemperature", getTemperature(response.getRegisterValue(1)));
            // Read gas
            request = new ReadMultipleRegistersRequest(GAS_REGISTER, 1);
            transaction.setRequest(request);
            transaction.execute();
            response = (ReadMultipleRegistersResponse) transaction.getResponse();
            percent = MathUtil.roundHalfToEven(_gasConverter.convertValueToPercent(response.getRegisterValue(0)));
            if(percent != null && Double.isFinite(percent)) {
                values.put("gas", percent);
                values.put("gasControl", percent);
            }

            return values;
        }
        catch(Exception ex) {
            _log.error("Error processing Modbus request", ex);
            _connection.close();
            fireStatusChanged();
            return Collections.emptyMap();
        }
    }

    @Override
    public Double getMinValue(String field) {
        // Only the three control fields have a range; any other name gives null.
        return switch (field) {
            case "gasControl",
                    "airflowControl",
                    "drumSpeedControl"
                    -> 0.0;
            default -> null;
        };
    }

    @Override
    public Double getMaxValue(String field) {
        return switch (field) {
            case "gasControl",
                    "airflowControl",
                    "drumSpeedControl"
                    -> 100.0;
            default -> null;
        };
    }

    @Override
    public synchronized void setValue(String field, Double value) {
        // Unsupported fields are rejected before any network activity.
        if (!"gasControl".equals(field) && !"airflowControl".equals(field) && !"drumSpeedControl".equals(field)) {
            throw new IllegalArgumentException("Field not supported: " + field);
        }
        // Unlike getValues, a write tries one reconnect; if that also fails, the write is dropped
        // with only a log entry.
        if (!isReady()) {
            open();
            if (!isReady()) {
                _log.error("Failed to write " + field + " because connecting failed");
                return;
            }
        }
        try {
            _log.info("Writing " + field + " value: " + value);
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(1);
            final Control control = _controls.get(field);
            // The percent is converted to a raw value and rounded half-to-even to an integer; for
            // example, 127.5 is written as 128 and 126.5 as 126.
            int newGasValue = (int) MathUtil.roundHalfToEven(control.getConverter().convertPercentToValue(value), 0);
            transaction.setRequest(new WriteSingleRegisterRequest(control.getRegister(), new SimpleRegister(newGasValue)));
            transaction.execute();
            WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
            // The write response echoes the register value, and a mismatch raises an IOException.
            // That exception is caught just below, so like every other write failure it reaches
            // the caller only as a log entry.
            if (response.getRegisterValue() != newGasValue) {
                throw new IOException(String.format("Error writing %s value", field));
            }
        }
        catch(Exception ex) {
            _log.error("Error writing to PLC", ex);
        }
    }

    /**
     * Closes the connection without firing a status change, unlike a failure in getValues.
     */
    @Override
    public void close() throws IOException {
        _connection.close();
    }

    /**
     * Pairs a control's converter with its register; both are fixed at construction.
     */
    private class Control {
        private final LinearValueConverter _converter;
        private final int _register;

        Control(final LinearValueConverter converter, final int register) {
            _converter = converter;
            _register = register;
        }

        public LinearValueConverter getConverter() {
            return _converter;
        }
        public int getRegister() {
            return _register;
        }
    }
}
