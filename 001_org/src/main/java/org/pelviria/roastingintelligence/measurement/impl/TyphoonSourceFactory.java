package org.pelviria.roastingintelligence.measurement.impl;

/**
 * Typhoon PLC over the network, read as generic Modbus TCP: the registers are configured by the
 * user.
 */
public class TyphoonSourceFactory extends GenericModbusTcpSourceFactory {
}
