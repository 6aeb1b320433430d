/*
 * Lets one roast's label print itself as a single page, drawn with RoastLabel.paint and filling
 * the page's imageable area.
 */
package org.pelviria.roastingintelligence.ui.components;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Roast;

public class RoastLabelSingle extends RoastLabel implements Printable
{

	private static final long serialVersionUID = -4941989789885984446L;

	public RoastLabelSingle(final Roast roast, final AppModel appModel)
	{
		super(roast, appModel);
	}

	@Override
	public int print(final Graphics graphics, final PageFormat pageFormat, final int pageIndex) throws PrinterException
	{

		Graphics2D g2d = (Graphics2D) graphics;
		// Moves the origin to the imageable area's corner plus one unit, so paint's coordinates
		// start inside the printable region.
		g2d.translate(pageFormat.getImageableX() + 1, pageFormat.getImageableY() + 1);
		// Only index 0 produces a page; any other index returns NO_SUCH_PAGE.
		if (pageIndex == 0)
		{
			paint(graphics, (float) pageFormat.getImageableWidth(), (float) pageFormat.getImageableHeight());
			return PAGE_EXISTS;
		}

		return NO_SUCH_PAGE;
	}

}
