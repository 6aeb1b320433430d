/*
 * Keeps at most one error-styled balloon tip and reuses it while it still shows the same text on
 * the same component. show replaces the balloon when the component or the text changes, closing
 * the old one first. close removes the balloon and forgets it.
 */
package org.pelviria.roastingintelligence.ui.components;

import java.io.Closeable;

import javax.swing.JComponent;
import javax.swing.JEditorPane;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.styles.BalloonTipStyle;
import net.java.balloontip.styles.RoundedBalloonStyle;

import org.pelviria.roastingintelligence.util.SwingUtil;

public class BalloonTipSupport implements Closeable
{
    private BalloonTip _balloonTip;
    private String _text;

    public BalloonTip getBalloonTip()
    {
        return _balloonTip;
    }

    public BalloonTip show(JComponent component, String text)
    {
        if (_balloonTip != null && _balloonTip.getParent() == null)
        {
            // A balloon closed through its close button is no longer shown and cannot be reused.
            _balloonTip = null;
        }
        // A new balloon is built when none is showing, the component differs or the text has
        // changed; the old one is closed first so two are never shown together.
        if (_balloonTip == null || component != _balloonTip.getAttachedComponent() || !text.equals(_text))
        {
            if (_balloonTip != null)
            {
                _balloonTip.closeBalloon();
            }

            BalloonTipStyle style = new RoundedBalloonStyle(3, 3, SwingUtil.ERROR_BACKGROUND,
                    SwingUtil.ERROR_FOREGROUND);
            JEditorPane htmlPane = SwingUtil.createHtmlPane(null, text);

            _balloonTip = new BalloonTip(component, htmlPane, style, true);
            _text = text;
        }
        return _balloonTip;
    }

    @Override
    public void close()
    {
        if (_balloonTip != null)
        {
            _balloonTip.closeBalloon();
            _balloonTip = null;
        }
    }
}
