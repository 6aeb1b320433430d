/*
 * List cell that shows each item as translated text, with an optional inline style looked up per
 * item in a map.
 */
package com.pelviria.roastingintelligence.ui.util;

import java.util.Map;

import javafx.scene.control.ListCell;

import org.pelviria.roastingintelligence.util.Messages;

public class TranslatedListCell<T> extends ListCell<T> {

    private final String nullText;

    private Map<T, String> styles;

    public TranslatedListCell() {
        this(null);
    }

    public TranslatedListCell(String nullText) {
        this.nullText = nullText;
    }

    public TranslatedListCell<T> withStyles(Map<T, String> styles) {
        this.styles = styles;
        return this;
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);

        // Enums use the enum overload of Messages.m_, other items their toString text, and a null
        // item shows nullText.
        if (item instanceof Enum<?>) {
            setText(Messages.m_((Enum<?>)item));
        } else if (item != null) {
            setText(Messages.m_(item.toString()));
        } else {
            setText(nullText);
        }

        // Style and graphic are reset on every update because cells are reused for different
        // items; otherwise a style could stay on a later item.
        if (styles != null && styles.containsKey(item)) {
            setStyle(styles.get(item));
        } else {
            setStyle(null);
        }

        setGraphic(null);
    }
}
