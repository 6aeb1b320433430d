package org.pelviria.roastingintelligence.model;

/**
 * Told by a machine that reports the start and end of a roast by itself.
 */
public interface AutoStartListener {

    void autoStart();

    void autoStop();
}
