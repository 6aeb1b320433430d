/*
 * Watches bean curve updates and turns them into a flick warning shown on a FlickPredictionPanel.
 * Once the newest curve time passes START_TIME and the first-crack prediction is within
 * SHOW_AHEAD_TIME, scheduleUpdate snapshots the bean and gas curves at most once per
 * PREDICTION_INTERVAL and asks the RoastingManager for a prediction on its executor. The result is
 * posted to the FX thread into flickPrediction. Bindings on that property drive the panel's label,
 * icon, paragraph and visibility. The constructor throws when the gas curve, machine id, capacity
 * or start weight is missing, so an instance only exists for roasts that have them.
 */
package com.pelviria.roastingintelligence.listener;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;

import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.image.ImageView;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.util.Messages;

public class FlickPredictionListener implements CurveModelListener {

    private final Log log = LogFactory.getLog(FlickPredictionListener.class);

    /**
     * Minimum gap, on the curve's time axis, between two requested predictions; scheduleUpdate
     * compares it against lastUpdate.
     */
    private static final long PREDICTION_INTERVAL = 30_000;
    /**
     * How close the predicted first crack must be before predictions start: a prediction at
     * 400_000 with now at 300_000 gives 100_000, below 120_000, so first crack counts as upcoming.
     */
    private static final long SHOW_AHEAD_TIME = 120_000;

    // no flick predictions are made before this point of the roast
    private static final long START_TIME = 302_000;

    private final RoastingManager roastingManager;
    private final RoastingModel roastingModel;

    /**
     * Curve time of the last scheduled prediction. Starting at 0 lets the first eligible call
     * through, since now is at least 302_000.
     */
    private volatile long lastUpdate = 0;

    private final DoubleProperty flickPrediction = new SimpleDoubleProperty(0.0);
    private final SimpleBooleanProperty flickTendency = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty flickTendencyReverted = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty firstCrackUpcoming = new SimpleBooleanProperty(false);

    /**
     * Starts true, so the panel stays hidden until the tendency flips at least once.
     */
    private final SimpleBooleanProperty dismissed = new SimpleBooleanProperty(true);
    private final FirstCrackPredictionListener firstCrackPredictionListener;

    /**
     * Exposed through the getter; false stops new predictions and hides the panel.
     */
    private final SimpleBooleanProperty smartPredictionsEnabledProperty = new SimpleBooleanProperty(true);

    public FlickPredictionListener(RoastingManager roastingManager, RoastingModel roastingModel, FirstCrackPredictionListener firstCrackPredictionListener, FlickPredictionPanel flickPredictionPanel) throws IllegalArgumentException
    {
        this.roastingManager = roastingManager;
        this.roastingModel = roastingModel;
        this.firstCrackPredictionListener = firstCrackPredictionListener;

        // The fields are assigned before these checks, but a throw here leaves the caller without
        // an instance.
        if (!roastingModel.getCurves().containsKey("gas"))
        {
            throw new IllegalArgumentException("Flick prediction disabled: no gas curve");
        }

        if (roastingModel.getMachine() == null || roastingModel.getMachine().getId() == null)
        {
            // no machine id - we can't make a prediction
            throw new IllegalArgumentException("Flick prediction disabled: no machine id");
        }

        if (roastingModel.getMachine().getCapacity() == null)
        {
            // need the capacity to predict correctly
            throw new IllegalArgumentException("Flick prediction disabled: no machine capacity");
        }

        if (roastingModel.getRoast().getStartWeight() == null)
        {
            // need start weight to predict correctly
            throw new IllegalArgumentException("Flick prediction disabled: no start weight");
        }

        // The panel shows only when predictions are enabled, first crack is upcoming, and the
        // tendency has just flipped or the user has not dismissed it.
        flickPredictionPanel.visibleProperty().bind(smartPredictionsEnabledProperty.and(firstCrackUpcoming).and(flickTendencyReverted.or(dismissed.not())));

        // A prediction of 0.62 gives true and 0.31 gives false.
        flickTendency.bind(flickPrediction.greaterThanOrEqualTo(0.5));

        flickTendency.addListener((observable, oldValue, newValue) -> {

            // A flip in either direction marks the tendency as reverted and clears the dismissal,
            // so the panel reappears after the user closed it.
            if ((oldValue == false && newValue == true) || (oldValue == true && newValue == false)) {
                flickTendencyReverted.set(true);
                dismissed.set(false);
            } else {
                flickTendencyReverted.set(false);
            }
        });

        // Depends on flickPrediction, so the text is recomputed on every new prediction value, not
        // only when the tendency flips.
        flickPredictionPanel.getFlickTendencyLabel().textProperty().bind(Bindings.createStringBinding(() -> {

            if (flickTendency.get()) {
                return Messages.m_("Flick possibility detected");
            }

            return Messages.m_("Flick possibility avoided");

        }, flickPrediction));

        // Binding managed as well as visible keeps the hidden paragraph from taking layout space.
        flickPredictionPanel.getFlickParagraph().managedProperty().bind(flickTendency);
        flickPredictionPanel.getFlickParagraph().visibleProperty().bind(flickTendency);

        flickPredictionPanel.getFlickTendencyIcon().graphicProperty().bind(Bindings.createObjectBinding(() -> {

            if (flickTendency.get()) {
                return new ImageView(JavaFxUtil.ICON_WARNING_ORANGE);
            }

            return new ImageView(JavaFxUtil.ICON_SUCCESS_GREEN);

        }, flickPrediction));

        // Hides the panel until the next tendency flip sets dismissed back to false.
        flickPredictionPanel.getDismissButton().setOnAction(event -> {

            dismissed.set(true);
            flickTendencyReverted.set(false);
        });
    }

