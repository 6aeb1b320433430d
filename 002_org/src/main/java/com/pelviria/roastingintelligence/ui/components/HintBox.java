/*
 * Shows a hint panel with a bulb icon. Its text column can be replaced by a title and any number
 * of paragraphs, each wrapped at 350 pixels.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.Text;

public class HintBox extends HBox {

	@FXML
	private Label iconLabel;
	@FXML
	private VBox textWrapper;

	public HintBox() {
		super();

		JavaFxUtil.loadComponent(this);

		this.iconLabel.setGraphic(new ImageView(JavaFxUtil.ICON_BULB));
	}

	public HintBox(String title, String... paragraphs) {
		this();

		// Removes whatever the loaded layout put in the column, so only the title and the given
		// paragraphs show, in argument order.
		this.textWrapper.getChildren().clear();

		Text titleText = new Text(title);
		titleText.setStrokeType(StrokeType.OUTSIDE);
		titleText.setWrappingWidth(350);
		titleText.getStyleClass().add("productivity-tip__title");

		this.textWrapper.getChildren().add(titleText);

		// A null array adds only the title, just as an empty array does.
		if (paragraphs != null) {
			for (String p : paragraphs) {
				Text paragraphText = new Text(p);
				paragraphText.setStrokeType(StrokeType.OUTSIDE);
				paragraphText.setStrokeWidth(0);
				paragraphText.setWrappingWidth(350);
				paragraphText.getStyleClass().add("productivity-tip__text");

				this.textWrapper.getChildren().add(paragraphText);
			}
		}
	}
}
