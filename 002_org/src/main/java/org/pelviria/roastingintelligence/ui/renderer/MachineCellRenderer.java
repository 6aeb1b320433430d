/*
 * Renders machines in a combo box by keeping the text produced by the base renderer and appending
 * the machine's location and capacity when present.
 */
package org.pelviria.roastingintelligence.ui.renderer;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.util.Messages;

public class MachineCellRenderer extends DelegatingCellRenderer<Machine> {

    private static final long serialVersionUID = -4965993262827489675L;

    private final NumberFormat _numberFormat;

    public MachineCellRenderer(final JComboBox<Machine> component) {
        super(component);

        final NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(2);

        _numberFormat = numberFormat;

        // A null machine is shown with this label instead of the base class default.
        setNullLabel(Messages.c_("Machine", "None"));
    }

    @Override
    public Component getListCellRendererComponent(final JList<? extends Machine> list, final Machine value,
            final int index, final boolean isSelected, final boolean cellHasFocus) {
        final JLabel label =
                (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        final Machine machine = value;

        if (machine != null) {
            // Starts from the base text, which already has translation, shortening, prefix and
            // suffix applied, so the appended parts fall outside the maximum length.
            String text = label.getText();

            if (machine.getLocation() != null) {
                text += " @ " + machine.getLocation().getName();
            }

            if (machine.getCapacity() != null) {
                // Capacity uses up to two decimals, so an amount of 5.0 shows as "(5" followed by
                // the translated unit.
                text += String.format(" (%s %s)", _numberFormat.format(machine.getCapacity().getAmount()),
                        Messages.m_(machine.getCapacity().getUnit()));
            }

            label.setText(text);
        }

        return label;
    }

}
