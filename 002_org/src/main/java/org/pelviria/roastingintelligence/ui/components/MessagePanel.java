/*
 * Builds a bordered, coloured message row that holds an icon, an HTML message and optional
 * buttons, laid out left to right. The nested info, warning and error panels take the matching
 * foreground, background and icon from SwingUtil. withButton appends a button after the message
 * and returns the panel, so calls can be chained.
 */
package org.pelviria.roastingintelligence.ui.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.pelviria.roastingintelligence.util.SwingUtil;

public class MessagePanel extends JPanel {

    private static final long serialVersionUID = -188926590142268251L;

    private static final int ICON_SIZE = 40;

    /**
     * These icons are static and shared by every panel of the same kind, and each is drawn in that
     * kind's foreground colour.
     */
    private static final Icon INFO_ICON = new AwesomeIcon("\uF05A", ICON_SIZE, ICON_SIZE, SwingUtil.INFO_FOREGROUND);

    private static final Icon WARNING_ICON = new AwesomeIcon("\uF071", ICON_SIZE, ICON_SIZE,
            SwingUtil.WARNING_FOREGROUND);

    private static final Icon ERROR_ICON = new AwesomeIcon("\uF06A", ICON_SIZE, ICON_SIZE, SwingUtil.ERROR_FOREGROUND);

    private final String _message;

    public MessagePanel(String message, Color foregroundColor, Color backgroundColor, Icon icon) {
        _message = message;

        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        setAlignmentX(Component.LEFT_ALIGNMENT);
        setBackground(backgroundColor);
        // The outer rounded line uses the foreground colour, and the inner empty border leaves 10
        // pixels between that line and the content.
        setBorder(BorderFactory.createCompoundBorder(new RoundedBorder(foregroundColor, 1, 6),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));

        JLabel iconLabel = new JLabel(icon);
        iconLabel.setAlignmentY(Component.CENTER_ALIGNMENT);

        JEditorPane htmlPane = SwingUtil.createHtmlPane(this, message, "padding: 10px;");
        htmlPane.setAlignmentY(Component.CENTER_ALIGNMENT);

        // The struts leave 10 pixels before the icon and between the icon and the message, and
        // withButton adds the same gap before each button.
        add(Box.createHorizontalStrut(10));
        add(iconLabel);
        add(Box.createHorizontalStrut(10));
        add(htmlPane);
    }

    public String getMessage() {
        return _message;
    }

    /**
     * Each call adds one more button at the right end, after any added before.
     */
    public MessagePanel withButton(Action action) {
        JButton button = new JButton(action);
        button.setAlignmentY(Component.CENTER_ALIGNMENT);

        add(Box.createHorizontalStrut(10));
        add(button);

        return this;
    }

    /**
     * Each nested panel fixes the colours and icon for one kind of message, so callers pass only
     * the text.
     */
    public static class InfoPanel extends MessagePanel {

        private static final long serialVersionUID = -858416650010415859L;

        public InfoPanel(String message) {
            super(message, SwingUtil.INFO_FOREGROUND, SwingUtil.INFO_BACKGROUND, INFO_ICON);
        }
    }

    public static class WarningPanel extends MessagePanel {

        private static final long serialVersionUID = 8915756842012946740L;

        public WarningPanel(String message) {
            super(message, SwingUtil.WARNING_FOREGROUND, SwingUtil.WARNING_BACKGROUND, WARNING_ICON);
        }
    }

    public static class ErrorPanel extends MessagePanel {

        private static final long serialVersionUID = -5261680224454157306L;

        public ErrorPanel(String message) {
            super(message, SwingUtil.ERROR_FOREGROUND, SwingUtil.ERROR_BACKGROUND, ERROR_ICON);
        }
    }
}
