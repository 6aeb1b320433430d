package org.pelviria.roastingintelligence.measurement.impl;

/**
 * Autonics TK4S PID controllers on a serial line, read as generic Modbus: the slave ids and
 * registers are configured by the user.
 */
public class AutonicsTk4sSourceFactory extends GenericModbusRtuSourceFactory {
}
