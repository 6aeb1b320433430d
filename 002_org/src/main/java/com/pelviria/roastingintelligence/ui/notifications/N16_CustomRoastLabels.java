/*
 * Builds a notification about custom roast labels, followed by a notice that is partly bold; its
 * index, 16, is parsed from the class name.
 */
package com.pelviria.roastingintelligence.ui.notifications;

import javafx.scene.Node;
import javafx.scene.text.Text;

public class N16_CustomRoastLabels extends Notification {

    public N16_CustomRoastLabels() {
        setTitle("New feature: Customize your roast labels!");

        setText("To create your own custom labels, navigate to Preferences > Printing, select a "
            + "label template, then drag & drop the relevant information onto the template. You can also "
            + "add a QR code as well as change the font and label size.\n");

        addText("\n");
        // A separate Text node makes only this word bold. It is placed after the blank line and
        // before the rest of the sentence.
        Node important = new Text("Important:");
        important.setStyle("-fx-font-weight: bold");
        getContents().getChildren().addAll(important);
        addText(" the old roast label template and legacy printing option will be deprecated on 28 March 2023."
            + " Please set up your new template before then.");

    }
}
