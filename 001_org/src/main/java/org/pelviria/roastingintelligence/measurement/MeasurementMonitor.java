package org.pelviria.roastingintelligence.measurement;

import java.io.IOException;

import org.pelviria.roastingintelligence.model.MeasurementModel;

/**
 * Polls one source and puts its values into the registered models.
 */
public interface MeasurementMonitor {

	public MeasurementSource getSource();

	public void start() throws IOException;

	public void stop() throws IOException;

	public void addModel(MeasurementModel model);

	public void removeModel(MeasurementModel model);
}
