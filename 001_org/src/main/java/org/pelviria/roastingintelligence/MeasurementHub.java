package org.pelviria.roastingintelligence;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.AutoStartSource;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementMonitor;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.TimeEmitter;
import org.pelviria.roastingintelligence.measurement.impl.ArcRoasterSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DefaultTimeEmitter;
import org.pelviria.roastingintelligence.measurement.impl.DemoTimeEmitter;
import org.pelviria.roastingintelligence.measurement.impl.HBRoasterSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.MeasurementMonitorImpl;
import org.pelviria.roastingintelligence.measurement.impl.PhidgetTmp1101SourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.TemperaturePhidgetSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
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
 * Holds one curve model per active channel and keeps only the last 30 minutes of data in each.
 */
public class MeasurementHub implements MeasurementModel, SettingsListener
{
	private final Log _log = LogFactory.getLog(MeasurementHub.class);
	private final Map<String, Channel> _channels = Collections.synchronizedMap(new LinkedHashMap<String, Channel>());
	private final Map<String, CurveModel> _curveModels = new LinkedHashMap<String, CurveModel>();
	private final Map<String, CurveModel> _rorModels = new LinkedHashMap<String, CurveModel>();

	private final Map<MeasurementSource, MeasurementMonitor> _measurementSources;
	private final TimeEmitter timeEmitter;
	private MeasurementSource _ambientSource; // only one source can be ambient source

	/**
	 * A factory is skipped when no channel uses it. Each source gets its listeners before
	 * configure, and a monitor that feeds this hub. When several Phidget, HB or Arc sources exist,
	 * the last one iterated becomes the ambient source.
	 */
	public MeasurementHub(RoastingManager roastingManager, AppModel appModel, Set<MeasurementSourceFactory> sourceFactories, MeasurementListener measurementListener, AutoStartListener autoStartListener) throws IOException
	{
		if (appModel.isDemoMode() && appModel.getPreferences().isTimeLapseEnabled()) {
			DemoTimeEmitter demoTimeEmitter = new DemoTimeEmitter();
			roastingManager.addRoastingListener(demoTimeEmitter);
			timeEmitter = demoTimeEmitter;
		}
		else {
			timeEmitter = new DefaultTimeEmitter();
		}

		_measurementSources = new LinkedHashMap<MeasurementSource, MeasurementMonitor>();
		for (MeasurementSourceFactory sourceFactory : sourceFactories) {
			Set<Channel> channels = appModel.getChannelsBySource(sourceFactory.getClass());
			if (channels.isEmpty()) {
				// skip source configuration
				continue;
			}

			for (MeasurementSource source : sourceFactory.getMeasurementSources()) {
				if (source instanceof SettingsListener) {
					appModel.addSettingsListener((SettingsListener) source);
				}

				if (source instanceof AutoStartSource) {
					((AutoStartSource) source).addRoastingStartListener(autoStartListener);
				}

				source.addMeasurementListener(measurementListener);

				source.configure(channels);
				_log.info(String.format("Configured %s for %s", source.getClass().getSimpleName(), channels.toString()));

				MeasurementMonitorImpl monitor = new MeasurementMonitorImpl(timeEmitter, source);
				appModel.addSettingsListener(monitor);
				monitor.addModel(this); // MeasurementHub is also MeasurementModel
				_measurementSources.put(source, monitor);

				if (sourceFactory instanceof TemperaturePhidgetSourceFactory ||
						sourceFactory instanceof PhidgetTmp1101SourceFactory ||
						sourceFactory instanceof HBRoasterSourceFactory ||
						sourceFactory instanceof ArcRoasterSourceFactory) {
					_ambientSource = source;
				}
			}
		}
	}

	@Override
	public Date getStartDate()
	{
		return getThresholdDate();
	}

	public long getTime()
	{
		return timeEmitter.getTime();
	}

	private Date getThresholdDate()
	{
		// 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes before now.
		return new Date(NanoTime.currentTimeMillis() - 30 * 60 * 1000);
	}

	public Set<MeasurementSource> getMeasurementSources()
	{
		return _measurementSources.keySet();
	}

	public Collection<MeasurementMonitor> getMeasurementMonitors()
	{
		return _measurementSources.values();
	}

	public Measure getAmbientTemperature()
	{
		// Returns null if there is no ambient source, if it is not ready, or if it has no ambient
		// value yet.
		if (_ambientSource != null && _ambientSource.isReady()) {
			Double ambient = _ambientSource.getValue("ambientTemperature");
			if (ambient != null) {
				Unit unit = _ambientSource.getFactory().getUnit("ambientTemperature");
				return new Measure(ambient, unit);
			}
		}
		return null;
	}

	public void start()
	{
		for (MeasurementMonitor monitor : getMeasurementMonitors()) {
			try {
				monitor.start();
			}
			catch (IOException ex) {
				// The first failure aborts the loop. Monitors started before it keep running.
				throw new RuntimeException("Error starting MeasurementMonitor", ex);
			}
		}
	}

	public void stop()
	{
		for (MeasurementMonitor monitor : getMeasurementMonitors()) {
			try {
				monitor.stop();
			}
			catch (Exception ex) {
				_log.error(String.format("Error closing MeasurementMonitor for %s",
						monitor.getSource().getClass().getSimpleName()), ex);
			}
		}
	}

