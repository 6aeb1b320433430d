package org.pelviria.roastingintelligence.measurement.impl;

/**
 * IMF PLC over the network, read as generic Modbus TCP: the registers are configured by the user.
 */
public class ImfPlcSourceFactory extends GenericModbusTcpSourceFactory {
}
