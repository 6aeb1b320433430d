/*
 * Gathers readings from measurement sources and keeps, for each active channel, a chain of curve
 * models whose root holds a rolling 30-minute window of values. The constructor chooses a time
 * emitter, configures each source whose factory has channels, and wraps each source in a monitor
 * that gets this hub as a model and listens for settings. settingsChanged rebuilds the channel map
 * and the curve and rate-of-rise chains, reusing earlier curve chains by channel name. put writes
 * into the root model, thins repeated non-temperature values and trims old points; start, stop,
 * addModel and removeModel fan out over the monitors.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementMonitor;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.TimeEmitter;
import org.pelviria.roastingintelligence.measurement.impl.DefaultTimeEmitter;
import org.pelviria.roastingintelligence.measurement.impl.DemoTimeEmitter;
import org.pelviria.roastingintelligence.measurement.impl.MeasurementMonitorImpl;
import org.pelviria.roastingintelligence.measurement.impl.TemperaturePhidgetSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * Retrieves information from several {@link MeasurementSource}.
 * 
 */
public class MeasurementHub implements MeasurementModel, SettingsListener {
	// logging stuff
	private final Log _log = LogFactory.getLog(MeasurementHub.class);

	/**
	 * Active channels keyed by name, refilled on every settingsChanged call.
	 */
	private final Map<String, Channel> _channels = new ConcurrentHashMap<String, Channel>();

	/**
	 * Keyed by channel name; each value is the outermost model of a chain, which may be a
	 * ConverterCurveModel around a StandardCurveModel, so put writes through getRootModel().
	 */
	private final Map<String, CurveModel> _curveModels = new LinkedHashMap<String, CurveModel>();
	/**
	 * Holds entries only for channels with rate of rise enabled: a RorCurveModel, then a
	 * ScalingCurveModel, then a MovingAverageCurveModel, stacked over the channel's curve model.
	 */
	private final Map<String, CurveModel> _rorModels = new LinkedHashMap<String, CurveModel>();

	/**
	 * Keeps configuration order, so start, stop and the model fan-out visit monitors in the order
	 * the sources were configured.
	 */
	private final Map<MeasurementSource, MeasurementMonitor> _measurementSources;

	private final TimeEmitter timeEmitter;
	/**
	 * Stays null when no TemperaturePhidgetSourceFactory source is configured;
	 * getAmbientTemperature then returns null.
	 */
	private MeasurementSource _ambientSource;

	public MeasurementHub(final RoastingManager roastingManager, final AppModel appModel,
			final Set<MeasurementSourceFactory> sourceFactories, final MeasurementListener listener)
			throws IOException {
		// Time lapse applies only in demo mode; the demo emitter is also registered as a roasting
		// listener.
		if (appModel.isDemoMode()
				&& appModel.getPreferences().isTimeLapseEnabled()) {
			DemoTimeEmitter demoTimeEmitter = new DemoTimeEmitter();
			roastingManager.addRoastingListener(demoTimeEmitter);
			timeEmitter = demoTimeEmitter;
		} else {
			timeEmitter = new DefaultTimeEmitter();
		}

		_measurementSources = new LinkedHashMap<MeasurementSource, MeasurementMonitor>();
		// configure all measurement sources
		for (final MeasurementSourceFactory sourceFactory : sourceFactories) {
			final Set<Channel> channels = appModel
					.getChannelsBySource(sourceFactory.getClass());
			// A factory with no channels is skipped, so its sources get no listener, configuration
			// or monitor.
			if (!channels.isEmpty()) {
				for (final MeasurementSource source : sourceFactory
						.getMeasurementSources()) {
					source.addMeasurementListener(listener);
					source.configure(channels);
					_log.info(String.format("Configured %s for %s", source
							.getClass().getSimpleName(), channels.toString()));
					MeasurementMonitorImpl monitor = new MeasurementMonitorImpl(
							timeEmitter, source);
					appModel.addSettingsListener(monitor);
					// Registers the hub as a model of each monitor.
					monitor.addModel(this);
					_measurementSources.put(source, monitor);
					// workaround until we make this configurable:
					if (sourceFactory instanceof TemperaturePhidgetSourceFactory) {
						// With several sources from this factory, the last one configured wins.
						_ambientSource = source;
					}
				}
			}
		}
	}

