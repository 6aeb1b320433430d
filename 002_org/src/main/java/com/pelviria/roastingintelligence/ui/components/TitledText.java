/*
 * Adds a text flow, styled "text", as a child of a titled container, and marks the container with
 * the "titled-text" style class.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.text.TextFlow;

public class TitledText extends AbstractTitled {
    /**
     * The flow is created once and never replaced here, which is why it is exposed only as
     * read-only.
     */
    private final Property<TextFlow> textFlow = new SimpleObjectProperty<>(new TextFlow());

    public TitledText() {
        getStyleClass().add("titled-text");

        textFlow.getValue().getStyleClass().add("text");
        getChildren().add(textFlow.getValue());
    }

    public TitledText(String title) {
        // Calls the no-argument constructor first so the text flow exists before the title is set.
        this();
        setTitle(title);
    }

    public ReadOnlyProperty<TextFlow> textFlowProperty() {
        return textFlow;
    }

    public TextFlow getTextFlow() {
        return textFlow.getValue();
    }
}
