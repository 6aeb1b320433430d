package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

/**
 * Generic Modbus over the network with UDP framing. The parameters are those of the TCP variant.
 */
public class GenericModbusUdpSourceFactory extends GenericModbusTcpSourceFactory {

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        return new MeasurementSource[] {new GenericModbusUdpSource(this, _inetAddress, _port, getTargets(), _bigEndian)};
    }
}
