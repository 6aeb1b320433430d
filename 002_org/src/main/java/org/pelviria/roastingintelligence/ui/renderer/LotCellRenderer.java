/*
 * Renders lots in a combo box by letting the base renderer set up the label and then replacing its
 * text with a summary of project, id tag, name, location and weight.
 */
package org.pelviria.roastingintelligence.ui.renderer;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.util.Messages;

public class LotCellRenderer extends DelegatingCellRenderer<Lot> {

    private static final long serialVersionUID = -3238637580343616452L;

    private final NumberFormat _numberFormat;

    public LotCellRenderer(JComboBox<Lot> component) {
        super(component);

        // Locale number format with zero to two decimals, so 12.0 shows as "12" and 3.14159 as
        // "3.14".
        final NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(2);

        _numberFormat = numberFormat;
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends Lot> list, Lot value, int index,
            boolean isSelected, boolean cellHasFocus) {
        // The cast requires the combo box's original renderer to produce a JLabel.
        final JLabel label =
                (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        final Lot lot = value;

        if (lot != null) {
            // Builds text such as "P - [7] N @ L - 12" followed by the translated unit; project,
            // name and location are left out when null, while the weight must be non-null.
            String text = "[" + lot.getIdTag() + "]";

            if (lot.getProject() != null) {
                text = lot.getProject().getName() + " - " + text;
            }

            if (lot.getName() != null) {
                text += " " + lot.getName();
            }

            if (lot.getLocation() != null) {
                text += " @ " + lot.getLocation().getName();
            }

            text += String.format(" - %s %s", _numberFormat.format(lot.getWeight().getAmount()),
                    Messages.m_(lot.getWeight().getUnit()));

            label.setText(text);
        }

        return label;
    }

}
