package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The temperatures logged between two batches, from the end of the previous batch (startDate) to
 * the start of the next one. Curve times are ms since startDate, keyed by channel name; the batches
 * are referenced by their lot ids.
 */
public class BetweenBatchLog {

    private static final String BEAN_TEMPERATURE = "beanTemperature";

    private Long _previousBatch;

    private Long _nextBatch;

    private Date _startDate;

    private Map<String, Curve> _curves = new LinkedHashMap<>();

    private List<RoastingComment> _comments = new ArrayList<>();

    public Long getPreviousBatch() {
        return _previousBatch;
    }

    public void setPreviousBatch(Long previousBatch) {
        _previousBatch = previousBatch;
    }

    public Long getNextBatch() {
        return _nextBatch;
    }

    public void setNextBatch(Long nextBatch) {
        _nextBatch = nextBatch;
    }

    public Date getStartDate() {
        return _startDate;
    }

    public void setStartDate(Date startDate) {
        _startDate = startDate;
    }

    public Map<String, Curve> getCurves() {
        return _curves;
    }

    public void setCurves(Map<String, Curve> curves) {
        _curves = curves;
    }

    /**
     * The curves of the given channels, in channel order; channels without a curve are left out.
     */
    public Map<String, Curve> getCurves(Collection<Channel> channels) {
        final Map<String, Curve> curves = new LinkedHashMap<>();
        for (Channel channel : channels) {
            final Curve curve = _curves.get(channel.getName());
            if (curve != null) {
                curves.put(channel.getName(), curve);
            }
        }
        return curves;
    }

    public List<RoastingComment> getComments() {
        return _comments;
    }

    public void setComments(List<RoastingComment> comments) {
        _comments = comments;
    }

    /**
     * Time from the end of the previous batch to the start of the next one in ms: the log runs
     * until the next batch starts, so this is the last time of its curves (0 without values).
     */
    @JsonIgnore
    public long getDuration() {
        long duration = 0L;
        for (Curve curve : _curves.values()) {
            for (Map.Entry<Long, Double> entry : curve.entrySet()) {
                duration = Math.max(duration, entry.getKey().longValue());
            }
        }
        return duration;
    }

    /**
     * Time of the lowest bean temperature in ms since startDate, the earliest one if it was reached
     * several times; null without bean temperatures.
     */
    @JsonIgnore
    public Long getLowestTemperatureTime() {
        final Curve beanCurve = _curves.get(BEAN_TEMPERATURE);
        Long lowestTime = null;
        Double lowest = null;
        if (beanCurve != null) {
            for (Map.Entry<Long, Double> entry : beanCurve.entrySet()) {
                if (entry.getValue() != null && (lowest == null || entry.getValue() < lowest)) {
                    lowest = entry.getValue();
                    lowestTime = entry.getKey();
                }
            }
        }
        return lowestTime;
    }
}
