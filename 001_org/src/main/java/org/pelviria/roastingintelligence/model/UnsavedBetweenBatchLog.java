package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.Map;

/**
 * A between batch log being recorded here, not yet on the server. Its batches are only known by
 * their start dates, so previousBatch and nextBatch carry those dates (ms since the epoch) until the
 * server resolves them. While recording, curve times are absolute; normalizeCurves() makes them
 * relative to startDate.
 */
@JsonFilter("unsavedBetweenBatchLog")
public class UnsavedBetweenBatchLog extends BetweenBatchLog {

    private Date _previousBatchDate;

    private Date _nextBatchDate;

    public UnsavedBetweenBatchLog() {
    }

    public UnsavedBetweenBatchLog(Date previousBatchDate) {
        _previousBatchDate = previousBatchDate;
    }

    @JsonIgnore
    public Date getPreviousBatchDate() {
        return _previousBatchDate;
    }

    @JsonIgnore
    public void setPreviousBatchDate(Date previousBatchDate) {
        _previousBatchDate = previousBatchDate;
    }

    @JsonIgnore
    public Date getNextBatchDate() {
        return _nextBatchDate;
    }

    @JsonIgnore
    public void setNextBatchDate(Date nextBatchDate) {
        _nextBatchDate = nextBatchDate;
    }

    @Override
    public Long getPreviousBatch() {
        return _previousBatchDate != null ? _previousBatchDate.getTime() : null;
    }

    @Override
    public void setPreviousBatch(Long previousBatch) {
        _previousBatchDate = previousBatch != null ? new Date(previousBatch) : null;
    }

    @Override
    public Long getNextBatch() {
        return _nextBatchDate != null ? _nextBatchDate.getTime() : null;
    }

    @Override
    public void setNextBatch(Long nextBatch) {
        _nextBatchDate = nextBatch != null ? new Date(nextBatch) : null;
    }

    /**
     * From startDate to the start of the next batch in ms.
     */
    @Override
    @JsonIgnore
    public long getDuration() {
        return _nextBatchDate.getTime() - getStartDate().getTime();
    }

    /**
     * Turns the absolute curve times into ms since startDate and drops the values outside the log,
     * before startDate or after the start of the next batch.
     */
    public void normalizeCurves() {
        final long start = getStartDate().getTime();
        final long end = _nextBatchDate != null ? _nextBatchDate.getTime() : Long.MAX_VALUE;
        for (Map.Entry<String, Curve> entry : getCurves().entrySet()) {
            final Curve curve = entry.getValue();
            final Curve normalized = new Curve(curve.getUnit());
            for (Map.Entry<Long, Double> value : curve.entrySet()) {
                if (value.getKey() >= start && value.getKey() <= end) {
                    normalized.put(value.getKey() - start, value.getValue());
                }
            }
            entry.setValue(normalized);
        }
    }
}
