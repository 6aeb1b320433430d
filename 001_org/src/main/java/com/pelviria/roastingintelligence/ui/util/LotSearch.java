package com.pelviria.roastingintelligence.ui.util;

import javafx.scene.control.ComboBox;

import org.pelviria.roastingintelligence.model.Lot;

/**
 * Search in a lot combo box. Besides the shown "[idTag] name" text, the typed term also matches
 * the lot's project and location names.
 */
public class LotSearch extends ComboBoxSearch<Lot> {

    public LotSearch(ComboBox<Lot> comboBox) {
        super(comboBox);
    }

    @Override
    protected boolean matches(Lot lot, String searchTerm) {
        if (super.matches(lot, searchTerm)) {
            return true;
        }
        if (lot == null) {
            return false;
        }
        final String normalizedSearchTerm = normalize(searchTerm.toLowerCase());
        return (lot.getProject() != null && lot.getProject().getName() != null
                        && normalize(lot.getProject().getName().toLowerCase()).contains(normalizedSearchTerm))
                || (lot.getLocation() != null && lot.getLocation().getName() != null
                        && normalize(lot.getLocation().getName().toLowerCase()).contains(normalizedSearchTerm));
    }
}