    /**
     * Synchronized so that concurrent curve notifications cannot both pass the interval check and
     * schedule two predictions.
     */
    private synchronized void scheduleUpdate(CurveModel curveModel)
    {
        if (!smartPredictionsEnabledProperty.get())
        {
            // disabled
            return;
        }

        if (curveModel.getValues().isEmpty())
        {
            // no data
            return;
        }

        // "now" is the newest timestamp of the notifying curve, not wall-clock time.
        final long now = curveModel.getValues().lastKey();

        if (now < START_TIME)
        {
            // not interested in sending flick predictions before first crack is close
            return;
        }

        // Once firstCrackUpcoming is true this check is skipped. Because the flag is set later on
        // the FX thread, a few calls in between may run the check again.
        if (!firstCrackUpcoming.get())
        {
            Long firstCrackPrediction = firstCrackPredictionListener.getLastPrediction();

            if (firstCrackPrediction == null || firstCrackPrediction - now >= SHOW_AHEAD_TIME)
            {
                // no first crack prediction or first crack not close yet
                return;
            }

            // The property drives the panel's visibility, so it may only change on the FX thread.
            Platform.runLater(() -> firstCrackUpcoming.set(true));
        }

        // we have sufficient data to update
        if (now - PREDICTION_INTERVAL < lastUpdate)
        {
            // too soon, wait until next prediction interval
            return;
        }

        // Recorded before the prediction runs, so a failed or null prediction still waits a full
        // interval before the next attempt.
        lastUpdate = now;

        // Copies only entries with non-negative keys into new maps, so the background task works
        // on a snapshot that later curve updates do not touch.
        SortedMap<Long, Double> beanCurve = new TreeMap<>(curveModel.getValues().tailMap(0L));
        SortedMap<Long, Double> gasCurve = new TreeMap<>(roastingModel.getCurves().get("gas").getValues().tailMap(0L));

        // Zero delay: the task runs as soon as the manager's executor picks it up, off the calling
        // thread.
        roastingManager.getExecutor().schedule(() -> {

            try
            {
                Double prediction = roastingManager.predictFlick(
                        roastingModel.getMachine(),
                        roastingModel.getRoast().getStartWeight(),
                        curveModel.getUnit(),
                        beanCurve,
                        gasCurve);

                // A null prediction leaves the previously shown value unchanged.
                if (prediction == null) {
                    return null;
                }

                // Thread.interrupted also clears the flag. A cancelled task publishes nothing.
                if (Thread.interrupted()) {
                    return null;
                }

                log.debug("Flick prediction: " + prediction);

                // flickPrediction feeds UI bindings, so it is set on the FX thread.
                Platform.runLater(() -> flickPrediction.set(prediction));
            }

            catch (Throwable t) {
                // Any error, including non-Exception throwables, is only logged, and the panel
                // keeps its previous state.
                log.error("Error getting flick prediction", t);
            }

            return null;

        }, 0, TimeUnit.SECONDS);
    }

    /**
     * Both notification overloads take the same path; the time argument is not used.
     */
    @Override
    public void notifyCurveChanged(CurveModel source, long time)
    {
        scheduleUpdate(source);
    }

    @Override
    public void notifyCurveChanged(CurveModel source)
    {
        scheduleUpdate(source);
    }

    public BooleanProperty getSmartPredictionsEnabledProperty() {
        return smartPredictionsEnabledProperty;
    }
}
