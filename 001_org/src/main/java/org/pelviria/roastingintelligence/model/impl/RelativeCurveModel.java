package org.pelviria.roastingintelligence.model.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * The source curve with its times made relative to the start of the roast: key 0 is the start
 * date, or the initial date while no start is set. Values before the start get negative keys. A
 * new start date takes effect with the next change of the source (forceStart tells all root
 * models).
 */
public class RelativeCurveModel extends AbstractDerivedCurveModel {

    private final RoastingModel _roastingModel;

    /**
     * Source key minus this is the key here.
     */
    private volatile long _shift;

    public RelativeCurveModel(RoastingModel roastingModel, CurveModel source) {
        super(source);
        _roastingModel = roastingModel;
        connect();
    }

    @Override
    public Date getZeroPoint() {
        return new Date(_source.getZeroPoint().getTime() + _shift);
    }

    private long currentShift() {
        Date start = _roastingModel.getStartDate() != null ? _roastingModel.getStartDate() : _roastingModel.getInitialDate();
        return start.getTime() - _source.getZeroPoint().getTime();
    }

    @Override
    protected long mapTime(long time) {
        return time - _shift;
    }

    @Override
    protected SortedMap<Long, Double> computeValues() {
        _shift = currentShift();
        SortedMap<Long, Double> values = new TreeMap<Long, Double>();
        for (Map.Entry<Long, Double> e : _source.getValues().entrySet()) {
            values.put(e.getKey() - _shift, e.getValue());
        }
        return values;
    }

    @Override
    protected List<Long> update(CurveModel source, long time) {
        if (_shift != currentShift()) {
            replaceValues(computeValues());
            return null;
        }
        List<Long> changed = new ArrayList<Long>();
        setValue(time - _shift, _source.getValue(time), changed);
        return changed;
    }
}
