package org.pelviria.roastingintelligence.listener;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.tasks.BeepTask;

/**
 * Listens to the bean temperature curve of a roast and sounds an alarm ALARM_AHEAD_TIME before
 * each event of the reference roast (colour change, first and second crack, end). The time of the
 * curve is the key of its latest value, in milliseconds from the start. Each event sounds once,
 * and not at all if it is already marked in the roast or the roast has not started yet.
 */
public class BeepListener implements CurveModelListener {

    private static final Log _log = LogFactory.getLog(BeepListener.class);

    private static final long ALARM_AHEAD_TIME = 30000L;
    private static final List<String> EVENTS = Collections.unmodifiableList(
            Arrays.asList("colorChange", "firstCrack", "secondCrack", "end"));

    private final ScheduledExecutorService _executor;
    private final RoastingModel _roastingModel;

    /**
     * Reference events still to come, by name.
     */
    private final Map<String, Long> _eventTimes = new TreeMap<>();

    public BeepListener(ScheduledExecutorService executor, RoastingModel roastingModel, Roast reference) {
        _executor = executor;
        _roastingModel = roastingModel;

        for (Map.Entry<String, Long> entry : reference.getEventTimes().entrySet()) {
            if (EVENTS.contains(entry.getKey())) {
                _eventTimes.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private synchronized void check(CurveModel source) {
        if (_eventTimes.isEmpty() || _roastingModel.getStartDate() == null || source.getValues().isEmpty()) {
            return;
        }
        long now = source.getValues().lastKey();

        for (Iterator<Map.Entry<String, Long>> it = _eventTimes.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Long> entry = it.next();
            if (now >= entry.getValue() - ALARM_AHEAD_TIME) {
                it.remove();
                // An event passed already or marked early gets no alarm.
                if (now < entry.getValue() && _roastingModel.getEventTime(entry.getKey()) == null) {
                    _log.debug("Alarm for reference event " + entry.getKey() + " at " + entry.getValue());
                    _executor.execute(new BeepTask(3, 880, 200));
                }
            }
        }
    }

    @Override
    public void notifyCurveChanged(CurveModel source) {
        check(source);
    }

    @Override
    public void notifyCurveChanged(CurveModel source, long time) {
        check(source);
    }
}
