package org.pelviria.roastingintelligence.measurement.impl;

/**
 * Kirsch+Mausser UG22 PLC over the network, read as generic Modbus TCP: the registers are
 * configured by the user.
 */
public class KirschUndMausserPlcSourceFactory extends GenericModbusTcpSourceFactory {
}
