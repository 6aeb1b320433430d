package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortTimeoutException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.MathUtil;

/**
 * Polls a two-channel thermometer over a serial port. Each poll sends one request byte and reads
 * an 8-byte frame.
 */
public class Center301Source extends AbstractMeasurementSource {
  private static final Log _log = LogFactory.getLog(Center301Source.class);

  private static final int BAUD_RATE = 9600;
  private static final int DATA_BITS = 8;
  private static final int STOP_BITS = SerialPort.ONE_STOP_BIT;
  private static final int PARITY = SerialPort.NO_PARITY;

  private final String _serialPortName;
  private volatile SerialPort _serialPort;
  private volatile DataInputStream _inStream;
  private volatile OutputStream _outStream;
  private volatile boolean _ready = false;
  /**
   * Maps the response slot (0 or 1) to the channel name reported for it.
   */
  protected final Map<Integer, String> _channels = new HashMap<>();

  public Center301Source(MeasurementSourceFactory factory, String serialPortName) {
    super(factory);
    _serialPortName = serialPortName;
  }

  @Override
  public synchronized void open() {
    try {
      _serialPort = SerialPort.getCommPort(_serialPortName);
      _log.info("Open port: " + _serialPortName);
      _serialPort.openPort();
      // Semi-blocking reads wait up to 300 ms, so a silent device surfaces as a
      // SerialPortTimeoutException in getValues.
      _serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 300, 0);
      _serialPort.setComPortParameters(BAUD_RATE, DATA_BITS, STOP_BITS, PARITY);

      // The source becomes ready only when the port reports open. On an exception it is closed
      // again.
      if (_serialPort.isOpen()) {
        _log.info("Port opened: " + _serialPortName);
        _inStream = new DataInputStream(_serialPort.getInputStream());
        _outStream = _serialPort.getOutputStream();
        _ready = true;
        fireStatusChanged();
      }
    } catch (Exception e) {
      _log.error("Error opening serial port", e);
      IOUtils.closeQuietly(this);
    }
  }

  @Override
  public synchronized boolean isReady() {
    return _ready;
  }

  @Override
  public synchronized void configure(Collection<Channel> channels) {
    _channels.clear();
    for (Channel channel : channels) {
      if (!channel.isActive()) {
        continue;
      }
      // Only slots 0 and 1 exist in a response. Other indexes are ignored, and a later channel
      // with the same index replaces the earlier one.
      if (channel.getIndex() >= 0 && channel.getIndex() <= 1) {
        _channels.put(channel.getIndex(), channel.getName());
      }
    }
  }

  /**
   * Reads digits from the last byte to the first and from the low nibble to the high nibble. For
   * example, {0x12, 0x34} gives 1234. A nibble above 9 is skipped without advancing the factor, so
   * {0x1A, 0x34} gives 134.
   */
  private int decodeBcd(byte[] bcdBytes) {
    int factor = 1;
    int decimal = 0;
    for (int i = bcdBytes.length - 1; i >= 0; i--) {
      for (int shift = 0; shift <= 4; shift += 4) {
        // The 0xF mask drops the sign extension that >>> brings in from a negative byte.
        int bcdDigit = (bcdBytes[i] >>> shift) & 0xF;
        if (bcdDigit > 9) {
          _log.debug(String.format("Invalid BCD digit %d: 0x%s", i * 2 + (shift % 4),
              Integer.toHexString(bcdDigit)));
        } else {
          decimal += bcdDigit * factor;
          factor *= 10;
        }
      }
    }
    return decimal;
  }

  double getTemperature(byte[] bytes, boolean signBit, boolean dividerBit, boolean unitBit) {
    double sign = signBit ? -1 : 1;
    // A clear divider bit means the value is in tenths: BCD 2125 becomes 212.5.
    double divider = dividerBit ? 1 : 10;
    double temperatureValue = sign * decodeBcd(bytes) / divider;
    // A clear unit bit marks a Fahrenheit reading, which is converted so callers always get
    // Celsius. This matches CenterSourceFactory.getUnit.
    if (!unitBit) {
      temperatureValue =
          Unit.CELSIUS.from(BigDecimal.valueOf(temperatureValue), Unit.FAHRENHEIT).doubleValue();
    }
    return MathUtil.roundHalfToEven(temperatureValue, 1);
  }

  @Override
  public synchronized Double getValue(String channelName) {
    return getValues().get(channelName);
  }

  private class InvalidResponseException extends Exception {
  }

  private double[] readCenter301() throws IOException, InvalidResponseException {
    byte request = 0x41;
    _log.debug("Sending request: " + request);
    _outStream.write(request);
    _outStream.flush();

    byte[] response = new byte[8];
    _log.debug("Read response");
    _inStream.readFully(response, 0, 8);
    _log.debug("Response read: 0x" + Hex.encodeHexString(response));
    // The frame must start with 0x02 and end with 0x03, or it is rejected.
    if ((response[0] != 0x02) || (response[7] != 0x03)) {
      throw new InvalidResponseException();
    }

    // BitSet.valueOf puts the lowest bit of the byte at index 0, so get(1) tests mask 0x02.
    BitSet byte1bits = BitSet.valueOf(new byte[] { response[1] });
    _log.debug("Byte 1: " + byte1bits.toString());

    BitSet byte2bits = BitSet.valueOf(new byte[] { response[2] });
    _log.debug("Byte 2: " + byte2bits.toString());

    byte[] temp1bytes = new byte[]{response[3], response[4]};
    // Temperature 1 uses sign bit 1 and divider bit 2 of byte 2. Both temperatures share unit bit
    // 7 of byte 1.
    double tempValue1 = getTemperature(temp1bytes, byte2bits.get(1), byte2bits.get(2), byte1bits.get(7));
    _log.debug(
        String.format("Temp 1: Bcd: %s / °C: %3.1f", Hex.encodeHexString(temp1bytes), tempValue1));

    byte[] temp2bytes = new byte[]{response[5], response[6]};
    double tempValue2 = getTemperature(temp2bytes, byte2bits.get(4), byte2bits.get(5), byte1bits.get(7));
    _log.debug(
        String.format("Temp 2: Bcd: %s / °C: %3.1f", Hex.encodeHexString(temp2bytes), tempValue2));
    return new double[] { tempValue1, tempValue2 };
  }

  @Override
  public synchronized Map<String, Double> getValues() {
    if (!_ready) {
      return Collections.emptyMap();
    }
    Map<String, Double> values = new LinkedHashMap<>();
    try {
      double[] temperatures = readCenter301();
      for (Map.Entry<Integer, String> entry : _channels.entrySet()) {
        values.put(entry.getValue(), temperatures[entry.getKey()]);
      }
      return values;
    } catch (SerialPortTimeoutException e) {
      _log.error("Timeout reading values", e);
      return Collections.emptyMap();
    } catch (InvalidResponseException e) {
      _log.error("Invalid response", e);
      return Collections.emptyMap();
    } catch (Exception e) {
      _log.error("Error reading values", e);
      IOUtils.closeQuietly(this);
      return Collections.emptyMap();
    }
  }

  @Override
  public synchronized void close() throws IOException {
    _log.info("Close serial port: " + _serialPortName);
    // Cleared first so that getValues returns an empty map from now on.
    _ready = false;
    if (_serialPort != null) {
      _outStream.close();
      _inStream.close();
      _serialPort.closePort();
      fireStatusChanged();
    }
  }
}
