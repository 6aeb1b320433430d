package com.pelviria.roastingintelligence.ui.util;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.function.Predicate;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableStringValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Tests the number typed into a text input. The binding is the predicate's result for the parsed
 * number, and false while the text is blank or does not start with a number.
 */
public class NumberInputValidBinding extends BooleanBinding {

    private final ObservableStringValue text;
    private final Predicate<Number> predicate;
    private final NumberFormat format = NumberFormat.getInstance(Locale.getDefault(Locale.Category.FORMAT));

    public NumberInputValidBinding(ObservableStringValue text, Predicate<Number> predicate) {
        this.text = text;
        this.predicate = predicate;
        bind(text);
    }

    @Override
    protected boolean computeValue() {
        final String input = text.get();
        if (StringUtils.isBlank(input)) {
            return false;
        }
        final Number number = format.parse(input.trim(), new ParsePosition(0));
        return number != null && predicate.test(number);
    }
}
