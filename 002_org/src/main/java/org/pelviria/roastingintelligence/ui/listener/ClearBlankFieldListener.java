/*
 * When a JFormattedTextField loses focus with empty or whitespace-only text, its value is set to
 * null; the event source must be that field type, or the cast fails.
 */
package org.pelviria.roastingintelligence.ui.listener;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JFormattedTextField;

import org.apache.commons.lang3.StringUtils;

public class ClearBlankFieldListener extends FocusAdapter
{
	@Override
	public void focusLost(final FocusEvent e)
	{
		final JFormattedTextField textField = (JFormattedTextField) e.getSource();
		if (StringUtils.isBlank(textField.getText()))
		{
			textField.setValue(null);
		}
	}
}
