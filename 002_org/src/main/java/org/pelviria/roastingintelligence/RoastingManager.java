/*
 * Drives one roast through its lifecycle: start, optional forced start, stop, abort and finalize,
 * each ending by notifying the registered roasting listeners. startRoasting builds a RoastingModel
 * and wires a RoastingAnalyzer to the bean temperature curve; stopRoasting fills in default dates
 * and end weight; finalizeRoasting turns absolute timestamps into times relative to the effective
 * start, persists the Roast and then rolls over the between-batch log. Scheduled entries are
 * pushed to the remote connection on background daemon threads. Prediction calls are passed
 * straight to the connection, so setConnection must be called before them and before any roast
 * that has a scheduled entry.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.util.Collect;
import com.pelviria.util.model.Unit;

import java.io.File;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.measurement.impl.ImfPlcSourceFactory;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzer;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.SwingUtil;

public class RoastingManager extends AbstractMessagePublisher {

	private static final Log _log = LogFactory.getLog(RoastingManager.class);

	/**
	 * A scheduled pool of three threads, exposed through getExecutor for callers to share.
	 */
	private final ScheduledExecutorService _executor = Executors.newScheduledThreadPool(3);
	
	/**
	 * The copy-on-write set lets listeners be added or removed while an event is being fired
	 * without disturbing the running loop, and it ignores a listener that is registered twice.
	 */
	private final CopyOnWriteArraySet<RoastingListener> _roastingListeners = new CopyOnWriteArraySet<>();
	
	private RoastPersister _roastPersister;
		
	private CsarConnection _connection;
	
	public RoastingManager() {
	}
	
	public ScheduledExecutorService getExecutor() {
		return _executor;
	}
	
	public void setRoastPersister(RoastPersister newRoastPersister) {
		_roastPersister = newRoastPersister;
	}

	public void setConnection(CsarConnection connection) {
		_connection = connection;
	}
	
	/**
	 * Sends the scheduled entry's current state, including its done flag, to the connection on a
	 * new daemon thread, so the caller never waits on the network. Any failure is only logged, at
	 * info level or else at debug level, and is not reported back to the caller.
	 */
	private void updateScheduled(Scheduled scheduled, AppModel appModel) {
		if ( scheduled == null ) 
			throw new IllegalArgumentException("scheduled must not be null");
					
		Thread t = new Thread(
				new Runnable() {
					public void run() {
						try {
							_connection.updateScheduled(scheduled);
						}
						catch ( Throwable ex ) {
							if ( _log.isInfoEnabled() ) {
								_log.info("Error marking scheduled done", ex);
							}
							else if ( _log.isDebugEnabled() ) {
								_log.debug("Error marking scheduled done", ex);
							}													
						}
					}								
				},
				"MarkScheduledDoneThread"
		);
		
		t.setDaemon(true);
		t.start();		
	}
	
	
	/**
	 * Listeners are notified through fireRoastStarted before the model is returned. When
	 * auto-detection is off, forceStart is called with the model's initial date, and its changes
	 * arrive later on the JavaFX thread.
	 */
	public RoastingModel startRoasting(final AppModel appModel, MeasurementModel baseModel, Number startWeight, RoastingAnalyzerListener analyzerListener) {
		_log.info("Roasting started");
		
		RoastingModel roastingModel = new RoastingModel(appModel, baseModel);
		
		Channel beanTemperatureChannel = appModel.getChannel("beanTemperature");
		// The analyzer is attached only when a bean temperature channel exists and is active.
		// Otherwise no thresholds are set and start, turning point and end are not detected
		// automatically.
		if ( beanTemperatureChannel != null && beanTemperatureChannel.isActive() ) {
			CurveModel beanTemperatureModel = roastingModel.getCurveModel(beanTemperatureChannel).getRootModel(); //thresholds are computed on the root bean temperature curve
					
			double startThreshold = appModel.getStartThreshold(beanTemperatureModel.getUnit());
			double turningPointThreshold = appModel.getTurningPointThreshold(beanTemperatureModel.getUnit());
			double endThreshold = appModel.getEndThreshold(beanTemperatureModel.getUnit());
			
			RoastingAnalyzer roastingAnalyzer = new RoastingAnalyzer(roastingModel, analyzerListener);
			// With auto-detection off, the analyzer only looks for the turning point, because the
			// start is forced below.
			roastingAnalyzer.setTurningPointOnly(!appModel.getPreferences().isAutoDetectionEnabled());
			roastingAnalyzer.setStartThreshold(startThreshold);
			roastingAnalyzer.setTurningPointThreshold(turningPointThreshold);
			roastingAnalyzer.setEndThreshold(endThreshold);
					
			_log.info(String.format("Analyzing roast with thresholds: start = %f, turningPoint = %f, end = %f", startThreshold, turningPointThreshold, endThreshold));
			
			roastingModel.addObserver(roastingAnalyzer);
			beanTemperatureModel.addListener(roastingAnalyzer);			
		}
		
		if ( ! appModel.getPreferences().isAutoDetectionEnabled() ) {
			forceStart(roastingModel, roastingModel.getInitialDate());
		}
		
		Roast roast = roastingModel.getRoast();
		// getSelectedMachine must not be null here, or a NullPointerException is thrown.
		roast.setMachine(appModel.getSelectedMachine().getId());
		roast.setWorker(appModel.getWorker());
		roast.setProfile(appModel.getSelectedProfileId());
		roast.setStartWeight(
				new Measure(startWeight.doubleValue(), appModel.getPreferences().getWeightUnit())
		);
		
		Scheduled scheduled = appModel.getCurrentScheduled();
		if ( scheduled != null ) {
			//Mark scheduled as done
			scheduled.setDone(true);
			
			updateScheduled(scheduled, appModel);
			
			roastingModel.setScheduled(scheduled);
			roast.setScheduledId(scheduled.getId());
			
			// A non-blank roasting person on the scheduled entry replaces the worker set from the
			// app model.
			if (StringUtils.isNotBlank(scheduled.getRoastingPerson()))
				roast.setWorker(scheduled.getRoastingPerson());
		}		
		
		fireRoastStarted(roastingModel);
		
		return roastingModel;
	}
	
	/**
	 * The snapped start can only move earlier, never later, than startDate. For example, with
	 * start 10000 and nearby points at 9200 on one channel and 10400 on another, Math.min gives
	 * 9200. A channel where proximate finds nothing within 1500 ms leaves the value unchanged.
	 */
	public void forceStart(RoastingModel roastingModel, Date startDate) {
		long startMillis = startDate.getTime();
		long startRounded = startMillis;
		
		//Snap the start to the earliest nearby measurement of any channel
		for ( Channel channel: roastingModel.getChannels() ) {
			SortedMap<Long,?> channelValues = roastingModel.getCurveModel(channel).getRootModel().getValues();
		
			Long millis = Collect.proximate(channelValues, startMillis, 1500L);
			if ( millis != null )
				startRounded = Math.min(startRounded, millis);		
		}				

		final Date startDateRounded = new Date(startRounded);
		
		// The model and the curves are updated on the JavaFX application thread, so this method
		// returns before the new start date is visible and before fireRoastForced runs.
		Platform.runLater(
			() -> {
				roastingModel.getRoast().setStartDate(startDateRounded);
				roastingModel.setStartDate(startDateRounded);			
				roastingModel.notifyObservers();
				
				for ( Channel channel: roastingModel.getChannels() ) {
					// The curves are redrawn so that views can use the new start date.
					roastingModel.getCurveModel(channel).getRootModel().fireCurveChanged();
				}
				fireRoastForced(roastingModel);
			}
		);
	}
	
	/**
	 * Fills in a start date and an end date only if they are still missing, so dates set by the
	 * analyzer or by a forced start are kept.
	 */
	public void stopRoasting(RoastingModel roastingModel) {
		_log.info("Roasting stopped");
		
		Roast roast = roastingModel.getRoast();
		if ( roastingModel.getStartDate() == null ) {
			roastingModel.resetStartDate();
		}
		if ( roastingModel.getEndDate() == null ) {
			roastingModel.setEndDate(roastingModel.getCurrentEndDate()); 
		}
		
		// The end weight is first set to the start weight and replaced only when the profile has a
		// weight change. For example, 10 kg with a change of -0.15 gives 10 + 10 × -0.15 = 8.5 kg
		// in the same unit.
		roast.setEndWeight(roast.getStartWeight()); //default
		if ( roast.getProfile() != null ) {
			Profile selectedProfile = roastingModel.getAppModel().getProfiles().get(roast.getProfile());
			if ( selectedProfile != null && selectedProfile.getWeightChange() != null ) {
				BigDecimal weight = BigDecimal.valueOf(roast.getStartWeight().getAmount());			
				weight = weight.add(weight.multiply(selectedProfile.getWeightChange()));
				
				roast.setEndWeight(new Measure(weight.doubleValue(), roast.getStartWeight().getUnit()));
			}
		}

		if (roastingModel.getScheduled() != null)
			roast.setNotes(roastingModel.getScheduled().getNotes());
		
		fireRoastStopped(roastingModel);
	}
	
	/**
	 * Cleans up the model and sets the scheduled entry back to not done, so the job can be roasted
	 * again.
	 */
	public void abortRoasting(RoastingModel roastingModel) {
		_log.info("Roasting aborted");
		
		if ( roastingModel.getRoast().getLot().getId() != null ) {
		}	
		
		roastingModel.cleanup();
		
		final AppModel appModel = roastingModel.getAppModel();
		
		final Scheduled scheduled = roastingModel.getScheduled();
		if ( scheduled != null ) {
			scheduled.setDone(false);
			
			//Updated in a background thread
			updateScheduled(scheduled, appModel);
		}
		
		fireRoastAborted(roastingModel);
	}
	
	/**
	 * Builds the final Roast from the model, then tries to persist it. The between-batch log is
	 * rolled over whether or not the save succeeds.
	 */
	public void finalizeRoasting(RoastingModel roastingModel, Double endWeight, String notes) {
		_log.info("Roasting finished");
		
		AppModel appModel = roastingModel.getAppModel();

		Roast roast = roastingModel.getRoast();
		
		// The lot's sources are replaced with the model's transactions instead of being added to.
		roast.getLot().getSources().clear();
		roast.getLot().getSources().addAll(roastingModel.createTransactions());

		roast.setEndWeight(new Measure(endWeight, roast.getStartWeight().getUnit()));
		roast.setNotes(notes);
		
		roast.setStartDate(roastingModel.getEffectiveStartDate());
		roast.setEndDate(roastingModel.getEffectiveEndDate());
		

		if (roastingModel.getDevelopmentTime() != null) {
			// Milliseconds become seconds as a double, for example 90500 becomes 90.5 s.
			double seconds = roastingModel.getDevelopmentTime().longValue() / 1000.0;
			Measure measure = new Measure(seconds,Unit.SECOND);
			roast.getMeasures().put("developmentTime", measure);
			Measure ratio = roastingModel.getDevelopmentTimeRatio();
			roast.getMeasures().put("developmentTimeRatio", ratio);
		}
		
		for ( Channel channel: roastingModel.getChannels() ) {
			Double lastValue = null;
			Curve curveData = roastingModel.getCroppedCurve(channel);
			Curve convertedCurveData = new Curve(curveData.getUnit());
			for ( Map.Entry<Long,Double> e: curveData.entrySet() ) {
				// For channels from the IMF-PLC source, a value equal to the previously kept one
				// is dropped, so only changes are stored. Other sources keep every point.
				if ( ImfPlcSourceFactory.class.equals(channel.getSourceFactory()) ) {
					//Skip consecutive duplicates in the IMF-PLC
					if ( e.getValue().equals(lastValue) ) continue;
				}    				
				// Curve keys become offsets from the effective start. For example, a point at
				// 1000060000 with the start at 1000000000 is stored at 60000.
				long timeMillis = e.getKey() - roastingModel.getEffectiveStartDate().getTime();            				
				convertedCurveData.put(timeMillis, e.getValue());            			
    			lastValue = e.getValue();
			}
			roast.getCurves().put(channel.getName(), convertedCurveData);
		}
		
		for ( RoastingComment comment: roastingModel.getCroppedComments() ) {
			long timeMillis = roastingModel.getEffectiveTime(comment.getTime());
			roast.addComment(
				new RoastingComment(timeMillis, comment.getEvent(), comment.getText())
			);
		}
		
		// cleanup runs before saving. The save only reads the Roast, which was already filled in
		// above.
		roastingModel.cleanup();
		
		try {
			File file = _roastPersister.saveNew(roastingModel.getRoast());
			_log.info("Saved roast to file " + file.getName());
			
			fireRoastFinalized(roastingModel);
			
			appModel.addRecentRoast(roastingModel.getRoast());
		}
		catch ( Exception ex ) {
			_log.error("Error persisting finished roast", ex);
			
			// If saving fails, the roast is written as JSON to the system clipboard as a fallback.
			// If that also fails, the critical message is published without the clipboard hint.
			String clipboardMessage = "";
			
			try {
				StringWriter writer = new StringWriter();
				JsonWriter jsonWriter = new JsonWriter(appModel.getVersion());
				jsonWriter.write(writer, roast);
				SwingUtil.copyToClipboard(writer.toString());
				clipboardMessage = "\n" + Messages.m_("The roasting data has been copied to the system clipboard! Save it to a file to preserve it.");
			}
			catch ( Throwable t ) {
				_log.error("Error copying roast to clipboard", t);
			}
			
			publishMessage(
				MessageListener.MessageType.CRITICAL, 
				Messages.m_("Sorry, could not save roasting data. You may not have write access to the data directory. Please check.") + 
				clipboardMessage
			);
		}
		
		switchBetweenBatchLog(roastingModel);
	}
	
	/**
	 * Closes the open between-batch log at this roast's effective start and opens a new one that
	 * starts one second after this roast's effective end.
	 */
	private void switchBetweenBatchLog(RoastingModel roastingModel) {
		AppModel appModel = roastingModel.getAppModel();
		
		UnsavedBetweenBatchLog oldBetweenBatchLog = appModel.getBetweenBatchLog();
		if ( oldBetweenBatchLog != null ) {
			oldBetweenBatchLog.setNextBatchDate(roastingModel.getEffectiveStartDate());
			// When the previous and next batch dates are equal, the log covers no time and is
			// dropped without being saved.
			if ( ! oldBetweenBatchLog.getPreviousBatchDate().equals(oldBetweenBatchLog.getNextBatchDate()) ) {
				oldBetweenBatchLog.normalizeCurves();
				
				// Only gaps of 15 minutes (900000 ms) or less are saved. Longer pauses are treated
				// as not being between-batch periods and are discarded. This path saves through
				// the app model's persister, not through _roastPersister.
				if ( oldBetweenBatchLog.getDuration() <= 15*60*1000 ) {
					try {
						appModel.getRoastPersister().saveBetweenBatchLog(oldBetweenBatchLog);
					}
					catch ( Exception ex ) {
						_log.error("Error saving between batch log", ex);
					}
				}
				else {
					_log.info("Discarding between batch log with duration " + oldBetweenBatchLog.getDuration());
				}
				
			}
			else {
				_log.info("Discarding empty between batch log");
			}
		}
		
		
		Long startDate = roastingModel.getEffectiveEndDate().getTime() + 1000; //1s after end date of roast 
		
		// The new log is built from this roast's effective start, and the next roast's finalize
		// will set its next batch date.
		UnsavedBetweenBatchLog betweenBatchLog = new UnsavedBetweenBatchLog(roastingModel.getEffectiveStartDate());
		betweenBatchLog.setStartDate(new Date(startDate.longValue()));
		appModel.setBetweenBatchLog(betweenBatchLog);		
	}
	
	
	/**
	 * Copies the start date, one curve per channel and the comments from the model into the log.
	 * The keys are kept as absolute timestamps, unlike roast curves. The comments are added to any
	 * that the log already holds.
	 */
	public void updateBetweenBatchLog(BetweenBatchLog betweenBatchLog, BetweenBatchModel betweenBatchModel) {
		betweenBatchLog.setStartDate(betweenBatchModel.getStartDate());
		
		for ( Channel channel: betweenBatchModel.getChannels() ) {
			CurveModel curveModel = betweenBatchModel.getCurveModel(channel);
			Curve convertedCurveData = new Curve(curveModel.getUnit());
	        // The casts assume the curve model stores Long keys and Double values. Any other type
	        // throws a ClassCastException here.
	        curveModel.getValues().entrySet().stream().forEach(
	        		e -> convertedCurveData.put((Long) e.getKey(), (Double) e.getValue())
	        );
	            
	        betweenBatchLog.getCurves().put(channel.getName(), convertedCurveData);
		}
		
		betweenBatchLog.getComments().addAll(betweenBatchModel.getComments());
	}
	
	
	/**
	 * This method and the three below pass their arguments unchanged to the connection and return
	 * its result as is.
	 */
	public double[] predictCurve(Machine machine, Measure startWeight, Unit tempUnit, SortedMap<Long,Double> beanCurve, SortedMap<Long,Double> gasCurve) {
		return _connection.getCurvePrediction(machine, startWeight, tempUnit, beanCurve, gasCurve);
	}
	
	
		
	public long[] predictFirstCrack(Machine machine, Measure startWeight, Unit tempUnit, SortedMap<Long,Double> beanCurve) {
		return _connection.getFirstCrackPrediction(machine, startWeight, tempUnit, beanCurve);
	}
	
	
	public Double predictFlick(Machine machine, Measure startWeight, Unit tempUnit, SortedMap<Long,Double> beanCurve, SortedMap<Long,Double> gasCurve) {
		return _connection.getFlickPrediction(machine, startWeight, tempUnit, beanCurve, gasCurve);
	}
	
	public Double predictControl(Unit tempUnit, Unit gasUnit, Map<String,SortedMap<Long,Double>> curveValues, Map<String,SortedMap<Long,Double>> referenceCurveValues, Machine machine, Measure startWeight) {
		return _connection.getControlPrediction(tempUnit, gasUnit, curveValues, referenceCurveValues, machine, startWeight);
	}
	
	public void addRoastingListener(RoastingListener listener) {
		_roastingListeners.add(listener);
	}
	
	public void removeRoastingListener(RoastingListener listener) {
		_roastingListeners.remove(listener);
	}
		
	/**
	 * The fire methods call listeners in turn on the caller's thread, except fireRoastForced,
	 * which runs on the JavaFX thread. An exception thrown by one listener stops the remaining
	 * ones from being notified.
	 */
	protected void fireRoastStarted(RoastingModel roastingModel) {
		for ( RoastingListener listener: _roastingListeners ) {
			listener.roastingStarted(roastingModel);
		}
	}
	
	protected void fireRoastForced(RoastingModel roastingModel) {
		for ( RoastingListener listener: _roastingListeners ) {
			listener.roastingForced(roastingModel);
		}
	}
	
	protected void fireRoastAborted(RoastingModel roastingModel) {
		for ( RoastingListener listener: _roastingListeners ) {
			listener.roastingAborted(roastingModel);
		}
	}
	
	protected void fireRoastStopped(RoastingModel roastingModel) {
		for ( RoastingListener listener: _roastingListeners ) {
			listener.roastingStopped(roastingModel);
		}
	}
	
	protected void fireRoastFinalized(RoastingModel roastingModel) {
		for ( RoastingListener listener: _roastingListeners ) {
			listener.roastingFinalized(roastingModel);
		}
	}
}
