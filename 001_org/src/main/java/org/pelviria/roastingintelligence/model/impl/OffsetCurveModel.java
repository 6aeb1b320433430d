package org.pelviria.roastingintelligence.model.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.LongUnaryOperator;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * The source curve with each time moved by a function, e.g. t -> t - start to let a curve begin
 * at 0. The function is applied anew on every change, so it may read values that change.
 */
public class OffsetCurveModel extends AbstractDerivedCurveModel {

    private final LongUnaryOperator _timeFunction;
    private long _shift;

    public OffsetCurveModel(CurveModel source, LongUnaryOperator timeFunction) {
        super(source);
        _timeFunction = timeFunction;
        connect();
    }

    /**
     * Exact for functions that shift all times by the same amount.
     */
    @Override
    public Date getZeroPoint() {
        return new Date(_source.getZeroPoint().getTime() - _timeFunction.applyAsLong(0L));
    }

    @Override
    protected long mapTime(long time) {
        return _timeFunction.applyAsLong(time);
    }

    @Override
    protected SortedMap<Long, Double> computeValues() {
        SortedMap<Long, Double> values = new TreeMap<Long, Double>();
        _shift = _timeFunction.applyAsLong(0L);
        for (Map.Entry<Long, Double> e : _source.getValues().entrySet()) {
            values.put(_timeFunction.applyAsLong(e.getKey()), e.getValue());
        }
        return values;
    }

    @Override
    protected List<Long> update(CurveModel source, long time) {
        if (_timeFunction.applyAsLong(0L) != _shift) {
            // the function moved all times since the last change: every value is computed again
            return super.update(source, time);
        }
        List<Long> changed = new ArrayList<Long>();
        setValue(_timeFunction.applyAsLong(time), _source.getValue(time), changed);
        return changed;
    }
}
