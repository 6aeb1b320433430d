package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.util.model.Unit;
import com.pelviria.util.text.DurationFormat;

import java.math.BigDecimal;

import javafx.scene.control.Label;

import org.pelviria.roastingintelligence.model.Measure;

/**
 * Label showing a duration in milliseconds as minutes and seconds; "--:--" when there is none.
 */
public class TimeLabel extends Label {

    private static final String DEFAULT_LABEL = "--:--";

    private final DurationFormat durationFormat = DurationFormat.getDurationInstance();

    public TimeLabel() {
        super(DEFAULT_LABEL);
    }

    public TimeLabel(long time) {
        this();
        setTime(time);
    }

    public TimeLabel(Measure time) {
        this();
        setTime(time);
    }

    public void setTime(Long time) {
        setText(time != null ? durationFormat.format(time) : DEFAULT_LABEL);
    }

    /**
     * The amount is converted from the measure's unit to milliseconds first.
     */
    public void setTime(Measure time) {
        setTime(time != null ? Long.valueOf(Unit.MILLISECOND.from(BigDecimal.valueOf(time.getAmount()), time.getUnit()).longValue()) : null);
    }
}
