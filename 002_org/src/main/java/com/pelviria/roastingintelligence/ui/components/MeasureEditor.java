/*
 * Pairs a numeric input field with a unit label, and reads them back together as a Measure.
 * initialize attaches a locale-aware number converter, whose formatter value becomes the value
 * property. It also binds the field style to highlight and the label to the unit. While the editor
 * is not nullable, a field left blank gets back the text it had on focus gain.
 * enableUnitValueCoupling makes later unit changes convert the current value.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.Observable;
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
import javafx.util.StringConverter;
import javafx.util.converter.NumberStringConverter;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.util.Messages;

public class MeasureEditor extends HBox implements Initializable {

	private static final String HIGHLIGHT_STYLE = "-fx-background-color: -fx-color-error-light; -fx-border-color:-fx-color-error; -fx-border-width: 1px;";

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
		super();

		JavaFxUtil.loadComponent(this);
	}

	public MeasureEditor(Unit unit) {
		this();
		setUnit(unit);
	}

	/**
	 * Swaps a Unicode minus sign for the ASCII hyphen-minus, so negatives typed on a keyboard
	 * parse, and formatted ones use that same character.
	 */
	private NumberFormat createFormat(Locale locale) {
		DecimalFormatSymbols formatSymbols = DecimalFormatSymbols.getInstance(locale);

		if (formatSymbols.getMinusSign() == '\u2212') {
			formatSymbols.setMinusSign('-');
		}

		DecimalFormat numberFormat = (DecimalFormat) DecimalFormat.getInstance(locale);
		numberFormat.setDecimalFormatSymbols(formatSymbols);
		return numberFormat;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		Locale locale = Locale.getDefault(Locale.Category.FORMAT);
		NumberFormat format = createFormat(locale);

		input.styleProperty().bind(Bindings.createStringBinding(() -> highlight.get() ? HIGHLIGHT_STYLE : "", highlight));

		unitLabel.textProperty().bind(Bindings.createStringBinding(() -> unit.get() != null ? Messages.m_(unit.get()) : "?", unit));
		// A tooltip repeats the unit text only when it is longer than 3 characters. A 2-character
		// text gets none and a 5-character one gets one. With no unit, there is no tooltip and the
		// label reads a question mark.
		unitLabel.tooltipProperty().bind(Bindings.createObjectBinding(
			() ->
				unit.get() != null && Messages.m_(unit.get()).length() > 3 ? JavaFxUtil.configureTooltip(new Tooltip(Messages.m_(unit.get()))) : null,
			unit
		));

		// The converter parses committed text into a Number and formats the value back into text.
		input.setTextFormatter(new TextFormatter(new NumberStringConverter(format)));

		setNullable(false);

		// The formatter is raw-typed, so its value property is cast through a wildcard. value
		// stays null until this line runs, and every value and Measure accessor depends on it.
		value = (ObjectProperty<Number>) (ObjectProperty<?>) input.getTextFormatter().valueProperty();
	}

	public void enableUnitValueCoupling(boolean relative) {
		unit.addListener(new UnitListener(relative));
	}

	public TextField getInput() {return input;}

	public BooleanProperty highlightProperty() {
		return highlight;
	}


	public boolean isHighlight() {
		return highlight.get();
	}


	public void setHighlight(boolean highlight) {
		this.highlight.set(highlight);
	}


	public ObjectProperty<Unit> unitProperty() {
		return unit;
	}


	public Unit getUnit() {
		return unit.get();
	}


	public void setUnit(Unit unit) {
		this.unit.set(unit);
	}


	public ObjectProperty<Number> valueProperty() {
		return value;
	}


	public Number getValue() {
		return value.get();
	}


	public void setValue(Number value) {
		this.value.set(value);
	}

	public BooleanProperty editableProperty() {return input.editableProperty();}

	public boolean isEditable() {return input.isEditable();}

	public void setEditable(boolean editable) {input.setEditable(editable);}

	public BooleanProperty nullableProperty() { return nullable; }

	public boolean isNullable() { return nullable.get(); }

	/**
	 * Only the focus listener follows this flag. The property just stores it.
	 */
	public void setNullable(boolean nullable) {
		this.nullable.set(nullable);

		if (nullable) {
			input.focusedProperty().removeListener(focusListener);
		}
		else {
			input.focusedProperty().addListener(focusListener);
		}
	}

	public Measure getMeasure() {
		// A missing number or a missing unit gives null rather than a partial Measure.
		if (value.get() == null || unit.get() == null) return null;
		return new Measure(value.get().doubleValue(), unit.get());
	}

	public void setMeasure(Measure measure) {
		if (measure != null) {
			// The unit is set before the amount. With coupling on, the unit change converts the
			// old value, and the new amount then overwrites it. For null, the value is cleared
			// first, so the listener finds nothing to convert.
			unit.set(measure.getUnit());
			value.set(measure.getAmount());
		}
		else {
			value.set(null);
			unit.set(null);
		}
	}


	private class UnitListener implements ChangeListener<Unit> {

		private final boolean relative;

		UnitListener(boolean relative) {
			this.relative = relative;
		}

		@Override
		public void changed(ObservableValue<? extends Unit> observable, Unit oldValue, Unit newValue) {
			// A null value or a null new unit is left alone. Otherwise the value is converted from
			// the old unit to the new one.
			if (getValue() != null && newValue != null) {
				BigDecimal v = BigDecimal.valueOf(getValue().doubleValue());

				v = relative ? newValue.fromRelative(v, oldValue) : newValue.from(v, oldValue);

				// Rounds to a whole number with banker's rounding, so a converted 2.5 becomes 2
				// and 3.5 becomes 4.
				setValue(v.setScale(0, RoundingMode.HALF_EVEN).doubleValue());
			}
		}
	}

	private class FocusListener implements ChangeListener<Boolean> {

		@Override
		public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
							Boolean newValue) {
			// Focus gained - Save initial text input
			if (newValue) {
				initialInput = input.getText();
			}

				// Focus lost - restore initial input if textbox is empty
			else {
				// Blank includes whitespace-only text. The restored text is what the field held
				// when it last gained focus.
				if (StringUtils.isBlank(input.getText())) {
					input.setText(initialInput);
				}
			}
		}
	}

}
