/*
 * Checks a formatted field on every document change and colours it to match. While the field has
 * focus, the typed text is parsed with the field's own formatter; without focus, its committed
 * value is checked. A parsed or non-null value goes through checkValue, which sets the text black
 * and calls the inputValid hook. A parse failure or null value turns the text red and disables the
 * optional action, and blank text typed with focus goes only to the inputEmpty hook. Nothing in
 * this class re-enables the action.
 */
package org.pelviria.roastingintelligence.ui.listener;

import java.awt.Color;
import java.text.ParseException;

import javax.swing.Action;
import javax.swing.JFormattedTextField;

public class FormattedTextListener<T> extends DocumentAdapter
{
	protected final JFormattedTextField _formattedTextField;
	protected final Action _action;

	public FormattedTextListener(final JFormattedTextField formattedTextField, final Action action)
	{
		_formattedTextField = formattedTextField;
		_action = action;
	}

	public FormattedTextListener(final JFormattedTextField formattedTextField)
	{
		this(formattedTextField, null);
	}

	@Override
	public void contentsChanged(final String text)
	{
		if (_formattedTextField.hasFocus())
		{
			if (text.trim().length() > 0)
			{
				final JFormattedTextField.AbstractFormatter formatter =
					_formattedTextField.getFormatter();
				T value = null;
				try
				{
					value = (T) formatter.stringToValue(text);
					checkValue(_formattedTextField, value);
				}
				catch (final ParseException ex)
				{
					inputInvalid(_formattedTextField);
				}
			}
			else
			{
				inputEmpty(_formattedTextField);
			}
		}
		else
		{
			// Without focus, a null committed value counts as invalid, for example after
			// ClearBlankFieldListener has cleared a blank field.
			final T value = (T) _formattedTextField.getValue();
			if (value != null)
			{
				checkValue(_formattedTextField, value);
			}
			else
			{
				inputInvalid(_formattedTextField);
			}
		}
	}

	protected void checkValue(final JFormattedTextField textField, final T value)
	{
		// Colours the stored field rather than the parameter; the two are the same object when
		// called from contentsChanged.
		_formattedTextField.setForeground(Color.BLACK);
		inputValid(textField, value);
	}

	protected void inputValid(final JFormattedTextField textField, final T value)
	{
	}

	protected void inputInvalid(final JFormattedTextField textField)
	{
		_formattedTextField.setForeground(Color.RED);
		if (_action != null)
		{
			_action.setEnabled(false);
		}
	}

	protected void inputEmpty(final JFormattedTextField textField)
	{
	}
}
