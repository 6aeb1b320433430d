/*
 * Hyperlink whose target lives in a bindable string property, so the url can be bound to other
 * values. Each click passes the property's value at that moment to
 * RoastingIntelligenceApp.showDocument.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Hyperlink;

import org.pelviria.roastingintelligence.RoastingIntelligenceApp;

/**
 * Hyperlink that opens its url in the browser when clicked.
 */
public class WebLink extends Hyperlink {

    private final StringProperty url = new SimpleStringProperty();

    public WebLink() {
        super();
        // The handler calls getUrl at click time rather than capturing a value, so a url set or
        // bound after construction is the one opened.
        setOnAction(e -> RoastingIntelligenceApp.showDocument(getUrl()));
    }

    public WebLink(String text, String url) {
        this();
        setText(text);
        setUrl(url);
    }

    public StringProperty urlProperty() {
        return url;
    }

    public String getUrl() {
        return url.get();
    }

    public void setUrl(String url) {
        this.url.set(url);
    }
}
