package com.pelviria.roastingintelligence.listener;

import com.pelviria.util.model.Unit;

import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.SwingUtil;

/**
 * On each change of the (one value per second) bean curve, once the roast has started and until
 * first crack is marked, asks for a first crack prediction at most once per PREDICTION_INTERVAL
 * of curve time. The prediction holds the 10, 50 and 90 percent times of first crack in curve
 * time; the chart shows the band from the 10 to the 90 percent time with the 50 percent time as
 * its reference, and the 50 percent time is kept as the last prediction. Switching predictions
 * off removes the band.
 */
public class FirstCrackPredictionListener implements CurveModelListener {

    private final Log log = LogFactory.getLog(FirstCrackPredictionListener.class);

    private static final long PREDICTION_INTERVAL = 30000L;

    private final RoastingManager roastingManager;
    private final RoastingModel roastingModel;
    private final CurveChart chart;
    private final CurveModel curveModel;

    private final BooleanProperty smartPredictionsEnabledProperty = new SimpleBooleanProperty(true);

    /** Curve time of the last request; null lets the next change request at once. */
    private Long lastUpdate = null;
    private volatile Long lastPrediction = null;
    /** Only used on the JavaFX thread. */
    private AreaAnnotation annotation;

    public FirstCrackPredictionListener(RoastingManager roastingManager, RoastingModel roastingModel, CurveChart chart, CurveModel curveModel) {
        this.roastingManager = roastingManager;
        this.roastingModel = roastingModel;
        this.chart = chart;
        this.curveModel = curveModel;

        smartPredictionsEnabledProperty.addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                synchronized (this) {
                    lastUpdate = null;
                }
                Platform.runLater(this::removeAnnotation);
            }
        });
    }

    public BooleanProperty getSmartPredictionsEnabledProperty() {
        return smartPredictionsEnabledProperty;
    }

    /**
     * The predicted first crack time (50 percent) in curve time, or null if there is none yet.
     */
    public Long getLastPrediction() {
        return lastPrediction;
    }

    private synchronized void scheduleUpdate() {
        if (!smartPredictionsEnabledProperty.get()) {
            return;
        }
        if (roastingModel.getStartDate() == null) {
            return;
        }
        // a marked first crack makes the prediction pointless
        if (roastingModel.getEventTime("firstCrack") != null) {
            return;
        }
        if (curveModel.getValues().isEmpty()) {
            return;
        }
        final long now = curveModel.getValues().lastKey();
        if (now < 0L) {
            return;
        }
        if (lastUpdate != null && now - PREDICTION_INTERVAL < lastUpdate) {
            return;
        }
        lastUpdate = now;

        final SortedMap<Long, Double> beanCurve = new TreeMap<>(curveModel.getValues().tailMap(0L));
        final Unit unit = curveModel.getUnit();

        roastingManager.getExecutor().schedule(() -> {
            try {
                long[] prediction = roastingManager.predictFirstCrack(roastingModel.getMachine(),
                        roastingModel.getRoast().getStartWeight(), unit, beanCurve);
                if (prediction == null || prediction.length < 3) {
                    return null;
                }
                if (Thread.interrupted()) {
                    return null;
                }
                log.debug(String.format("First crack prediction at %d: %d / %d / %d", now, prediction[0], prediction[1], prediction[2]));
                if (!smartPredictionsEnabledProperty.get()) {
                    return null;
                }
                lastPrediction = prediction[1];
                Platform.runLater(() -> showPrediction(prediction[0], prediction[1], prediction[2]));
            } catch (Throwable t) {
                log.error("Error getting first crack prediction", t);
            }
            return null;
        }, 0L, TimeUnit.SECONDS);
    }

    private void showPrediction(long early, long likely, long late) {
        removeAnnotation();
        if (!smartPredictionsEnabledProperty.get()) {
            return;
        }
        try {
            annotation = chart.annotateArea(early, late, likely, Messages.m_("First crack prediction"), SwingUtil.COLOR_DEVELOPMENT);
        } catch (Exception ex) {
            log.error("Error showing first crack prediction", ex);
        }
    }

    private void removeAnnotation() {
        if (annotation != null) {
            chart.removeAreaAnnotatation(annotation);
            annotation = null;
        }
    }

    @Override
    public void notifyCurveChanged(CurveModel source, long time) {
        scheduleUpdate();
    }

    @Override
    public void notifyCurveChanged(CurveModel source) {
        scheduleUpdate();
    }
}
