/*
 * A label that shows a duration formatted by DurationFormat, or "--:--" when it is given a null
 * Long.
 */
package org.pelviria.roastingintelligence.ui.components;

import com.pelviria.util.model.Unit;
import com.pelviria.util.text.DurationFormat;

import java.math.BigDecimal;

import javax.swing.JLabel;

import org.pelviria.roastingintelligence.model.Measure;

public class TimeLabel extends JLabel
{
	private static final long serialVersionUID = -3517223481358181785L;
	private static final String DEFAULT_LABEL = "--:--";
	private final DurationFormat _durationFormat;

	public TimeLabel()
	{
		super(DEFAULT_LABEL);
		_durationFormat = DurationFormat.getDurationInstance();
	}

	public void setTime(final Long time)
	{
		if (time != null)
		{
			super.setText(_durationFormat.format(time));
		}
		else
		{
			super.setText(DEFAULT_LABEL);
		}
	}

	public void setTime(final Measure time)
	{
		// Converts the measure to milliseconds and truncates it with longValue; for example, 1.5
		// seconds gives 1500. The measure must not be null, because its amount is read first.
		setTime(Unit.MILLISECOND.from(BigDecimal.valueOf(time.getAmount()), time.getUnit()).longValue());
	}

}
