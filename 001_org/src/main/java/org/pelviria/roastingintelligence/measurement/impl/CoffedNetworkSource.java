/*
 * Reads and writes a roaster's values over Modbus TCP, using one register block on unit ID 1.
 * getValues fetches registers 0 through 40 in a single request and maps five of them to seven
 * named values. setValue writes one control register and checks the echoed value. Both methods are
 * synchronized and share the single TCPMasterConnection. open connects, setValue reconnects on
 * demand, and getValues closes the connection after a failed read that left it disconnected.
 * Limits only feeds getMinValue and getMaxValue.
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
 * This class encapsulates a connection to a Coffed peer via Modbus TCP/IP.
 */
public class CoffedNetworkSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

    /**
     * Registers sit 10 apart: bean 0, exhaust 10, airflow 20, drum speed 30, gas 40.
     */
    private static final Log _log = LogFactory.getLog(CoffedNetworkSource.class);
    /** Unit ID for slave device with a Coffed. */
    private static final int UNIT_ID = 1;
    /* Coffed registers */
    private static final int BEAN_TEMPERATURE_REGISTER = 0x00;
    private static final int EXHAUST_TEMPERATURE_REGISTER = BEAN_TEMPERATURE_REGISTER + 10;
    private static final int AIRFLOW_REGISTER = EXHAUST_TEMPERATURE_REGISTER + 10;
    private static final int DRUM_SPEED_REGISTER = AIRFLOW_REGISTER + 10;
    private static final int GAS_REGISTER = DRUM_SPEED_REGISTER + 10;
    /* Timeout for Modbus TCP/IP requests */
    private static final int READ_TIMEOUT = 500;
    /**
     * Retry count applied to every read and write transaction created below.
     */
    private static final int MODBUS_RETRIES = 2;

    private final TCPMasterConnection _connection;
    /**
     * Empty until configure is called, and replaced as a whole on each call to configure.
     */
    private Set<String> _channelNames = Collections.emptySet();
    private final Limits _limits;

    /**
     * Creates a new Coffed network source connecting with the default Modbus TCP/IP port on the given host.
     * 
     * @param ipAddress
     *            the address of the host to connect to.
     * @param limits
     *            the limits of the control channels.
     */
    public CoffedNetworkSource(MeasurementSourceFactory factory, InetAddress ipAddress, Limits limits) {
        this(factory, ipAddress, 502, limits);
    }

    /**
     * Only stores the settings; no connection is made until open or setValue is called.
     */
    public CoffedNetworkSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port, Limits limits) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        _connection.setTimeout(READ_TIMEOUT);
        _limits = limits;
    }

    /**
     * Connection errors are logged and swallowed, so callers must check isReady afterwards.
     * Listeners are notified only on success.
     */
    @Override
    public void open() {
        try {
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

    /**
     * Records channel names in the given order. getValues still returns every value regardless of
     * this set.
     */
    @Override
    public void configure(Collection<Channel> channels) {
        _channelNames = new LinkedHashSet<>();
        for (Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }

    /**
     * Each call performs a full register read, so reading N channels one by one costs N Modbus
     * requests. Returns null for unknown names or when the read fails.
     */
    @Override
    public Double getValue(String channelName) {
        // TODO: Cache the measurement for a few seconds that all value
        // requests are from the same measurement?
        return getValues().get(channelName);
    }

    /**
     * The register holds hundredths of a degree; for example, 21050 becomes 210.5.
     */
    Double getTemperature(int value) {
        return ((double) value) / 100;
    }

    /**
     * Returns an empty map when not connected or on any error, and never reconnects by itself.
     */
    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        try {
            final ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(MODBUS_RETRIES);

            // The count is GAS_REGISTER + 1 = 41 registers starting at 0. Because the block starts
            // at 0, each register constant doubles as its index in the response.
            final ModbusRequest request = new ReadMultipleRegistersRequest(BEAN_TEMPERATURE_REGISTER,
                    GAS_REGISTER + 1);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            final ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
            final Map<String, Double> values = new LinkedHashMap<>();
            values.put("beanTemperature", getTemperature(response.getRegisterValue(BEAN_TEMPERATURE_REGISTER)));
            values.put("exhaustTemperature",
                    getTemperature(response.getRegisterValue(EXHAUST_TEMPERATURE_REGISTER)));
            // Control registers are used unscaled, and each value is duplicated under its *Control
            // name so control channels reflect the current setting.
            final Double airflow = (double) response.getRegisterValue(AIRFLOW_REGISTER);
            values.put("airflow", airflow);
            values.put("airflowControl", airflow);
            final Double drumSpeed = (double) response.getRegisterValue(DRUM_SPEED_REGISTER);
            values.put("drumSpeed", drumSpeed);
            values.put("drumSpeedControl", drumSpeed);
            final Double gas = (double) response.getRegisterValue(GAS_REGISTER);
            values.put("gas", gas);
            values.put("gasControl", gas);
            return values;
        } catch (Exception ex) {
            _log.error("Error processing Modbus request", ex);

            // Most likely there has been something wrong with the connection.
            if (!isReady()) {
                _connection.close();
                fireStatusChanged();
            }
            return Collections.emptyMap();
        }
    }

    /**
     * Unsupported fields throw before any network access. Write failures, by contrast, are only
     * logged, so callers get no signal that a write failed.
     */
    @Override
    public synchronized void setValue(String field, Double value) {
        if (!"gasControl".equals(field) && !"airflowControl".equals(field)
                && !"drumSpeedControl".equals(field)) {
            throw new IllegalArgumentException("Field not supported: " + field);
        }

        // Reconnects lazily, since getValues may have closed the connection after an error.
        if (!isReady()) {
            open();
            if (!isReady()) {
                _log.error(String.format("Failed to write %s value because connecting failed", field));
                return;
            }
        }

        try {
            _log.debug(String.format("Write %s value: %f", field, value));

            final ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(MODBUS_RETRIES);
            // The value is truncated toward zero, so 45.9 is written as 45. The limits are not
            // applied here.
            final int newValue = value.intValue();

            int writeRegister;
            switch (field) {
                case "airflowControl":
                    writeRegister = AIRFLOW_REGISTER;
                    break;
                case "drumSpeedControl":
                    writeRegister = DRUM_SPEED_REGISTER;
                    break;
                // Only gasControl can reach the default branch, because of the field check at the
                // top.
                default:
                    writeRegister = GAS_REGISTER;
                    break;
            }
            final WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(writeRegister, new SimpleRegister(
                    newValue));
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
            // The device echoes the written register value. A mismatch is turned into an
            // IOException and then logged by the catch below.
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

    /**
     * Reports limits only for the three *Control fields and returns null for anything else,
     * including the plain measured names.
     */
    @Override
    public Double getMinValue(String field) {
        if ("gasControl".equals(field)) {
            return (double) _limits.getMinGas();
        }
        if ("airflowControl".equals(field)) {
            return (double) _limits.getMinAirflow();
        }
        if ("drumSpeedControl".equals(field)) {
            return (double) _limits.getMinDrumSpeed();
        }
        return null;
    }

    @Override
    public Double getMaxValue(String field) {
        if ("gasControl".equals(field)) {
            return (double) _limits.getMaxGas();
        }
        if ("airflowControl".equals(field)) {
            return (double) _limits.getMaxAirflow();
        }
        if ("drumSpeedControl".equals(field)) {
            return (double) _limits.getMaxDrumSpeed();
        }
        return null;
    }

    /**
     * Returns the live set from configure, or an empty set before configure has been called.
     */
    @Override
    public Set<String> getConfiguredChannels() {
        return _channelNames;
    }

    /**
     * Plain mutable holder of the control limits. CoffedNetworkSource reads it on each min/max
     * query, so changes made through the setters show up immediately.
     */
    public static class Limits {

        private int _minGas = 0;
        private int _maxGas = 100;
        private int _minAirflow = 45;
        private int _maxAirflow = 100;
        private int _minDrumSpeed = 22;
        private int _maxDrumSpeed = 100;

        /**
         * All six values come from the arguments, replacing the initial field values.
         */
        public Limits(int minGas, int maxGas, int minAirflow, int maxAirflow, int minDrumSpeed, int maxDrumSpeed) {
            this._minGas = minGas;
            this._maxGas = maxGas;
            this._minAirflow = minAirflow;
            this._maxAirflow = maxAirflow;
            this._minDrumSpeed = minDrumSpeed;
            this._maxDrumSpeed = maxDrumSpeed;
        }

        public int getMinGas() {
            return _minGas;
        }

        public void setMinGas(int minGas) {
            this._minGas = minGas;
        }

        public int getMaxGas() {
            return _maxGas;
        }

        public void setMaxGas(int maxGas) {
            this._maxGas = maxGas;
        }

        public int getMinAirflow() {
            return _minAirflow;
        }

        public void setMinAirflow(int minAirflow) {
            this._minAirflow = minAirflow;
        }

        public int getMaxAirflow() {
            return _maxAirflow;
        }

        public void setMaxAirflow(int maxAirflow) {
            this._maxAirflow = maxAirflow;
        }

        public int getMinDrumSpeed() {
            return _minDrumSpeed;
        }

        public void setMinDrumSpeed(int minDrumSpeed) {
            this._minDrumSpeed = minDrumSpeed;
        }

        public int getMaxDrumSpeed() {
            return _maxDrumSpeed;
        }

        public void setMaxDrumSpeed(int maxDrumSpeed) {
            this._maxDrumSpeed = maxDrumSpeed;
        }
    }
}
