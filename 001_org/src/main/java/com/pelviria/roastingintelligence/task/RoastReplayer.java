/*
 * Replays a recorded roast's control curve onto the live roast by sending WriteCommands for one
 * measurement. The constructor reduces the recorded curve to its change points. It then turns each
 * change at or after the recorded turning point into a trigger pairing the recorded bean
 * temperature with the new value. Before the live turning point, run replays changes by elapsed
 * time; after it, run fires queued triggers once the live bean temperature reaches them. run
 * writes nothing while paused.
 */
package com.pelviria.roastingintelligence.task;

import com.pelviria.roastingintelligence.task.control.WriteCommand;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.CollectionUtil;

public class RoastReplayer implements Pausable {

    private final Log log = LogFactory.getLog (RoastReplayer.class);

    private final String controlMeasurement;
    private final MeasurementReaderWriter source;
    private final RoastingModel roastingModel;
    /**
     * Recorded time mapped to the new control value, kept only where the value differs from the
     * previous sample.
     */
    private final SortedMap<Long,Double> changes = new TreeMap<>();
    /**
     * Pairs of recorded bean temperature and control value in time order, consumed first in, first
     * out.
     */
    private final Queue<Pair<Double,Double>> triggers = new LinkedList<>();
    private final Consumer<WriteCommand> commandConsumer;
    private volatile boolean paused;

    public RoastReplayer (String replayMeasurement,
            String controlMeasurement, MeasurementReaderWriter source, RoastingModel roastingModel, Roast replayRoast,
            Consumer<WriteCommand> commandConsumer) {

        this.controlMeasurement = controlMeasurement;
        this.source = source;
        this.roastingModel = roastingModel;
        this.commandConsumer = commandConsumer;

        Curve beanCurve = replayRoast.getCurves().get("beanTemperature");
        Curve controlCurve = replayRoast.getCurves().get(replayMeasurement);
        Long turningPoint = replayRoast.getEventTimes().get("turningPoint");

        Double lastValue = null;
        // Example: 0→0, 1000→0, 2000→50, 3000→50 gives {0:0, 2000:50}; the first entry is always
        // kept because lastValue starts null.
        for (Map.Entry<Long,Double> entry : controlCurve.entrySet()) {
            if (!entry.getValue().equals(lastValue)) {
                changes.put(entry.getKey(), entry.getValue());
            }
            lastValue = entry.getValue();
        }

        for (Map.Entry<Long,Double> entry : changes.entrySet()) {
            // Looks up a bean-curve key near the change time, with 500 ms passed as the tolerance.
            // Changes with no such key, changes before the turning point, and every change in a
            // roast with no recorded turning point get no trigger.
            Long beanTime = CollectionUtil.getProximateKey(beanCurve, entry.getKey(), 500L);
            if ((beanTime != null) && (turningPoint != null) && (beanTime >= turningPoint)) {
                ImmutablePair<Double, Double> trigger = new ImmutablePair<Double, Double>(beanCurve.get(beanTime),
                        entry.getValue());
                if (log.isDebugEnabled()) {
                    log.debug("Adding trigger " + trigger.getRight() + " @ " + trigger.getLeft());
                }
                triggers.add(trigger);
            }
        }
    }

    @Override public boolean isPaused () {
        return paused;
    }

    @Override public void setPaused (boolean paused) {
        this.paused = paused;
    }

    @Override
    public void run() {

        if (paused) {
            return;
        }
        try {
            Double value = null;
            if (roastingModel.getTurningPoint() == null) {
                // Looks one second ahead of the live duration. Example: duration 59000 gives
                // nextTime 60000, which matches a change recorded at 60000.
                long nextTime = roastingModel.getDuration() + 1000L;
                Long key = CollectionUtil.getProximateKey(changes, nextTime, 500L);
                if (key != null) {
                    value = changes.get(key);
                    log.info(String.format("Replaying gas change to %s after %s secs", value, nextTime / 1000L));
                }
            } else {
                if (!triggers.isEmpty()) {
                    CurveModel beanCurve = roastingModel.getCurves().get("beanTemperature");
                    Double currentTemp = beanCurve.getValue(roastingModel.getDuration());
                    // Polls every trigger already reached, so when several are passed at once only
                    // the last value is written. Example: triggers (150,40), (160,60) at 165
                    // degrees write 60.
                    while (!triggers.isEmpty() && (currentTemp >= triggers.peek().getLeft())) {
                        Pair<Double, Double> trigger = triggers.poll();
                        value = trigger.getRight();
                        log.info(String.format("Replaying gas change to %s triggered by reaching %s", value,
                                trigger.getLeft()));
                    }
                }
            }
            // At most one write per call; exceptions are logged and not rethrown.
            if (value != null) {
                log.info(String.format("[%s] Replaying value %s", controlMeasurement, value));
                commandConsumer.accept(new WriteCommand(source, controlMeasurement, value));
            }
        } catch (Exception ex) {
            log.error("Error replaying curve", ex);
        }
    }
}
