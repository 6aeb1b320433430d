/*
 * Predicts a flick value from the changed curve and a gas curve, and hands it to a value listener.
 * Predictions start only after 5:02 of curve time and only once the first-crack prediction is less
 * than two minutes ahead, and then come at most every 30 seconds. Both notifyCurveChanged
 * overloads funnel into the synchronized scheduleUpdate, which guards the throttle and latch
 * state. scheduleUpdate snapshots the curves and runs the prediction on the roasting manager's
 * executor. The gas curve is the recorded "gas" curve when present, otherwise a step curve rebuilt
 * from gas comments.
 */
package com.pelviria.roastingintelligence.listener;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.listener.FlickPredictionValueListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.RoastingComment;

public class FlickPredictionListener implements CurveModelListener {

    private final Log log = LogFactory.getLog (FlickPredictionListener.class);

    /**
     * Minimum gap in curve time between two scheduled predictions; START_TIME's 302000 standing
     * for 5:02 shows these are milliseconds.
     */
    private static final long PREDICTION_INTERVAL = 30000L;
    /**
     * Predictions begin only when the predicted first crack is closer than this to the latest
     * curve time.
     */
    private static final long SHOW_AHEAD_TIME = 120000L;
    private static final long START_TIME = 302000L; // 5:02

    private final RoastingManager roastingManager;
    private final RoastingModel roastingModel;
    /**
     * Curve time of the last scheduled prediction; starting at 0 lets the first eligible update
     * pass, since it is at least START_TIME.
     */
    private volatile long lastUpdate = 0L;
    private boolean enabled = true;
    /**
     * Latch that is never reset, so once first crack was near, later predictions run even if the
     * first-crack estimate moves further out.
     */
    private boolean firstCrackUpcoming = false;
    private final FirstCrackPredictionListener firstCrackPredictionListener;
    private final FlickPredictionValueListener flickPredictionValueListener;

    public FlickPredictionListener(RoastingManager roastingManager, RoastingModel roastingModel,
            FirstCrackPredictionListener firstCrackPredictionListener,
            FlickPredictionValueListener flickPredictionValueListener) throws IllegalArgumentException {

        this.roastingManager = roastingManager;
        this.roastingModel = roastingModel;
        this.firstCrackPredictionListener = firstCrackPredictionListener;
        this.flickPredictionValueListener = flickPredictionValueListener;

        // The fields are assigned before these checks, but a failing check throws out of the
        // constructor, so no instance is returned.
        if (roastingModel.getMachine() == null || roastingModel.getMachine().getId() == null) {
            throw new IllegalArgumentException("Flick prediction disabled: no machine id");
        }
        if (roastingModel.getMachine().getCapacity() == null) {
            throw new IllegalArgumentException("Flick prediction disabled: no machine capacity");
        }
        if (roastingModel.getRoast().getStartWeight() == null) {
            throw new IllegalArgumentException("Flick prediction disabled: no start weight");
        }
    }

    public boolean isEnabled () {
        return enabled;
    }

    public void setEnabled (boolean enabled) {
        this.enabled = enabled;
    }

    private synchronized void scheduleUpdate (CurveModel curveModel) {

        if (!enabled) {
            return;
        }
        if (curveModel.getValues().isEmpty()) {
            return;
        }
        // Uses the curve's latest key as "now", so timing follows recorded data rather than the
        // wall clock.
        long now = curveModel.getValues().lastKey();
        // show prediction only after START_TIME elapsed
        if (now < START_TIME) {
            return;
        }

        if (!firstCrackUpcoming) {
            Long firstCrackPrediction = firstCrackPredictionListener.getLastPrediction();
            // Example: now 400000 with first crack predicted at 530000 gives 130000, which is not
            // under 120000, so it returns; at 510000 the gap is 110000, so it proceeds and sets
            // the latch.
            if (firstCrackPrediction == null || (firstCrackPrediction - now) >= SHOW_AHEAD_TIME) {
                return;
            }
            firstCrackUpcoming = true;
        }

        // Example: lastUpdate 400000, now 420000 gives 390000 < 400000, so it skips; now 430000
        // gives 400000, so it proceeds.
        if (now - PREDICTION_INTERVAL < lastUpdate) {
            return;
        }
        lastUpdate = now;

        // Copies into a new TreeMap so the background task works on a fixed snapshot; tailMap(0L)
        // drops entries with negative time.
        final SortedMap<Long,Double> beanCurve = new TreeMap<>(curveModel.getValues().tailMap(0L));
        final SortedMap<Long,Double> gasCurve;

        CurveModel gasCurveModel = roastingModel.getCurves().get("gas");
        if (gasCurveModel == null) {
            gasCurve = getGasCommentsCurve(roastingModel);
            if (gasCurve == null) {
                // lastUpdate has already advanced, so after a missing or unparsable gas curve the
                // next attempt waits another interval.
                return;
            }

        } else {
            gasCurve = new TreeMap<>(gasCurveModel.getValues().tailMap(0L));
        }

        // A zero delay runs the task as soon as the executor allows; the lambda returns null, so
        // it is scheduled as a Callable.
        roastingManager.getExecutor().schedule(() -> {
            try {
                Double prediction = roastingManager.predictFlick(roastingModel.getMachine(),
                                                                 roastingModel.getRoast().getStartWeight(),
                                                                 curveModel.getUnit(), beanCurve, gasCurve);
                if (prediction == null) {
                    return null;
                }
                // Thread.interrupted clears the flag and drops a result computed while the task
                // was being interrupted.
                if (Thread.interrupted()) {
                    return null;
                }
                log.debug("Flick prediction: " + prediction);
                flickPredictionValueListener.prediction(prediction);

            } catch (Throwable t) {
                log.error("Error getting flick prediction", t);
            }
            return null;

        }, 0L, TimeUnit.SECONDS);
    }

