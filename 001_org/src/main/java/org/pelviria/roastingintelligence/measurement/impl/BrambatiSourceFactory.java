package org.pelviria.roastingintelligence.measurement.impl;

/**
 * Brambati PLC over the network, read as generic Modbus TCP: the registers are configured by the
 * user.
 */
public class BrambatiSourceFactory extends GenericModbusTcpSourceFactory {
}
