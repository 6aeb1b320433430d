/*
 * Replays a recorded roast's control curve into the current roast by sending WriteCommands to a
 * consumer. The constructor reduces the recorded curve to its change points. Each change at or
 * after the recorded turning point becomes a (bean temperature, value) trigger, queued in time
 * order. Each call to run() works in one of two modes, depending on whether the live roast has a
 * turning point yet. Before it, run() replays a change found near the live duration plus one
 * second. After it, run() fires every trigger whose temperature the live bean curve has reached.
 * While paused, run() does nothing.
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

public class RoastReplayer implements Runnable
{
    private final Log log = LogFactory.getLog(RoastReplayer.class);

    private final String controlMeasurement;
    private final MeasurementReaderWriter source;
    private final RoastingModel roastingModel;

    /**
     * Keeps only points whose value differs from the previous one: samples 0:50, 10:50 and 20:60
     * leave {0:50, 20:60}.
     */
    private final SortedMap<Long, Double> changes = new TreeMap<>();
    /**
     * Left is the bean temperature that fires the trigger, right is the value to write. The queue
     * keeps the changes' time order, not temperature order.
     */
    private final Queue<Pair<Double, Double>> triggers = new LinkedList<>();
    private final Consumer<WriteCommand> commandConsumer;
    private volatile boolean paused;

    public RoastReplayer(String replayMeasurement, String controlMeasurement, MeasurementReaderWriter source, RoastingModel roastingModel, Roast replayRoast, Consumer<WriteCommand> commandConsumer)
    {
        this.controlMeasurement = controlMeasurement;
        this.source = source;
        this.roastingModel = roastingModel;
        this.commandConsumer = commandConsumer;

        Curve beanCurve = replayRoast.getCurves().get("beanTemperature");
        Curve controlCurve = replayRoast.getCurves().get(replayMeasurement);
        // With no recorded turning point no triggers are built, so changes can only be replayed by
        // time.
        Long turningPoint = replayRoast.getEventTimes().get("turningPoint");

        // get the values from the curve where there's a change in value compared to the previous value
        Double lastValue = null;

        for (Map.Entry<Long, Double> entry : controlCurve.entrySet()) {
            // lastValue starts as null, and equals(null) is false, so the first sample is always
            // kept.
            if (!entry.getValue().equals(lastValue)) {
                changes.put(entry.getKey(), entry.getValue());
            }

            lastValue = entry.getValue();
        }

        // add triggers for each recorded change in value
        for (Map.Entry<Long, Double> entry : changes.entrySet())
        {
            // find bean temperature near the value change
            Long beanTime = CollectionUtil.getProximateKey(beanCurve, entry.getKey(), 500L);

            // Changes before the turning point, or with no bean sample within 500 of them, get no
            // trigger.
            if (beanTime != null && turningPoint != null && beanTime >= turningPoint) {
                // changes from turning point on are triggered by bean temperature
                ImmutablePair<Double, Double> trigger = new ImmutablePair<>(beanCurve.get(beanTime), entry.getValue());

                if (log.isDebugEnabled()) {
                    log.debug("Adding trigger " + trigger.getRight() + " @ " + trigger.getLeft());
                }

                triggers.add(trigger);
            }
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void run()
    {
        // A paused tick is skipped entirely; a time-based change whose window passes during the
        // pause is not replayed afterwards.
        if (paused) {
            return;
        }

        try
        {
            Double value = null;

            if (roastingModel.getTurningPoint() == null)
            {
                // before turning point, replay changes by time
                long nextTime = roastingModel.getDuration() + 1000; // look ahead one second to anticipate changes

                Long key = CollectionUtil.getProximateKey(changes, nextTime, 500);

                if (key != null)
                {
                    value = changes.get(key);
                    log.info(String.format("Replaying gas change to %s after %s secs", value, nextTime / 1000));
                }
            }

            else
            {
                // wait for triggers
                if (!triggers.isEmpty())
                {
                    CurveModel beanCurve = roastingModel.getCurves().get("beanTemperature");
                    Double currentTemp = beanCurve.getValue(roastingModel.getDuration());

                    // Drains every trigger already reached, and only the last value is sent. With
                    // triggers (180, 60) then (190, 55) and a temperature of 192, both are polled
                    // and 55 is written. A later trigger with a lower temperature waits behind an
                    // earlier, higher one.
                    while (!triggers.isEmpty() && currentTemp >= triggers.peek().getLeft())
                    {
                        Pair<Double, Double> trigger = triggers.poll();
                        value = trigger.getRight();
                        log.info(String.format("Replaying gas change to %s triggered by reaching %s", value, trigger.getLeft()));
                    }
                }
            }

            if (value != null)
            {
                log.info(String.format("[%s] Replaying value %s", controlMeasurement, value));
                // At most one command is sent per run, carrying the last value chosen above.
                commandConsumer.accept(new WriteCommand(source, controlMeasurement, value));
            }
        }

        catch (Exception ex)
        {
            // Errors are logged only; the next run tries again with the same queue and change map.
            log.error("Error replaying curve", ex);
        }
    }
}
