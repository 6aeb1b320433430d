package org.pelviria.roastingintelligence.measurement.impl;

/**
 * BellaTW PID controllers on a serial line, read as generic Modbus: the slave ids and registers
 * are configured by the user.
 */
public class BellaTWSourceFactory extends GenericModbusRtuSourceFactory {
}
