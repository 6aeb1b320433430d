package org.pelviria.roastingintelligence.measurement.impl;

/**
 * Lilla PLC over the network, read as generic Modbus TCP: the registers are configured by the
 * user.
 */
public class LillaPlcSourceFactory extends GenericModbusTcpSourceFactory {
}
