/*
 * Reads the configured Modbus targets from one device over a TCP connection that the constructor
 * sets up but does not open. open connects, isReady reports the connection state and close drops
 * it, and both open and close announce a status change. Every transaction built between them runs
 * on that one shared connection.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;

import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.net.TCPMasterConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

/**
 * Generic Modbus-TCP source: reads the configured targets from one device.
 */
public class GenericModbusTcpSource extends GenericModbusSource {
    private static final Log _log = LogFactory.getLog(GenericModbusTcpSource.class);

    private final TCPMasterConnection _connection;
    private final int _retries;

    public GenericModbusTcpSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port, int timeout,
            int retries, Collection<ModbusConfig> targets, boolean bigEndian) {
        super(factory, targets, bigEndian);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        _connection.setTimeout(timeout);
        _retries = retries;
    }

    @Override
    public void open() {
        try {
            _log.info("Open connection to " + _connection.getAddress() + ":" + _connection.getPort());
            _connection.connect();
            // Reached only when connect returned, so a failed open announces nothing.
            fireStatusChanged();
        } catch (Exception ex) {
            // The error is logged and not rethrown, so callers see the failure only through
            // isReady.
            _log.error("Error opening Modbus connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isConnected();
    }

    @Override
    public void close() throws IOException {
        _connection.close();
        fireStatusChanged();
    }

    @Override
    protected ModbusTransaction createModbusTransaction() {
        // Each call makes a fresh transaction, but every one is bound to the shared connection and
        // uses the configured retry count.
        ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
        transaction.setRetries(_retries);
        return transaction;
    }
}
