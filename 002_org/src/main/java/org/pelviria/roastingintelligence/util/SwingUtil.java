package org.pelviria.roastingintelligence.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.NumberFormatter;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

/**
 * Collection of utility methods for use with the Swing framework.
 * 
 */
public final class SwingUtil
{
    private static Log _log = LogFactory.getLog(SwingUtil.class);

    private static final float SAMPLE_RATE = 8000f;

    private static final String PATH_ICON = "/images/pelviria%1$sx%1$s.png";

    private static final String PATH_LOGO = "/images/pelviria-lettering.png";

    private static final String PATH_BRANDING = "/images/pelviria-branding.png";

    private static final String URL_REDIRECT = "/processing/roastredirect";

    public static final String URL_PASSWORD_FORGOTTEN = "/registration/passwordforgotten";

    public static final String URL_GREEN = URL_REDIRECT + "/green";

    public static final String URL_ROASTS = URL_REDIRECT + "/roasts";

    public static final String URL_PROFILES = URL_REDIRECT + "/profiles";

    public static final String URL_WORKERS = URL_REDIRECT + "/workers";

    /**
     * LINK_URLS, LINK_LABELS and LINK_ICONS are parallel arrays matched by index.
     */
    public static final String[] LINK_URLS = { URL_GREEN, URL_ROASTS, URL_PROFILES, URL_WORKERS, };

    public static final String[] LINK_LABELS = {
            Messages.m_("Green coffee"),
            Messages.m_("Roasts"),
            Messages.m_("Profiles"),
            Messages.m_("Team members"), };

    // FontAwesome TTF codes
    public static final String[] LINK_ICONS = { "\uF0C9", "\uF0C9", "\uF201", "\uF0C0", };

    /**
     * This stays null until setupFonts runs.
     */
    public static Font FONT_SHOWCASE_DEFAULT;

    public static Font FONT_SHOWCASE_LARGER = new Font(null, Font.PLAIN, 16);

    public static Font FONT_SHOWCASE_LARGEST = new Font(null, Font.PLAIN, 18);

    // Set actual value via setupFonts() at application start:
    public static Font FONT_DEFAULT;

    public static Font FONT_BIG = new Font(null, Font.PLAIN, 32);

    public static Font FONT_MEDIUM = new Font(null, Font.PLAIN, 20);

    public static Font FONT_SMALL = new Font(null, Font.PLAIN, 14);

    public static Font FONT_TINY = new Font(null, Font.PLAIN, 10);

    // Set actual value via setupFonts() at application start.
    // Defaults to -1 indicating no change from default.
    public static int TABLE_ROW_HEIGHT = -1;

    public static final Color INFO_BACKGROUND = new Color(219, 239, 245);

    public static final Color INFO_FOREGROUND = new Color(109, 192, 213);

    public static final Color WARNING_BACKGROUND = new Color(253, 233, 200);

    public static final Color WARNING_FOREGROUND = new Color(245, 166, 23);

    public static final Color ERROR_BACKGROUND = new Color(243, 192, 198);

    public static final Color ERROR_FOREGROUND = new Color(208, 2, 27);

    public static final Color COLOR_BACKGROUND = new Color(238, 238, 238);

    public static final Color COLOR_COMMENTS = new Color(0x56, 0x56, 0x56);

    public static final Color COLOR_DRYING = new Color(0xb9, 0xd1, 0xa3);

    public static final Color COLOR_MAILLARD = new Color(0xf4, 0xde, 0x6f);

    public static final Color COLOR_DEVELOPMENT = new Color(0xe8, 0xc9, 0x96);

    /**
     * This is the platform menu shortcut modifier, e.g. the Command key on macOS and Ctrl
     * elsewhere.
     */
    public static final int SHORTCUT_KEY = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

    public static final boolean IS_CMD_SHORTCUT_KEY = SwingUtil.SHORTCUT_KEY == InputEvent.META_MASK;

    private static List<BufferedImage> _iconImages = new ArrayList<>();

    private static BufferedImage _logoImage;

