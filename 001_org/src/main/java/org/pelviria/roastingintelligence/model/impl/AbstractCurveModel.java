/*
 * Gives every curve model the shared lookups, which read whatever map the subclass returns from
 * getValues, and the notification fan-out to its listeners. A model with no source of its own is
 * its own root and only finds itself by type; derived models override both to search down their
 * source chain. Changes are reported either as a whole-curve change or as a change at one time.
 */
package org.pelviria.roastingintelligence.model.impl;

import java.util.SortedMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Listener handling and the lookups every curve model shares. Listeners are told in the order
 * they were added, and adding one twice has no effect.
 */
public abstract class AbstractCurveModel implements CurveModel {

    /**
     * Loops in the fire methods iterate over a snapshot, so a listener may add or remove listeners
     * while being notified without disturbing the loop.
     */
    private final CopyOnWriteArraySet<CurveModelListener> _listeners = new CopyOnWriteArraySet<CurveModelListener>();

    @Override
    public Double getValue(long time) {
        // Null both when the time has no key and when the key maps to null.
        return getValues().get(time);
    }

    @Override
    public SortedMap<Long, Double> tailCurve(long time) {
        // A view from time on, inclusive, so later changes to the curve show through.
        return getValues().tailMap(time);
    }

    @Override
    public CurveModel getRootModel() {
        return this;
    }

    @Override
    public <T extends CurveModel> T getModel(Class<T> type) {
        // Returns null rather than throwing when this model is not of the type.
        return type.isInstance(this) ? type.cast(this) : null;
    }

    @Override
    public void addListener(CurveModelListener listener) {
        _listeners.add(listener);
    }

    @Override
    public void removeListener(CurveModelListener listener) {
        _listeners.remove(listener);
    }

    @Override
    public void fireCurveChanged() {
        for (CurveModelListener listener : _listeners) {
            // Listeners run on the calling thread, one after the other, before this method
            // returns.
            listener.notifyCurveChanged(this);
        }
    }

    @Override
    public void fireCurveChanged(long time) {
        for (CurveModelListener listener : _listeners) {
            listener.notifyCurveChanged(this, time);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName() + "]";
    }
}
