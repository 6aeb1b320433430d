/*
 * Reads bean and exhaust temperatures from a serial Modbus RTU line and picks the slave and
 * register addresses by device version. The constructor builds two read targets. open() opens the
 * port and starts a helper thread that keeps the source not ready for a settle period, then
 * notifies listeners. getValues() polls each target with a one-register input read and scales the
 * raw value by a tenth. If a read fails and the port has closed, the source closes itself and
 * reports a status change. getValues() is synchronized, so polls on the shared connection run one
 * at a time.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Reads network values of temperature sensor from a MODBUS (SIO) and converts MODBUS value to a double value
 */
public class BescaManualSource extends AbstractMeasurementSource {

    private static final Log _log = LogFactory.getLog(BescaManualSource.class);

    /**
     * Milliseconds set as the open delay on the serial parameters before the connection is built.
     */
    private static final int OPEN_DELAY = 500;

    private static final int TRANS_DELAY = 150;

    /**
     * Milliseconds the connection waits for a reply before a read fails.
     */
    private static final int READ_TIMEOUT = 800;

    /**
     * Milliseconds after opening during which isReady() reports false while the device settles.
     */
    private static final int INIT_TIMEOUT = 3000;

    /**
     * Retry count handed to each transaction.
     */
    private static final int RETRIES = 1;

    private Integer _beanTemperatureSlave;
    private Integer _beanTemperatureRegister;

    private Integer _exhaustTemperatureSlave;
    private Integer _exhaustTemperatureRegister;

    private final SerialConnection _connection;
    /**
     * Ordered set of read targets, each pairing a channel name with a slave unit id and a
     * register; insertion order fixes the key order of the map built by getValues().
     */
    private final Collection<GenericModbusSource.ModbusConfig> _targets = new LinkedHashSet<GenericModbusSource.ModbusConfig>();

    /**
     * volatile because the helper thread writes it while polling threads read it through
     * isReady().
     */
    private volatile boolean _initializing;

    /**
     * Constructor, according to the version of the protocol, define different registers and slaves to get the
     * value
     *
     * @param factory factory
     * @param parameters parameters
     * @param bescaManualVersion bescaManualVersion
     */
    public BescaManualSource(BescaManualSourceFactory factory, SerialParameters parameters, BescaManualSourceFactory.BescaManualVersion bescaManualVersion) {
        super(factory);
        // This changes the caller's parameters object, which is then handed to the connection.
        parameters.setOpenDelay(OPEN_DELAY);
        _connection = new SerialConnection(parameters);
        _connection.setTimeout(READ_TIMEOUT);

        // MANUAL_V1 reads register 0 on two separate slaves (1 for bean, 2 for exhaust); BEE reads
        // registers 0 and 10 on slave 1; any other version is rejected.
        switch (bescaManualVersion) {
            case MANUAL_V1:
                _beanTemperatureRegister = 0;
                _beanTemperatureSlave = 1;
                _exhaustTemperatureRegister = 0;
                _exhaustTemperatureSlave = 2;
                break;
            case BEE:
                _beanTemperatureRegister = 0;
                _beanTemperatureSlave = 1;
                _exhaustTemperatureRegister = 10;
                _exhaustTemperatureSlave = 1;
                break;
            default:
                throw new IllegalArgumentException("Error setting the Besca Manual version");
        }


        GenericModbusSource.ModbusConfig modbusConfigBean = new GenericModbusSource.ModbusConfig("beanTemperature", _beanTemperatureRegister);
        modbusConfigBean.setUnitId(_beanTemperatureSlave);
        _targets.add(modbusConfigBean);

        GenericModbusSource.ModbusConfig modbusConfigExhaust = new GenericModbusSource.ModbusConfig("exhaustTemperature", _exhaustTemperatureRegister);
        modbusConfigExhaust.setUnitId(_exhaustTemperatureSlave);
        _targets.add(modbusConfigExhaust);
    }

    @Override
    public void open() {
        try {
            _log.info("Open port " + _connection.getDescriptivePortName());
            // The flag is raised before the port opens, so isReady() stays false through the open
            // call and the whole settle period.
            _initializing = true;
            _connection.open();
            _log.info("Port open " + _connection.isOpen());
            // delay initialization
            Thread initThread = new Thread("InitThread") {
                @Override
                public void run() {
                    try {
                        _initializing = true;
                        // Only the helper thread blocks here; if the sleep is interrupted, the
                        // catch below closes the source and still fires a status change.
                        Thread.sleep(INIT_TIMEOUT);
                        _initializing = false;
                        _log.info("Port initialized");
                        fireStatusChanged();
                    } catch (Exception ex) {
                        _log.error("Error initializing", ex);
                        _initializing = false;
                        IOUtils.closeQuietly(BescaManualSource.this);
                        fireStatusChanged();
                    }
                }
            };
            initThread.start();

        } catch (Exception ex) {
            // On an open failure the flag is cleared, the port is released and listeners are
            // notified, so they see the source as not ready.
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
        // Ready only once the port is open and the settle period has passed.
        return _connection.isOpen() && !_initializing;
    }

    @Override
    public Double getValue(String channelName) {
        // Each call polls both targets over the serial line and then picks one entry; an unknown
        // name or a failed read gives null.
        return getValues().get(channelName);
    }

    /**
     * Raw register values are tenths of a unit: 2345 becomes 234.5.
     */
    Double getDoubleValue(int value) {
        return ((double) value) / 10;
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        // Leaves the port untouched while it is closed or still settling; callers get an empty
        // map.
        if (!isReady()) {
            return Collections.emptyMap();
        }
        // One transaction is reused for all targets, each with its own request.
        ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
        transaction.setRetries(RETRIES);
        transaction.setTransDelayMS(TRANS_DELAY);

        Map<String, Double> values = new LinkedHashMap<String, Double>();
        for (GenericModbusSource.ModbusConfig target : _targets) {
            try {
                // Reads a single input register at the target's address from the target's slave.
                ModbusRequest request = new ReadInputRegistersRequest(target.getRegister(), 1);
                request.setUnitID(target.getUnitId());
                // Serial RTU requests are sent headless, without the TCP-style header.
                request.setHeadless();
                transaction.setRequest(request);
                transaction.execute();

                ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
                values.put(target.getName(), getDoubleValue(response.getRegisterValue(0)));
            } catch (Exception ex) {
                // A failed read drops only that channel and the loop goes on; if the connection
                // has closed, the source shuts down and returns an empty map instead of partial
                // values.
                _log.error("Error processing Modbus request", ex);
                if (!_connection.isOpen()) {
                    IOUtils.closeQuietly(this);
                    fireStatusChanged();
                    return Collections.emptyMap();
                }
            }
        }
        return values;
    }

    @Override
    public void close() throws IOException {
        _log.info("Close port " + _connection.getDescriptivePortName());
        // Only the serial connection is released; the targets built in the constructor remain.
        _connection.close();
    }
}