	@Override
	public Date getStartDate() {
		// A moving value that is always 30 minutes before the current time, not a fixed roast
		// start.
		return getThresholdDate();
	}

	public long getTime() {
		// Delegates to the emitter chosen in the constructor: demo or default.
		return timeEmitter.getTime();
	}

	private Date getThresholdDate() {
		// 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes; put uses the same date as its trimming
		// threshold.
		return new Date(NanoTime.currentTimeMillis() - 30 * 60 * 1000);
	}

	public Set<MeasurementSource> getMeasurementSources() {
		return _measurementSources.keySet();
	}

	public Collection<MeasurementMonitor> getMeasurementMonitors() {
		return _measurementSources.values();
	}

	// XXX: We want to make the ambient configurable too
	public Measure getAmbientTemperature() {
		// Returns null when there is no source, the source is not ready, or it has no value.
		if (_ambientSource != null && _ambientSource.isReady()) {
			final Double ambient = _ambientSource
					.getValue("ambientTemperature");
			if (ambient != null) {
				final Unit unit = _ambientSource.getFactory().getUnit(
						"ambientTemperature");
				return new Measure(ambient, unit);
			}
		}
		return null;
	}

	/**
	 * Starts all measurement sources.
	 */
	public void start() {
		for (final MeasurementMonitor monitor : getMeasurementMonitors()) {
			try {
				monitor.start();
			} catch (final IOException ex) {
				// The first failure aborts the loop: later monitors are not started, and monitors
				// started earlier keep running.
				throw new RuntimeException(
						"Error starting MeasurementMonitor", ex);
			}
		}
	}

	/**
	 * Stops all measurement sources.
	 */
	public void stop() {
		for (final MeasurementMonitor monitor : getMeasurementMonitors()) {
			try {
				monitor.stop();
			} catch (final Exception ex) {
				// Logs and carries on, so every monitor receives a stop call even if one fails.
				_log.error(String.format("Error closing MeasurementMonitor for %s",
						monitor.getSource().getClass().getSimpleName()), ex);
			}
		}
	}

	public void addModel(final MeasurementModel model) {
		for (final MeasurementMonitor monitor : getMeasurementMonitors()) {
			monitor.addModel(model);
		}
	}

	public void removeModel(final MeasurementModel model) {
		for (final MeasurementMonitor monitor : getMeasurementMonitors()) {
			monitor.removeModel(model);
		}
	}

	@Override
	public Collection<Channel> getChannels() {
		return _channels.values();
	}

	@Override
	public CurveModel getCurveModel(final Channel channel) {
		return _curveModels.get(channel.getName());
	}

	@Override
	public CurveModel getRorModel(final Channel channel) {
		return _rorModels.get(channel.getName());
	}

