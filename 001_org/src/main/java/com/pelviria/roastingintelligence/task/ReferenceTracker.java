package com.pelviria.roastingintelligence.task;

import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * Predicts a gas control value that follows the reference roast's bean curve, writes it unless
 * paused, and reports the tracking phase.
 */
public class ReferenceTracker implements Pausable {

    private final Log log = LogFactory.getLog (ReferenceTracker.class);

    private final String controlMeasurement;
    private final MeasurementReaderWriter source;
    private final RoastingManager roastingManager;
    private final RoastingModel roastingModel;
    private final Consumer<WriteCommand> commandConsumer;
    private final TrackingListener trackingListener;
    private volatile boolean paused;
    private volatile long lastChangeTime;
    private boolean enabled = true;
    private Double lastGasControlPrediction;
    private Double lastGasControlValue;
    private JavaFxApplicationState.TrackingPhase trackingPhase = JavaFxApplicationState.TrackingPhase.IDLE;

    public ReferenceTracker (String controlMeasurement, MeasurementReaderWriter source, RoastingModel roastingModel,
            RoastingManager roastingManager, Consumer<WriteCommand> commandConsumer, TrackingListener trackingListener) {

        this.controlMeasurement = controlMeasurement;
        this.source = source;
        this.roastingModel = roastingModel;
        this.roastingManager = roastingManager;
        this.commandConsumer = commandConsumer;
        this.trackingListener = trackingListener;
    }

    @Override public boolean isPaused () {
        return paused;
    }

    @Override public void setPaused (boolean paused) {
        this.paused = paused;
    }

    public boolean isEnabled () {
        return enabled;
    }

    public void setEnabled (boolean enabled) {
        this.enabled = enabled;
        // Stale values are cleared so that re-enabling does not read an old prediction as a user
        // change.
        lastGasControlPrediction = null;
        lastGasControlValue = null;
    }

    @Override
    public void run() {

        if (!enabled) {
            return;
        }
        if (roastingModel.getStartDate() == null) {
            return;
        }

        try {

            CurveModel beanModel = roastingModel.getCurves().get("beanTemperature");
            CurveModel exhaustModel = roastingModel.getCurves().get("exhaustTemperature");
            CurveModel gasControlModel = roastingModel.getCurves().get("gasControl");

            // A missing reference throws from Optional.of and ends in the ERROR phase below.
            Optional<Roast> referenceRoast = Optional.of(roastingModel.getCurrentReference());

            Curve referenceCurve = referenceRoast.map(Roast::getCurves)
                    .map(c -> c.get("beanTemperature")).orElse(null);

            Map<String, SortedMap<Long, Double>> curveValues = new HashMap<>();
            // Bean and gasControl curves must exist; exhaust is optional.
            curveValues.put("beanTemperature", new TreeMap<>(beanModel.getValues()));
            curveValues.put("gasControl", new TreeMap<>(gasControlModel.getValues()));
            if (exhaustModel != null) {
                curveValues.put("exhaustTemperature", new TreeMap<>(exhaustModel.getValues()));
            }
            final Map<String, SortedMap<Long, Double>> referenceCurveValues = new HashMap<>();
            // A reference without these curves yields empty maps.
            referenceCurveValues.put("beanTemperature",
                                     referenceRoast.map(Roast::getCurves)
                                                   .<SortedMap<Long, Double>>map(c -> c.get("beanTemperature"))
                                                   .orElse(Collections.emptySortedMap()));
            referenceCurveValues.put("exhaustTemperature",
                                     referenceRoast.map(Roast::getCurves)
                                                   .<SortedMap<Long, Double>>map(c -> c.get("exhaustTemperature"))
                                                   .orElse(Collections.emptySortedMap()));

            // Tracking is counted in samples: a 600-point reference finishes at 599 live points.
            // It then disables itself.
            if (referenceCurve == null || curveValues.get("beanTemperature").size() >=
                    (referenceCurve.size() - 1)) {

                // no reference curve or reference curve fully tracked
                trackingPhase = JavaFxApplicationState.TrackingPhase.FINISHED;
                trackingListener.updateTrackingPhase(trackingPhase);
                setEnabled(false);
                return;
            }

            if (trackingPhase.equals(JavaFxApplicationState.TrackingPhase.ACTIVE)) {

                // An empty gas curve throws here and ends in ERROR.
                Double currentGasControlValue = gasControlModel.getValues().get(gasControlModel.getValues().lastKey());

                // With prediction 60 and last value 50, a current 40 (20 not < 10) counts as a
                // user change and skips prediction. A current 55 (5 < 10) is treated as moving
                // toward the prediction.
                if (lastGasControlPrediction != null && lastGasControlValue != null &&
                        !lastGasControlPrediction.equals(currentGasControlValue) &&
                        !lastGasControlValue.equals(currentGasControlValue)) {
                    // user changed gas
                    if (!(Math.abs(lastGasControlPrediction - currentGasControlValue) <
                            Math.abs(lastGasControlPrediction - lastGasControlValue))) {
                        trackingListener.fireGasControlChanged();
                        lastGasControlValue = currentGasControlValue;
                        return;
                    }
                }
                lastGasControlValue = currentGasControlValue;

            } else {
                // Outside ACTIVE the override comparison starts over.
                lastGasControlValue = null;
                lastGasControlPrediction = null;
            }

            long currentTime = NanoTime.currentTimeMillis();

            // Predicts at most every 10 s of clock time. The time is also stamped when the
            // prediction is null, so an IDLE retry waits too.
            if (currentTime <= (lastChangeTime + 10000L)) {
                return;
            }

            Double gasControlPrediction = roastingManager.predictControl(beanModel.getUnit(),
                    gasControlModel.getUnit(),
                    curveValues,
                    referenceCurveValues,
                    roastingModel.getMachine(),
                    roastingModel.getRoast().getStartWeight());

            lastChangeTime = currentTime;

            if (gasControlPrediction == null) {
                trackingPhase = JavaFxApplicationState.TrackingPhase.IDLE;
                trackingListener.updateTrackingPhase(trackingPhase);
                return;
            }
            // The rounded value is the one stored and later compared with equals against the
            // measured gas value.
            gasControlPrediction = MathUtil.roundHalfToEven(gasControlPrediction);

            trackingPhase = JavaFxApplicationState.TrackingPhase.ACTIVE;
            trackingListener.updateTrackingPhase(trackingPhase);

            // When paused the phase still turns ACTIVE, but nothing is written and
            // lastGasControlPrediction keeps its old value.
            if (!paused) {
                log.info(String.format("[%s] Replaying predicted value %s", controlMeasurement, gasControlPrediction));
                lastGasControlPrediction = gasControlPrediction;
                commandConsumer.accept(new WriteCommand(source, controlMeasurement, gasControlPrediction));
            }

        } catch (Exception ex) {
            log.error("Error tracking reference", ex);
            // Errors do not disable tracking; the next run tries again.
            trackingPhase = JavaFxApplicationState.TrackingPhase.ERROR;
            trackingListener.updateTrackingPhase(trackingPhase);
        }
    }
}
