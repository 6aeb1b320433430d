package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * A model computed from a source model. It keeps its own values, listens to the source and
 * recomputes what a change touches. Subclasses call connect() at the end of their constructor,
 * which computes the values and registers with the source, so a model created later than another
 * on the same source is told later.
 * <p>
 * A change of one source time is passed on as a change of that time when at most that time
 * changed here; when more keys changed, the whole curve is reported as changed.
 */
public abstract class AbstractDerivedCurveModel extends AbstractCurveModel implements CurveModelListener {

    protected final CurveModel _source;
    protected final SortedMap<Long, Double> _values = new ConcurrentSkipListMap<Long, Double>();

    protected AbstractDerivedCurveModel(CurveModel source) {
        _source = source;
    }

    /**
     * Computes all values and starts listening to the source.
     */
    protected final void connect() {
        synchronized (this) {
            replaceValues(computeValues());
        }
        _source.addListener(this);
    }

    public CurveModel getSource() {
        return _source;
    }

    @Override
    public String getName() {
        return _source.getName();
    }

    @Override
    public Unit getUnit() {
        return _source.getUnit();
    }

    @Override
    public Date getZeroPoint() {
        return _source.getZeroPoint();
    }

    @Override
    public SortedMap<Long, Double> getValues() {
        return _values;
    }

    @Override
    public CurveModel getRootModel() {
        return _source.getRootModel();
    }

    @Override
    public <T extends CurveModel> T getModel(Class<T> type) {
        return type.isInstance(this) ? type.cast(this) : _source.getModel(type);
    }

    @Override
    public void notifyCurveChanged(CurveModel source) {
        synchronized (this) {
            replaceValues(computeValues());
        }
        fireCurveChanged();
    }

    @Override
    public void notifyCurveChanged(CurveModel source, long time) {
        List<Long> changed;
        synchronized (this) {
            changed = update(source, time);
        }
        if (changed == null || changed.size() > 1) {
            fireCurveChanged();
        } else if (changed.isEmpty()) {
            // nothing changed here, but the time is passed on like the source passed it on
            fireCurveChanged(mapTime(time));
        } else {
            fireCurveChanged(changed.get(0));
        }
    }

    /**
     * Computes all values from the source.
     */
    protected abstract SortedMap<Long, Double> computeValues();

    /**
     * Brings the values up to date after a change of the source at this time and returns the
     * changed keys, or null if the whole curve may have changed. By default all values are
     * computed again and compared.
     */
    protected List<Long> update(CurveModel source, long time) {
        return replaceValues(computeValues());
    }

    /**
     * The key of this model that a source time stands for.
     */
    protected long mapTime(long time) {
        return time;
    }

    /**
     * Sets the value of one key, null removes it. Adds the key to changed if the value changed.
     */
    protected void setValue(long key, Double value, List<Long> changed) {
        Double old = value != null ? _values.put(key, value) : _values.remove(key);
        if (!Objects.equals(old, value)) {
            changed.add(key);
        }
    }

    /**
     * Replaces all values by the given ones and returns the keys whose value changed.
     */
    protected List<Long> replaceValues(SortedMap<Long, Double> values) {
        List<Long> changed = new ArrayList<Long>();
        for (Long key : new ArrayList<Long>(_values.keySet())) {
            if (!values.containsKey(key)) {
                setValue(key, null, changed);
            }
        }
        for (Map.Entry<Long, Double> e : values.entrySet()) {
            setValue(e.getKey(), e.getValue(), changed);
        }
        return changed;
    }
}
