package com.pelviria.roastingintelligence.ui.components;

import static com.pelviria.roastingintelligence.ui.JavaFxUtil.configureAsNumericTouchInput;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.configureTooltip;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.loadComponent;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.util.converter.NumberStringConverter;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.Measure;

/**
 * Numeric text field with a unit label. The value property belongs to the text formatter, so it is
 * null until initialize has run.
 */
public class MeasureEditor extends HBox implements Initializable {

    private static final String HIGHLIGHT_STYLE = "-fx-background-color: -fx-color-error-light; "
            + "-fx-border-color:-fx-color-error; -fx-border-width: 1px;";
    @FXML
    private TextField input;
    @FXML
    private Label unitLabel;

    private final ChangeListener<Boolean> focusListener = new FocusListener();

    private final BooleanProperty highlight = new SimpleBooleanProperty();
    private final ObjectProperty<Unit> unit = new SimpleObjectProperty<>();
    private ObjectProperty<Number> value;
    private final BooleanProperty nullable = new SimpleBooleanProperty();

    private String initialInput;

    public MeasureEditor() {
        loadComponent(this);
    }

    public MeasureEditor(final Unit unit) {
        this();
        setUnit(unit);
    }

    private NumberFormat createFormat(final Locale locale) {
        final DecimalFormatSymbols formatSymbols = DecimalFormatSymbols.getInstance(locale);
        // Replaces the Unicode minus sign with an ASCII hyphen, so a typed "-" is both parsed and
        // shown the same way.
        if (formatSymbols.getMinusSign() == '−') {
            formatSymbols.setMinusSign('-');
        }
        final DecimalFormat numberFormat = (DecimalFormat) DecimalFormat.getInstance(locale);
        numberFormat.setDecimalFormatSymbols(formatSymbols);
        return numberFormat;
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        final Locale locale = Locale.getDefault(Locale.Category.FORMAT);
        final NumberFormat format = createFormat(locale);
        input.styleProperty().bind(Bindings.createStringBinding(() -> highlight.get() ? HIGHLIGHT_STYLE : "", highlight));
        unitLabel.textProperty().bind(Bindings.createStringBinding(() -> unit.get() != null ? m_(unit.get()) : "?", unit));
        unitLabel.tooltipProperty().bind(Bindings.createObjectBinding(() -> {
            // Names of up to three characters get no tooltip; longer names show the full
            // translated name.
            if (unit.get() == null || m_(unit.get()).length() <= 3) {
                return null;
            }
            return configureTooltip(new Tooltip(m_(unit.get())));
        }, unit));
        input.setTextFormatter(new TextFormatter<>(new NumberStringConverter(format)));
        configureAsNumericTouchInput(input);
        // Registers the focus listener, so by default a blank field is restored when it loses
        // focus.
        setNullable(false);

        // Uses the formatter's own property: setting it rewrites the text, and committed text
        // updates it.
        value = (ObjectProperty<Number>) input.getTextFormatter().valueProperty();
    }

    /**
     * Each call adds one more listener, so calling it twice converts every unit change twice.
     */
    public void enableUnitValueCoupling(final boolean relative) {
        unit.addListener(new UnitListener(relative));
    }

    public TextField getInput() {
        return input;
    }

    public BooleanProperty highlightProperty() {
        return highlight;
    }

    public boolean isHighlight() {
        return highlight.get();
    }

    public void setHighlight(final boolean highlight) {
        this.highlight.set(highlight);
    }

    public ObjectProperty<Unit> unitProperty() {
        return unit;
    }

    public Unit getUnit() {
        return unit.get();
    }

    public void setUnit(final Unit unit) {
        this.unit.set(unit);
    }

    public ObjectProperty<Number> valueProperty() {
        return value;
    }

    public Number getValue() {
        return value.get();
    }

    public void setValue(final Number value) {
        this.value.set(value);
    }

    public BooleanProperty editableProperty() {
        return input.editableProperty();
    }

    public boolean isEditable() {
        return input.isEditable();
    }

    public void setEditable(final boolean editable) {
        input.setEditable(editable);
    }

    public BooleanProperty nullableProperty() {
        return nullable;
    }

    public boolean isNullable() {
        return nullable.get();
    }

    /**
     * Nullable removes the focus listener, so clearing the field can leave the value null.
     */
    public void setNullable(final boolean nullable) {
        this.nullable.set(nullable);
        if (nullable) {
            input.focusedProperty().removeListener(focusListener);
        } else {
            input.focusedProperty().addListener(focusListener);
        }
    }

    public Measure getMeasure() {
        // Null when either the amount or the unit is missing.
        if (value.get() == null || unit.get() == null) {
            return null;
        }
        return new Measure(value.get().doubleValue(), unit.get());
    }

    public void setMeasure(final Measure measure) {
        if (measure != null) {
            unit.set(measure.getUnit());
            value.set(measure.getAmount());
        } else {
            value.set(null);
            unit.set(null);
        }
    }

    private class FocusListener implements ChangeListener<Boolean> {
        @Override
        public void changed(
                final ObservableValue<? extends Boolean> observable,
                final Boolean oldValue,
                final Boolean newValue) {
            // Remembers the text on focus gain. On focus loss a blank field gets that text back
            // instead of becoming empty.
            if (newValue) {
                initialInput = input.getText();
            } else if (StringUtils.isBlank(input.getText())) {
                input.setText(initialInput);
            }
        }
    }

    private class UnitListener implements ChangeListener<Unit> {
        private final boolean relative;

        UnitListener(final boolean relative) {
            this.relative = relative;
        }

        @Override
        public void changed(
                final ObservableValue<? extends Unit> observable,
                final Unit oldValue,
                final Unit newValue) {
            // Converts the current value from the old unit to the new one and rounds to a whole
            // number with half-even rounding. For example, 2.5 becomes 2 and 3.5 becomes 4. A null
            // new unit leaves the value alone.
            if (getValue() != null && newValue != null) {
                BigDecimal v = BigDecimal.valueOf(getValue().doubleValue());
                if (relative) {
                    v = newValue.fromRelative(v, oldValue);
                } else {
                    v = newValue.from(v, oldValue);
                }
                setValue(v.setScale(0, RoundingMode.HALF_EVEN).doubleValue());
            }
        }
    }
}
