/*
 * Shows a Measure as label text, formatted by a MeasureFormat and shortened to fit a narrow space.
 * When the value is null it shows a placeholder, which is "-" unless another is given.
 */
package org.pelviria.roastingintelligence.ui.components;

import javax.swing.JLabel;

import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.util.MeasureFormat;

public class MeasureLabel extends JLabel {

    private static final long serialVersionUID = -8064626939272450109L;

    protected final String _nullString;

    protected final MeasureFormat _format;

    public MeasureLabel() {
        this("-");
    }

    public MeasureLabel(String nullString) {
        super(nullString);

        _nullString = nullString;
        _format = MeasureFormat.getInstance();
    }

    public MeasureLabel(Measure measure) {
        this();
        setValue(measure);
    }

    /**
     * Returns the same instance that setValue formats with.
     */
    public MeasureFormat getFormat() {
        return _format;
    }

    public void setValue(Measure value) {
        if (value != null) {
            String text = _format.format(value);

            // Cut long texts to 8 characters and mark the cut with a trailing dot
            if (text.length() > 8) {
                // A 9-character text such as 12345.678 becomes 12345.67. and keeps a total length
                // of 9.
                text = text.substring(0, 8) + ".";
            }

            setText(text);
        } else {
            setText(_nullString);
        }
    }
}
