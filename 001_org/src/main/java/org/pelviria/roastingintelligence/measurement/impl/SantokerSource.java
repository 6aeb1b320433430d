/*
 * Center301Source whose channel map is fixed at construction, index 0 as exhaust temperature and
 * index 1 as bean temperature.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.util.Collection;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class SantokerSource extends Center301Source {

    public SantokerSource(MeasurementSourceFactory factory, String serialPortName) {
        super(factory, serialPortName);

        // These entries overwrite any mapping the superclass constructor made for indices 0 and 1.
        this._channels.put(0, "exhaustTemperature");
        this._channels.put(1, "beanTemperature");
    }

    @Override
    public synchronized void configure(Collection<Channel> channels) {
        // nothing to do here since we configure the channels on construction time
    }

}
