package com.pelviria.roastingintelligence.ui.util;

import java.util.function.Function;

import javafx.scene.control.ListCell;

/**
 * Shows each item as the text the render function gives for it; empty cells and null items show
 * no text.
 */
public class RendererListCell<T> extends ListCell<T> {

    private final Function<T, String> renderer;

    public RendererListCell(Function<T, String> renderer) {
        this.renderer = renderer;
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty || item == null ? null : renderer.apply(item));
        setGraphic(null);
    }
}
