/*
 * Paints a text glyph as a Swing Icon of fixed width and height, using the font from
 * SwingUtil.getIconFont scaled through SwingUtil.scaleUpFont. The colour falls back from the one
 * given, to the component's foreground, to black. A disabled component dims the glyph to a quarter
 * opacity.
 */
package org.pelviria.roastingintelligence.ui.components;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

import org.pelviria.roastingintelligence.util.SwingUtil;

public class AwesomeIcon implements Icon
{
    private final String _code;
    private final int _width;
    private final int _height;
    private final Color _color;

    public AwesomeIcon(String code, int width, int height)
    {
        this(code, width, height, null);
    }

    /**
     * A null colour makes each paint take the component's current foreground.
     */
    public AwesomeIcon(String code, int width, int height, Color color)
    {
        _code = code;
        _width = width;
        _height = height;
        _color = color;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        // Settings go on a copy that the finally block disposes, so the caller's Graphics keeps
        // its colour, font and composite even if drawing throws.
        Graphics2D g2d = (Graphics2D) g.create();
        try
        {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            if (_color != null)
            {
                g2d.setColor(_color);
            }
            else if (c != null)
            {
                g2d.setColor(c.getForeground());
            }
            else
            {
                g2d.setColor(Color.BLACK);
            }

            if (c != null && !c.isEnabled())
            {
                AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f);
                g2d.setComposite(composite);
            }

            Font scaledFont = SwingUtil.scaleUpFont(g2d, SwingUtil.getIconFont(), _code, _width, _height);
            g2d.setFont(scaledFont);

            FontMetrics fontMetrics = g2d.getFontMetrics();
            Rectangle2D stringBounds = fontMetrics.getStringBounds(_code, g2d);
            LineMetrics lineMetrics = fontMetrics.getLineMetrics(_code, g2d);

            // Line height minus descent equals ascent plus leading, which moves the baseline down
            // so the top of the line sits at y.
            float dy = lineMetrics.getHeight() - lineMetrics.getDescent();

            // Centres the glyph horizontally only; for example a 40-pixel-wide icon with a
            // 30-pixel-wide glyph gets dx = 5.
            float dx = (_width - (float) stringBounds.getWidth()) / 2;

            g2d.drawString(_code, x + dx, y + dy);
        }
        finally
        {
            g2d.dispose();
        }
    }

    @Override
    public int getIconWidth()
    {
        return _width;
    }

    @Override
    public int getIconHeight()
    {
        return _height;
    }
}
