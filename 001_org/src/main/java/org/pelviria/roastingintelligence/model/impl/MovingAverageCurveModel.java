package org.pelviria.roastingintelligence.model.impl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Each value is the mean of the source value at the same time and the values before it, up to
 * size values in all. The first values are averaged over the fewer values there are.
 */
public class MovingAverageCurveModel extends AbstractDerivedCurveModel {

    private final int _size;

    public MovingAverageCurveModel(CurveModel source, int size) {
        super(source);
        _size = size;
        connect();
    }

    /**
     * The mean at key, or null if the source has no value there.
     */
    private Double average(long key) {
        SortedMap<Long, Double> values = _source.getValues();
        Double value = values.get(key);
        if (value == null) {
            return null;
        }
        double sum = value;
        int count = 1;
        SortedMap<Long, Double> head = values.headMap(key);
        while (count < _size && !head.isEmpty()) {
            Long previous = head.lastKey();
            Double previousValue = values.get(previous);
            if (previousValue != null) {
                sum += previousValue;
                count++;
            }
            head = head.headMap(previous);
        }
        return sum / count;
    }

    @Override
    protected SortedMap<Long, Double> computeValues() {
        SortedMap<Long, Double> values = new TreeMap<Long, Double>();
        Deque<Double> window = new ArrayDeque<Double>();
        double sum = 0;
        for (Map.Entry<Long, Double> e : _source.getValues().entrySet()) {
            window.addLast(e.getValue());
            sum += e.getValue();
            if (window.size() > _size) {
                sum -= window.removeFirst();
            }
            values.put(e.getKey(), sum / window.size());
        }
        return values;
    }

    @Override
    protected List<Long> update(CurveModel source, long time) {
        List<Long> changed = new ArrayList<Long>();
        setValue(time, average(time), changed);
        // the following size - 1 values include the value at time
        Iterator<Long> it = _source.getValues().tailMap(time + 1).keySet().iterator();
        for (int i = 1; i < _size && it.hasNext(); i++) {
            long key = it.next();
            setValue(key, average(key), changed);
        }
        return changed;
    }
}
