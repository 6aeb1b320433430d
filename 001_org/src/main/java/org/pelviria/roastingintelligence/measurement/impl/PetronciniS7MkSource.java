/*
 * Reads a six-byte block of the MK area in one request and splits it into bean, exhaust and burner
 * temperature words at the offsets given to the constructor. Each value is the raw word as a
 * double, with no scaling. configure only records the channel names.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.sourceforge.snap7.moka7.S7;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Reads the three temperatures of older PLCs from the merker (MK) area over S7. Each temperature
 * is a two-byte word; the constructor gives the start byte of the block and the offset of each
 * word within it, as the machine versions differ only there.
 */
public class PetronciniS7MkSource extends AbstractSiemensS7Source {
    private static final Log _log = LogFactory.getLog(PetronciniS7MkSource.class);

    /**
     * Slot passed to the base class for every instance.
     */
    private static final int SLOT = 1;
    /**
     * Three words of two bytes each.
     */
    private static final int SIZE = 6;

    /**
     * First merker byte of the block; the offsets are relative to it and each must be 0 to 4, so
     * that its word lies within the SIZE bytes. Example: start 100 with offsets 0, 2 and 4 reads
     * MK100 to MK105.
     */
    private final int _start;
    private final int _beanTemperatureOffset;
    private final int _exhaustTemperatureOffset;
    private final int _burnerTemperatureOffset;

    private Set<String> _channelNames = Collections.emptySet();

    public PetronciniS7MkSource(MeasurementSourceFactory factory, InetAddress ipAddress, int start,
            int beanTemperatureOffset, int exhaustTemperatureOffset, int burnerTemperatureOffset) {
        super(factory, ipAddress, SLOT);
        _start = start;
        _beanTemperatureOffset = beanTemperatureOffset;
        _exhaustTemperatureOffset = exhaustTemperatureOffset;
        _burnerTemperatureOffset = burnerTemperatureOffset;
    }

    @Override
    public void configure(Collection<Channel> channels) {
        _channelNames = new LinkedHashSet<String>();
        for (Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        Map<String, Double> values = new HashMap<String, Double>();
        try {
            byte[] buffer = new byte[SIZE];
            // The DB number 0 is not used for the MK area.
            int errorCode = _client.ReadArea(S7.S7AreaMK, 0, _start, buffer.length, buffer);
            handleError(errorCode, buffer);

            // Two bytes at the offset, high byte first, as an unsigned value: bytes 0x00 0xC8 give
            // 200.0.
            values.put("beanTemperature", (double) S7.GetWordAt(buffer, _beanTemperatureOffset));
            values.put("exhaustTemperature", (double) S7.GetWordAt(buffer, _exhaustTemperatureOffset));
            values.put("burnerTemperature", (double) S7.GetWordAt(buffer, _burnerTemperatureOffset));
        } catch (Exception ex) {
            // After an error the map holds only the values put before it, normally none, so the
            // caller gets no reading this round.
            _log.error("Error reading from PLC MK " + _start, ex);
        }
        return values;
    }
}
