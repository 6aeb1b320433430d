package com.pelviria.roastingintelligence.listener;

import com.pelviria.util.model.Unit;

import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;

/**
 * On each change of the bean curve, once the roast has started, asks for a prediction of the
 * further bean curve, at most once per request interval of curve time. The predicted values,
 * one per second from the last measured time on, replace the values of the prediction model.
 */
public class CurvePredictionListener implements CurveModelListener {

    private final Log log = LogFactory.getLog(CurvePredictionListener.class);

    /** Time between two predicted values in ms. */
    private static final long PREDICTION_STEP = 1000L;

    private final RoastingManager roastingManager;
    private final RoastingModel roastingModel;
    private final StandardCurveModel predictionModel;
    private final BooleanProperty enabledProperty = new SimpleBooleanProperty(true);

    private volatile long requestInterval = 0L;
    /** Curve time of the last request; null lets the next change request at once. */
    private Long lastUpdate = null;
    private Future<?> pendingRequest;

    public CurvePredictionListener(RoastingManager roastingManager, RoastingModel roastingModel, StandardCurveModel predictionModel) {
        this.roastingManager = roastingManager;
        this.roastingModel = roastingModel;
        this.predictionModel = predictionModel;
    }

    /**
     * Minimum curve time in ms between two requests.
     */
    public void setRequestInterval(long requestInterval) {
        this.requestInterval = requestInterval;
    }

    public BooleanProperty getEnabledProperty() {
        return enabledProperty;
    }

    /**
     * Drops the prediction and a request still running; the next change requests at once.
     */
    public void clear() {
        synchronized (this) {
            if (pendingRequest != null) {
                pendingRequest.cancel(true);
                pendingRequest = null;
            }
            lastUpdate = null;
            predictionModel.getValues().clear();
        }
        predictionModel.fireCurveChanged();
    }

    private synchronized void scheduleUpdate(CurveModel curveModel) {
        if (!enabledProperty.get()) {
            return;
        }
        // before the start the curve times are not roast times yet
        if (roastingModel.getStartDate() == null) {
            return;
        }
        if (curveModel.getValues().isEmpty()) {
            return;
        }
        final long now = curveModel.getValues().lastKey();
        if (now < 0L) {
            return;
        }
        if (lastUpdate != null && now - requestInterval < lastUpdate) {
            return;
        }
        lastUpdate = now;

        // snapshots of the roast so far, so the request does not see later samples
        final SortedMap<Long, Double> beanCurve = new TreeMap<>(curveModel.getValues().tailMap(0L));
        CurveModel gasCurveModel = roastingModel.getCurves().get("gas");
        final SortedMap<Long, Double> gasCurve = gasCurveModel != null
                ? new TreeMap<>(gasCurveModel.getValues().tailMap(0L)) : new TreeMap<>();
        final Unit unit = curveModel.getUnit();

        if (pendingRequest != null) {
            pendingRequest.cancel(true);
        }
        pendingRequest = roastingManager.getExecutor().schedule(() -> {
            try {
                double[] prediction = roastingManager.predictCurve(roastingModel.getMachine(),
                        roastingModel.getRoast().getStartWeight(), unit, beanCurve, gasCurve);
                if (prediction == null) {
                    return null;
                }
                // a cancelled request publishes nothing
                if (Thread.interrupted()) {
                    return null;
                }
                log.debug("Curve prediction of " + prediction.length + " values at " + now);
                publish(now, prediction);
            } catch (Throwable t) {
                log.error("Error getting curve prediction", t);
            }
            return null;
        }, 0L, TimeUnit.SECONDS);
    }

    private void publish(long startTime, double[] prediction) {
        synchronized (this) {
            if (!enabledProperty.get() || Thread.currentThread().isInterrupted()) {
                return;
            }
            SortedMap<Long, Double> values = predictionModel.getValues();
            values.clear();
            for (int i = 0; i < prediction.length; i++) {
                values.put(startTime + i * PREDICTION_STEP, prediction[i]);
            }
        }
        predictionModel.fireCurveChanged();
    }

    @Override
    public void notifyCurveChanged(CurveModel source, long time) {
        scheduleUpdate(source);
    }

    @Override
    public void notifyCurveChanged(CurveModel source) {
        scheduleUpdate(source);
    }
}
