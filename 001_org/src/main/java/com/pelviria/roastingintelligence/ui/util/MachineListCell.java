/*
 * Renders Machine entries in list views and combo boxes; each update rebuilds the whole text from
 * the machine's name, location and capacity and clears any graphic.
 */
package com.pelviria.roastingintelligence.ui.util;

import java.text.NumberFormat;

import javafx.scene.control.ListCell;

import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Shows a machine as "name @ location (amount unit)", leaving out location and capacity when
 * they are missing. Capacity shows at most two decimals.
 */
public class MachineListCell extends ListCell<Machine> {

    private final NumberFormat numberFormat = NumberFormat.getNumberInstance();

    /**
     * Allowing zero fraction digits drops trailing zeros, so a capacity of 15.0 shows as "15" and
     * 2.5 as "2.5".
     */
    public MachineListCell() {
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(2);
    }

    @Override
    protected void updateItem(Machine machine, boolean empty) {
        super.updateItem(machine, empty);
        // Only an empty cell stays blank; a null item in a filled cell shows the translated "None"
        // text in the "Machine" context, so a null list entry reads as no machine chosen.
        if (empty) {
            setText(null);
        } else if (machine == null) {
            setText(Messages.c_("Machine", "None"));
        } else {
            String text = machine.getName();
            if (machine.getLocation() != null) {
                text += " @ " + machine.getLocation().getName();
            }
            if (machine.getCapacity() != null) {
                // The capacity's unit goes through Messages.m_ for its display text; a capacity of
                // 15 appears as " (15 " plus that text plus ")".
                text += String.format(" (%s %s)", numberFormat.format(machine.getCapacity().getAmount()),
                        Messages.m_(machine.getCapacity().getUnit()));
            }
            setText(text);
        }
        setGraphic(null);
    }
}
