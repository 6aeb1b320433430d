package org.pelviria.roastingintelligence.model;

import java.util.Date;

import org.pelviria.roastingintelligence.RoastingModel;

/**
 * Told by the RoastingAnalyzer about the events it finds in the bean temperature curve.
 */
public interface RoastingAnalyzerListener {

    /**
     * The beans were charged at startDate.
     */
    void startDetected(RoastingModel model, Date startDate);

    /**
     * The bean temperature reached its lowest point at turningPointDate.
     */
    void truningPointDetected(RoastingModel model, Date turningPointDate);

    /**
     * The beans were dropped at endDate.
     */
    void endDetected(RoastingModel model, Date endDate);
}
