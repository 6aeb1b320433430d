package org.pelviria.roastingintelligence.measurement.impl;

/**
 * Caparaó PLC over the network, read as generic Modbus TCP: the registers are configured by the
 * user.
 */
public class CaparaoSourceFactory extends GenericModbusTcpSourceFactory {
}
