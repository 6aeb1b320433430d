package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortTimeoutException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Reads two temperatures from an Amprobe meter over a serial port. Each getValues call sends one
 * request and waits for its reply.
 */
public class AmprobeSource extends AbstractMeasurementSource {
    private static final Log _log = LogFactory.getLog(AmprobeSource.class);

    private static final int BAUD_RATE = 19200;
    private static final int DATA_BITS = 8;
    private static final int STOP_BITS = 1;
    private static final int PARITY = 2;
    private static final int READ_TIMEOUT = 800;

    private static final int RESPONSE_LENGTH = 15;
    private static final byte RESPONSE_HEADER_BYTE_0 = 62;
    private static final byte RESPONSE_HEADER_BYTE_1 = 15;

    private static final byte UNIT_FAHRENHEIT = 2;

    // Injected on creation
    private final String _serialPortName;

    private SerialPort _serialPort;
    private DataInputStream _inStream;
    private OutputStream _outStream;

    private volatile boolean _ready = false;

    private final Map<Integer, String> _channels = new HashMap<Integer, String>();

    public AmprobeSource(final MeasurementSourceFactory factory, final String serialPortName) {
        super(factory);
        _serialPortName = serialPortName;
    }

    @Override
    public synchronized void open() {
        try {
            _serialPort = SerialPort.getCommPort(_serialPortName);
            _log.info("Open port: " + _serialPortName);
            _serialPort.openPort();
            _serialPort.setComPortTimeouts(1, READ_TIMEOUT, 0);
            _serialPort.setComPortParameters(BAUD_RATE, DATA_BITS, STOP_BITS, PARITY);
            if (_serialPort.isOpen()) {
                _log.info("Port opened: " + _serialPortName);
                _inStream = new DataInputStream(_serialPort.getInputStream());
                _outStream = _serialPort.getOutputStream();
                _ready = true;
                fireStatusChanged();
            }
        } catch (Exception e) {
            _log.error("Error opening serial port", e);
            // Any failure closes the source again, so _ready stays false and any stream already
            // opened is released.
            IOUtils.closeQuietly(this);
        }
    }

    @Override
    public synchronized boolean isReady() {
        return _ready;
    }

    @Override
    public synchronized void configure(final Collection<Channel> channels) {
        _channels.clear();
        for (Channel channel : channels) {
            // only 2 channels
            if (channel.isActive()) {
                // Only indices 0 and 1 map to the two readings in a response. Other indices and
                // inactive channels are dropped silently.
                if (channel.getIndex() < 0 || channel.getIndex() > 1) {
                    continue;
                }
                _channels.put(Integer.valueOf(channel.getIndex()), channel.getName());
            }
        }
    }

    @Override
    public synchronized Double getValue(final String channelName) {
        return getValues().get(channelName);
    }

