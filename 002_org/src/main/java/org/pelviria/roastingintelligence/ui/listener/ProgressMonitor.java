/*
 * Registers itself on the SwingWorker when constructed and reacts to its property events. On
 * STARTED it records a deadline of now plus the delay. The first progress event at or after that
 * deadline, while the task is still running and no dialog exists, schedules a single modal dialog.
 * Later progress events update its bar, and DONE disposes the dialog and re-enables the action.
 * setDelay must be called before the task starts, because the delay is read only on STARTED. The
 * dialog's Hide button and close box both call cancel(), which does nothing unless the monitor is
 * cancelable.
 */
package org.pelviria.roastingintelligence.ui.listener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.pelviria.roastingintelligence.util.SwingUtil;

/**
 * This class implements a listener for progress updates from a {@link
 * SwingWorker task}, including a modal progress dialog for displaying
 * progress, which shows up after a certain delay, if there still is
 * work to be done, and which is disposed upon completion.
 *
 */
public class ProgressMonitor implements PropertyChangeListener
{
	private final SwingWorker<?, ?> _task;
	private final String _label;
	private boolean _cancelable = true;
	/**
	 * The deadline in NanoTime milliseconds after which a progress event may open the dialog; it
	 * is set when STARTED arrives.
	 */
	private long _start;
	private long _delay;
	private Action _action;
	private Window _owner;
	private Rectangle _ownerBounds;
	private JDialog _dialog;
	/**
	 * Between invokeLater and showDialog running, _dialog is still null, so without this flag
	 * every progress event in that gap would schedule another dialog.
	 */
	private boolean _dialogScheduled;
	private JProgressBar _progressBar;

	private ProgressMonitor(final String label, final SwingWorker<?, ?> task)
	{
		_label = label;
		_task = task;
		_task.addPropertyChangeListener(this);
	}

	public ProgressMonitor(final Window owner,
						   final String label,
						   final SwingWorker<?, ?> task)
	{
		this(label, task);
		_owner = owner;
		_ownerBounds = null;
	}

	public ProgressMonitor(final Rectangle ownerBounds,
						   final String label,
						   final SwingWorker<?, ?> task)
	{
		this(label, task);
		_owner = null;
		_ownerBounds = ownerBounds;
	}

	private void showDialog(final int initialProgress)
	{
		// The task may finish after the dialog was scheduled. The DONE handler disposes only a
		// dialog that already exists, so one created afterwards would stay open.
		if (_task.isDone())
		{
			return;
		}

		_dialog = new JDialog(_owner, _label);
		// Being modal, setVisible(true) blocks inside showDialog until dispose. Swing keeps
		// dispatching events meanwhile, so progress and DONE events still reach this listener.
		_dialog.setModal(true);
		_dialog.setResizable(false);
		// Closing the window goes through windowClosing to cancel(), and the dialog stays open
		// until DONE disposes it.
		_dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		_dialog.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(final WindowEvent e)
			{
				cancel();
			}
		});

		final JButton cancelButton = new JButton(Messages.m_("Hide"));
		// When the monitor is not cancelable, the button is hidden; the close box still calls
		// cancel(), which then does nothing.
		cancelButton.setVisible(_cancelable);
		cancelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				cancel();
			}
		});


		_progressBar = new JProgressBar(0, 100);
		//noinspection MagicNumber
		_progressBar.setMinimumSize(new Dimension(200, 20));
		//noinspection MagicNumber
		_progressBar.setPreferredSize(new Dimension(200, 20));
		_progressBar.setValue(initialProgress);

		final JPanel panel = new JPanel(new BorderLayout(10, 10));
		//noinspection MagicNumber
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel(_label), BorderLayout.NORTH);
		panel.add(_progressBar, BorderLayout.CENTER);
		panel.add(cancelButton, BorderLayout.SOUTH);

		_dialog.setLayout(new BorderLayout());
		_dialog.add(panel, BorderLayout.CENTER);
		_dialog.pack();

		// With an owner window, the position comes from SwingUtil.getScreenPosition; otherwise the
		// dialog is centred within the stored bounds.
		if (_owner != null)
		{
			_dialog.setLocation(SwingUtil.getScreenPosition(_owner, _dialog.getSize()));
		}
		else
		{
			_dialog.setLocation(SwingUtil.getCenteredPosition(_ownerBounds, _dialog.getSize()));
		}

		_dialog.setVisible(true);
	}

	public void setDelay(final long delay)
	{
		_delay = delay;
	}

	public void setCancelable(final boolean cancelable)
	{
		_cancelable = cancelable;
	}

	public void setAction(final Action action)
	{
		// the action stays disabled until the task is done
		_action = action;
		_action.setEnabled(false);
	}

	private void cancel()
	{
		if (_cancelable)
		{
			// cancel(false) does not interrupt the worker thread. Cancelling moves the worker to
			// DONE, whose state event disposes the dialog.
			_task.cancel(false);
		}
	}

	@SuppressWarnings({"AutoUnboxing"})
	@Override
	public void propertyChange(final PropertyChangeEvent evt)
	{
		if ("progress".equals(evt.getPropertyName()))
		{
			if (!EventQueue.isDispatchThread())
			{
				// SwingWorker delivers progress events on the event dispatch thread; this check
				// enforces that, because the dialog fields are touched without locks.
				throw new IllegalStateException("Needs to run on the EDT");
			}

			// Example: with a 500 ms delay and STARTED at 1000, the deadline is 1500. A progress
			// event at 1200 changes nothing because no bar exists yet; one at 1600 schedules the
			// dialog.
			final int progress = (Integer) evt.getNewValue();
			if ((_dialog == null) && !_dialogScheduled && !_task.isDone() && (NanoTime.currentTimeMillis() >= _start))
			{
				_dialogScheduled = true;
				EventQueue.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						showDialog(progress);
					}
				});
			}
			else if (_progressBar != null)
			{
				_progressBar.setValue(progress);
			}
		}
		else if ("state".equals(evt.getPropertyName()))
		{
			if (SwingWorker.StateValue.STARTED.equals(evt.getNewValue()))
			{
				// The delay is read only here, so changing it after the task has started has no
				// effect on that run.
				_start = NanoTime.currentTimeMillis() + _delay;
			}
			else if (SwingWorker.StateValue.DONE.equals(evt.getNewValue()))
			{
				if (_dialog != null)
				{
					_dialog.dispose();
				}
				if (_action != null)
				{
					_action.setEnabled(true);
				}
			}
		}
	}
}