    @Override
    public void notifyCurveChanged (CurveModel source, long time) {
        scheduleUpdate(source);
    }

    @Override
    public void notifyCurveChanged (CurveModel source) {
        scheduleUpdate(source);
    }

    public SortedMap<Long,Double> getGasCommentsCurve (RoastingModel roastingModel) {

        // The default format locale's decimal separator is used both in the regex and by the
        // parser, so "45,5" parses in a comma locale.
        DecimalFormat decimalFormat = (DecimalFormat)
                DecimalFormat.getNumberInstance(Locale.getDefault(Locale.Category.FORMAT));
        char decimalSeparator = decimalFormat.getDecimalFormatSymbols().getDecimalSeparator();

        SortedMap<Long,Double> gasCommentsCurve = null;
        Double previousValue = 0d;

        for (RoastingComment comment: roastingModel.getComments()) {
            if (comment.getText() != null &&
                    (comment.getText().startsWith("GAS")
                            || (comment.getEvent() != null && "gas".equals(comment.getEvent())))) {
                Double gas = null;
                // Accepts "GAS", an optional colon and space, a value of word characters or the
                // separator, and an optional " - note". Example: "GAS: 45 - raised" yields "45";
                // text that does not match, such as an event-tagged "50", is parsed whole.
                Matcher m = Pattern.compile("GAS:?[ ]?([\\w\\" + decimalSeparator + "]+?)(?: - (.*))?")
                        .matcher(comment.getText().trim());
                String gasText = null;

                if (m.matches()) {
                    gasText = m.group(1);
                } else {
                    gasText = comment.getText().trim();
                }
                if (gasText != null) {

                    if (gasText.equalsIgnoreCase("OFF")) {
                        gas = 0d;

                    } else if (gasText.equalsIgnoreCase("MAX")) {
                        gas = 100d;

                    } else {
                        try {
                            gas = decimalFormat.parse(gasText).doubleValue();
                        } catch (ParseException ex) {
                            // One unparsable gas comment discards the whole curve, and
                            // scheduleUpdate then skips the prediction.
                            return null;
                        }
                    }
                    if (gas != null) {
                        if (gasCommentsCurve == null) {
                            gasCommentsCurve = new TreeMap<>();
                        }
                        // Writes the previous level one second before each change, so
                        // interpolation steps instead of ramping. Example: "GAS 40" at 60000 then
                        // "GAS 70" at 120000 gives 59000→0, 60000→40, 119000→40, 120000→70.
                        if (comment.getTime() >= 1000L) {
                            gasCommentsCurve.put(comment.getTime() - 1000L, previousValue);
                        }
                        gasCommentsCurve.put(comment.getTime(), gas);
                        previousValue = gas;
                    }
                }
            }
        }
        // Anchors the curve at time 0 with 0 unless a comment set it, and holds the last level up
        // to the roast duration.
        if (gasCommentsCurve != null) {
            if (gasCommentsCurve.get(0L) == null) {
                gasCommentsCurve.put(0L, 0.0D);
            }
            gasCommentsCurve.put(roastingModel.getDuration(), gasCommentsCurve.get(gasCommentsCurve.lastKey()));
        }
        return gasCommentsCurve;
    }
}
