/*
 * A small informational panel loaded from its component layout. Its single action handler opens
 * the manual page about setting a reference curve through the application's document display.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.RoastingIntelligenceApp;

public class ReferenceInfoPanel extends VBox {
	private static final String MANUAL_URL_REFERENCE = "https://docs.example/en/knowledge/setting-a-reference-curve";

	public ReferenceInfoPanel() {
		JavaFxUtil.loadComponent(this);
	}

	@FXML
	public void showManual(ActionEvent e) {
		RoastingIntelligenceApp.showDocument(MANUAL_URL_REFERENCE);
	}
}
