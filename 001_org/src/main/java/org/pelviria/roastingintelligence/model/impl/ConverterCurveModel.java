/*
 * Every value goes through convert, once per source key when computeValues rebuilds everything and
 * only for the changed time in update. The unit and offset are read on each conversion, so new
 * settings apply from the next recomputation on.
 */
package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;

/**
 * The source values converted to another unit, plus an offset given in that unit (a channel's
 * calibration offset). After setUnit or setOffset the values are brought up to date by
 * notifyCurveChanged(source).
 */
public class ConverterCurveModel extends AbstractDerivedCurveModel {

    /**
     * Volatile, because the setters and the thread that recomputes on source changes may differ.
     */
    private volatile Unit _unit;
    private volatile double _offset;

    public ConverterCurveModel(CurveModel source, Unit unit) {
        this(source, unit, 0.);
    }

    public ConverterCurveModel(CurveModel source, Unit unit, double offset) {
        super(source);
        _unit = unit;
        _offset = offset;
        connect();
    }

    @Override
    public Unit getUnit() {
        return _unit;
    }

    /**
     * getUnit reports the new unit at once, while the stored values stay in the old unit until the
     * next recomputation.
     */
    public void setUnit(Unit unit) {
        _unit = unit;
    }

    public double getOffset() {
        return _offset;
    }

    public void setOffset(double offset) {
        _offset = offset;
    }

    private Double convert(Double value) {
        if (value == null) {
            // A missing source value gives null, which makes setValue remove the key.
            return null;
        }
        Unit sourceUnit = _source.getUnit();
        // Equal units skip the Measure conversion; the offset is added after converting, so it is
        // in the target unit: a source value of 200 in the target unit with offset 2 gives 202.
        double converted = sourceUnit.equals(_unit) ? value : new Measure(value, sourceUnit).toUnit(_unit).getAmount();
        return converted + _offset;
    }

    @Override
    protected SortedMap<Long, Double> computeValues() {
        SortedMap<Long, Double> values = new TreeMap<Long, Double>();
        for (Map.Entry<Long, Double> e : _source.getValues().entrySet()) {
            values.put(e.getKey(), convert(e.getValue()));
        }
        return values;
    }

    @Override
    protected List<Long> update(CurveModel source, long time) {
        List<Long> changed = new ArrayList<Long>();
        // At most this one key changes, so the base class reports a change at a single time rather
        // than of the whole curve.
        setValue(time, convert(_source.getValue(time)), changed);
        return changed;
    }
}
