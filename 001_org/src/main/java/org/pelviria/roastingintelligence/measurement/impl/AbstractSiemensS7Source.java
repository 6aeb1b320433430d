package org.pelviria.roastingintelligence.measurement.impl;

import com.sourceforge.snap7.moka7.S7Client;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

/**
 * Base for sources that read a Siemens S7 PLC over ISO-on-TCP (port 102). Subclasses read and
 * write areas through _client and pass every result code to handleError.
 */
public abstract class AbstractSiemensS7Source extends AbstractMeasurementSource {
	private static final Log _log = LogFactory.getLog(AbstractSiemensS7Source.class);

	private static final int RACK = 0;

	protected final S7Client _client = new S7Client();
	private final InetAddress _ipAddress;
	private final int _slot;

	public AbstractSiemensS7Source(MeasurementSourceFactory factory, InetAddress ipAddress, int slot) {
		super(factory);
		_ipAddress = ipAddress;
		_slot = slot;
	}

	@Override
	public synchronized void open() {
		_log.info(String.format("Connect to PLC %s (rack %d, slot %d)", _ipAddress.getHostAddress(), RACK, _slot));
		int error = _client.ConnectTo(_ipAddress.getHostAddress(), RACK, _slot);
		if (error == 0) {
			fireStatusChanged();
		} else {
			_log.error("Error connecting to PLC: " + S7Client.ErrorText(error));
		}
	}

	@Override
	public boolean isReady() {
		return _client.Connected;
	}

	@Override
	public Double getValue(String channelName) {
		return getValues().get(channelName);
	}

	/**
	 * Does nothing for result 0. Any other result drops the connection, so that the next open
	 * connects again, and is thrown as an IOException.
	 */
	protected void handleError(int error, byte[] buffer) throws IOException {
		if (error == 0) {
			if (_log.isTraceEnabled()) {
				_log.trace("PLC data: " + Arrays.toString(buffer));
			}
			return;
		}
		_client.Disconnect();
		fireStatusChanged();
		throw new IOException("PLC error: " + S7Client.ErrorText(error));
	}

	@Override
	public synchronized void close() throws IOException {
		_log.info("Close PLC connection");
		_client.Disconnect();
		fireStatusChanged();
	}
}
