/*
 * Base measurement source that drives one InterfaceKitPhidget. The constructor registers the
 * source as the kit's attach, detach and error listener, open connects to any available kit, and
 * attach or detach events fire a status change. Library errors from open, close and isReady are
 * logged rather than thrown, and isReady then reports false. getValue reads one channel from the
 * map that getValues returns.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidgets.InterfaceKitPhidget;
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
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

public abstract class AbstractInterfaceKitSource extends AbstractMeasurementSource implements AttachListener,
		DetachListener, ErrorListener {

	private final static Log _log = LogFactory.getLog(AbstractInterfaceKitSource.class);

	protected final InterfaceKitPhidget _interfaceKit;

	public AbstractInterfaceKitSource(MeasurementSourceFactory factory) throws IOException {
		super(factory);
		try {
			this._interfaceKit = new InterfaceKitPhidget();
			_interfaceKit.addAttachListener(this);
			_interfaceKit.addDetachListener(this);
			_interfaceKit.addErrorListener(this);
		} catch (PhidgetException ex) {
			// Construction failure surfaces as an IOException with the library exception as its
			// cause.
			throw new IOException("Error initializing "
					+ InterfaceKitPhidget.class.getSimpleName(), ex);
		}
	}

	@Override
	public void open() {
		try {
			_interfaceKit.openAny();
		} catch (PhidgetException ex) {
			_log.error("Phidget error", ex);
		}
	}

	@Override
	public boolean isReady() {
		try {
			// Readiness means a kit is currently attached.
			return _interfaceKit.isAttached();
		} catch (PhidgetException ex) {
			_log.error("Phidget error", ex);
			return false;
		}
	}

	@Override
	public Double getValue(String channelName) {
		return getValues().get(channelName);
	}

	@Override
	public void close() throws IOException {
		try {
			_interfaceKit.close();
		} catch (PhidgetException ex) {
			_log.error("Phidget error", ex);
		}
	}

	@Override
	public void attached(AttachEvent e) {
		fireStatusChanged();
	}

	@Override
	public void detached(DetachEvent e) {
		fireStatusChanged();
	}

	@Override
	public void error(ErrorEvent e) {
		int errorNo = e.getException().getErrorNumber();
		String errorMessage = InterfaceKitPhidget.class.getSimpleName() + " error " + errorNo;
		if (errorNo == 0x9007) {
			// this error code is only logged as a warning
			_log.warn(errorMessage, e.getException());
		} else if (_log.isErrorEnabled()) {
			// Other error codes are logged as the message text only, without the exception.
			_log.error(errorMessage);
		}
	}
}
