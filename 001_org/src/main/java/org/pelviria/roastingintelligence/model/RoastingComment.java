package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;

/**
 * A comment at a time of a roast, in milliseconds from its start. The event names a marked
 * event (for example "firstCrack" or "gas") and is null for a free text comment.
 */
public class RoastingComment implements Cloneable {

    private final Long _time;
    private final String _event;
    private String _text;

    @JsonCreator
    public RoastingComment(@JsonProperty("time") Long time, @JsonProperty("event") String event,
            @JsonProperty("text") String text) {
        _time = time;
        _event = event;
        _text = text;
    }

    public Long getTime() {
        return _time;
    }

    public String getEvent() {
        return _event;
    }

    public String getText() {
        return _text;
    }

    public void setText(String text) {
        _text = text;
    }

    @Override
    public RoastingComment clone() {
        return new RoastingComment(_time, _event, _text);
    }

    /**
     * Orders comments by time, earliest first.
     */
    public static class TimeComparator implements Comparator<RoastingComment> {
        @Override
        public int compare(RoastingComment c1, RoastingComment c2) {
            return c1.getTime().compareTo(c2.getTime());
        }
    }
}
