/*
 * Polls a roaster over Modbus TCP on port 502 with two register reads per call, decoding each pair
 * of 16-bit registers into a 32-bit float. Temperatures come from the first block, and speeds and
 * gas from the second. Each response is checked against the requested word count before it is
 * decoded. Any failure triggers an in-place reconnect through close and open, and each of these
 * fires a status change, so listeners see both the drop and the recovery. isReady mirrors the
 * socket state and gates every poll.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class CoffeeTechNetworkSource extends AbstractMeasurementSource {

  private static final Log _log = LogFactory.getLog(CoffeeTechNetworkSource.class);

  private final TCPMasterConnection _connection;

  public CoffeeTechNetworkSource(final MeasurementSourceFactory factory,
                                 final InetAddress ipAddress) {
    super(factory);

    _connection = new TCPMasterConnection(ipAddress);
    _connection.setPort(502);
    _connection.setTimeout(300);
  }

  @Override
  public void open() {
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
  public void configure(final Collection<Channel> channels) {
    // Nothing to do here
  }

  @Override
  public Double getValue(final String channelName) {
    return getValues().get(channelName);
  }

  /**
   * The low word comes first. The high word is shifted into bits 16-31, the low word fills bits
   * 0-15, and the bits are read as an IEEE 754 float. For example, higher 0x4348 and lower 0x0000
   * give 0x43480000, which is 200.0.
   */
  private double getDoubleWord(final ReadMultipleRegistersResponse response, final int i) {
    final int lower = response.getRegisterValue(i);
    final int higher = response.getRegisterValue(i + 1);
    return Float.intBitsToFloat((higher << 16) | lower);
  }

  @Override
  public synchronized Map<String, Double> getValues() {
    if (!isReady()) {
      return Collections.emptyMap();
    }

    // Filled as each block is decoded, so a failure in the second read still returns the two
    // temperatures already stored.
    final Map<String, Double> temperatureValues = new LinkedHashMap<>();

    try {
      final ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
      transaction.setRetries(1);

      // Registers 0-3 hold two floats: drum temperature at 0-1 and bean temperature at 2-3.
      ReadMultipleRegistersRequest request = new ReadMultipleRegistersRequest(0, 4);
      transaction.setRequest(request);
      transaction.execute();
      ReadMultipleRegistersResponse response =
          (ReadMultipleRegistersResponse)transaction.getResponse();
      checkWordCount(request, response);

      temperatureValues.put("beanTemperature", getDoubleWord(response, 2));
      temperatureValues.put("drumTemperature", getDoubleWord(response, 0));

      // Registers 8-15 hold four floats. Offsets 0, 2 and 6 map to registers 8-9, 10-11 and 14-15,
      // so registers 12-13 are read but not used.
      request = new ReadMultipleRegistersRequest(8, 8);
      transaction.setRequest(request);
      transaction.execute();
      response = (ReadMultipleRegistersResponse)transaction.getResponse();
      checkWordCount(request, response);

      temperatureValues.put("drumSpeed", getDoubleWord(response, 0));
      temperatureValues.put("fanSpeed", getDoubleWord(response, 2));
      temperatureValues.put("gas", getDoubleWord(response, 6));
    } catch (Exception ex) {
      _log.error("Error processing Modbus request", ex);

      // Reconnect
      IOUtils.closeQuietly(this);
      // close fires one status change and open fires another once connected. This call still
      // returns only what was decoded before the failure, and the next poll uses the new
      // connection.
      open();
    }

    return temperatureValues;
  }

  /**
   * Rejects mismatched responses before any float is decoded. The ModbusException it throws
   * reaches the catch in getValues and triggers the reconnect.
   */
  private void checkWordCount(final ReadMultipleRegistersRequest request,
                              final ReadMultipleRegistersResponse response)
      throws ModbusException {
    final int expected = request.getWordCount();
    final int wordCount = response.getWordCount();
    if (expected != wordCount) {
      throw new ModbusException(String.format(
          "Response/request word count not matching. (request: %d, response: %d)",
          expected, wordCount));
    }
  }

  @Override
  public void close() throws IOException {
    _log.info("Close connection");

    _connection.close();
    fireStatusChanged();
  }

}