	@Override
	public void put(final Channel channel, final Date date, final Double value) {
		// Values for channels without a curve model, i.e. inactive ones, are silently dropped.
		if (!_curveModels.containsKey(channel.getName()))
			return;
		CurveModel curveModel = getCurveModel(channel).getRootModel();

		// The two newest keys are read before the new value goes in, so the thinning step below
		// can compare against them.
		Long lastKey = curveModel.getValues().isEmpty() ? null : curveModel.getValues()
				.lastKey();
		Long secondLastKey = null;
		if (lastKey != null) {
			SortedMap<Long, Double> headMap = curveModel.getValues().headMap(
					lastKey);
			if (!headMap.isEmpty()) {
				secondLastKey = headMap.lastKey();
			}
		}

		// Key is milliseconds since the root model's zero point; for models created in
		// settingsChanged that is new Date(0), so a date of 1,000,000 ms gives key 1,000,000.
		Long time = date.getTime() - curveModel.getZeroPoint().getTime();
		// A null value stores nothing but still fires a change event.
		if (value != null) {
			curveModel.getValues().put(time, value);
		}

		curveModel.fireCurveChanged(time.longValue());

		// for non-temperature curves, drop the previous value if it equals
		// both the new value and the one before it
		if (!Unit.CELSIUS.isCompatible(curveModel.getUnit()) && lastKey != null
				&& secondLastKey != null && value != null
				&& value.equals(curveModel.getValues().get(lastKey))
				&& value.equals(curveModel.getValues().get(secondLastKey))) {
			// Example: 5.0 at t1, 5.0 at t2, then 5.0 at t3 removes t2, so a flat run keeps only
			// its two end points.
			if (curveModel.getValues().remove(lastKey) != null) {
				// lastKey is not available anymore after deletion in map. but
				// we still need it to inform the GUI
				curveModel.fireCurveChanged(lastKey.longValue());
			}
		}

		// remove all older values than the threshold
		Long thresholdTime = getThresholdDate().getTime();
		// The threshold is absolute epoch time, compared with keys that equal epoch millis when
		// the zero point is new Date(0); headMap excludes the threshold itself.
		Iterator<Long> it = curveModel.getValues().headMap(thresholdTime)
				.keySet().iterator();
		while (it.hasNext()) {
			Long t = it.next();
			// Removing through the head-map view's iterator deletes from the backing map, and each
			// dropped key fires its own change event.
			it.remove();
			curveModel.fireCurveChanged(t.longValue());
		}
	}

	@Override
	public void settingsChanged(final AppModel appModel) {
		// Curve models are copied before the maps are cleared, so chains for channels still active
		// keep their collected values.
		_channels.clear();
		Map<String, CurveModel> oldModels = new HashMap<String, CurveModel>(
				_curveModels);
		_curveModels.clear();
		_rorModels.clear();
		for (final Channel channel : appModel.getActiveChannels()) {
			MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp
					.retrieveSingleton(channel.getSourceFactory());
			Unit unit = sourceFactory.getUnit(channel.getName());
			_channels.put(channel.getName(), channel);
			// Channels no longer active are not re-added, so their curve and rate-of-rise models
			// are dropped.
			CurveModel model = oldModels.get(channel.getName());
			// try to use old models if still available
			if (model == null) {
				model = new StandardCurveModel(channel.getName(), new Date(0),
						unit);
			}
			final Unit displayUnit = appModel.getPreferences().getUnit(unit);
			// Wraps only when units differ or an offset is set, e.g. a Celsius source shown in
			// another unit; a reused chain that already has a converter is not wrapped twice.
			if (model.getModel(ConverterCurveModel.class) == null
					&& (!unit.equals(displayUnit) || channel.getOffset() != 0)) {
				/*
				 * Add converting model
				 */
				model = new ConverterCurveModel(model, displayUnit,
						channel.getOffset());
			}
			// re-add new models
			_curveModels.put(channel.getName(), model);
			// Rate-of-rise chains are rebuilt on every call rather than reused.
			if (channel.isRorEnabled()) {
				CurveModel rorModel = new RorCurveModel(model, appModel
						.getPreferences().getRorSmoothing());
				/*
				 * Add scaling model
				 */
				rorModel = new ScalingCurveModel(rorModel, appModel
						.getPreferences().getRor());
				// A further MovingAverageCurveModel stage with the value 4 on top of the scaled
				// rate of rise.
				rorModel = new MovingAverageCurveModel(rorModel, 4);
				_rorModels.put(channel.getName(), rorModel);
			}
		}
		// Updates every converter, including those on reused chains, to the current display unit
		// and channel offset; the channel is looked up by the model's name.
		for (final CurveModel model : _curveModels.values()) {
			ConverterCurveModel converterModel = model
					.getModel(ConverterCurveModel.class);
			if (converterModel != null) {
				/*
				 * Update the preferred display unit
				 */
				final Unit displayUnit = appModel.getPreferences().getUnit(
						converterModel.getUnit());
				final Channel channel = _channels.get(model.getName());
				converterModel.setUnit(displayUnit);
				converterModel.setOffset(channel.getOffset());
			}
		}
	}
}
