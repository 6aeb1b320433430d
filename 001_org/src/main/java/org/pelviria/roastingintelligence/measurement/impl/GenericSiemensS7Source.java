package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sourceforge.snap7.moka7.S7;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Reads user-configured values from one data block of a Siemens S7 PLC. Temperatures are 4-byte
 * floats (REAL) and percentages 2-byte words, each at its byte offset in the data block. Each poll
 * reads the one byte range that covers all offsets.
 */
public class GenericSiemensS7Source extends AbstractSiemensS7Source {
    private static final Log _log = LogFactory.getLog(GenericSiemensS7Source.class);

    private static final int FLOAT_SIZE = 4;
    private static final int WORD_SIZE = 2;

    private final int _db;
    private final Map<String, Integer> _floatOffsets;
    private final Map<String, Integer> _wordOffsets;

    public GenericSiemensS7Source(MeasurementSourceFactory factory, InetAddress ipAddress, int slot, int db,
            Map<String, Integer> floatOffsets, Map<String, Integer> wordOffsets) {
        super(factory, ipAddress, slot);
        _db = db;
        _floatOffsets = floatOffsets;
        _wordOffsets = wordOffsets;
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // The values to read are fixed on construction.
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        // The byte range from the lowest offset to the end of the last value.
        int start = Integer.MAX_VALUE;
        int end = 0;
        for (int offset : _floatOffsets.values()) {
            start = Math.min(start, offset);
            end = Math.max(end, offset + FLOAT_SIZE);
        }
        for (int offset : _wordOffsets.values()) {
            start = Math.min(start, offset);
            end = Math.max(end, offset + WORD_SIZE);
        }
        if (end == 0) {
            return Collections.emptyMap();
        }

        Map<String, Double> values = new LinkedHashMap<>();
        try {
            byte[] buffer = new byte[end - start];
            int errorCode;
            synchronized (this) {
                errorCode = _client.ReadArea(S7.S7AreaDB, _db, start, buffer.length, buffer);
            }
            handleError(errorCode, buffer);

            for (Map.Entry<String, Integer> entry : _floatOffsets.entrySet()) {
                values.put(entry.getKey(), (double) S7.GetFloatAt(buffer, entry.getValue() - start));
            }
            for (Map.Entry<String, Integer> entry : _wordOffsets.entrySet()) {
                values.put(entry.getKey(), (double) S7.GetWordAt(buffer, entry.getValue() - start));
            }
        } catch (Exception ex) {
            _log.error("Error reading from PLC DB " + _db, ex);
        }
        return values;
    }
}
