package com.pelviria.roastingintelligence.ui.util;

import java.util.Locale;

import javafx.scene.control.ListCell;

import org.pelviria.roastingintelligence.util.Messages;

/**
 * Shows each locale by its name in its own language, e.g. "Deutsch" for German, so users find
 * their language whatever language the program currently uses.
 */
public class LocaleListCell extends ListCell<Locale> {

    /**
     * Entry that stands for "use the system's language". It is told apart by identity, so it must
     * be this very instance.
     */
    public static final Locale SYSTEM_DEFAULT = new Locale("");

    @Override
    protected void updateItem(Locale item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
        } else if (item == SYSTEM_DEFAULT) {
            setText(Messages.m_("System default"));
        } else {
            setText(item.getDisplayName(item));
        }
        setGraphic(null);
    }
}
