package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

/**
 * Modbus TCP source for the ZII/Z2.5 PLCs. It reads and writes the same register block as the
 * ZIII source, on the standard Modbus TCP port.
 */
public class DiedrichAutoSource extends DiedrichAutoZ3Source {

    private static final int PORT = 502;

    public DiedrichAutoSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        super(factory, ipAddress, PORT);
    }
}
