package org.pelviria.roastingintelligence.ui.listener;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import org.pelviria.roastingintelligence.util.SwingUtil;

/**
 * This class stores and restores the bounds and the extended state of
 * windows in a {@link Preferences} node.
 *
 */
public class WindowPreferences extends WindowAdapter
{
	private static final String PREF_X = "x";
	private static final String PREF_Y = "y";
	private static final String PREF_WIDTH = "width";
	private static final String PREF_HEIGHT = "height";
	private static final String PREF_STATE = "extendedState";
	private final Preferences _preferences;
	private final boolean _listenForClose;

	/**
	 * Constructor with listening for close by default.
	 *
	 * @param preferences the {@link Preferences} node to be used for
	 *                    storing and restoring properties
	 */
	public WindowPreferences(final Preferences preferences)
	{
		this(preferences, true);
	}

	/**
	 * @param preferences the {@link Preferences} node to be used for
	 *                    storing and restoring properties
	 * @param listenForClose if true, this object listens for close
	 *                       events to store its preferences
	 */
	public WindowPreferences(final Preferences preferences, final boolean listenForClose)
	{
		_preferences = preferences;
		_listenForClose = listenForClose;
	}

	/**
	 * @param window the {@link Window} whose state is being stored
	 */
	public void storeWindowState(final Window window)
	{
		storeWindowBounds(window);
		if (_listenForClose)
		{
			// Detaching after the first store means only the first of windowClosing and
			// windowClosed saves. A window disposed without windowClosing is still saved by
			// windowClosed.
			window.removeWindowListener(this);
		}
	}

	/**
	 * @param frame the {@link Frame} whose state is being stored
	 */
	public void storeWindowState(final Frame frame)
	{
		storeWindowExtendedState(frame);
		storeWindowState((Window) frame);
	}

	/**
	 * @param window the {@link Window} whose state is being restored
	 */
	public void restoreWindowState(final Window window)
	{
		restoreWindowBounds(window);
		if (_listenForClose)
		{
			window.addWindowListener(this);
		}
	}

	/**
	 * @param frame the {@link Frame} whose state is being restored
	 */
	public void restoreWindowState(final Frame frame)
	{
		restoreWindowExtendedState(frame);
		restoreWindowState((Window) frame);
	}

	private String getKey(final Window window)
	{
		// Keys look like "<name>.bounds.x" or "<name>.extendedState". Unnamed windows of the same
		// class share one set of entries.
		return (window.getName() != null) ? window.getName() : window.getClass().getSimpleName();
	}

	private String getPropertyName(final String key, final String property)
	{
		return String.format("%s.%s", key, property);
	}

	private String getBoundsPropertyName(final String key, final String property)
	{
		return getPropertyName(key + ".bounds", property);
	}

	private String getBoundsPropertyName(final Window window, final String property)
	{
		return getBoundsPropertyName(getKey(window), property);
	}

	private void storeWindowBounds(final Window window)
	{
		_preferences.putInt(getBoundsPropertyName(window, PREF_X), (int) window.getBounds().getX());
		_preferences.putInt(getBoundsPropertyName(window, PREF_Y), (int) window.getBounds().getY());
		_preferences.putInt(getBoundsPropertyName(window, PREF_WIDTH),
						   (int) window.getBounds().getWidth());
		_preferences.putInt(getBoundsPropertyName(window, PREF_HEIGHT),
						   (int) window.getBounds().getHeight());
	}

	@SuppressWarnings({"MagicNumber"})
	private void restoreWindowBounds(final Window window)
	{
		final int x = _preferences.getInt(getBoundsPropertyName(window, PREF_X), -1);
		final int y = _preferences.getInt(getBoundsPropertyName(window, PREF_Y), -1);
		final int width = _preferences.getInt(getBoundsPropertyName(window, PREF_WIDTH), -1);
		final int height = _preferences.getInt(getBoundsPropertyName(window, PREF_HEIGHT), -1);
		// -1 marks a value never stored. A negative stored position, such as a screen left of the
		// primary one, also fails this check and the window is repositioned instead.
		if ((x >= 0) && (y >= 0) && (width > 0) && (height > 0))
		{
			final Rectangle bounds = new Rectangle(x, y, width, height);
			window.setBounds(bounds);
		}
		else
		{
			// Used when nothing valid is stored. Only the location changes and the current size is
			// kept.
			window.setLocation(SwingUtil.getScreenPosition((Window) window.getParent(), window.getSize()));
		}
	}

	private void storeWindowExtendedState(final Frame frame)
	{
		int state = frame.getExtendedState();
		// only maximized states are kept, anything else is stored as normal
		if ((state & Frame.MAXIMIZED_BOTH) == 0)
		{
			// The test checks either maximized bit, so a horizontally or vertically maximized
			// state is kept. ICONIFIED together with MAXIMIZED_BOTH is stored unchanged, while
			// ICONIFIED alone becomes NORMAL.
			state = Frame.NORMAL;
		}
		_preferences.putInt(getPropertyName(getKey(frame), PREF_STATE), state);
	}

	private void restoreWindowExtendedState(Frame frame)
	{
		final int state = _preferences.getInt(getPropertyName(getKey(frame), PREF_STATE), Frame.NORMAL);
		// A state the platform does not support leaves the frame unchanged.
		if (Toolkit.getDefaultToolkit().isFrameStateSupported(state))
		{
			frame.setExtendedState(state);
		}
	}

	/**
	 * @param e the {@link WindowEvent} issued on the changed {@link Window} ({@link Frame})
	 */
	public void storeOnClose(final WindowEvent e)
	{
		final Object source = e.getSource();
		// Routes frames to the Frame overload so their extended state is saved as well.
		if (source instanceof Frame)
		{
			storeWindowState((Frame) source);
		}
		else
		{
			storeWindowState((Window) source);
		}
	}

	/**
	 * @param e the {@link WindowEvent window event} triggered on the
	 *          closing window
	 */
	@SuppressWarnings({"RefusedBequest"})
	@Override
	public void windowClosing(final WindowEvent e)
	{
		storeOnClose(e);
	}

	/**
	 * This method is called when a window has been closed, i.e. actually been disposed
	 *
	 * @param e the {@link WindowEvent window event} triggered on the
	 *          closed window
	 */
	@SuppressWarnings({"RefusedBequest"})
	@Override
	public void windowClosed(final WindowEvent e)
	{
		storeOnClose(e);
	}
}
