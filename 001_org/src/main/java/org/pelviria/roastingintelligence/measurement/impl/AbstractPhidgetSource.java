/*
 * Wraps a Phidgets device as a measurement source, with subclasses supplying the device through
 * getPhidget. Opening goes over the network webservice when a system property names a host, and
 * locally otherwise; readiness is the device's attach state. Channel settings are kept in an
 * index-keyed map in insertion order, and when the device attaches they are passed again through
 * configure, which subclasses may override, before listeners hear of the status change. Detach
 * also fires a status change, while errors are only logged.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidgets.Phidget;
import com.phidgets.PhidgetException;
import com.phidgets.event.AttachEvent;
import com.phidgets.event.AttachListener;
import com.phidgets.event.DetachEvent;
import com.phidgets.event.DetachListener;
import com.phidgets.event.ErrorEvent;
import com.phidgets.event.ErrorListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public abstract class AbstractPhidgetSource extends AbstractMeasurementSource implements AttachListener,
        DetachListener, ErrorListener {
    private static final Log _log = LogFactory.getLog(AbstractPhidgetSource.class);

    /**
     * Keyed by channel index and filled only by configure with the clones it makes, so a later
     * index collision replaces the earlier entry.
     */
    private final Map<Integer, Channel> _channels = new LinkedHashMap<Integer, Channel>();

    public AbstractPhidgetSource(final MeasurementSourceFactory factory) {
        super(factory);
    }

    protected abstract Phidget getPhidget();

    protected String getPhidgetName() {
        return getPhidget().getClass().getSimpleName();
    }

    private String getIpAddress() {
        // Null when the property is unset, which makes open use a local connection instead of the
        // webservice.
        return System.getProperty("org.pelviria.roastingintelligence.phidgets.ip");
    }

    private int getPort() {
        // A non-numeric property value makes Integer.valueOf throw NumberFormatException, and an
        // unset one falls back to 5001.
        String portProperty = System.getProperty("org.pelviria.roastingintelligence.phidgets.port");
        if (portProperty != null) {
            return Integer.valueOf(portProperty).intValue();
        }
        return 5001;
    }

    @Override
    public synchronized void open() {
        try {
            final String ipAddress = getIpAddress();
            if (ipAddress != null) {
                int port = getPort();
                _log.info(String.format("Connecting to %s webservice @%s:%d ", new Object[] { getPhidgetName(), ipAddress,
                        Integer.valueOf(port) }));
                getPhidget().openAny(ipAddress, port);
            } else {
                _log.info("Opening " + getPhidgetName());
                getPhidget().openAny();
            }
        } catch (PhidgetException ex) {
            // Open failures become unchecked exceptions for the caller, whereas close and isReady
            // only log theirs.
            throw new RuntimeException("Error opening " + getPhidgetName(), (Throwable) ex);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        try {
            getPhidget().close();
            _log.info(getPhidgetName() + " closed");
        } catch (PhidgetException ex) {
            _log.error("Error closing " + getPhidgetName(), (Throwable) ex);
        }
    }

    @Override
    public synchronized boolean isReady() {
        try {
            return getPhidget().isAttached();
        } catch (PhidgetException ex) {
            // A failed status check is logged and the source is reported as not ready.
            _log.error("Error checking status of " + getPhidgetName(), (Throwable) ex);
        }
        return false;
    }

    protected Map<Integer, Channel> getChannels() {
        return _channels;
    }

    @Override
    public void configure(final Collection<Channel> channels) {
        // Clearing first drops channels from an earlier call, so the map holds exactly the last
        // collection passed in.
        _channels.clear();
        for (Channel channel : channels) {
            _log.info("Configuring " + channel.toString());
            _channels.put(Integer.valueOf(channel.getIndex()), channel.clone());
        }
    }

    @Override
    public Double getValue(final String channelName) {
        return getValues().get(channelName);
    }

    /*
     *
     * Phidgets events
     *
     */
    @Override
    public void attached(final AttachEvent ae) {
        if (_log.isInfoEnabled()) {
            _log.info(getPhidgetName() + " attached");
        }
        // The values are copied into a new list because configure clears _channels before
        // iterating; passing the live values() view would iterate an already emptied map and lose
        // every channel.
        configure(new ArrayList<Channel>(_channels.values()));
        fireStatusChanged();
    }

    @Override
    public void detached(final DetachEvent ae) {
        if (_log.isInfoEnabled()) {
            _log.info(getPhidgetName() + " detached");
        }
        fireStatusChanged();
    }

    @Override
    public void error(final ErrorEvent e) {
        if (_log.isErrorEnabled()) {
            // The error number and message are built only when error logging is enabled.
            int errorNo = e.getException().getErrorNumber();
            String errorMessage = getPhidgetName() + " error " + errorNo;
            _log.error(errorMessage, e.getException());
        }
    }
}
