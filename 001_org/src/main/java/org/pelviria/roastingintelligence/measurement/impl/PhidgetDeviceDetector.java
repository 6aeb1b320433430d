package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.Manager;
import com.phidget22.ManagerAttachEvent;
import com.phidget22.ManagerAttachListener;
import com.phidget22.ManagerDetachEvent;
import com.phidget22.ManagerDetachListener;
import com.phidget22.Phidget;
import com.phidget22.PhidgetException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Watches which Phidget22 devices are attached (SKU and hub port of each channel), so a source can
 * find the hub port of a device it does not address by channel.
 */
public class PhidgetDeviceDetector implements ManagerAttachListener, ManagerDetachListener {
    private static final Log _log = LogFactory.getLog(PhidgetDeviceDetector.class);

    /**
     * Devices are reported shortly after the manager opens; a query in that time waits for them.
     */
    private static final long DETECTION_TIME = 1000;

    private final Map<Phidget, Pair<String, Integer>> _channels = new LinkedHashMap<Phidget, Pair<String, Integer>>();
    private final long _openedAt;

    public PhidgetDeviceDetector() {
        try {
            Manager manager = new Manager();
            manager.addAttachListener(this);
            manager.addDetachListener(this);
            manager.open();
        } catch (PhidgetException ex) {
            _log.error("Error opening Phidget manager", ex);
        }
        _openedAt = System.currentTimeMillis();
    }

    /**
     * Hub port of the first attached device with the given SKU, or null if none is attached.
     */
    public Integer getHubPort(String deviceSku) {
        long wait = _openedAt + DETECTION_TIME - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (_channels) {
            for (Pair<String, Integer> device : _channels.values()) {
                if (device.getLeft().equals(deviceSku)) {
                    return device.getRight();
                }
            }
        }
        return null;
    }

    @Override
    public void onAttach(ManagerAttachEvent e) {
        Phidget channel = e.getChannel();
        try {
            Pair<String, Integer> device = new ImmutablePair<String, Integer>(channel.getDeviceSKU(), channel.getHubPort());
            _log.info(String.format("Detected %s on hub port %d", device.getLeft(), device.getRight()));
            synchronized (_channels) {
                _channels.put(channel, device);
            }
        } catch (PhidgetException ex) {
            _log.error("Error reading attached Phidget", ex);
        }
    }

    @Override
    public void onDetach(ManagerDetachEvent e) {
        synchronized (_channels) {
            _channels.remove(e.getChannel());
        }
    }
}
