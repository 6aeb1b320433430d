/*
 * Reads roast color readings pushed line by line over a 9600 baud serial port and averages them
 * between reads. The port calls serialEvent() each time data arrives. It adds numeric lines to a
 * running total and count and stamps the time of the latest event. getValue() and getValues() turn
 * the total into a mean and reset it, so each read covers the samples since the previous read.
 * Readiness lapses, and the port is closed, once no event has come for one second.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import gnu.io.RXTXPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * Reads roast color values from a ColorTrack laser over a serial port and averages them between reads.
 */
public class ColorTrackLaserSource extends AbstractMeasurementSource implements SerialPortEventListener {

    private static final Log _log = LogFactory.getLog(ColorTrackLaserSource.class);

    private static final int BAUD_RATE = 9600;

    private final String _serialPortName;

    private volatile RXTXPort _serialPort;
    private volatile BufferedReader _reader;
    /**
     * Millisecond time of the latest serial event; set to -1 on close, which keeps isReady()
     * false.
     */
    private volatile long _lastEvent;
    /**
     * Mean computed by the last read; null after close.
     */
    private volatile Double _value;
    private volatile double _valueTotal;
    /**
     * Reset together with the total on each read.
     */
    private volatile double _valueCount;

    public ColorTrackLaserSource(MeasurementSourceFactory factory, String serialPortName) {
        super(factory);
        _serialPortName = serialPortName;
    }

    @Override
    public synchronized void open() {
        try {
            // Stamping the time before any event arrives gives the device one second to start
            // sending before isReady() closes the port.
            _lastEvent = NanoTime.currentTimeMillis();
            _serialPort = new RXTXPort(_serialPortName);
            _serialPort.setSerialPortParams(BAUD_RATE, RXTXPort.DATABITS_8, RXTXPort.STOPBITS_1,
                    RXTXPort.PARITY_NONE);
            _reader = new BufferedReader(new InputStreamReader(_serialPort.getInputStream()));
            _serialPort.notifyOnDataAvailable(true);
            _serialPort.addEventListener(this);
        } catch (Exception ex) {
            _log.error("Error opening serial port", ex);
            // A failure closes whatever part was opened.
            IOUtils.closeQuietly(this);
        }
    }

    @Override
    public synchronized boolean isReady() {
        // disconnected when not transmitting (after first measurement)
        if (_serialPort != null && _lastEvent > NanoTime.currentTimeMillis() - 1000) {
            return true;
        } else {
            // A silent or missing port is closed on this call, so the source must be reopened with
            // open() to become ready again.
            try {
                close();
            } catch (IOException ex) {
                _log.warn("Error closing serial port", ex);
            }
            return false;
        }
    }

    @Override
    public synchronized void configure(Collection<Channel> channels) {
        // ignored
    }

    private synchronized void calcValue() {
        // With no samples since the last read, 0.0/0.0 yields NaN rather than throwing.
        _value = _valueTotal / _valueCount;
        // Clearing both starts a fresh averaging window for the next read.
        _valueCount = 0;
        _valueTotal = 0;
    }

    @Override
    public Double getValue(String channelName) {
        if (isReady() && "roastColor".equals(channelName)) {
            // Each call uses up the gathered samples, so two calls in a row give NaN the second
            // time unless new data came in.
            calcValue();
            return _value;
        } else {
            return null;
        }
    }

    @Override
    public Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        // Same averaging and reset as getValue(); the map holds the single roastColor entry.
        calcValue();
        Map<String, Double> values = new HashMap<String, Double>(1);
        values.put("roastColor", _value);
        return values;
    }

    @Override
    public synchronized void close() throws IOException {
        if (_serialPort != null) {
            _lastEvent = -1;
            _value = null;
            if (_reader != null) {
                _reader.close();
            }
            _serialPort.close();
            _serialPort = null;
        }
    }

    public synchronized void serialEvent(SerialPortEvent ev) {
        // Any event, even a debug line, refreshes the liveness time.
        _lastEvent = NanoTime.currentTimeMillis();
        switch (ev.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                try {
                    String line = _reader.readLine();
                    if (line != null) {
                        // Only lines like "12.3" count as samples; integers without a decimal
                        // point and any other text are logged and skipped.
                        if (line.matches("\\d+\\.\\d+")) {
                            double value = Double.parseDouble(line);
                            _valueTotal += value;
                            _valueCount += 1;
                        } else {
                            // just a debug message
                            _log.info("Serial port debug message: " + line);
                        }
                    } else {
                        // End of stream closes the port.
                        _log.warn("Serial port EOF");
                        IOUtils.closeQuietly(this);
                    }
                } catch (IOException ex) {
                    _log.error("Error reading from serial port", ex);
                    IOUtils.closeQuietly(this);
                }
                break;
        }
    }
}
