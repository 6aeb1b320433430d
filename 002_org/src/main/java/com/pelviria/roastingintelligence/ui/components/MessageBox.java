/*
 * Shows an info panel with an optional header and a body built from a text string. A listener on
 * title shows the header with that text. When the title is null, it hides the header and takes it
 * out of layout. A listener on text clears the body and refills it with the nodes
 * JavaFxUtil.createTextNodes builds from the new string.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang3.SystemUtils;

public class MessageBox extends HBox {

	@FXML
	private Label iconLabel;
	@FXML
	private Text header;
	@FXML
	private TextFlow contents;

	private final StringProperty title = new SimpleStringProperty();
	private final StringProperty text = new SimpleStringProperty();

	public MessageBox() {
		super();
		JavaFxUtil.loadComponent(this);

		this.iconLabel.setGraphic(new ImageView(JavaFxUtil.ICON_INFO));

		// On macOS, the header font is scaled to 1.2 times its size.
		if (SystemUtils.IS_OS_MAC) {
			this.header.setStyle("-fx-font-size: 1.2em");
		}

		this.title.addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				this.header.setText(newValue);
				this.header.setVisible(true);
				this.header.setManaged(true);
			}
			else {
				this.header.setVisible(false);
				this.header.setManaged(false);
			}
		});

		this.text.addListener((observable, oldValue, newValue) -> {
			this.contents.getChildren().clear();
			this.contents.getChildren().addAll(JavaFxUtil.createTextNodes(newValue));
		});
	}

	public TextFlow getContents() {
		return this.contents;
	}

	public StringProperty titleProperty() {return this.title;}

	public String getTitle() {return this.title.get();}

	public void setTitle(String title) {
		this.title.set(title);
		// Only this setter changes alignment. With a title, the alignment is set to null; without
		// one, the content is centered. Setting titleProperty directly leaves the alignment as it
		// was.
		this.setAlignment(title != null ? null : Pos.CENTER);
	}

	public StringProperty textProperty() {return this.text;}

	public String getText() {return text.get();}

	public void setText(String text) {this.text.set(text);}

}