    private static BufferedImage _brandingImage;

    private static Font _fontAwesome;

    static {
        try {
            // Sizes load largest first, so index 0 is the 64 px icon. An IOException skips all
            // remaining sizes and leaves the list shorter.
            for (int size : new int[] { 64, 32, 16 }) {
                _iconImages.add(ImageIO.read(SwingUtil.class.getResource(String.format(PATH_ICON, size))));
            }
        } catch (IOException ex) {
            _log.error("Failed to load " + PATH_ICON, ex);
        }
        try {
            _logoImage = ImageIO.read(SwingUtil.class.getResource(PATH_LOGO));
        } catch (IOException ex) {
            _log.error("Failed to load " + PATH_LOGO, ex);
        }
        try {
            _brandingImage = ImageIO.read(SwingUtil.class.getResource(PATH_BRANDING));
        } catch (IOException ex) {
            _log.error("Failed to load " + PATH_BRANDING, ex);
        }
        try (InputStream fontStream = SwingUtil.class.getResourceAsStream("/fontawesome-webfont.ttf")) {
            // The font is derived to 15 pt. On any failure it stays null.
            _fontAwesome = Font.createFont(Font.TRUETYPE_FONT, fontStream);
            _fontAwesome = _fontAwesome.deriveFont(Font.PLAIN, 15f);
        } catch (Exception ex) {
            _log.error("Error loading font", ex);
        }
    }

    private SwingUtil()
    { }

    public static List<BufferedImage> getIconImages()
    {
        return _iconImages;
    }

    public static Image getIconImage()
    {
        // This returns the largest icon. It throws if loading failed before any image was added.
        return _iconImages.get(0);
    }

    public static Image getLogoImage()
    {
        return _logoImage;
    }

    public static Image getBrandingImage()
    {
        return _brandingImage;
    }

    public static void setIconImage(Window window)
    {
        window.setIconImages(_iconImages);
    }

    public static Font getIconFont()
    {
        return _fontAwesome;
    }

