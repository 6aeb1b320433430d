/*
 * Caps a document's length by vetoing inserts and replaces against a cached length, and calls the
 * changeVetoed hook whenever it rejects one. The filter methods never update that cache
 * themselves; it changes only through the DocumentListener callbacks, so the object must also be
 * registered as a listener on the same document. Real changes reach subclasses through
 * lengthChanged.
 */
package org.pelviria.roastingintelligence.ui.listener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * DocumentLengthFilter is a DocumentFilter that enforces a maximum length on a Document.
 */
public class DocumentLengthFilter extends DocumentFilter implements DocumentListener
{
	protected final int _maxLength;
	/**
	 * Starts at 0 and is changed only by updateLength, which calls lengthChanged only when the
	 * value actually differs.
	 */
	protected int _length;

	public DocumentLengthFilter(final int maxLength)
	{
		_maxLength = maxLength;
	}

	public int getLength()
	{
		return _length;
	}

	protected void lengthChanged(final int newLength)
	{
		// to be overridden by user, no-op
	}

	protected void changeVetoed()
	{
		// to be overridden by user, no-op
	}

	private void updateLength(final int newLength)
	{
		if (newLength != _length)
		{
			_length = newLength;
			lengthChanged(_length);
		}
	}

	@Override
	public void insertString(final FilterBypass fb, final int offset, final String string,
							 final AttributeSet attr) throws BadLocationException
	{

		// Example: with a maximum of 10 and a current length of 8, inserting "abc" gives 11, so
		// the insert is vetoed.
		if (_length + string.length() <= _maxLength)
		{
			super.insertString(fb, offset, string, attr);
		}
		else
		{
			changeVetoed();
		}
	}

	@Override
	public void replace(final FilterBypass fb, final int offset, final int length,
						final String text, final AttributeSet attrs) throws BadLocationException
	{
		// null text means that nothing is inserted
		final int textLength = (text != null) ? text.length() : 0;

		// Checks the net change, inserted length minus removed length. At a length of 10 with a
		// maximum of 10, replacing 2 characters with 2 keeps 10 and is allowed.
		if ((_length + (textLength - length)) <= _maxLength)
		{
			super.replace(fb, offset, length, text, attrs);
		}
		else
		{
			changeVetoed();
		}
	}

	@Override
	public void insertUpdate(final DocumentEvent e)
	{
		updateLength(_length + e.getLength());
	}

	@Override
	public void removeUpdate(final DocumentEvent e)
	{
		updateLength(_length - e.getLength());
	}

	@Override
	public void changedUpdate(final DocumentEvent e)
	{
		// Attribute changes carry no length delta, so the length is resynchronised from the
		// document itself.
		updateLength(e.getDocument().getLength());
	}
}
