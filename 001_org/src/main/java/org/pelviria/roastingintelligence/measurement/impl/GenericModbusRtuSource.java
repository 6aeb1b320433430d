package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;
import java.util.Collection;

import net.wimpi.modbus.io.ModbusSerialTransaction;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.net.SerialConnection;
import net.wimpi.modbus.util.SerialParameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

/**
 * Generic Modbus source on a serial line (RTU or ASCII framing): reads the configured targets,
 * each from its own slave.
 */
public class GenericModbusRtuSource extends GenericModbusSource {
    private static final Log _log = LogFactory.getLog(GenericModbusRtuSource.class);

    /**
     * Pause in milliseconds between serial transactions.
     */
    private static final int TRANS_DELAY = 50;

    private final SerialParameters _parameters;
    private final SerialConnection _connection;
    private final int _retries;

    public GenericModbusRtuSource(MeasurementSourceFactory factory, SerialParameters parameters, int retries,
            Collection<ModbusConfig> targets, boolean bigEndian) {
        super(factory, targets, bigEndian);
        _parameters = parameters;
        _connection = new SerialConnection(parameters);
        _retries = retries;
    }

    @Override
    public synchronized void open() {
        try {
            _log.info("Open port " + _parameters.getPortName());
            _connection.open();
            fireStatusChanged();
        } catch (Exception ex) {
            // Close the port after a failed open so isReady stays false.
            _connection.close();
            _log.error("Error opening serial Modbus connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isOpen();
    }

    @Override
    public void close() throws IOException {
        _log.info("Close port");
        _connection.close();
        fireStatusChanged();
    }

    @Override
    protected ModbusTransaction createModbusTransaction() {
        ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
        transaction.setRetries(_retries);
        transaction.setTransDelayMS(TRANS_DELAY);
        return transaction;
    }
}