    /**
     * Set the actual font size depending on the currently active default font
     * size.
     * 
     * @param size
     *            0 = default; 1 = larger; 2 = largest
     */
    public static void setupFonts(final int size)
    {
        // The label font is read before UIManager is overridden below, so it captures the look and
        // feel's own default. On a later call it would pick up the font installed by the previous
        // call instead.
        FONT_SHOWCASE_DEFAULT = new JLabel().getFont();
        _log.info("Default font size: " + FONT_SHOWCASE_DEFAULT.getSize());
        switch (size) {
            case 1:
                FONT_DEFAULT = FONT_SHOWCASE_LARGER;
                FONT_BIG = new Font(null, Font.PLAIN, 36);
                FONT_MEDIUM = new Font(null, Font.PLAIN, 21);
                FONT_SMALL = new Font(null, Font.PLAIN, 18);
                FONT_TINY = new Font(null, Font.PLAIN, 12);
                TABLE_ROW_HEIGHT = 20;
                break;
            case 2:
                FONT_DEFAULT = FONT_SHOWCASE_LARGEST;
                FONT_BIG = new Font(null, Font.PLAIN, 42);
                FONT_MEDIUM = new Font(null, Font.PLAIN, 28);
                FONT_SMALL = new Font(null, Font.PLAIN, 21);
                FONT_TINY = new Font(null, Font.PLAIN, 16);
                TABLE_ROW_HEIGHT = 22;
                break;
            default: {
                // This forces the plain style while keeping the family and size of the look and
                // feel's label font.
                FONT_DEFAULT = FONT_SHOWCASE_DEFAULT.deriveFont(Font.PLAIN);
                FONT_BIG = new Font(null, Font.PLAIN, 32);
                FONT_MEDIUM = new Font(null, Font.PLAIN, 20);
                FONT_SMALL = new Font(null, Font.PLAIN, 14);
                FONT_TINY = new Font(null, Font.PLAIN, 10);
            }
        }
        if (FONT_DEFAULT != null) {
            Enumeration<Object> keys = UIManager.getDefaults().keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Object value = UIManager.get(key);
                if (value != null && value instanceof FontUIResource) {
                    // Only FontUIResource entries are replaced, so fonts that components have set
                    // explicitly are kept. Components created before this call keep their old
                    // fonts, so it belongs at application start.
                    UIManager.put(key, new FontUIResource(FONT_DEFAULT));
                }
            }
        }
    }

    /**
     * Derive a smaller (monospace) font so that the given string fits into the
     * given width.
     * 
     * @param g2d
     * @param font
     * @param string
     * @param width
     * @return
     */
    public static Font scaleDownFontWidth(Graphics2D g2d, Font font, String string, float width)
    {
        Font f = font;
        FontMetrics fm = g2d.getFontMetrics(font);
        while (fm.getStringBounds(string, g2d).getWidth() > width) {
            // Shrinking stops once the size drops below 5 points, so the returned font may still
            // be wider than the requested width.
            if (f.getSize2D() < 5) {
                break;
            }
            f = f.deriveFont(f.getSize2D() - 1f);
            fm = g2d.getFontMetrics(f);
        }
        return f;
    }

    /**
     * Derive a bigger (monospace) font so that the string fills most of the
     * available space of the given width.
     * 
     * @param g2d
     * @param font
     * @param string
     * @param width
     * @return
     */
    public static Font scaleUpFontWidth(Graphics2D g2d, Font font, String string, float width)
    {
        Font prevF = font;
        Font f = font;
        FontMetrics fm = g2d.getFontMetrics(font);
        while (fm.getStringBounds(string, g2d).getWidth() < width) {
            prevF = f;
            f = f.deriveFont(f.getSize2D() + 1f);
            fm = g2d.getFontMetrics(f);
        }
        // f is the first size whose bounds reach the width, so the last size still below it is
        // returned. If the original font already reaches the width, the loop never runs and the
        // font comes back unchanged.
        return prevF;
    }

    /**
     * Derive a smaller (monospace) font so that the given string fits into the
     * given dimensions (width x height).
     * 
     * @param g2d
     * @param font
     * @param string
     * @param width
     * @param height
     * @return
     */
    public static Font scaleDownFont(Graphics2D g2d, Font font, String string, float width, float height)
    {
        Font f = font;
        FontMetrics fm = g2d.getFontMetrics(font);
        // The font shrinks while either the width or the height is exceeded, so the result has to
        // satisfy both limits.
        while (fm.getStringBounds(string, g2d).getWidth() > width || fm.getStringBounds(string, g2d).getHeight() > height) {
            if (f.getSize2D() < 5) {
                break;
            }
            f = f.deriveFont(f.getSize2D() - 1f);
            fm = g2d.getFontMetrics(f);
        }
        return f;
    }

    /**
     * Derive a bigger (monospace) font so that the string fills most of the
     * available space of the given dimensions (width x height).
     * 
     * @param g2d
     * @param font
     * @param string
     * @param width
     * @param height
     * @return
     */
    public static Font scaleUpFont(Graphics2D g2d, Font font, String string, float width, float height)
    {
        Font prevF = font;
        Font f = font;
        FontMetrics fm = g2d.getFontMetrics(font);
        while (fm.getStringBounds(string, g2d).getWidth() < width && fm.getStringBounds(string, g2d).getHeight() < height) {
            prevF = f;
            f = f.deriveFont(f.getSize2D() + 1f);
            fm = g2d.getFontMetrics(f);
        }
        // The loop stops as soon as either dimension reaches its limit. The previous size is the
        // largest one that still stayed below both limits.
        return prevF;
    }

    /**
     * Set the default row height of a JTable if the TABLE_ROW_HEIGHT has been
     * set via setupFonts().
     * 
     */
    public static JTable setRowHeight(JTable table)
    {
        // -1 means setupFonts chose no override, so the look and feel's row height is kept.
        if (TABLE_ROW_HEIGHT > 0) {
            table.setRowHeight(TABLE_ROW_HEIGHT);
        }
        return table;
    }

    public static JComponent setWidth(JComponent c, int width)
    {
        // Setting both minimum and preferred sizes keeps layouts that honour minimums from
        // shrinking the component below this width.
        int height = (int)c.getPreferredSize().getHeight();
        c.setMinimumSize(new Dimension(width, height));
        c.setPreferredSize(new Dimension(width, height));
        return c;
    }

    public static JComponent setHeight(JComponent c, int height)
    {
        int width = (int)c.getPreferredSize().getWidth();
        c.setMinimumSize(new Dimension(width, height));
        c.setPreferredSize(new Dimension(width, height));
        return c;
    }

    public static JComponent setMaximumHeight(JComponent c)
    {
        int width = (int)c.getMaximumSize().getWidth();
        // Only the height is capped at the preferred height. The maximum width is kept, so layouts
        // can still stretch the component horizontally.
        int height = (int)c.getPreferredSize().getHeight();
        c.setMaximumSize(new Dimension(width, height));
        return c;
    }

    /**
     * Return the boundaries of the screen where {@code window} has been shown
     * at last. Defaults to the main screen in case of a {@code null} parameter
     * or no intersection of screen and window.
     * 
     * @param window
     * @return
     */
    public static Rectangle getScreenBounds(Window window)
    {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Rectangle screenBounds = null;
        if (window != null) {
            for (GraphicsDevice gd : ge.getScreenDevices()) {
                Rectangle bounds = gd.getDefaultConfiguration().getBounds();
                // Only the window's top-left corner is tested, so a window spanning two screens
                // counts for the screen that holds that corner.
                if (bounds.contains(window.getLocation())) {
                    screenBounds = bounds;
                    break;
                }
            }
        }
        if (screenBounds == null) {
            screenBounds = ge.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
        }
        return screenBounds;
    }

    /**
     * Return the position in the center of the container bounds.
     * 
     * @param containerBounds
     * @param size
     * @return
     */
    public static Point getCenteredPosition(Rectangle containerBounds, Dimension size)
    {
        int x = (int)containerBounds.getX();
        int y = (int)containerBounds.getY();
        /*
         * Calculate the position so that the window is centered within the
         * parent.
         */
        x += containerBounds.getWidth() / 2 - size.getWidth() / 2;
        // For example, a container at (100, 50) sized 800x600 and a window of 200x100 gives (400,
        // 300). When the size exceeds the container, the result lies above or left of its origin.
        y += containerBounds.getHeight() / 2 - size.getHeight() / 2;
        return new Point(x, y);
    }

    /**
     * Return a centered position for the given size. If {@code window} is
     * visible, the position is centered within the bounds of the window.
     * Otherwise, the screen containing the window location (or the main
     * screen) is used.
     * 
     * @param window
     * @param size
     * @return
     */
    public static Point getScreenPosition(Window window, Dimension size)
    {
        // A visible window is treated as the parent, so the result is centered over it rather than
        // over the screen.
        if (window != null && window.isVisible()) {
            return getCenteredPosition(window.getBounds(), size);
        }
        return getCenteredPosition(getScreenBounds(window), size);
    }

    /**
     * Add a minimum padding of 2 px to the border of the given component. If
     * the component has a border, the padding is applied to that border.
     * 
     * @param c
     */
    public static void addPadding(JComponent c)
    {
        Border paddingBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
        // The existing border stays outermost and the 2 px padding sits inside it.
        if (c.getBorder() != null) {
            paddingBorder = BorderFactory.createCompoundBorder(c.getBorder(), paddingBorder);
        }
        c.setBorder(paddingBorder);
    }

    /**
     * Shared label used to measure html layout sizes.
     */
    private final static JLabel _label = new JLabel();

    /**
     * Return the preferred dimension of an html string in a container with the
     * given internal container width and height.
     * 
     * @param html
     *            the html string to measure
     * @param width
     *            the internal width of the container (0 for no width limit)
     * @param height
     *            the internal height of the container (0 for no height limit)
     * @return the dimension that is needed to display the html string
     */
    private static Dimension getPreferredSize(String html, int width, int height)
    {
        // All measurements share the single _label, so calls are confined to the EDT. Calling from
        // any other thread fails with IllegalStateException.
        if (!EventQueue.isDispatchThread()) {
            throw new IllegalStateException("Must be executed on the EDT");
        }
        _label.setText(html);
        // The View is only present when the label text is HTML, so callers pass markup starting
        // with "<html>", such as the output of toHtml.
        View view = (View)_label.getClientProperty(javax.swing.plaf.basic.BasicHTML.propertyKey);
        view.setSize(width, height);
        float w = view.getPreferredSpan(View.X_AXIS);
        float h = view.getPreferredSpan(View.Y_AXIS);
        // Spans are rounded up so the content never gets clipped. For example, a span of 120.3
        // becomes 121 pixels.
        return new Dimension((int)Math.ceil(w), (int)Math.ceil(h));
    }

    /**
     * Return the preferred part of the dimension of the text from the width
     * point of view.
     * 
     * @param html
     * @param height
     * @return
     */
    public static Dimension getPreferredWidth(String html, int height)
    {
        // A width of 0 means no width limit, so the single-line preferred width is measured.
        return getPreferredSize(html, 0, height);
    }

    /**
     * Return the preferred part of the dimension of the text from the height
     * point of view.
     * 
     * @param html
     * @param width
     * @return
     */
    public static Dimension getPreferredHeight(String html, int width)
    {
        // A height of 0 means no height limit, so text wraps at width and the height grows.
        return getPreferredSize(html, width, 0);
    }

    public static void setColumnWidths(TableColumnModel tcm, int... widths)
    {
        for (int i = 0; i < widths.length; i++) {
            // Entries map to columns by index, so widths may not have more entries than the model
            // has columns.
            TableColumn col = tcm.getColumn(i);
            if (col != null) {
                col.setPreferredWidth(widths[i]);
            }
        }
    }

    /**
     * @param tcm
     * @param widths
     *            an array containing an array with 1 or 2 values: array[0] =
     *            minWidth (optional: array[1] = maxWidth)
     */
    public static void setColumnWidths(TableColumnModel tcm, Integer[][] widths)
    {
        for (int i = 0; i < widths.length; i++) {
            TableColumn col = tcm.getColumn(i);
            // A null entry leaves that column untouched while keeping later entries aligned with
            // their column index.
            if (col != null && widths[i] != null) {
                col.setMinWidth(widths[i][0]);
                if (widths[i].length == 2) {
                    col.setMaxWidth(widths[i][1]);
                    // The preferred width is the midpoint of min and max. For example, {50, 150}
                    // gives 100. A one-element entry sets only the minimum.
                    col.setPreferredWidth(widths[i][0] + (widths[i][1] - widths[i][0]) / 2);
                }
            }
        }
    }

    public static void setEnabled(Component component, boolean enable)
    {
        component.setEnabled(enable);
        // The enabled state is applied recursively to all nested children.
        if (component instanceof Container) {
            Container c = (Container)component;
            for (Component subComponent : c.getComponents()) {
                setEnabled(subComponent, enable);
            }
        }
    }

    public static void setEnabled(Component[] components, boolean enable)
    {
        for (Component component : components) {
            setEnabled(component, enable);
        }
    }

    public static void setColumnWidths(JTable table, int... widths)
    {
        setColumnWidths(table.getColumnModel(), widths);
    }

    public static void setRenderer(TableColumnModel tcm, TableCellRenderer tableCellRenderer)
    {
        for (int i = 0; i < tcm.getColumnCount(); i++) {
            tcm.getColumn(i).setCellRenderer(tableCellRenderer);
        }
    }

    /**
     * Create a menu item for a given {@link Action} with a key accelerator on
     * the given key code. Depending on the operating system, the default meta
     * key combination is selected. Pressing the key in combination with this
     * meta key triggers the action.
     * 
     * @param action
     * @param key
     * @return
     */
    public static JMenuItem createMenuItem(Action action, int key)
    {
        JMenuItem item = new JMenuItem(action);
        // The accelerator pairs the key with the platform shortcut modifier.
        item.setAccelerator(KeyStroke.getKeyStroke(key, SHORTCUT_KEY));
        return item;
    }

    /**
     * Automatically set the value of the Action.MNEMONIC_KEY of {@code action}
     * to the first letter of the name of this action.
     * 
     * @param action
     */
    public static void setFirstLetterAsMnemonic(Action action)
    {
        // The action name must be non-empty. getKeyStroke returns null when the letter is not a
        // recognised key name, and then no mnemonic is set.
        String firstLetter = action.getValue(Action.NAME).toString().substring(0, 1);
        KeyStroke keyStroke = KeyStroke.getKeyStroke(firstLetter);
        if (keyStroke != null) {
            int keyCode = keyStroke.getKeyCode();
            action.putValue(Action.MNEMONIC_KEY, keyCode);
        }
    }

    /**
     * Automatically set the value of the mnemonic key of {@code menu} to the
     * first letter of the label of this menu.
     * 
     * @param menu
     */
    public static void setFirstLetterAsMnemonic(JMenu menu)
    {
        // The menu text must be non-empty. When the first letter does not parse as a key name, the
        // mnemonic stays unchanged.
        String firstLetter = menu.getText().substring(0, 1);
        KeyStroke keyStroke = KeyStroke.getKeyStroke(firstLetter);
        if (keyStroke != null) {
            int keyCode = keyStroke.getKeyCode();
            menu.setMnemonic(keyCode);
        }
    }

    /**
     * Remove all action listeners to the given {@link JComboBox} and return
     * them.
     * 
     * @param comboBox
     * @return
     */
    public static <T> ActionListener[] backupActionListeners(JComboBox<T> comboBox)
    {
        // The listeners are captured as an array before removal. Passing the same array to
        // restoreActionListeners reattaches them in their original order.
        ActionListener[] listeners = comboBox.getActionListeners();
        for (ActionListener listener : listeners) {
            comboBox.removeActionListener(listener);
        }
        return listeners;
    }

    /**
     * Restore the given ActionListeners to the given JComboBox.
     * 
     * @param comboBox
     * @param listeners
     */
    public static <T> void restoreActionListeners(JComboBox<T> comboBox, ActionListener[] listeners)
    {
        for (ActionListener listener : listeners) {
            comboBox.addActionListener(listener);
        }
    }

    /**
     * Return the color that the UIManager identifies by the given value. Return
     * Color.WHITE if nothing is found. This is especially helpful if the look
     * and feel contributes custom colors using the setColor methods of
     * UIDefaults.
     * 
     * @param uiDefault
     * @return
     */
    public static Color getUIDefaultColor(Object uiDefault)
    {
        // White is the fallback when the look and feel defines no color for the key.
        Color c = UIManager.getColor(uiDefault);
        if (c == null) {
            c = Color.WHITE;
        }
        return c;
    }

    /**
     * Derive a color from {@code color} that is a bit darker.
     * 
     * @param color
     * @return
     */
    public static Color deriveColor(Color color)
    {
        // Each channel is scaled to 90%. For example, (200, 100, 50) becomes (180, 90, 45). Alpha
        // is not carried over.
        int r = Math.round(color.getRed() * 0.9f);
        int g = Math.round(color.getGreen() * 0.9f);
        int b = Math.round(color.getBlue() * 0.9f);
        return new Color(r, g, b);
    }

    /**
     * Create a HTML context of a given String. The content is not escaped, so
     * the user needs to escape the content beforehand if necessary.
     * Additionally, any links are automatically replaced by html compatible
     * links.
     * 
     * @param s
     *            the string to wrap
     * @param style
     *            the style attribute: "width: 100px; white-space: normal;
     *            padding: 2px"
     */
    public static String toHtml(String s, String style)
    {
        String styleAttribute = "";
        if (style != null) {
            styleAttribute = " style=\"" + style + "\"";
        }
        // Convert all email addresses to HTML links:
        s = s.replaceAll("<(\\S+@\\S+)>", "&lt;<a href=\"mailto:$1\">$1</a>&gt;");
        // Convert all links starting with http (or https) to HTML links:
        s = s.replaceAll("(?m)(^|[^>\"])((?:https?://|mailto:)\\S+[^\\s\\.!?])", "$1<a href=\"$2\">$2</a>");
        // Newlines become <br/> only after link conversion. The link pattern skips URLs preceded
        // by '>' or '"', which stops it from wrapping hrefs it already produced, and it would also
        // skip a URL right after an inserted <br/>.
        s = s.replaceAll("\n", "<br/>");
        // The style value is inserted into the attribute as given, so it must not contain a double
        // quote.
        s = String.format("<html><body%s>%s</body></html>", styleAttribute, s);
        return s;
    }

    public static String toHtml(String s)
    {
        return toHtml(s, null);
    }

    public static void copyToClipboard(String contents)
    {
        Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Wrapping the string in a text/plain DataHandler makes it transferable. No clipboard
        // owner is registered.
        clpbrd.setContents(new DataHandler(contents, "text/plain"), null);
    }

    public static void openUri(URI uri, Component parent)
    {
        try {
            // Where the desktop browser cannot be used, the URL goes to the clipboard so the user
            // can still paste it manually.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(uri);
            } else {
                _log.warn(Desktop.class.getName() + " not supported");
                copyToClipboard(uri.toString());
                showHtmlMessageDialog(parent,
                        Messages.m_("Could not open the web browser!\nThe URL has been copied to the system clipboard."),
                        Messages.m_("Opening the web browser is not supported on your system!"),
                        JOptionPane.WARNING_MESSAGE);
            }
        } catch (IOException ex) {
            _log.error("Error opening browser", ex);
            copyToClipboard(uri.toString());
            showHtmlMessageDialog(parent,
                    Messages.m_("Could not open the web browser!\nThe URL has been copied to the system clipboard.") + "\n"
                            + ex.getClass().getSimpleName() + ": " + ex.getLocalizedMessage(),
                    Messages.m_("Error opening browser!"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Create a JEditorPane with HTML context styled as in {@link JLabel}.
     * Hyperlinks captured and opened in a new browser in the OS.
     */
    public static JEditorPane createHtmlPane(final Component parentComponent, String contents)
    {
        return createHtmlPane(parentComponent, contents, null);
    }

    public static JEditorPane createHtmlPane(final Component parentComponent, String contents, String style)
    {
        JEditorPane ep = new JEditorPane("text/html", toHtml(contents, style));
        ep.setEditable(false);
        ep.setOpaque(false);
        ep.setBorder(null);
        // Under Nimbus this per-component override replaces the editor pane's background painter.
        if ("javax.swing.plaf.nimbus.NimbusLookAndFeel".equals(UIManager.getLookAndFeel().getClass().getName())) {
            UIDefaults uiDefaults = new UIDefaults();
            uiDefaults.put("EditorPane[Enabled].backgroundPainter", Color.WHITE);
            ep.putClientProperty("Nimbus.Overrides", uiDefaults);
        }
        Font font = UIManager.getFont("Label.font");
        // An HTML editor pane does not take its text style from the component font. This rule
        // makes the body match JLabel, e.g. "body { font-family: Dialog; font-size: 13pt; }".
        String bodyRule = "body {" + "   font-family: " + font.getFamily() + ";" + "   font-size: " + font.getSize() + "pt;" + " }";
        HTMLDocument htmlDocument = (HTMLDocument)ep.getDocument();
        htmlDocument.getStyleSheet().addRule(bodyRule);
        ep.addHyperlinkListener(new HyperlinkListener() {

            @Override
            public void hyperlinkUpdate(HyperlinkEvent e)
            {
                // Only clicks open a link. Hover enter and exit events are ignored.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    try {
                        SwingUtil.openUri(e.getURL().toURI(), parentComponent);
                    } catch (URISyntaxException ex) {
                        _log.warn("Error opening URI", ex);
                    }
                }
            }
        });
        return ep;
    }

    public static void showHtmlMessageDialog(Component parentComponent, String contents, String title, int messageType)
    {
        JEditorPane ep = createHtmlPane(parentComponent, contents);
        // createDialog returns a modal dialog, so setVisible below blocks until the user closes
        // it.
        JOptionPane optionPane = new JOptionPane(ep, messageType);
        JDialog dialog = optionPane.createDialog(parentComponent, title);
        setIconImage(dialog);
        // Pack sizes the dialog to the measured HTML pane before it is shown.
        dialog.pack();
        dialog.toFront();
        dialog.setVisible(true);
    }

    public static void showSetupErrorDialog(Component parentComponent,
                                            Class<? extends MeasurementSourceFactory> sourceFactoryClass,
                                            Exception ex)
    {
        // The exception's string form, class name plus message, is appended after a blank line.
        showHtmlMessageDialog(parentComponent,
                Messages.m_("Error setting up measurement source: {0}", Messages.m_(sourceFactoryClass.getSimpleName())) + "\n\n"
                        + ex,
                Messages.m_("Error setting up measurement source"), JOptionPane.ERROR_MESSAGE);
    }

    public static void showSetupErrorDialog(Component parentComponent,
                                            Class<? extends MeasurementSourceFactory> sourceFactoryClass,
                                            UnknownHostException ex)
    {
        showHtmlMessageDialog(parentComponent,
                Messages.m_("Error setting up measurement source: {0}", Messages.m_(sourceFactoryClass.getSimpleName())) + "\n\n"
                        + Messages.m_("Unknown host: {0}", ex.getLocalizedMessage()),
                Messages.m_("Unknown host!"), JOptionPane.ERROR_MESSAGE);
    }

    public static void showSetupErrorDialog(Component parentComponent,
                                            LinkageError e)
    {
        showHtmlMessageDialog(parentComponent,
                e.getClass().getSimpleName() + ": " + e.getLocalizedMessage(),
                Messages.m_("Error loading native library!"), JOptionPane.ERROR_MESSAGE);
    }

    public static NumberFormatter asCommitOnValidEditFormatter(NumberFormat nf)
    {
        NumberFormatter format = new NumberFormatter(nf);
        // Each valid edit is committed immediately instead of only when focus is lost.
        format.setCommitsOnValidEdit(true);
        return format;
    }

    public static void tone(int hz, int msecs) throws LineUnavailableException
    {
        tone(hz, msecs, 1.0);
    }

    public static void tone(int hz, int msecs, double vol)
            throws LineUnavailableException
    {
        // The buffer holds exactly one 8-bit mono sample, so every write pushes a single frame.
        byte[] buf = new byte[1];
        AudioFormat af =
                new AudioFormat(
                        SAMPLE_RATE, // sampleRate
                        8, // sampleSizeInBits
                        1, // channels
                        true, // signed
                        false); // bigEndian
        SourceDataLine sdl = AudioSystem.getSourceDataLine(af);
        sdl.open(af);
        sdl.start();
        // SAMPLE_RATE is 8000 samples per second, which is 8 samples per millisecond. A 250 ms
        // tone therefore writes 2000 one-byte samples.
        for (int i = 0; i < msecs * 8; i++) {
            // The phase advances by 2π every SAMPLE_RATE / hz samples. For example, 440 Hz at 8000
            // samples per second gives one cycle every ~18.18 samples.
            double angle = i / (SAMPLE_RATE / hz) * 2.0 * Math.PI;
            // This scales the sine to the signed 8-bit range. With vol in 0..1 the peak stays
            // within ±127, so vol 1.0 is full amplitude and 0.5 peaks near ±63.
            buf[0] = (byte)(Math.sin(angle) * 127.0 * vol);
            sdl.write(buf, 0, 1);
        }

        // Drain blocks until all buffered samples have played. Stopping or closing first would cut
        // the tone short.
        sdl.drain();
        sdl.stop();
        sdl.close();
    }
}
