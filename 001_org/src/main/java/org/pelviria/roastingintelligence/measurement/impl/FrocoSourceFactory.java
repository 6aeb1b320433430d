package org.pelviria.roastingintelligence.measurement.impl;

/**
 * Froco PID controllers on a serial line, read as generic Modbus: the slave ids and registers are
 * configured by the user.
 */
public class FrocoSourceFactory extends GenericModbusRtuSourceFactory {
}
