package org.pelviria.roastingintelligence.measurement.impl;

/**
 * Giesen PLC over the network, read as generic Modbus TCP: the registers are configured by the
 * user.
 */
public class GiesenPlcSourceFactory extends GenericModbusTcpSourceFactory {
}
