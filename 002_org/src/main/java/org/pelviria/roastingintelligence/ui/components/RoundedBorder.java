/*
 * A Swing border that draws a rounded outline with a given colour, thickness and corner arc. Its
 * insets equal the thickness on every side. paintBorder first fills the corners outside the
 * rounded shape with the background colour, then strokes the outline over the result.
 */
package org.pelviria.roastingintelligence.ui.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

public class RoundedBorder extends AbstractBorder
{
	private static final long serialVersionUID = 3186306201534988581L;
	private final Color _color;
	private final int _thickness;
	private final int _arc;

	public RoundedBorder(final Color color, final int thickness, final int arc)
	{
		super();
		_color = color;
		_thickness = thickness;
		_arc = arc;
	}

	@Override
	public Insets getBorderInsets(final Component c)
	{
		return new Insets(_thickness, _thickness, _thickness, _thickness);
	}

	/**
	 * Fills in and returns the Insets instance it was given instead of creating a new one.
	 */
	@Override
	public Insets getBorderInsets(final Component c, final Insets insets)
	{
		insets.bottom = _thickness;
		insets.right = _thickness;
		insets.top = _thickness;
		insets.left = _thickness;
		return insets;
	}

	@Override
	public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width, final int height)
	{
		// Works on a copy so that the stroke and colour changes do not reach the caller's
		// Graphics; the copy is disposed in finally.
		Graphics2D g2d = (Graphics2D) g.create();
		try
		{
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// Offsets the outline by half the thickness, using integer division; a thickness of 3
			// gives an offset of 1 and shrinks width and height by 3.
			RoundRectangle2D.Float border = new RoundRectangle2D.Float(x + _thickness / 2, y + _thickness / 2, width
					- _thickness, height - _thickness, _arc, _arc);
			g2d.setColor(g2d.getBackground());
			// The full rectangle minus the rounded shape leaves only the four corner pieces. These
			// are then filled with the background colour.
			Area corners = new Area(new Rectangle2D.Float(x, y, width, height));
			corners.subtract(new Area(border));

			g2d.fill(corners);
			g2d.setStroke(new BasicStroke(_thickness));
			g2d.setColor(_color);
			g2d.draw(border);
		}
		finally
		{
			g2d.dispose();
		}
	}
}
