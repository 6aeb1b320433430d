package org.pelviria.roastingintelligence.ui.components;

import java.text.ParseException;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;

/**
 * Keeps the focus in a JFormattedTextField until its text parses with the field's formatter; a
 * valid text is committed. Blank text is accepted as "no value" (null) unless the field is
 * required.
 */
public class FormattedTextVerifier extends InputVerifier {

    private final boolean _required;

    public FormattedTextVerifier() {
        this(false);
    }

    public FormattedTextVerifier(final boolean required) {
        _required = required;
    }

    @Override
    public boolean verify(final JComponent input) {
        if (!(input instanceof JFormattedTextField)) {
            return true;
        }

        final JFormattedTextField textField = (JFormattedTextField) input;
        final String text = textField.getText();

        if (text == null || text.trim().length() == 0) {
            if (_required) {
                return false;
            }
            textField.setValue(null);
            return true;
        }

        final JFormattedTextField.AbstractFormatter formatter = textField.getFormatter();
        if (formatter == null) {
            return true;
        }

        try {
            formatter.stringToValue(text);
            textField.commitEdit();
            return true;
        }
        catch (final ParseException ex) {
            return false;
        }
    }

}
