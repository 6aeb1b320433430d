package org.pelviria.roastingintelligence.listener;

import org.pelviria.roastingintelligence.RoastingModel;

/**
 * Follows the course of a roast: started, start forced, aborted, stopped and finalized.
 */
public interface RoastingListener {

    void roastingStarted(RoastingModel roastingModel);

    void roastingForced(RoastingModel roastingModel);

    void roastingAborted(RoastingModel roastingModel);

    void roastingStopped(RoastingModel roastingModel);

    void roastingFinalized(RoastingModel roastingModel);
}
