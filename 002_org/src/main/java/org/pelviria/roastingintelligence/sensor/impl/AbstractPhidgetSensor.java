/*
 * Base class for sensors backed by a single Phidget device. Subclasses supply the device and
 * register this object as its attach, detach and error listener, while this class handles opening,
 * status and closing. open connects through a network webservice when an IP system property is
 * set, and otherwise to a locally attached device. Device callbacks become the fireSensorAttached,
 * fireSensorDetached and fireSensorError notifications inherited from AbstractSensor.
 * PhidgetExceptions from open and close are rethrown as IOException.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import com.phidgets.Phidget;
import com.phidgets.PhidgetException;
import com.phidgets.event.AttachEvent;
import com.phidgets.event.AttachListener;
import com.phidgets.event.DetachEvent;
import com.phidgets.event.DetachListener;
import com.phidgets.event.ErrorEvent;
import com.phidgets.event.ErrorListener;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractPhidgetSensor extends AbstractSensor
    implements AttachListener, DetachListener, ErrorListener {

    private static final Log _log = LogFactory.getLog(AbstractPhidgetSensor.class);

    protected abstract Phidget getPhidget();

    /**
     * Used in log and exception messages, where it gives the device class name, e.g.
     * BridgePhidget.
     */
    protected String getPhidgetName() {
        return getPhidget().getClass().getSimpleName();
    }

    protected String getIpAddress() {
        return System.getProperty("org.pelviria.roastingintelligence.phidgets.ip");
    }

    protected int getPort() {
        // Without the port property the port defaults to 5001; a non-numeric value throws
        // NumberFormatException.
        String portProperty = System.getProperty("org.pelviria.roastingintelligence.phidgets.port");

        if (portProperty != null) {
            return Integer.valueOf(portProperty);
        }
        else {
            return 5001;
        }
    }

    @Override
    public void open() throws IOException {
        try {
            String ipAddress = getIpAddress();

            // A set IP address selects the remote webservice; otherwise openAny looks for a
            // locally attached device.
            if (ipAddress != null) {
                int port = getPort();
                _log.info(String.format("Connecting to %s webservice @%s:%d ",
                    getPhidgetName(), ipAddress, port));
                getPhidget().openAny(ipAddress, port);
            }
            else {
                _log.info("Opening " + getPhidgetName());
                getPhidget().openAny();
            }
        }
        catch (PhidgetException ex) {
            throw new IOException("Error opening " + getPhidgetName(), ex);
        }
    }

    @Override
    public boolean isAttached() {
        // A failed status query is logged and reported as not attached, so the subclasses'
        // configure methods skip configuration.
        try {
            return getPhidget().isAttached();
        }
        catch (PhidgetException ex) {
            _log.error("Error checking status of " + getPhidgetName(), ex);
            return false;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            getPhidget().close();
        }
        catch (PhidgetException ex) {
            throw new IOException("Error closing " + getPhidgetName(), ex);
        }
    }

    public void attached(AttachEvent ae) {
        if (_log.isInfoEnabled())
            _log.info(getPhidgetName() + " attached");

        fireSensorAttached();
    }

    public void detached(DetachEvent ae) {
        if (_log.isInfoEnabled())
            _log.info(getPhidgetName() + " detached");

        fireSensorDetached();
    }

    public void error(ErrorEvent e) {
        int errorNo = e.getException().getErrorNumber();

        String errorMessage = getPhidgetName() + " error " + errorNo;

        // Error 36871 is only logged as a warning with its exception and is not passed on to
        // listeners.
        if (errorNo == 36871) {
            _log.warn(errorMessage, e.getException());
        }
        else {
            // Other errors are always forwarded to fireSensorError.
            _log.error(errorMessage);
            fireSensorError(e.getException());
        }
    }

    @Override
    public Double getAmbientTemperature() {
        // Default for devices without an ambient reading; a subclass that has one overrides this.
        return null;
    }

}
