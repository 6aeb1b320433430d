package org.pelviria.roastingintelligence.measurement.impl;

/**
 * Bühler PLC over the network, read as generic Modbus TCP: the registers are configured by the
 * user.
 */
public class BuhlerPlcSourceFactory extends GenericModbusTcpSourceFactory {
}
