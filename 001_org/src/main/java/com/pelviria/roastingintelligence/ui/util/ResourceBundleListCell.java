package com.pelviria.roastingintelligence.ui.util;

import java.util.ResourceBundle;

import javafx.scene.control.ListCell;

/**
 * Shows each item as its text in the given bundle, looked up by the item's string; items the
 * bundle has no text for show that string itself.
 */
public class ResourceBundleListCell<T> extends ListCell<T> {

    private final ResourceBundle bundle;

    public ResourceBundleListCell(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
        } else {
            final String key = item.toString();
            setText(bundle.containsKey(key) ? bundle.getString(key) : key);
        }
        setGraphic(null);
    }
}
