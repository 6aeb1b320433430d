package org.pelviria.roastingintelligence.measurement.impl;

/**
 * Probat PLC over the network, read as generic Modbus TCP: the registers are configured by the
 * user.
 */
public class ProbatPlcSourceFactory extends GenericModbusTcpSourceFactory {
}
