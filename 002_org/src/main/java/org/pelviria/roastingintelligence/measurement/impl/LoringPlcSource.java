/*
 * Reads a Loring PLC over Modbus TCP, using a single request for a block of registers per poll.
 * The registers hold binary-coded decimal values, which are decoded into four temperatures in
 * tenths of a degree and a gas value. open connects and notifies listeners. Any failure during
 * getValues closes the connection and notifies listeners again, so isReady() reports it to the
 * caller.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.net.TCPMasterConnection;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Loring PLC source, read over Modbus TCP.
 */
public class LoringPlcSource extends AbstractMeasurementSource {
  private static final Log _log = LogFactory.getLog(LoringPlcSource.class);

  private final TCPMasterConnection _connection;

  public LoringPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
    // 502 is the standard Modbus TCP port.
    this(factory, ipAddress, 502);
  }

  public LoringPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
    super(factory);
    _connection = new TCPMasterConnection(ipAddress);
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
    return _connection.isConnected();
  }

  @Override
  public void configure(Collection<Channel> channels) {
    // NOP
  }

  @Override
  public Double getValue(String channelName) {
    return getValues().get(channelName);
  }

  /**
   * Reads the int as eight 4-bit digits, lowest nibble first, each worth ten times the previous
   * one. For example, 0x00001234 gives 4 + 30 + 200 + 1000 = 1234. A nibble above 9 throws
   * IllegalArgumentException, which getValues catches.
   */
  private int decodeBcd(int bcd) {
    int shift = 0;
    int factor = 1;
    int decimal = 0;
    for (int i = 0; i < 8; i++) {
      int bcdDigit = ((bcd >>> shift) & 0x0000000f);
      if (bcdDigit > 9) {
        throw new IllegalArgumentException(String.format("Invalid BCD digit %d: 0x%s", i, StringUtils.leftPad(Integer.toHexString(bcd), 8, "0")));
      }
      decimal += (bcdDigit * factor);
      shift += 4;
      factor *= 10;
    }
    return decimal;
  }

  private int getWord(ReadMultipleRegistersResponse response, int i) {
    return decodeBcd(response.getRegisterValue(i));
  }

  /**
   * The low word comes first: registers 0x0234 at i and 0x0001 at i+1 combine to 0x00010234 and
   * decode to 10234.
   */
  private int getDoubleWord(ReadMultipleRegistersResponse response, int i) {
    int lower = response.getRegisterValue(i);
    int higher = response.getRegisterValue(i + 1);
    return decodeBcd(higher << 16 | lower);
  }

  @Override
  public Map<String, Double> getValues() {
    if (!isReady()) {
      return Collections.emptyMap();
    }

    try {
      ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);

      // Registers 0x300 to 0x30C are read. Words 0 to 7 hold the four temperatures and word 10
      // holds gas; words 8, 9, 11 and 12 are not used.
      ModbusRequest request = new ReadMultipleRegistersRequest(0x300, 13);

      transaction.setRequest(request);
      transaction.execute();

      ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
      Map<String, Double> temperatureValues = new LinkedHashMap<String, Double>();
      // Dividing by 10 gives one decimal place, so the decoded 10234 becomes 1023.4.
      temperatureValues.put("beanTemperature", getDoubleWord(response, 0) / 10.0);
      temperatureValues.put("inletTemperature", getDoubleWord(response, 2) / 10.0);
      temperatureValues.put("stackTemperature", getDoubleWord(response, 4) / 10.0);
      temperatureValues.put("returnTemperature", getDoubleWord(response, 6) / 10.0);
      // Gas is a single BCD word and is reported without scaling.
      temperatureValues.put("gas", (double) getWord(response, 10));

      return temperatureValues;
    } catch (Exception ex) {
      // Invalid BCD digits and transport errors both end up here, and drop the connection instead
      // of returning partial values.
      _log.error("Error processing Modbus request", ex);
      _connection.close();
      fireStatusChanged();
      return Collections.emptyMap();
    }
  }

  @Override
  public void close() throws IOException {
    // Unlike the error path in getValues, an explicit close does not notify status listeners.
    _connection.close();
  }
}
