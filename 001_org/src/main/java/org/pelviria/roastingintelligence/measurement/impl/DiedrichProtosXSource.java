package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

/**
 * Second source of the CR series with ZII/Z2.5 PLC: gas, airflow and drum speed come from the
 * analog inputs of the machine's InterfaceKit, read like the CR series source.
 */
public class DiedrichProtosXSource extends DiedrichCrSeriesSource {

    public DiedrichProtosXSource(MeasurementSourceFactory factory) throws IOException {
        super(factory);
    }
}
