package org.pelviria.roastingintelligence.ui.chart;

import com.pelviria.util.text.DurationFormat;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleEdge;

/**
 * A coloured band along the top of the data area from x1 to x2 (domain values in milliseconds),
 * used for the roast phases. The label shows the phase name and its duration, and the duration
 * of the same phase of the reference in brackets when there is one.
 */
public class AreaAnnotation extends AbstractXYAnnotation
{
    private static final long serialVersionUID = 3022476735915405413L;

    static final int HEIGHT = 18;

    private final DurationFormat _durationFormat = DurationFormat.getDurationInstance(true);

    private final double _x1;
    private final double _x2;
    private final Long _refTime;
    private final String _label;
    private final Color _color;
    private final Font _font;

    public AreaAnnotation(double x1, double x2, Long refTime, String label, Color color, Font font)
    {
        _x1 = x1;
        _x2 = x2;
        _refTime = refTime;
        _label = label;
        _color = color;
        _font = font;
    }

    public double getX1()
    {
        return _x1;
    }

    public double getX2()
    {
        return _x2;
    }

    public Long getRefTime()
    {
        return _refTime;
    }

    public String getLabel()
    {
        return _label;
    }

    public Color getColor()
    {
        return _color;
    }

    /**
     * For example "Drying 04:30 (05:00)", or "Drying 04:30" without a reference time.
     */
    String getText()
    {
        String text = String.format("%s %s", _label, _durationFormat.format(_x2 - _x1));
        if (_refTime != null) {
            text += String.format(" (%s)", _durationFormat.format(_refTime));
        }
        return text;
    }

    @Override
    public void draw(Graphics2D g2d, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis,
            int rendererIndex, PlotRenderingInfo info)
    {
        RectangleEdge domainEdge = Plot.resolveDomainAxisLocation(plot.getDomainAxisLocation(), plot.getOrientation());
        double j2Dx1 = domainAxis.valueToJava2D(_x1, dataArea, domainEdge);
        double j2Dx2 = domainAxis.valueToJava2D(_x2, dataArea, domainEdge);
        // The band is cut at the edges of the data area, so a phase partly out of view stays inside.
        double left = Math.max(Math.min(j2Dx1, j2Dx2), dataArea.getMinX());
        double right = Math.min(Math.max(j2Dx1, j2Dx2), dataArea.getMaxX());
        if (right <= left) {
            return;
        }
        Rectangle2D band = new Rectangle2D.Double(left, dataArea.getMinY(), right - left, HEIGHT);

        Composite originalComposite = g2d.getComposite();
        Paint originalPaint = g2d.getPaint();
        Font originalFont = g2d.getFont();

        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.75f));
        g2d.setPaint(_color);
        g2d.fill(band);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));

        if (_font != null) {
            g2d.setFont(_font);
        }
        String text = getText();
        GlyphVector glyphVector = g2d.getFont().createGlyphVector(g2d.getFontRenderContext(), text);
        Rectangle2D textBounds = glyphVector.getLogicalBounds();
        // The text is only drawn when it fits into the band, 4 px from its left edge and centred
        // vertically.
        if (textBounds.getWidth() + 8 <= band.getWidth()) {
            g2d.setPaint(Color.BLACK);
            float textX = (float) (left + 4);
            float textY = (float) (band.getCenterY() - textBounds.getHeight() / 2 - textBounds.getY());
            g2d.drawString(text, textX, textY);
        }

        // The plot's Graphics2D is changed directly, so composite, paint and font are restored for
        // the renderers that draw after this one.
        g2d.setComposite(originalComposite);
        g2d.setPaint(originalPaint);
        g2d.setFont(originalFont);

        String toolTip = getToolTipText();
        if (toolTip != null || getURL() != null) {
            addEntity(info, band, rendererIndex, toolTip, getURL());
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        // Only the same instance is equal, so removing one phase never removes an identical one.
        return this == obj;
    }

    @Override
    public int hashCode()
    {
        return System.identityHashCode(this);
    }
}
