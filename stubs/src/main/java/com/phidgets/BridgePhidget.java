/*
 * Stand-in for the vendor library Phidget21 (com.phidgets), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidgets;

import com.phidgets.event.BridgeDataEvent;
import com.phidgets.event.BridgeDataListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bridge inputs 0-3 in mV/V, read from the lines {@code BridgePhidget/<index>}. Enabled inputs
 * report once per data rate.
 */
public class BridgePhidget extends Phidget {
    private static final int INPUT_COUNT = 4;
    private static final int DATA_RATE_MIN = 8;
    private static final int DATA_RATE_MAX = 1000;

    private final List<BridgeDataListener> _bridgeDataListeners = new CopyOnWriteArrayList<BridgeDataListener>();
    private final boolean[] _enabled = new boolean[INPUT_COUNT];
    private final int[] _gains = new int[INPUT_COUNT];
    private volatile int _dataRate = DATA_RATE_MAX;
    private long _reportedAt;

    public BridgePhidget() throws PhidgetException {
        super();
    }

    public int getInputCount() throws PhidgetException {
        checkAttached();
        return INPUT_COUNT;
    }

    public int getDataRateMin() throws PhidgetException {
        checkAttached();
        return DATA_RATE_MIN;
    }

    public int getDataRateMax() throws PhidgetException {
        checkAttached();
        return DATA_RATE_MAX;
    }

    public void setDataRate(int milliseconds) throws PhidgetException {
        checkAttached();
        if (milliseconds < DATA_RATE_MIN || milliseconds > DATA_RATE_MAX) {
            throw new PhidgetException(PhidgetException.OUT_OF_BOUNDS, "Data rate out of bounds: " + milliseconds);
        }
        _dataRate = milliseconds;
    }

    public void setEnabled(int index, boolean enabled) throws PhidgetException {
        checkAttached();
        checkIndex(index, INPUT_COUNT);
        _enabled[index] = enabled;
    }

    /**
     * The gain is stored but never read, so it does not scale the reported values as the gain of
     * the real board does.
     */
    public void setGain(int index, int gain) throws PhidgetException {
        checkAttached();
        checkIndex(index, INPUT_COUNT);
        _gains[index] = gain;
    }

    public void addBridgeDataListener(BridgeDataListener listener) throws PhidgetException {
        _bridgeDataListeners.add(listener);
    }

    @Override
    void update(Map<String, String> readings) throws PhidgetException {
        long now = System.currentTimeMillis();
        if (now - _reportedAt < _dataRate) {
            return;
        }
        _reportedAt = now;
        for (int i = 0; i < INPUT_COUNT; i++) {
            String text = readings.get(String.valueOf(i));
            if (!_enabled[i] || text == null) {
                continue;
            }
            double value = parse(text);
            for (BridgeDataListener listener : _bridgeDataListeners) {
                listener.bridgeData(new BridgeDataEvent(this, i, value));
            }
        }
    }
}
