/*
 * Shows a Measure through the shared MeasureFormat, or a placeholder while no measure is set. The
 * default placeholder is a dash.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Label;

import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.util.MeasureFormat;

@SuppressWarnings("WeakerAccess")
public class MeasureLabel extends Label {


	protected final ObjectProperty<Measure> value = new SimpleObjectProperty<>();

	protected final String _nullString;

	protected final MeasureFormat _format;


	public MeasureLabel() {
		this("-");
	}

	public MeasureLabel(String nullString) {
		// The super call shows the placeholder at once. The binding below then keeps the text in
		// sync with the measure.
		super(nullString);

		_nullString = nullString;
		_format = MeasureFormat.getInstance();

		// The binding recomputes on every measure change. Formatted text over 9 characters is cut
		// to its first 9 characters plus a period, so an 11-character text becomes 10 characters.
		textProperty().bind(Bindings.createStringBinding(
			() -> {
				if (value.get() != null) {
					String text = _format.format(value.get());
					if (text.length() > 9) {
						text = text.substring(0, 9) + ".";
					}

					return text;
				} else {
					return _nullString;
				}
			},
			value
		));
	}

	public MeasureLabel(Measure measure) {
		this();

		setValue(measure);
	}


	public MeasureFormat getFormat() {
		return _format;
	}

	public ObjectProperty<Measure> valueProperty() {
		return value;
	}

	public Measure getValue() {
		return value.get();
	}

	public void setValue(Measure value) {
		this.value.set(value);
	}
}
