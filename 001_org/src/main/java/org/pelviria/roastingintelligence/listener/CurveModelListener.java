package org.pelviria.roastingintelligence.listener;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Receives the changes of a curve model, either of the value at one time or of the whole curve.
 */
public interface CurveModelListener {

    void notifyCurveChanged(CurveModel source);

    void notifyCurveChanged(CurveModel source, long time);
}
