/*
 * Draws a first-crack prediction on an XYPlot from three domain-axis values, the 10th, 50th and
 * 90th percentiles, which come from the constructor or setters and are read on every repaint. draw
 * converts each value to a screen x and shades a short band from the 10th to the 90th percentile
 * along the bottom of the data area. It then draws a dashed full-height line at the median and
 * dashed ticks at both band ends, and writes a two-line label beside the median line. The
 * composite, paint and stroke it changes are put back at the end, so whatever the plot draws next
 * is unaffected.
 */
package org.pelviria.roastingintelligence.ui.chart;

import com.pelviria.util.text.DurationFormat;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.SwingUtil;
import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleEdge;

public class FirstCrackAnnotation extends AbstractXYAnnotation
{
    private static final long serialVersionUID = -8622516300627228741L;

    /**
     * Height in pixels of the shaded band and of the end ticks, also used as the gap between the
     * band and the label.
     */
    private static final int HEIGHT = 10;

    private static final Stroke STROKE_DASHED = new BasicStroke(2f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND,
            1f, new float[] {10f, 5f}, 0f);

    private final DurationFormat _durationFormat = DurationFormat.getDurationInstance(true);

    /**
     * The label divides the spread by 1000 and marks it "s", so these values are treated as
     * milliseconds.
     */
    private long _percentile10;
    private long _percentile50;
    private long _percentile90;
    
    public FirstCrackAnnotation(long percentile10, long percentile50, long percentile90)
    {
        _percentile10 = percentile10;
        _percentile50 = percentile50;
        _percentile90 = percentile90;
    }

    public double getPercentile10() {
        return _percentile10;
    }

    public void setPercentile10(long percentile10) {
        _percentile10 = percentile10;
    }

    public double getPercentile50() {
        return _percentile50;
    }

    public void setPercentile50(long percentile50) {
        _percentile50 = percentile50;
    }

    public double getPercentile90() {
        return _percentile90;
    }

    public void setPercentile90(long percentile90) {
        _percentile90 = percentile90;
    }

    @Override
    public void draw(Graphics2D g2d, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis,
            int rendererIndex, PlotRenderingInfo info)
    {
        // The Graphics2D is shared with the rest of the plot, so these three settings are saved
        // here and restored after drawing.
        Composite originalComposite = g2d.getComposite();
        Paint originalPaint = g2d.getPaint();
        Stroke originalStroke = g2d.getStroke();

        g2d.setPaint(SwingUtil.COLOR_DEVELOPMENT);
        PlotOrientation orientation = plot.getOrientation();
        RectangleEdge domainEdge = Plot.resolveDomainAxisLocation(plot.getDomainAxisLocation(), orientation);
        double j2Dx1 = domainAxis.valueToJava2D(_percentile10, dataArea, domainEdge);
        double j2Dx2 = domainAxis.valueToJava2D(_percentile50, dataArea, domainEdge);
        double j2Dx3 = domainAxis.valueToJava2D(_percentile90, dataArea, domainEdge);
        // Becomes negative when the 90th percentile lies left of the 10th, and fillRect then draws
        // nothing.
        double areaWidth = j2Dx3 - j2Dx1;
        
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
        g2d.fillRect((int) j2Dx1, (int) dataArea.getMaxY() - HEIGHT, (int) areaWidth, HEIGHT);

        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
        g2d.setStroke(STROKE_DASHED);
        g2d.drawLine((int) j2Dx2, (int) dataArea.getMinY(), (int) j2Dx2, (int) dataArea.getMaxY());

        g2d.drawLine((int) j2Dx1, (int) dataArea.getMaxY(), (int) j2Dx1, (int) dataArea.getMaxY() - HEIGHT);
        g2d.drawLine((int) j2Dx3, (int) dataArea.getMaxY(), (int) j2Dx3, (int) dataArea.getMaxY() - HEIGHT);

        // The second line shows the median and its larger distance to either outer percentile, in
        // whole seconds; for example 480000, 540000 and 570000 give distances 30000 and 60000, so
        // the label reads "(~60s)".
        String text = String.format("%s%n%s (~%ds)", 
                Messages.m_("First crack prediction"),
                _durationFormat.format(_percentile50), 
                Math.max(Math.abs(_percentile50 - _percentile90), Math.abs(_percentile50 - _percentile10)) / 1000L);

        GlyphVector glyphVector = g2d.getFont().createGlyphVector(g2d.getFontRenderContext(), text);
        double textHeight = glyphVector.getLogicalBounds().getHeight();
        
        float textX = (float) (j2Dx2 + 5.0);
        // The first baseline sits two HEIGHTs plus one text height above the bottom edge, and 5
        // pixels right of the median line.
        float textY = (float) (dataArea.getMaxY() - HEIGHT - textHeight - HEIGHT);
        g2d.setPaint(Color.BLACK);
        // drawString does not break lines, so the %n-separated text is split and each line is
        // drawn one textHeight lower than the one before.
        String[] lines = text.split("\\R");
        for (int i = 0; i < lines.length; i++) {
            g2d.drawString(lines[i], textX, (float) (textY + i * textHeight));
        }
        
        g2d.setStroke(originalStroke);
        g2d.setComposite(originalComposite);
        g2d.setPaint(originalPaint);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality is by identity, so two annotations with the same percentiles still count as
        // different.
        return this == obj;
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }    
}
