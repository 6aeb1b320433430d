/*
 * Draws a box of text lines in a lower corner of an XYPlot's data area, on the left or the right,
 * over a translucent white backing. draw measures the widest line and sizes the box from that
 * width and the line count. It then draws the lines upward from a baseline 50 pixels above the
 * bottom edge, so the last line sits lowest. The paint, font and position set through the setters
 * are read on each draw.
 */
package org.pelviria.roastingintelligence.ui.chart;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingConstants;

import org.pelviria.roastingintelligence.util.SwingUtil;
import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;

public class MultiLineInfo extends AbstractXYAnnotation
{
    private static final long serialVersionUID = -764739026297438678L;

    private final String[] _lines;
    private Stroke _stroke = new BasicStroke(2f);
    private Paint _paint = Color.GRAY;
    private Font _font = SwingUtil.FONT_MEDIUM;
    private int _position = SwingConstants.RIGHT;

    /**
     * At least one line is needed, because the first line becomes the tooltip and an empty array
     * throws here.
     */
    public MultiLineInfo(String... lines)
    {
        _lines = lines;
        setToolTipText(lines[0]);
    }

    public void setStroke(Stroke stroke)
    {
        _stroke = stroke;
    }

    public void setPaint(Paint paint)
    {
        _paint = paint;
    }

    public void setFont(Font font)
    {
        _font = font;
    }

    public void setPosition(int position)
    {
        _position = position;
    }

    @Override
    public void draw(Graphics2D g, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis,
            int rendererIndex, PlotRenderingInfo info)
    {
        AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9f);
        // All drawing happens on a copy that is disposed at the end, so nothing set here stays on
        // the caller's Graphics.
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setComposite(composite);

        g2d.setStroke(_stroke);
        g2d.setPaint(_paint);
        g2d.setFont(_font);

        double maxWidth = 0;
        for (String line : _lines)
        {
            GlyphVector glyphVector = g2d.getFont().createGlyphVector(g2d.getFontRenderContext(), line);
            maxWidth = Math.max(maxWidth, glyphVector.getVisualBounds().getWidth());
        }
        // Lines are spaced by the font size plus 2 pixels; with a 14-point font they are 16 pixels
        // apart.
        double lineHeight = g2d.getFont().getSize2D() + 2;

        float x;
        // Any position other than LEFT is placed at the right edge, 10 pixels in from it.
        if (_position == SwingConstants.LEFT)
        {
            x = (float) dataArea.getMinX() + 10;
        }
        else
        {
            // assume right
            x = (float) (dataArea.getMaxX() - maxWidth - 10);
        }

        float y = (float) (dataArea.getMaxY() - 50);

        AlphaComposite transparentComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.66f);
        g2d.setComposite(transparentComposite);
        g2d.setPaint(Color.WHITE);

        // The box covers all lines plus 20 pixels; with 3 lines of 16 its height is 68, so it runs
        // from 58 above the lowest baseline to 10 below it.
        int height = (int) (_lines.length * lineHeight + 20);
        g2d.fillRect((int) (x - 10), (int) (y - height + 10), (int) (maxWidth + 20), height);

        g2d.setComposite(composite);
        g2d.setPaint(_paint);

        for (int i = _lines.length - 1; i >= 0; i--)
        {
            g2d.drawString(_lines[i], x, y);
            y -= lineHeight;
        }

        g2d.dispose();
    }
}
