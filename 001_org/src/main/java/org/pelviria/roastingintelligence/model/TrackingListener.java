package org.pelviria.roastingintelligence.model;

import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;

/**
 * Told by the ReferenceTracker about its phase and about gas changes made by hand.
 */
public interface TrackingListener {

    void updateTrackingPhase(JavaFxApplicationState.TrackingPhase trackingPhase);

    /**
     * The gas control value differs from the one the tracker wrote last.
     */
    void fireGasControlChanged();
}
