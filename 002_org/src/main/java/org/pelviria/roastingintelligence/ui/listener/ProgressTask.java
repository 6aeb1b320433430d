package org.pelviria.roastingintelligence.ui.listener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * This {@link SwingWorker task} implements a fake background 'progress
 * task' so that the typical progress dialog is shown for as long as
 * the actual task is running.
 *
 */
public class ProgressTask extends SwingWorker<Void, Void>
	implements PropertyChangeListener
{
	private final SwingWorker<?, ?> _delegate;
	private final long _expectedDuration;

	/**
	 * @param delegate the {@link SwingWorker} which is being observed,
	 *                 (a) monitored for state changes and
	 *                 (b) cancelled when this task gets cancelled.
	 * @param expectedDuration the expected time required for the task
	 *                         to complete
	 */
	public ProgressTask(final SwingWorker<?, ?> delegate, final long expectedDuration)
	{
		_delegate = delegate;
		// Has to be registered before the delegate starts; otherwise STARTED is missed and this
		// task never runs.
		_delegate.addPropertyChangeListener(this);
		_expectedDuration = expectedDuration;
	}

	/**
	 * Delegate constructor with most probable execution time of 10
	 * seconds.
	 *
	 * @param delegate the {@link SwingWorker} which is being observed,
	 *                 (a) monitored for state changes and
	 *                 (b) cancelled when this task gets cancelled.
	 */
	public ProgressTask(final SwingWorker<?, ?> delegate)
	{
		// 10000 ms, i.e. 10 seconds.
		this(delegate, 10000);
	}

	@SuppressWarnings({"ProhibitedExceptionDeclared"})
	@Override
	protected Void doInBackground() throws Exception
	{
		final long start = NanoTime.currentTimeMillis();
		long current = 0;
		// Ends only through cancel(), which propertyChange triggers when the delegate reaches
		// DONE.
		while (!isCancelled())
		{
			// Progress wraps each expected duration. With 10000 ms expected, 4000 ms gives 40 and
			// 12000 ms gives 20. It is set about once per second, and the inner 10 × 100 ms sleeps
			// notice cancellation within about 100 ms.
			current = NanoTime.currentTimeMillis() - start;
			//noinspection MagicNumber
			setProgress((int) Math.rint((100D * current / _expectedDuration) % 100));
			//noinspection MagicNumber
			for (int i = 0; (i < 10) && !isCancelled(); i++)
			{
				//noinspection MagicNumber
				Thread.sleep(100);
			}
		}
		// If this task was cancelled by the user, the delegate is cancelled too, unless it has
		// already finished.
		if (!_delegate.isCancelled() && !_delegate.isDone())
		{
			_delegate.cancel(false);
		}
		return null;
	}

	/**
	 * Monitor changes to the state of the {@link #_delegate delegate} ({@link
	 * SwingWorker}), which means wait for it to start, then start the fake
	 * one (this one) as well and vice versa.
	 *
	 * @param evt the {@link PropertyChangeEvent event} containing the
	 *            property name and value
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent evt)
	{
		if ("state".equals(evt.getPropertyName()))
		{
			if (SwingWorker.StateValue.STARTED.equals(evt.getNewValue()))
			{
				execute();
			}
			else if (SwingWorker.StateValue.DONE.equals(evt.getNewValue()))
			{
				// Ends the progress loop, so this task reaches DONE as well and a monitor watching
				// it closes.
				cancel(false);
			}
		}
	}
}