    /**
     * Sends one read command and returns the readings for channel 0 and channel 1, in that order.
     * Throws CheckSumException when the frame is corrupt.
     */
    public double[] sendRequest() throws DecoderException, IOException, AmprobeSource.CheckSumException {
        // Discards stale bytes first, so the header found below belongs to this request's reply.
        _inStream.skipBytes(_inStream.available());
        final byte[] request = ("#0A0000NA2" + "\r\n").getBytes("US-ASCII");
        _log.debug("Sending request: " + Hex.encodeHexString(request));
        _outStream.write(request);
        _outStream.flush();
        final byte[] buffer = new byte[128];
        int headerPosition = -1;
        int numBytesTotal = 0;
        // Keeps reading until RESPONSE_LENGTH bytes are buffered from the header onwards. More
        // than 128 bytes in total aborts with IOException.
        do {
            byte[] response = new byte[128];
            int numBytes = _inStream.read(response);
            _log.debug("Read response: " + Hex.encodeHexString(Arrays.copyOfRange(response, 0, numBytes)));
            if (numBytesTotal + numBytes > buffer.length) {
                throw new IOException("Response too long: " + (numBytesTotal + numBytes));
            }
            System.arraycopy(response, 0, buffer, numBytesTotal, numBytes);
            numBytesTotal += numBytes;
            // The search rescans the whole buffer on each pass and keeps the first header match.
            for (int i = 0; i < numBytesTotal - 1; i++) {
                if (buffer[i] == RESPONSE_HEADER_BYTE_0 && buffer[i + 1] == RESPONSE_HEADER_BYTE_1) {
                    headerPosition = i;
                    break;
                }
            }
        } while (numBytesTotal < headerPosition + RESPONSE_LENGTH);
        // Frame layout used below: bytes 6/5 and 11/10 hold the low/high bytes of the two
        // readings, bytes 8 and 13 hold their unit codes, and byte 14 holds the checksum.
        final byte[] response = Arrays.copyOfRange(buffer, headerPosition, headerPosition + RESPONSE_LENGTH);
        _log.debug("Full response: " + Hex.encodeHexString(response));

        // The checksum must equal the low byte of the sum of bytes 0 to 13.
        if (checksum(response) != response[14]) {
            throw new CheckSumException();
        }

        return new double[] { getTemperature(response[6], response[5], response[8]),
                getTemperature(response[11], response[10], response[13]) };
    }

    /**
     * Readings are unsigned tenths of a degree. For example, high 0x01 and low 0x2C give 300,
     * which is 30.0. Fahrenheit readings are converted to Celsius; any other unit code is returned
     * unchanged.
     */
    public double getTemperature(final byte low, final byte high, final byte units) {
        double temperature = bytesToInt(low, high);
        temperature = temperature / ((double) 10);
        if (units == UNIT_FAHRENHEIT) {
            return Unit.CELSIUS.from(BigDecimal.valueOf(temperature), Unit.FAHRENHEIT).doubleValue();
        }
        return temperature;
    }

    private int bytesToInt(final byte low, final byte high) {
        // Masking stops negative bytes from sign-extending, so the result lies in 0..65535.
        return (low & 0xFF) | ((high & 0xFF) << 8);
    }

    private byte checksum(final byte[] message) {
        int checksum = 0;

        for (int i = 0; i < message.length - 1; i++) {
            // Summing signed bytes leaves the low 8 bits unchanged, and only those bits are kept.
            checksum += message[i];
        }
        _log.debug("Checksum: " + Hex.encodeHexString(new byte[] { (byte) (checksum & 0xFF) }));
        return (byte) (checksum & 0xFF);
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        // A source that is not ready returns an empty map without touching the port.
        if (!_ready) {
            return Collections.emptyMap();
        }
        final Map<String, Double> values = new LinkedHashMap<String, Double>();
        try {
            double[] temperatures = sendRequest();
            for (Map.Entry<Integer, String> entry : _channels.entrySet()) {
                values.put(entry.getValue(), Double.valueOf(temperatures[entry.getKey().intValue()]));
            }
            return values;
        } catch (SerialPortTimeoutException e) {
            _log.error("Timeout reading values", (Throwable) e);
            return Collections.emptyMap();
        } catch (CheckSumException e) {
            _log.error("Checksum not matching", (Throwable) e);
            return Collections.emptyMap();
        } catch (Exception e) {
            _log.error("Error reading values", e);
            IOUtils.closeQuietly(this);
        }
        return Collections.emptyMap();
    }

    @Override
    public synchronized void close() throws IOException {
        _log.info("Close serial port: " + _serialPortName);
        // Cleared first so isReady reports false even if closing a stream throws.
        _ready = false;
        if (_serialPort != null) {
            // streams are only set when the port could be opened
            if (_outStream != null) {
                _outStream.close();
            }
            if (_inStream != null) {
                _inStream.close();
            }
            _serialPort.closePort();
            fireStatusChanged();
        }
    }

    @SuppressWarnings("serial")
    private class CheckSumException extends Exception {

    }

}
