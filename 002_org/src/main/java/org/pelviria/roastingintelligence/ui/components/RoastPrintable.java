/*
 * Prints one page per roast: page i paints a new RoastLabel for the i-th roast, sized to the
 * imageable area of the PageFormat that the printing system hands to print. As a Pageable, it
 * reports one page per array entry and returns the stored PageFormat and itself for every index.
 * Drawing therefore always goes through print here, whichever page is asked for.
 */
package org.pelviria.roastingintelligence.ui.components;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * Allows multiple roasts to be printed
 */
public class RoastPrintable implements Printable, Pageable
{
	private final PageFormat _pageFormat;
	private final AppModel _appModel;
	private final Roast[] _roasts;

	/**
	 * Create a new instance of {@link Printable} that prints the given
	 * roast(s).
	 * 
	 * @param roasts
	 */
	public RoastPrintable(final PageFormat pageFormat, final AppModel appModel, final Roast... roasts)
	{
		_pageFormat = pageFormat;
		_appModel = appModel;
		_roasts = roasts;
	}

	@Override
	public int print(final Graphics graphics, final PageFormat pageFormat, final int pageIndex) throws PrinterException
	{
		Graphics2D g2d = (Graphics2D) graphics;
		g2d.translate(pageFormat.getImageableX() + 1, pageFormat.getImageableY() + 1);
		// Indexes outside the array, including any index when no roasts were given, return
		// NO_SUCH_PAGE. A label is built on every call, so repeated calls for one index draw it
		// afresh from the roast.
		if (pageIndex >= 0 && pageIndex < _roasts.length)
		{
			RoastLabel roastLabel = new RoastLabel(_roasts[pageIndex], _appModel);
			roastLabel.paint(graphics, (float) pageFormat.getImageableWidth(), (float) pageFormat.getImageableHeight());
			return PAGE_EXISTS;
		}

		return NO_SUCH_PAGE;
	}

	@Override
	public int getNumberOfPages()
	{
		return _roasts.length;
	}

	@Override
	public PageFormat getPageFormat(final int pageIndex) throws IndexOutOfBoundsException
	{
		// The index is not checked; every page shares this one format.
		return _pageFormat;
	}

	@Override
	public Printable getPrintable(final int pageIndex) throws IndexOutOfBoundsException
	{
		return this;
	}
}
