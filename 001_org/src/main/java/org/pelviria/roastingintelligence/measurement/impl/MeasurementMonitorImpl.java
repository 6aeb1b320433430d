/*
 * Opens one source and, on a single daemon thread, polls it once per interval, reopening it while
 * it is not ready and copying each value into the matching channel of every registered model. stop
 * ends the thread and closes the source. Models can be added or removed from any thread while
 * polling runs, and settingsChanged reconfigures the source with its current channels.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementMonitor;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.TimeEmitter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * Opens a source, reads it once per second and puts the values of its channels into every
 * registered model, stamped with the time of the time emitter. A source that is not ready is
 * opened again every RECONNECT_INTERVAL milliseconds.
 */
public class MeasurementMonitorImpl implements MeasurementMonitor, SettingsListener {
	private static final Log _log = LogFactory.getLog(MeasurementMonitorImpl.class);

	private static final long POLL_INTERVAL = 1000;
	private static final long RECONNECT_INTERVAL = 5000;

	private final TimeEmitter _timeEmitter;
	private final MeasurementSource _source;
	/**
	 * Copy-on-write, so addModel and removeModel can run on other threads while poll iterates over
	 * a snapshot.
	 */
	private final Set<MeasurementModel> _models = new CopyOnWriteArraySet<MeasurementModel>();
	private ScheduledExecutorService _executor;
	/**
	 * Time of the last open attempt, successful or not; it sets the reconnect pace.
	 */
	private long _lastOpen;

	public MeasurementMonitorImpl(TimeEmitter timeEmitter, MeasurementSource source) {
		_timeEmitter = timeEmitter;
		_source = source;
	}

	@Override
	public MeasurementSource getSource() {
		return _source;
	}

	@Override
	public synchronized void start() throws IOException {
		// A second start while running does nothing; start after stop creates a new executor.
		if (_executor != null) {
			return;
		}
		openSource();
		final String name = _source.getClass().getSimpleName();
		_executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "MeasurementMonitor-" + name);
			// Daemon, so a running monitor does not keep the JVM alive.
			thread.setDaemon(true);
			return thread;
		});
		// The first poll comes one interval after start, then at a fixed rate counted from the
		// schedule, not from the end of the previous poll.
		_executor.scheduleAtFixedRate(this::poll, POLL_INTERVAL, POLL_INTERVAL, TimeUnit.MILLISECONDS);
	}

	@Override
	public synchronized void stop() throws IOException {
		if (_executor != null) {
			_executor.shutdownNow();
			_executor = null;
		}
		// Runs even if start was never called.
		_source.close();
	}

	private void openSource() {
		// Stamped before the attempt, so a failed open also waits a full RECONNECT_INTERVAL before
		// the next try.
		_lastOpen = NanoTime.currentTimeMillis();
		try {
			_source.open();
		} catch (RuntimeException ex) {
			// Runtime failures are only logged, so start still schedules polling when the first
			// open fails.
			_log.error("Error opening " + _source.getClass().getSimpleName(), ex);
		}
	}

	private void poll() {
		try {
			if (!_source.isReady()) {
				// Example: last open at 10000 ms; polls at 13000 and 14000 only skip, and the poll
				// at 15000 reopens.
				if (NanoTime.currentTimeMillis() - _lastOpen >= RECONNECT_INTERVAL) {
					openSource();
				}
				// Checked again so a reopen that succeeds delivers values in the same tick.
				if (!_source.isReady()) {
					return;
				}
			}
			Map<String, Double> values = _source.getValues();
			// One timestamp for all models in this round.
			Date date = new Date(_timeEmitter.getTime());
			for (MeasurementModel model : _models) {
				for (Channel channel : model.getChannels()) {
					// only the channels of this source's factory, and only those with a value
					if (!_source.getFactory().getClass().equals(channel.getSourceFactory())) {
						continue;
					}
					Double value = values.get(channel.getName());
					if (value != null) {
						model.put(channel, date, value);
					}
				}
			}
		} catch (Exception ex) {
			// an exception must not end the scheduled polling
			_log.error("Error reading " + _source.getClass().getSimpleName(), ex);
		}
	}

	@Override
	public void addModel(MeasurementModel model) {
		_models.add(model);
	}

	@Override
	public void removeModel(MeasurementModel model) {
		_models.remove(model);
	}

	/**
	 * Passes the current channels of the source's factory to the source.
	 */
	@Override
	public void settingsChanged(AppModel appModel) {
		_source.configure(appModel.getChannelsBySource(_source.getFactory().getClass()));
	}
}
