package org.pelviria.roastingintelligence.measurement.impl;

/**
 * Carmomaq PLC over the network, read as generic Modbus TCP: the registers are configured by the
 * user.
 */
public class CarmomaqNetworkSourceFactory extends GenericModbusTcpSourceFactory {
}
