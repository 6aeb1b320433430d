package org.pelviria.roastingintelligence.measurement.impl;

/**
 * Nordic Coffee PID controllers/PLC on a serial line, read as generic Modbus: the slave ids and
 * registers are configured by the user.
 */
public class NordicCoffeeSourceFactory extends GenericModbusRtuSourceFactory {
}
