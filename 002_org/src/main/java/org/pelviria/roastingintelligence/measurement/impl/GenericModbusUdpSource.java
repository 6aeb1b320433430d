package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;

import net.wimpi.modbus.io.ModbusUDPTransaction;
import net.wimpi.modbus.net.UDPMasterConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

/**
 * Generic Modbus-UDP source.
 */
public class GenericModbusUdpSource extends GenericModbusSource {
  private static final Log _log = LogFactory.getLog(GenericModbusUdpSource.class);

  private final UDPMasterConnection _connection;

  public GenericModbusUdpSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port, Set<ModbusConfig> targets, boolean bigEndian) throws UnknownHostException {
    super(factory, targets, bigEndian);
    // jamod's UDP connection binds the local host address and local port 5000. The timeout is 300.
    _connection = new UDPMasterConnection(ipAddress);
    _connection.setPort(port);
    _connection.setTimeout(300);
  }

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
    // Readiness follows the connection. A failed read in getValues closes it.
    return _connection.isConnected();
  }

  @Override
  public void close() throws IOException {
    _connection.close();
    fireStatusChanged();
  }

  @Override
  protected ModbusUDPTransaction createModbusTransaction() {
    return new ModbusUDPTransaction(_connection);
  }
}
