/*
 * Shows each print service in a combo box by its printer name attribute instead of the delegate's
 * default text.
 */
package org.pelviria.roastingintelligence.ui.renderer;

import java.awt.Component;

import javax.print.PrintService;
import javax.print.attribute.standard.PrinterName;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

public class PrintServiceRenderer extends DelegatingCellRenderer<PrintService> {

    private static final long serialVersionUID = 4333349876078954720L;

    public PrintServiceRenderer(JComboBox<PrintService> component) {
        super(component);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends PrintService> list, PrintService value, int index,
            boolean isSelected, boolean cellHasFocus) {
        // The cast requires the delegate to return a JLabel.
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        final PrintService printService = value;

        if (printService != null) {
            // Assumes the service reports a PrinterName attribute; getAttribute returns null
            // otherwise, and this line would throw.
            label.setText(printService.getAttribute(PrinterName.class).getValue());
        }

        return label;
    }

}