	public void addModel(MeasurementModel model)
	{
		for (MeasurementMonitor monitor : getMeasurementMonitors()) {
			monitor.addModel(model);
		}
	}

	public void removeModel(MeasurementModel model)
	{
		for (MeasurementMonitor monitor : getMeasurementMonitors()) {
			monitor.removeModel(model);
		}
	}

	@Override
	public Collection<Channel> getChannels()
	{
		return _channels.values();
	}

	@Override
	public CurveModel getCurveModel(Channel channel)
	{
		return _curveModels.get(channel.getName());
	}

	@Override
	public CurveModel getRorModel(Channel channel)
	{
		return _rorModels.get(channel.getName());
	}

	@Override
	public void put(Channel channel, Date date, Double value)
	{
		// Only channels registered by the last settingsChanged are kept. Before the first call,
		// every value is dropped.
		if (!_curveModels.containsKey(channel.getName())) {
			// skip invalid channels i.e. channels that are not selected
			return;
		}

		// Values go into the root model. Converter and ROR wrappers see them only through the
		// change events.
		CurveModel curveModel = getCurveModel(channel).getRootModel();
		// The last two keys are taken before the new value is inserted. The repeat check then
		// compares the new value with the two points before it.
		final Long lastKey = curveModel.getValues().isEmpty() ? null : curveModel.getValues().lastKey();
		Long secondLastKey = null;
		if (lastKey != null) {
			SortedMap<Long, Double> headMap = curveModel.getValues().headMap(lastKey);
			if (!headMap.isEmpty()) {
				secondLastKey = headMap.lastKey();
			}
		}

		// Keys are milliseconds after the zero point. Models created here use Date(0), so the keys
		// are epoch milliseconds, and that is what lets the absolute threshold below trim them.
		Long time = date.getTime() - curveModel.getZeroPoint().getTime();
		if (value != null) {
			curveModel.getValues().put(time, value);
		}

		curveModel.fireCurveChanged(time); // always fire CurveChangeEvent, also for null values

		// drop repeated middle values
		if (!Unit.CELSIUS.isCompatible(curveModel.getUnit())) { // special case: don't remove values of temperature curves
			// Example: 1000=5, 2000=5, then 3000=5 removes 2000. The flat stretch then keeps only
			// its two ends.
			if (value != null && lastKey != null && secondLastKey != null) {
				// check if last three values are identical
				if (value.equals(curveModel.getValues().get(lastKey)) && value.equals(curveModel.getValues().get(secondLastKey))) {
					// remove second value if value is again the same
					if (curveModel.getValues().remove(lastKey) != null) {
						curveModel.fireCurveChanged(lastKey);
					}
				}
			}
		}

		// remove old data
		final Long thresholdTime = getThresholdDate().getTime();
		// headMap excludes the threshold key itself. Removing through the view's iterator deletes
		// from the model, and each deleted point fires its own event.
		final Iterator<Long> it = curveModel.getValues().headMap(thresholdTime).keySet().iterator();
		Long t;
		while (it.hasNext()) {
			t = it.next();
			it.remove();
			curveModel.fireCurveChanged(t);
		}
	}

	@Override
	public void settingsChanged(AppModel appModel)
	{
		// Existing curve models are reused by channel name, so data survives a settings change. A
		// channel that is no longer active loses its model.
		_channels.clear();

		final Map<String, CurveModel> oldModels = new HashMap<String, CurveModel>(_curveModels);
		_curveModels.clear();
		for (Channel channel : appModel.getActiveChannels()) {
			MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
			Unit unit = sourceFactory.getUnit(channel.getName());
			Unit displayUnit = appModel.getPreferences().getUnit(unit);

			_channels.put(channel.getName(), channel);

			CurveModel model = oldModels.get(channel.getName());
			if (model == null) {
				// Convention: zero point is always in the past (1970-01-01)
				model = new StandardCurveModel(channel.getName(), new Date(0), unit);
			}

			ConverterCurveModel converterModel = model.getModel(ConverterCurveModel.class);
			// A converter is added only when the display unit differs or the offset is non-zero.
			// It is built on the underlying StandardCurveModel. Once added, it stays and is
			// updated in place.
			if (converterModel == null && (!unit.equals(displayUnit) || channel.getOffset() != 0)) {
				model = model.getModel(StandardCurveModel.class); // use the underlying StandardCurveModel
				model = new ConverterCurveModel(model, displayUnit, channel.getOffset());
			}
			else if (converterModel != null) {
				// synchronize change of unit or offset setting with running ConverterCurveModel
				converterModel.setUnit(displayUnit);
				converterModel.setOffset(channel.getOffset());
				converterModel.notifyCurveChanged(model);
			}

			_curveModels.put(channel.getName(), model);

			if (channel.isRorEnabled()) {
				// ROR is derived from the display model, then scaled, then smoothed over 4 points.
				// A new chain is built on every settings change.
				CurveModel rorModel = new RorCurveModel(model, appModel.getPreferences().getRorSmoothing());
				rorModel = new ScalingCurveModel(rorModel, appModel.getPreferences().getRor());
				rorModel = new MovingAverageCurveModel(rorModel, 4);
				_rorModels.put(channel.getName(), rorModel);
			}
		}
	}
}
