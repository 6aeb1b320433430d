/*
 * Stand-in for the serial thermometers and the roast color laser (not real devices): an Amprobe
 * two-channel meter, a CENTER 301 meter (the Santoker roaster speaks the same frames) and a
 * ColorTrack laser, each on its end of a serial line such as a socat pseudo-terminal pair. It
 * answers or sends the frames that AmprobeSource, Center301Source/SantokerSource and
 * ColorTrackLaserSource read, with the values the run gives it. Only jSerialComm (and the JDK)
 * is used.
 */
package org.pelviria.roastingintelligence.stub.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Value entries: {@code t1} and {@code t2} (the two temperatures, channel 0 and 1; for Santoker t1
 * is exhaust, t2 bean), {@code unit} (C or F, the unit the meter reports t1/t2 in, default C) and
 * {@code color} (ColorTrack reading, sent as a line every interval).
 */
public class SerialThermometer {
    private final String _mode;
    private final String _portName;
    private final DeviceValues _values;
    private final int _intervalMillis;
    private SerialPort _port;

    public SerialThermometer(String mode, String portName, DeviceValues values, int intervalMillis) {
        _mode = mode;
        _portName = portName;
        _values = values;
        _intervalMillis = intervalMillis;
    }

    public void run() throws Exception {
        _port = SerialPort.getCommPort(_portName);
        if (!_port.openPort()) {
            throw new IOException("Cannot open serial port " + _portName);
        }
        switch (_mode) {
            case "amprobe":
                _port.setComPortParameters(19200, 8, SerialPort.ONE_STOP_BIT, SerialPort.EVEN_PARITY);
                break;
            default:
                _port.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        }
        _port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
        System.out.println(_mode + " stand-in on " + _portName);
        InputStream in = _port.getInputStream();
        OutputStream out = _port.getOutputStream();
        switch (_mode) {
            case "amprobe":
                // one reply for each request line ("#0A0000NA2\r\n")
                while (true) {
                    if (in.read() == '\n') {
                        out.write(amprobeFrame());
                        out.flush();
                    }
                }
            case "center301":
            case "santoker":
                // one reply for each request byte 0x41
                while (true) {
                    if (in.read() == 0x41) {
                        out.write(center301Frame());
                        out.flush();
                    }
                }
            case "colortrack":
                while (true) {
                    out.write((colorText() + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(_intervalMillis);
                }
            default:
                throw new IllegalArgumentException("Unknown mode " + _mode);
        }
    }

    private boolean fahrenheit() {
        return _values.getString("unit", "C").equalsIgnoreCase("F");
    }

    /**
     * 15 bytes: header 62, 15; reading 1 in tenths as high byte 5 and low byte 6 with its unit code
     * in byte 8; reading 2 likewise in bytes 10, 11 and 13; byte 14 the low byte of the sum of
     * bytes 0 to 13. Unit code 2 is Fahrenheit, 1 Celsius.
     */
    byte[] amprobeFrame() {
        byte[] frame = new byte[15];
        frame[0] = 62;
        frame[1] = 15;
        byte unit = (byte) (fahrenheit() ? 2 : 1);
        int t1 = (int) Math.round(_values.getDouble("t1", 0) * 10);
        int t2 = (int) Math.round(_values.getDouble("t2", 0) * 10);
        frame[5] = (byte) (t1 >> 8);
        frame[6] = (byte) t1;
        frame[8] = unit;
        frame[10] = (byte) (t2 >> 8);
        frame[11] = (byte) t2;
        frame[13] = unit;
        int sum = 0;
        for (int i = 0; i < 14; i++) {
            sum += frame[i];
        }
        frame[14] = (byte) sum;
        return frame;
    }

    /**
     * 8 bytes: 0x02; status byte 1 (bit 7 set: Celsius); status byte 2 (bits 1/2: sign and
     * whole-degrees flag of reading 1, bits 4/5 the same for reading 2); reading 1 and reading 2 as
     * 4 BCD digits each, in tenths unless the whole-degrees flag is set; 0x03.
     */
    byte[] center301Frame() {
        byte[] frame = new byte[8];
        frame[0] = 0x02;
        frame[1] = (byte) (fahrenheit() ? 0 : 0x80);
        frame[2] = (byte) (center301Flags(_values.getDouble("t1", 0)) << 1
                | center301Flags(_values.getDouble("t2", 0)) << 4);
        center301Bcd(_values.getDouble("t1", 0), frame, 3);
        center301Bcd(_values.getDouble("t2", 0), frame, 5);
        frame[7] = 0x03;
        return frame;
    }

    /** Bit 0: negative, bit 1: whole degrees (the value does not fit 4 digits in tenths). */
    private static int center301Flags(double value) {
        return (value < 0 ? 1 : 0) | (Math.round(Math.abs(value) * 10) > 9999 ? 2 : 0);
    }

    private static void center301Bcd(double value, byte[] frame, int offset) {
        long tenths = Math.round(Math.abs(value) * 10);
        long digits = tenths > 9999 ? Math.min(Math.round(Math.abs(value)), 9999) : tenths;
        frame[offset] = (byte) ((digits / 1000 % 10) << 4 | (digits / 100 % 10));
        frame[offset + 1] = (byte) ((digits / 10 % 10) << 4 | (digits % 10));
    }

    /** The reading as digits, a dot and digits, e.g. 82.4. */
    private String colorText() {
        String text = BigDecimal.valueOf(_values.getDouble("color", 0)).toPlainString();
        return text.contains(".") ? text : text + ".0";
    }
}
