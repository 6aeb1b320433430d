package org.pelviria.roastingintelligence.model;

import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.SortedMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CurveModelListener;

/**
 * Watches the bean temperature curve of a roast and finds its events, one after the other:
 * <ol>
 * <li>Start: the charged beans cool the probe, so the temperature falls by at least the start
 * threshold below the highest value of the last 30 s. The start is the time of that highest
 * value.</li>
 * <li>Turning point: from the start on the temperature sinks to a lowest value and then rises
 * again. Once it is the turning point threshold above the lowest value, the turning point is the
 * time of the lowest value. It is only reported once the roast has a start date.</li>
 * <li>End: the dropped beans leave the probe, so the temperature falls by at least the end
 * threshold below the highest value of the last 30 s after the turning point. The end is the
 * time of that highest value.</li>
 * </ol>
 * With turningPointOnly only the turning point is looked for, from the start date set on the
 * roast. A start date set on the roast (forced start) ends the start search; an end date ends
 * the analysis. Thresholds are in the unit of the analyzed curve; the start and end thresholds
 * are changes, negative for a drop (-10 is a drop of 10), as the preferences keep them.
 */
public class RoastingAnalyzer implements CurveModelListener, Observer {

    private static final Log _log = LogFactory.getLog(RoastingAnalyzer.class);

    /**
     * Start and end drops are measured from the highest value within this time before the current
     * value.
     */
    private static final long DROP_WINDOW = 30000L;

    private enum Phase {
        START, TURNING_POINT, END, DONE
    }

    private final RoastingModel _roastingModel;
    private final RoastingAnalyzerListener _listener;

    private boolean _turningPointOnly;
    private double _startThreshold;
    private double _turningPointThreshold;
    private double _endThreshold;

    private Phase _phase = Phase.START;
    /** Curve time from which the current phase looks at the values. */
    private Long _phaseTime;
    /** The lowest value since the start, and its time. */
    private Long _lowestTime;
    private double _lowestValue;

    public RoastingAnalyzer(RoastingModel roastingModel, RoastingAnalyzerListener listener) {
        _roastingModel = roastingModel;
        _listener = listener;
    }

    public void setTurningPointOnly(boolean turningPointOnly) {
        _turningPointOnly = turningPointOnly;
    }

    public void setStartThreshold(double startThreshold) {
        _startThreshold = startThreshold;
    }

    public void setTurningPointThreshold(double turningPointThreshold) {
        _turningPointThreshold = turningPointThreshold;
    }

    public void setEndThreshold(double endThreshold) {
        _endThreshold = endThreshold;
    }

    @Override
    public synchronized void notifyCurveChanged(CurveModel source) {
        SortedMap<Long, Double> values = source.getValues();
        if (!values.isEmpty()) {
            analyze(source, values.lastKey());
        }
    }

    @Override
    public synchronized void notifyCurveChanged(CurveModel source, long time) {
        analyze(source, time);
    }

    /**
     * Follows the start and end dates set on the roast.
     */
    @Override
    public synchronized void update(Observable o, Object arg) {
        if (_roastingModel.getEndDate() != null) {
            _phase = Phase.DONE;
        }
    }

    private void analyze(CurveModel curve, long time) {
        if (_phase == Phase.DONE) {
            return;
        }
        if (_roastingModel.getEndDate() != null) {
            _phase = Phase.DONE;
            return;
        }
        Double value = curve.getValue(time);
        if (value == null) {
            return;
        }
        SortedMap<Long, Double> values = curve.getValues();

        if (_phase == Phase.START) {
            Date startDate = _roastingModel.getStartDate();
            if (startDate != null) {
                // forced start
                startTurningPointSearch(curve, startDate.getTime() - curve.getZeroPoint().getTime(), time);
            } else if (_turningPointOnly) {
                return;
            } else {
                Map.Entry<Long, Double> highest = highest(values.subMap(time - DROP_WINDOW, time + 1));
                if (highest == null || value - highest.getValue() > _startThreshold) {
                    return;
                }
                long startTime = highest.getKey();
                _log.info("Start detected at " + startTime + ": " + highest.getValue() + " -> " + value);
                startTurningPointSearch(curve, startTime, time);
                _listener.startDetected(_roastingModel, toDate(curve, startTime));
            }
        }

        if (_phase == Phase.TURNING_POINT) {
            if (time < _phaseTime) {
                return;
            }
            if (_lowestTime == null || value < _lowestValue) {
                _lowestTime = time;
                _lowestValue = value;
            }
            // reported relative to the start date, so wait until the start date is set
            if (value - _lowestValue >= _turningPointThreshold && _roastingModel.getStartDate() != null) {
                long turningPointTime = _lowestTime;
                _log.info("Turning point detected at " + turningPointTime + ": " + _lowestValue + " -> " + value);
                _phase = _turningPointOnly ? Phase.DONE : Phase.END;
                _phaseTime = turningPointTime;
                _listener.truningPointDetected(_roastingModel, toDate(curve, turningPointTime));
            }
            return;
        }

        if (_phase == Phase.END) {
            Map.Entry<Long, Double> highest = highest(values.subMap(Math.max(_phaseTime, time - DROP_WINDOW), time + 1));
            if (highest != null && value - highest.getValue() <= _endThreshold) {
                long endTime = highest.getKey();
                _log.info("End detected at " + endTime + ": " + highest.getValue() + " -> " + value);
                _phase = Phase.DONE;
                _listener.endDetected(_roastingModel, toDate(curve, endTime));
            }
        }
    }

    /**
     * Goes to the turning point phase from startTime on, taking in the values before time.
     */
    private void startTurningPointSearch(CurveModel curve, long startTime, long time) {
        _phase = Phase.TURNING_POINT;
        _phaseTime = startTime;
        _lowestTime = null;
        if (startTime >= time) {
            return;
        }
        for (Map.Entry<Long, Double> e : curve.getValues().subMap(startTime, time).entrySet()) {
            if (_lowestTime == null || e.getValue() < _lowestValue) {
                _lowestTime = e.getKey();
                _lowestValue = e.getValue();
            }
        }
    }

    private static Map.Entry<Long, Double> highest(SortedMap<Long, Double> values) {
        Map.Entry<Long, Double> highest = null;
        for (Map.Entry<Long, Double> e : values.entrySet()) {
            if (highest == null || e.getValue() > highest.getValue()) {
                highest = e;
            }
        }
        return highest;
    }

    private static Date toDate(CurveModel curve, long time) {
        return new Date(curve.getZeroPoint().getTime() + time);
    }
}
