package org.pelviria.roastingintelligence.measurement.impl;

/**
 * Fabrica Roasters PID controllers on a serial line, read as generic Modbus: the slave ids and
 * registers are configured by the user.
 */
public class FabricaRoastersSourceFactory extends GenericModbusRtuSourceFactory {
}
