package com.pelviria.roastingintelligence.task.control;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;

/**
 * Writes one value of a control measurement to a writable source when run.
 */
public class WriteCommand implements Runnable {

    private static final Log _log = LogFactory.getLog(WriteCommand.class);

    private final MeasurementReaderWriter _source;
    private final String _measurement;
    private final Double _value;

    public WriteCommand(MeasurementReaderWriter source, String measurement, Double value) {
        _source = source;
        _measurement = measurement;
        _value = value;
    }

    @Override
    public void run() {
        // Failures are only logged, so a scheduled or queued command never ends its executor.
        try {
            _log.info(String.format("Writing %s = %s", _measurement, _value));
            _source.setValue(_measurement, _value);
        } catch (Exception ex) {
            _log.error(String.format("Error writing %s = %s", _measurement, _value), ex);
        }
    }
}
