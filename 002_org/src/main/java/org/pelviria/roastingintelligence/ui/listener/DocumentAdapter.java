package org.pelviria.roastingintelligence.ui.listener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This extension of {@link DocumentListener} provides the means to only
 * listen to document changes and to retrieve the changed content.
 *
 */
public abstract class DocumentAdapter implements DocumentListener
{
	private static final Log _log = LogFactory.getLog(DocumentAdapter.class);

	/**
	 * This method reports the contents of the 'changed' document.
	 *
	 * @param newContents the contents of the document
	 */
	public abstract void contentsChanged(String newContents);

	/**
	 * This method is called when an attribute or a set of attributes of
	 * the document has changed.
	 *
	 * @param e the {@link DocumentEvent}
	 */
	@Override
	public void changedUpdate(final DocumentEvent e)
	{
		// Each of the three events reports the whole document text from offset 0, not the changed
		// part. An empty document reports "". On BadLocationException the error is only logged and
		// contentsChanged is not called for that event.
		try
		{
			contentsChanged(e.getDocument().getText(0, e.getDocument().getLength()));
		}
		catch (final BadLocationException ex)
		{
			_log.error("Unexpected exception", ex);
		}
	}

	/**
	 * This method is called when some content is inserted into the document.
	 *
	 * @param e the {@link DocumentEvent}
	 */
	@Override
	public void insertUpdate(final DocumentEvent e)
	{
		try
		{
			// Same as changedUpdate: full text after the insertion.
			contentsChanged(e.getDocument().getText(0, e.getDocument().getLength()));
		}
		catch (final BadLocationException ex)
		{
			_log.error("Unexpected exception", ex);
		}
	}

	/**
	 * This method is called when some content is removed from the document.
	 *
	 * @param e the {@link DocumentEvent}
	 */
	@Override
	public void removeUpdate(final DocumentEvent e)
	{
		try
		{
			// Same as changedUpdate: full text after the removal, so it can be "".
			contentsChanged(e.getDocument().getText(0, e.getDocument().getLength()));
		}
		catch (final BadLocationException ex)
		{
			_log.error("Unexpected exception", ex);
		}
	}

}
