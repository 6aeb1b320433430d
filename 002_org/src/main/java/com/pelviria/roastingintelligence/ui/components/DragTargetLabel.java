/*
 * Shows a row with a target's display name, an optional extra text and a close button. Listeners
 * on both properties switch the name label between the alias, while one is set, and the name. The
 * extra text drives the layout. While it is non-empty, the spacer and the close button are shown
 * and the row aligns left. While it is empty, both are hidden and taken out of layout, and the row
 * centers its content. reset adds an empty style class and clears the text.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class DragTargetLabel extends HBox {

	private final Label nameLabel;
	private final StringProperty name = new SimpleStringProperty();
	private final StringProperty alias = new SimpleStringProperty();
	/**
	 * This is not a separate property but the text property of the inner text label, so setting it
	 * changes what that label shows.
	 */
	private final StringProperty text;

	private final ObjectProperty<EventHandler<ActionEvent>> closeAction;

	public DragTargetLabel() {
		super();

		// Base style
		this.setAlignment(Pos.CENTER);
		this.getStyleClass().add("dragtarget");
		this.getStyleClass().add("dragtarget-label");

		// Node name label
		this.nameLabel = new Label();
		// Keeps the name from shrinking below its preferred width when the row gets narrow.
		this.nameLabel.setMinWidth(Region.USE_PREF_SIZE);
		this.nameLabel.getStyleClass().add("dragtarget-label__name");
		this.getChildren().add(nameLabel);

		// Additional text
		Label textLabel = new Label();
		textLabel.getStyleClass().add("dragtarget-label__text");
		this.text = textLabel.textProperty();
		this.getChildren().add(textLabel);

		// Separator
		Label spacer = new Label();
		spacer.setMaxWidth(Double.MAX_VALUE);
		// Binding managed to visible means a hidden spacer also takes no room, so an empty row can
		// center what remains.
		spacer.managedProperty().bind(spacer.visibleProperty());
		spacer.visibleProperty().bind(text.isEmpty().not());
		HBox.setHgrow(spacer, Priority.ALWAYS);
		this.getChildren().add(spacer);

		// Close button
		Button closeButton = new Button();
		closeButton.setGraphic(new ImageView(JavaFxUtil.ICON_CLOSE_GREY));
		closeButton.getStyleClass().add("button--transparent");

		closeButton.managedProperty().bind(closeButton.visibleProperty());
		closeButton.visibleProperty().bind(text.isEmpty().not());

		this.closeAction = closeButton.onActionProperty();
		this.getChildren().add(closeButton);

		// Change alignment on empty/non-empty text
		this.text.isEmpty().addListener((observable, oldValue, newValue) -> {
			this.setAlignment(newValue ? Pos.CENTER : Pos.CENTER_LEFT);
		});

		// Use name or alias for display
		this.name.addListener((observable, oldValue, newValue) -> {
			if (this.alias.get() == null) this.nameLabel.textProperty().bind(this.name);
		});
		this.alias.addListener((observable, oldValue, newValue) -> {
			if (newValue != null) this.nameLabel.textProperty().bind(this.alias);
			else this.nameLabel.textProperty().bind(this.name);
		});
	}

	// node name property to display at the target
	public StringProperty nameProperty() {
		return this.name;
	}
	public String getName() {
		return this.name.get();
	}
	public void setName(String name) {
		this.name.set(name);
	}

	public StringProperty aliasProperty() {
		return this.alias;
	}
	public String getAlias() {
		return this.alias.get();
	}
	public void setAlias(String name) {
		this.alias.set(name);
	}

	// additional text property to show in the target
	public StringProperty textPropery() {
		return this.text;
	}
	public String getText() {
		return this.text.get();
	}
	public void setText(String text) {
		this.text.set(text);
	}

	public ObjectProperty<EventHandler<ActionEvent>> onCloseActionProperty() {
		return this.closeAction;
	}
	public EventHandler<ActionEvent> getOnCloseAction() {
		return this.closeAction.get();
	}
	public void setOnCloseAction(EventHandler<ActionEvent> closeAction) {
		this.closeAction.set(closeAction);
	}

	// marks the target as empty and resets the text to null
	public void reset() {
		// The contains check stops the style class from being added twice when reset runs more
		// than once.
		if (!this.getStyleClass().contains("dragtarget-label--empty")) this.getStyleClass().add("dragtarget-label--empty");
		this.setText(null);
	}
}
