package org.pelviria.roastingintelligence.model.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * For devices that deliver a new reading less often than they are read, or in coarse steps: the
 * source repeats a value (within the threshold) until it steps to the next one, which draws
 * stairs. Here each step is an anchor, and the repeated values between two steps are replaced by
 * the straight line between the anchors.
 * <p>
 * A value counts as a repeat while it differs from the current step's value by less than the
 * threshold. Options:
 * <ul>
 * <li>holdLastStep: the values after the last step keep the step's value until the next step
 * comes; otherwise the curve ends at the last step until then.</li>
 * <li>centerSteps: a step is anchored halfway between the last repeat and the first new value
 * (the reading changed somewhere in between); otherwise at the first new value.</li>
 * <li>maxRepeats: a step repeated more often than this is taken as a real flat stretch; it keeps
 * its value and the line to the next step starts at its last repeat.</li>
 * </ul>
 * The defaults are holdLastStep on, centerSteps off and no repeat limit.
 */
public class DuplicateInterpolationCurveModel extends AbstractDerivedCurveModel {

    private final double _threshold;
    private final boolean _holdLastStep;
    private final boolean _centerSteps;
    private final int _maxRepeats;

    private volatile Long _lastStepTime;

    public DuplicateInterpolationCurveModel(CurveModel source, double threshold) {
        this(source, threshold, true, false);
    }

    public DuplicateInterpolationCurveModel(CurveModel source, double threshold, boolean holdLastStep, boolean centerSteps) {
        this(source, threshold, holdLastStep, centerSteps, Integer.MAX_VALUE);
    }

    public DuplicateInterpolationCurveModel(CurveModel source, double threshold, boolean holdLastStep, boolean centerSteps, int maxRepeats) {
        super(source);
        _threshold = threshold;
        _holdLastStep = holdLastStep;
        _centerSteps = centerSteps;
        _maxRepeats = maxRepeats;
        connect();
    }

    /**
     * The source time at which the value last stepped to a new value, or null if the source is
     * empty.
     */
    public Long getLastStepTime() {
        return _lastStepTime;
    }

    @Override
    protected SortedMap<Long, Double> computeValues() {
        // anchors: times (possibly between source times) and values the line passes through
        List<double[]> anchors = new ArrayList<double[]>();
        Long lastStepTime = null;
        double stepValue = 0;
        int repeats = 0;
        Long previousKey = null;
        for (Map.Entry<Long, Double> e : _source.getValues().entrySet()) {
            long key = e.getKey();
            double value = e.getValue();
            if (lastStepTime == null || Math.abs(value - stepValue) >= _threshold) {
                double anchorTime = _centerSteps && previousKey != null ? (previousKey + key) / 2.0 : key;
                anchors.add(new double[] { anchorTime, value });
                lastStepTime = key;
                stepValue = value;
                repeats = 0;
            } else if (++repeats > _maxRepeats) {
                // a real flat stretch: this repeat keeps the step value
                anchors.add(new double[] { key, stepValue });
            }
            previousKey = key;
        }
        _lastStepTime = lastStepTime;

        SortedMap<Long, Double> values = new TreeMap<Long, Double>();
        if (anchors.isEmpty()) {
            return values;
        }
        double[] lastAnchor = anchors.get(anchors.size() - 1);
        int next = 0;
        for (Long key : _source.getValues().keySet()) {
            while (next < anchors.size() && anchors.get(next)[0] < key) {
                next++;
            }
            if (next < anchors.size() && anchors.get(next)[0] == key) {
                values.put(key, anchors.get(next)[1]);
            } else if (next == anchors.size()) {
                // after the last anchor: the open stretch of the last step
                if (_holdLastStep || key <= lastStepTime) {
                    values.put(key, lastAnchor[1]);
                }
            } else if (next > 0) {
                double[] a = anchors.get(next - 1);
                double[] b = anchors.get(next);
                values.put(key, a[1] + (key - a[0]) / (b[0] - a[0]) * (b[1] - a[1]));
            }
        }
        return values;
    }
}
