package org.pelviria.roastingintelligence.measurement.impl;

/**
 * Arc roaster on a serial line, read as generic Modbus: the slave ids and registers are configured
 * by the user. MeasurementHub takes its ambientTemperature value as the ambient temperature.
 */
public class ArcRoasterSourceFactory extends GenericModbusRtuSourceFactory {
}
