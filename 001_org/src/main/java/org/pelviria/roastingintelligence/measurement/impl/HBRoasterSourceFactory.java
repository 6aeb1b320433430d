package org.pelviria.roastingintelligence.measurement.impl;

/**
 * HB roaster on a serial line, read as generic Modbus: the slave ids and registers are configured
 * by the user. MeasurementHub takes its ambientTemperature value as the ambient temperature.
 */
public class HBRoasterSourceFactory extends GenericModbusRtuSourceFactory {
}
