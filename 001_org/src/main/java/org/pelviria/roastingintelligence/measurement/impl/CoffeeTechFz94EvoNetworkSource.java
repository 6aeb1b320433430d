/*
 * Reads a roaster's live values over Modbus TCP with one block read, then maps fixed offsets in
 * that block to named channels. open connects and fires a status change. isReady reflects the
 * socket state, and getValues will not query until it is true. Each getValues call runs a new
 * transaction, so getValue costs one full round trip per channel. If a read fails and leaves the
 * link down, the connection is closed and a status change fires, so open must be called again
 * before polling resumes.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class CoffeeTechFz94EvoNetworkSource extends AbstractMeasurementSource {

  private static final Log _log = LogFactory.getLog(CoffeeTechFz94EvoNetworkSource.class);

  private static final int UNIT_ID = 1;

  private final TCPMasterConnection _connection;

  public CoffeeTechFz94EvoNetworkSource(final MeasurementSourceFactory factory,
                                        final InetAddress ipAddress) {
    this(factory, ipAddress, 502);
  }

  public CoffeeTechFz94EvoNetworkSource(final MeasurementSourceFactory factory,
                                        final InetAddress ipAddress,
                                        final int port) {
    super(factory);

    _connection = new TCPMasterConnection(ipAddress);
    _connection.setPort(port);
    // j2mod takes this timeout in milliseconds.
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
    return _connection.isConnected();
  }

  @Override
  public void configure(final Collection<Channel> channels) {
    // Nothing to do here
  }

  @Override
  public Double getValue(final String channelName) {
    return getValues().get(channelName);
  }

  /**
   * Temperature registers hold tenths of a degree, so a raw 2153 becomes 215.3.
   */
  Double getTemperature(final int value) {
    return value / 10D;
  }

  @Override
  public synchronized Map<String, Double> getValues() {
    if (!isReady()) {
      return Collections.emptyMap();
    }

    try {
      final ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);

      // Reads 0x40 (64) registers starting at address 0x25. The offsets below index into that
      // block, so 0x3F, the highest one used, is the last register returned.
      final ModbusRequest request = new ReadMultipleRegistersRequest(0x25, 0x40);
      request.setUnitID(UNIT_ID);
      transaction.setRequest(request);

      transaction.execute();
      final ReadMultipleRegistersResponse response =
          (ReadMultipleRegistersResponse)transaction.getResponse();

      Double value;
      final Map<String, Double> values = new LinkedHashMap<>();
      values.put("beanTemperature", getTemperature(response.getRegisterValue(0x3F)));
      values.put("exhaustTemperature", getTemperature(response.getRegisterValue(0x30)));
      values.put("drumTemperature", getTemperature(response.getRegisterValue(0x2B)));

      // Gas, drum speed and fan speed are stored as raw register values, without scaling.
      value = (double)response.getRegisterValue(0);
      values.put("gas", value);

      value = (double)response.getRegisterValue(0x0A);
      values.put("drumSpeed", value);

      value = (double)response.getRegisterValue(0x09);
      values.put("fanSpeed", value);

      return values;
    } catch (Exception ex) {
      _log.error("Error processing Modbus request", ex);

      // Closes and notifies only if the link has dropped. A failure on a connection that is still
      // open just returns an empty map for this call.
      if (!isReady()) {
        _connection.close();

        fireStatusChanged();
      }

      return Collections.emptyMap();
    }
  }

  @Override
  public void close() throws IOException {
    _log.info("Close connection");

    _connection.close();
  }

}
