package org.pelviria.roastingintelligence.measurement;

import org.pelviria.roastingintelligence.model.AutoStartListener;

/**
 * A source that can tell from the machine when a roast starts and stops.
 */
public interface AutoStartSource extends MeasurementSource {

	public void addRoastingStartListener(AutoStartListener listener);
}
