/*
 * Callback that receives one numeric prediction value per call.
 */
package org.pelviria.roastingintelligence.listener;

public interface FlickPredictionValueListener {
    void prediction(double value);
}
