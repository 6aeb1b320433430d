package com.pelviria.roastingintelligence.ui.util;

import javafx.beans.binding.IntegerBinding;
import javafx.beans.value.ObservableBooleanValue;

/**
 * 1 while the observed boolean is true and 0 while it is false, so flags can be added up with
 * Bindings.add.
 */
public class IntegerBooleanBinding extends IntegerBinding {

    private final ObservableBooleanValue value;

    public IntegerBooleanBinding(ObservableBooleanValue value) {
        this.value = value;
        bind(value);
    }

    @Override
    protected int computeValue() {
        return value.get() ? 1 : 0;
    }
}
