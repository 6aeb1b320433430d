/*
 * Builds its content through JavaFxUtil.loadComponent, then puts the bulb icon in the injected
 * image view. It also holds a text value as a plain string property.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class InfoBox extends HBox {

	@FXML
	private ImageView imageView;

	private final StringProperty text = new SimpleStringProperty();

	public InfoBox() {
		super();

		JavaFxUtil.loadComponent(this);
		this.imageView.setImage(JavaFxUtil.ICON_BULB);
	}

	public StringProperty textProperty() { return this.text; }
	public String getText() { return this.text.get(); }
	public void setText(String text) { this.text.set(text); }
}
