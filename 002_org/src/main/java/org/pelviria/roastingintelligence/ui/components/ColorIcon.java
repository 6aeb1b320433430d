/*
 * Paints a solid rectangle of one colour as a Swing Icon, with its size fixed at construction and
 * the fill at a quarter opacity when the component is disabled.
 */
package org.pelviria.roastingintelligence.ui.components;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

public class ColorIcon implements Icon
{
    private final Color _color;

    private final int _width;

    private final int _height;

    public ColorIcon(Color color, int width, int height)
    {
        _color = color;
        _width = width;
        _height = height;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        // A copy of the caller's Graphics is used, so the composite and colour set here do not
        // remain on it after painting.
        Graphics2D g2d = (Graphics2D) g.create();

        // With a null component the fill stays fully opaque.
        if (c != null && !c.isEnabled())
        {
            AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f);
            g2d.setComposite(composite);
        }

        g2d.setColor(_color);
        g2d.fillRect(x, y, _width, _height);
        g2d.dispose();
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
