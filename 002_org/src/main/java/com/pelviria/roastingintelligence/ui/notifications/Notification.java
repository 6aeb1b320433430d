/*
 * Base class for notification message boxes. The constructor derives an ordering index from the
 * subclass's simple name. addText and addLink append text nodes or a hyperlink to the box's
 * contents in the order they are called, and the link opens its URL on click.
 */
package com.pelviria.roastingintelligence.ui.notifications;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.MessageBox;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.Hyperlink;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;

public abstract class Notification extends MessageBox {

    private static Log log = LogFactory.getLog(Notification.class);

    private int index;

    public Notification() {
        // parse the index from the notification's class name
        Pattern pattern = Pattern.compile("N(\\d{2,})_\\w+");

        Matcher matcher = pattern
            .matcher(this.getClass().getSimpleName());

        // For N16_CustomRoastLabels, group 1 is "16", so the index is 16. A name that lacks the N,
        // two or more digits and an underscore leaves the index at 0 and only logs a warning.
        if (matcher.matches()) {
            this.index = Integer.parseInt(matcher.group(1));
        } else {
            log.warn("Notifcation index not parsable from " + this.getClass().getSimpleName());
        }
    }

    public int getIndex() {
        return index;
    }

    public void addText(String text) {
        getContents().getChildren().addAll(JavaFxUtil.createTextNodes(text));
    }

    public void addLink(String text, String url) {
        Hyperlink link = new Hyperlink(text);
        link.setStyle("-fx-padding: 0 0 0 3");
        // The URL is captured by the handler and opened through the application each time the link
        // is activated.
        link.setOnAction(e -> RoastingIntelligenceApp.showDocument(url));
        getContents().getChildren().add(link);
    }
}
