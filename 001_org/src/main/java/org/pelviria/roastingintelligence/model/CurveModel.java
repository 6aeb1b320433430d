package org.pelviria.roastingintelligence.model;

import com.pelviria.util.model.Unit;

import java.util.Date;
import java.util.SortedMap;

import org.pelviria.roastingintelligence.listener.CurveModelListener;

/**
 * A curve of values keyed by time in milliseconds after the zero point. Models are chained: a
 * derived model wraps a source model, listens to it and keeps its own values up to date. Changes
 * are passed on to the listeners, either for one time or for the whole curve.
 */
public interface CurveModel {

    String getName();

    Unit getUnit();

    /**
     * The date that key 0 stands for.
     */
    Date getZeroPoint();

    /**
     * The values by time. Only the root model's values may be changed by callers, followed by a
     * call to fireCurveChanged.
     */
    SortedMap<Long, Double> getValues();

    /**
     * The value stored at exactly this time, or null.
     */
    Double getValue(long time);

    /**
     * The values from this time on (inclusive).
     */
    SortedMap<Long, Double> tailCurve(long time);

    /**
     * The innermost model of the chain, the one holding the measured values.
     */
    CurveModel getRootModel();

    /**
     * The first model of the given type, searched from this model down to the root, or null.
     */
    <T extends CurveModel> T getModel(Class<T> type);

    void addListener(CurveModelListener listener);

    void removeListener(CurveModelListener listener);

    /**
     * Tells the listeners that the whole curve may have changed.
     */
    void fireCurveChanged();

    /**
     * Tells the listeners that the value at this time was added, changed or removed.
     */
    void fireCurveChanged(long time);
}
