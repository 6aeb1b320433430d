/*
 * Builds the Phidget-based gas, airflow and drum speed source, choosing between the Phidget22 and
 * older-library implementations, and reports units for its three measurements.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

public class DiedrichCrSeriesSourceFactory extends Phidget22SourceFactory {

    @Override
    public int getChannelCount() {
        // Zero channels and a single "Default" type: the set of measurements is fixed by the
        // source, not chosen by the user.
        return 0;
    }

    @Override
    public String[] getTypes(String channel) {
        return new String[]{"Default"};
    }

    @Override
    public Unit getUnit(String measureName) {
        // measureName must not be null here, since equals is called on it.
        if(measureName.equals( "gas" ) || measureName.equals( "airflow")){
            return Unit.PERCENT;
        }else if(measureName.equals( "drumSpeed")){
            return Unit.RPM;
        }else{
            return null;
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {

        // The Phidget22 source is used whenever that library is found; otherwise the older
        // interface-kit source is used.
        MeasurementSource source = isPhidget22LibraryFound() ? new DiedrichCrSeriesPhidget22Source( this ) : new  DiedrichCrSeriesSource( this );

        return new MeasurementSource[]{source};
    }
}
