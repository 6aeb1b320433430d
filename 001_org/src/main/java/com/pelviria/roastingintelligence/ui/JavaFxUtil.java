package com.pelviria.roastingintelligence.ui;

import com.pelviria.util.model.Unit;
import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGException;
import com.kitfox.svg.SVGUniverse;
import com.sun.javafx.print.Units;
import com.sun.javafx.scene.control.skin.FXVK;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.OSSupport;

@SuppressWarnings("restriction")
public final class JavaFxUtil {

	private static final Log log = LogFactory.getLog(JavaFxUtil.class);

	private static final String LINK_PATTERN = "(?:https?://|mailto:)\\S+[^\\s\\.!?]";

	private JavaFxUtil() {
		// helper class, do not instantiate
	}
	
	/**
	 * Volatile so a flag set on one thread is seen by readers on others.
	 */
	private static volatile boolean touchScreenDetected = false;
	
	public static final URL FONT_MONOSPACE_URL = JavaFxUtil.class.getResource("/fonts/NotoMono-Regular.ttf");
	
	public static final double ALERT_MIN_WIDTH = 300;
	
	public static final Color BLUE = Color.rgb(51, 102, 204);
	public static final Color RED = Color.rgb(220, 57, 18);
	public static final Color ORANGE = Color.rgb(255, 153, 0);
	public static final Color GREEN = Color.rgb(16, 150, 24);
	public static final Color PURPLE = Color.rgb(153, 0, 153);
	public static final Color[] COLORS = new Color[] { BLUE, RED, ORANGE, GREEN, PURPLE, Color.rgb(0, 153, 198),
			Color.rgb(221, 68, 119), Color.rgb(102, 170, 0), Color.rgb(184, 46, 46), Color.rgb(49, 99, 149) };

	public static final Color INFO_BACKGROUND = Color.rgb(219, 239, 245);
	public static final Color INFO_FOREGROUND = Color.rgb(109, 192, 213);
	public static final Color WARNING_BACKGROUND = Color.rgb(253, 233, 200);
	public static final Color WARNING_FOREGROUND = Color.rgb(245, 166, 23);
	public static final Color ERROR_BACKGROUND = Color.rgb(243, 192, 198);
	public static final Color ERROR_FOREGROUND = Color.rgb(208, 2, 27);

	/**
	 * Formats use the default locale at class load time and SHORT style.
	 */
	private static final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	private static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	
    /**
     * Lets FXML "%key" lookups succeed for any key: containsKey always answers true and a missing
     * translation comes back as the key text itself, logged at debug level. The parent bundle must
     * not be null.
     */
    public static class FailSafeResourceBundle extends ResourceBundle {

        public FailSafeResourceBundle(ResourceBundle parent) {
            setParent(parent);
        }

        @Override
        protected Object handleGetObject(String key) {
            if (parent.containsKey(key)) {
                return parent.getObject(key);
            } else {
                log.debug(String.format("Missing translation for key \"%s\"", key));
                return key;
            }
        }

        @Override
        public Enumeration<String> getKeys() {
            return parent.getKeys();
        }

        @Override
        public boolean containsKey(String key) {
            return true;
        }
    }

    public static NodeOrientation getNodeOrientation() {
        return NodeOrientation.LEFT_TO_RIGHT;
    }
	
	public static boolean isTouchScreenDetected() {
		return touchScreenDetected;
	}
	
	public static void setTouchScreenDetected(boolean touchScreenDetected) {
		JavaFxUtil.touchScreenDetected = touchScreenDetected;
	}
	
	public static void setupTouchSupport(Parent node) {
		if (OSSupport.get().isTouchKeyboardAvailable()) {
			// Only controls present at call time get the handler; ones added later do not.
			newRecursiveChildrenStream(node, TextInputControl.class)
					.forEach(tf -> tf.setOnTouchPressed(e -> OSSupport.get().showTouchKeyboard()));
		}
		
	}
	
	public static ColumnConstraints newColumnConstraints(Priority priority) {
		ColumnConstraints cc = new ColumnConstraints();
		cc.setHgrow(priority);
		return cc;
	}

	public static Rectangle2D getScreenBounds(Stage stage) {
		Rectangle2D screenBounds = null;
		if (stage != null) {
			for (Screen screen : Screen.getScreens()) {
				// The screen is picked by the stage's top-left corner; with no stage, or a corner
				// on no screen, the primary screen is used. Visual bounds exclude areas such as
				// the taskbar.
				if (screen.getBounds().contains(stage.getX(), stage.getY())) {
					screenBounds = screen.getVisualBounds();
					break;
				}
			}
		}
		if (screenBounds == null) {
			screenBounds = Screen.getPrimary().getVisualBounds();
		}
		return screenBounds;
	}

	public static Point2D getCenteredPosition(Stage stage, Rectangle2D containerBounds) {
		// The container origin is truncated to int before the half-differences are added.
		// Container (100, 50, 800, 600) and a 400x300 stage give (300, 200); a stage larger than
		// the container gives a position before the origin.
		int x = (int) containerBounds.getMinX();
		int y = (int) containerBounds.getMinY();
		x += containerBounds.getWidth() / 2 - stage.getWidth() / 2;
		y += containerBounds.getHeight() / 2 - stage.getHeight() / 2;
		return new Point2D(x, y);
	}

	public static Point2D getScreenPosition(Stage stage, Stage parentStage) {
		// With a parent, the stage is centred over the parent window rather than over a screen.
		if (parentStage != null) {
			return getCenteredPosition(
			        stage, 
			        new Rectangle2D(
			                parentStage.getX(), 
			                parentStage.getY(), 
			                parentStage.getWidth(), 
			                parentStage.getHeight()));
		}
		return getCenteredPosition(stage, getScreenBounds(stage));
	}
	
	public static String colorToHexString(Color color) {
		// Relies on Color.hashCode packing red, green, blue and alpha into one int, each 0-255;
		// ">>> 8" drops alpha and the pad keeps leading zeros, so rgb(0, 0, 255) gives "0000ff"
		// and BLUE gives "3366cc".
		return StringUtils.leftPad(Integer.toHexString(color.hashCode() >>> 8), 6, "0");
	}
	
	public static String formatDateTime(Date date) {
		return dateTimeFormat.format(date);
	}
	
	public static String formatDate(Date date) {
		return dateFormat.format(date);
	}

	public static String formatTime(Date date) {
		return timeFormat.format(date);
	}
	
	public static void loadComponent(Object component) {
		Class<? extends Object> componentClass = component.getClass();
		URL fxmlResource = null;
		// Searches from the concrete class upwards for "<SimpleName>.fxml" beside each class, so a
		// subclass file takes precedence over one inherited from a superclass.
		do {
			String template = componentClass.getSimpleName() + ".fxml";
			fxmlResource = componentClass.getResource(template);
			componentClass = componentClass.getSuperclass();
		} while (fxmlResource == null);
		FXMLLoader fxmlLoader = new FXMLLoader(fxmlResource, new FailSafeResourceBundle(Messages.getBundle()));
		// The component is both root and controller, so its FXML must use fx:root and hold no
		// fx:controller of its own.
		fxmlLoader.setRoot(component);
		fxmlLoader.setController(component);
		try {
			fxmlLoader.load();
		} catch (IOException ex) {
			throw new RuntimeException("Error loading " + component.getClass().getSimpleName(), ex);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Parent> T findParent(Node leaf, Class<T> parentType) {
		// Starts at the leaf's parent, so the leaf itself is never returned; null when no ancestor
		// matches.
		Parent parent = leaf.getParent();
		while (parent != null) {
			if (parentType.isAssignableFrom(parent.getClass())) {
				return (T) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Node> Stream<T> newRecursiveChildrenStream(Parent rootNode, Class<T> nodeType) {
		Stream<T> recursiveStream = null;
		if (rootNode instanceof TabPane) {
			recursiveStream = ((TabPane)rootNode).getTabs().stream()
				.flatMap(t -> {
					if (t.getContent() instanceof Parent) {
						return newRecursiveChildrenStream((Parent) t.getContent(), nodeType);
					} else {
						if (nodeType != null && !nodeType.isAssignableFrom(t.getContent().getClass())) {
							return Stream.empty();
						}
						return Stream.of((T) t.getContent());
					}
				});
		} else if (rootNode instanceof ScrollPane) {
			Node content = ((ScrollPane)rootNode).getContent();
			if (content instanceof Parent) {
				recursiveStream = newRecursiveChildrenStream((Parent) content, nodeType);
			} else {
				if (nodeType == null || nodeType.isAssignableFrom(content.getClass())) {
					return Stream.of((T) content);
				} else {
					recursiveStream = Stream.empty();
				}
			}
		} else {
			recursiveStream = rootNode.getChildrenUnmodifiable().stream()
				.flatMap(c -> {
					if (c instanceof Parent) {
						Stream<T> childrenStream = newRecursiveChildrenStream((Parent) c, nodeType);
						if (nodeType == null || nodeType.isAssignableFrom(c.getClass())) {
							return Stream.concat(Stream.of((T) c), childrenStream);
						} else {
							return childrenStream;
						}
					} else {
						if (nodeType != null && !nodeType.isAssignableFrom(c.getClass())) {
							return Stream.empty();
						}
						return Stream.of((T) c);
					}
				});
		}
		return recursiveStream;
	}
	
	public static Stream<Node> newRecursiveChildrenStream(Parent rootNode) {
		return newRecursiveChildrenStream(rootNode, null);
	}

	public static void reverseButtonBars(Parent rootNode) {
		// Only on Windows; each node with this style class must be a Pane, and reversing twice
		// restores the original order.
		if (!SystemUtils.IS_OS_WINDOWS) {
			return;
		}
		rootNode.lookupAll(".button-bar--reversable").forEach(n -> {
			Pane buttonBar = (Pane) n;
			ArrayList<Node> buttons = new ArrayList<>(buttonBar.getChildren());
			Collections.reverse(buttons);
			buttonBar.getChildren().setAll(buttons);
		});
	}

	public static Collection<Node> createTextNodes(String text) {
		int index = 0;
		Collection<Node> nodes = new ArrayList<>();
		Matcher matcher = Pattern.compile(LINK_PATTERN).matcher(text);
		while (matcher.find()) {
			// A link at position 0 adds an empty Text first; trailing text is only added when
			// non-empty. text must not be null.
			nodes.add(new Text(text.substring(index, matcher.start())));
			final String link = matcher.group();
			String linkText = link;
			if (link.startsWith("mailto:")) {
				linkText = link.indexOf("?") > "mailto:".length() ?
						link.substring("mailto:".length(), link.indexOf("?")) :
						link.substring("mailto:".length());
			}
			final Hyperlink hyperlink = new Hyperlink(linkText);
			if (link.startsWith("mailto:")) {
				hyperlink.setOnAction(e -> {
					// Desktop.mail is called on the AWT event thread, not the JavaFX thread; any
					// failure is only logged.
					EventQueue.invokeLater(() -> {
						try {
							Desktop.getDesktop().mail(new URI(link));
						} catch (Exception ex) {
							log.error("Error opening mail client", ex);
						}
					});
				});
			} else {
				hyperlink.setOnAction(e -> RoastingIntelligenceApp.showDocument(link));
			}
			nodes.add(hyperlink);
			index = matcher.end();
		}
		if (index < text.length()) {
			nodes.add(new Text(text.substring(index)));
		}
		return nodes;
	}
	
    public static Collection<Node> createBoldTextNodes(String text) {
        int index = 0;
        Collection<Node> nodes = new ArrayList<>();
        // Non-greedy, so each <b>...</b> pair becomes its own bold node; an unclosed tag stays
        // plain text.
        Matcher matcher = Pattern.compile("<b>(.*?)<\\/b>").matcher(text);
        while (matcher.find()) {
            nodes.add(new Text(text.substring(index, matcher.start())));
            final Text boldTextNode = new Text(matcher.group(1));
            setBold(boldTextNode);
            nodes.add(boldTextNode);
            index = matcher.end();
        }
        if (index < text.length()) {
            nodes.add(new Text(text.substring(index)));
        }
        return nodes;
    }

	public static Collection<Node> createFormattedTextNodes(String text, Node... nodes) {
		Collection<Node> formattedNodes = new ArrayList<>();
		StringBuffer buffer = new StringBuffer();
		// Placeholders are single digits, {0} to {9}, and index into nodes; an index past the end
		// throws ArrayIndexOutOfBoundsException. "Press {0} then {1}" gives Label "Press ",
		// nodes[0], Label " then ", nodes[1].
		Matcher matcher = Pattern.compile("\\{(\\d)\\}").matcher(text);
		while (matcher.find()) {
			// Cleared each round so the label holds only the text since the previous placeholder;
			// appendReplacement with "" copies that text without the placeholder, and empty gaps
			// get no label.
			buffer.setLength(0);
			matcher.appendReplacement(buffer, "");
			if (buffer.length() > 0) {
				formattedNodes.add(new Label(buffer.toString()));
			}
			formattedNodes.add(nodes[Integer.valueOf(matcher.group(1))]);
		}
		buffer.setLength(0);
		matcher.appendTail(buffer);
		if (buffer.length() > 0) {
			formattedNodes.add(new Label(buffer.toString()));
		}
		return formattedNodes;
	}

	public static <T> Dialog<T> center(Stage stage, Dialog<T> dialog) {
		dialog.initOwner(stage);
		Window window = dialog.getDialogPane().getScene().getWindow();
		// The dialog's size is read once its window is shown; the owner must be set before the
		// dialog is shown.
		window.addEventFilter(WindowEvent.WINDOW_SHOWN, e -> {
			dialog.setX(stage.getX() + stage.getWidth() / 2 - dialog.getWidth() / 2);
			dialog.setY(stage.getY() + stage.getHeight() / 2 - dialog.getHeight() / 2);
		});
		return dialog;
	}

	public static void showAlert(AlertType type, Stage stage, String title, String contentText) {
		final Alert alert = new Alert(type);
		// Lets the pane grow to fit long wrapped content.
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		alert.setTitle(title);
		alert.setHeaderText(null);
		alert.getDialogPane().setContent(new TextFlow(createTextNodes(contentText).toArray(new Node[0])));
		if (stage != null) {
			// Width cap is at least 800 or half the owner's width: 2000 gives 1000, 1200 gives
			// 800.
			alert.getDialogPane().setMaxWidth(Math.max(800, stage.getWidth() / 2));
			// showAndWait blocks and must be called on the JavaFX application thread.
			center(stage, alert).showAndWait();
		} else {
			alert.getDialogPane().setMaxWidth(800);
			alert.showAndWait();
		}
	}

	@SuppressWarnings("rawtypes")
	public static void showSetupAlert(Stage stage, Class<? extends MeasurementSourceFactory> sourceFactoryClass, Exception ex) {
		showAlert(AlertType.ERROR, stage, Messages.m_("Error setting up measurement source"),
				Messages.m_("Error setting up measurement source: {0}", Messages.m_(sourceFactoryClass.getSimpleName())) + "\n\n" + ex);
	}
	
	@SuppressWarnings("rawtypes")
	public static void showSetupAlert(Stage stage, Class<? extends MeasurementSourceFactory> sourceFactoryClass, UnknownHostException ex) {
		showAlert(AlertType.ERROR, stage, Messages.m_("Unknown host!"),
				Messages.m_("Error setting up measurement source: {0}", Messages.m_(sourceFactoryClass.getSimpleName())) + "\n\n" + 
				Messages.m_("Unknown host: {0}", ex.getLocalizedMessage()));
	}
	
	public static void showSetupAlert(Stage stage, LinkageError e) {
		showAlert(AlertType.ERROR, stage, Messages.m_("Error loading native library!"), 
			e.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
	}
	
	public static void setWindowMinWidth(Window window, double minWidth) {
		// Windows that are not Stages, such as popups, are left unchanged.
		if (window instanceof Stage) {
			((Stage)window).setMinWidth(minWidth);
		}
	}
	
	public static void setWindowMinHeight(Window window, double minHeight) {
		if (window instanceof Stage) {
			((Stage)window).setMinHeight(minHeight);
		}
	}
	
	public static void setWindowMaxHeight(Window window, double maxHeight) {
		if (window instanceof Stage) {
			((Stage)window).setMaxHeight(maxHeight);
		}
	}
	
	public static void setIcons(Stage stage) {
	    // Several sizes are given so the platform can choose the best fit.
	    stage.getIcons().add(new Image(JavaFxUtil.class.getResourceAsStream("/images/pelviria16x16.png")));
        stage.getIcons().add(new Image(JavaFxUtil.class.getResourceAsStream("/images/pelviria32x32.png")));
        stage.getIcons().add(new Image(JavaFxUtil.class.getResourceAsStream("/images/pelviria64x64.png")));
	}
	
	public static void setTextColor(Node node, Color color) {
		// Color.toString yields "0x" plus eight hex digits ending in alpha; characters 2 to 8 keep
		// only red, green and blue, so RED becomes "#dc3912".
		final String colorString = "#" + color.toString().substring(2, 8);
		node.setStyle( "-fx-text-fill: " + colorString);
	}

	public static void setBorder(Node node) {
		node.setStyle("-fx-border-style: solid; -fx-border-width: 1px; -fx-border-radius: 1px;"
				+ "-fx-border-color: -fx-color-primary;");
	}
	
	private static AffineTransform createAffineTransform(int srcWidth, int srcHeight, int destWidth, int destHeight) {
		double scaleX = (double)destWidth / srcWidth;
		double scaleY = (double)destHeight / srcHeight;
		double scale = Math.min(scaleX, scaleY); 
		return AffineTransform.getScaleInstance(scale, scale);
	}
	
	public static javafx.scene.image.Image loadSvgAsJavaFxImage(String svgPath, Reader svgReader, int width, int height) throws SVGException {
        // A new universe per call keeps diagrams loaded under the same path name apart, so plain
        // and recoloured variants of one file don't share a diagram.
        SVGUniverse svgUniverse = new SVGUniverse();
        URI svgUri = svgUniverse.loadSVG(svgReader, svgPath);
        SVGDiagram svgDiagram = svgUniverse.getDiagram(svgUri);
        svgDiagram.setIgnoringClipHeuristic(true);
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bufferedImage.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Uniform scale by the smaller ratio keeps the aspect ratio and fits inside the target; a
        // 24x24 SVG into 14x12 scales by 0.5 and fills 12x12 at the top left, leaving the rest
        // transparent.
        g2d.transform(createAffineTransform((int)svgDiagram.getWidth(), (int)svgDiagram.getHeight(), width, height));
        svgDiagram.render(g2d);
        g2d.dispose();
        svgUniverse.clear();
        WritableImage fxImage = new WritableImage(width, height);
        SwingFXUtils.toFXImage(bufferedImage, fxImage);
        return fxImage;
    }
	
	public static javafx.scene.image.Image loadSvgAsJavaFxImage(String svgPath, int width, int height) throws IOException, SVGException {                            
        try (InputStream inputStream = JavaFxUtil.class.getResourceAsStream(svgPath);
                Reader reader = new InputStreamReader(inputStream, "UTF-8")) {
            return loadSvgAsJavaFxImage(svgPath, reader, width, height);
        }
    }

	public static javafx.scene.image.Image loadSvgAsJavaFxImage(String svgPath, int width, int height, String hexColor) throws IOException, SVGException {                            
        String svgXml;
        try (InputStream inputStream = JavaFxUtil.class.getResourceAsStream(svgPath)) {
            svgXml = IOUtils.toString(inputStream, "UTF-8");
        }
        // Recolouring only works when the root tag starts exactly as <svg id="..."> followed by a
        // space; otherwise nothing is replaced and the icon keeps its own colours. hexColor goes
        // into a replacement string, so it must not contain "$" or a backslash.
        svgXml = svgXml.replaceFirst("(<svg id=\"[\\w\\-]+\") ", "$1 style=\"fill: " + hexColor + "\" ");
        return loadSvgAsJavaFxImage(svgPath, new StringReader(svgXml), width, height);
    }
	
	
	public static Image ICON_BETWEEN_BATCH_CHART;
	public static Image ICON_BULB;
	public static Image ICON_CHECK;
	public static Image ICON_CHECK_GREEN;
	public static Image ICON_CHECK_WHITE;
	public static Image ICON_CLOSE;
	public static Image ICON_CLOSE_GREY;
	public static Image ICON_CLOSE_RED;
	public static Image ICON_DELETE;
	public static Image ICON_DESCRIPTORS;
	public static Image ICON_EDIT;
	public static Image ICON_FORCE_START;
	public static Image ICON_INFO;	
	public static Image ICON_MOISTURE;
	public static Image ICON_PROFILE;
	public static Image ICON_REPLAY;
	public static Image ICON_REPLAY_GREEN;
	public static Image ICON_REPLAY_LIGHTGREY;
	public static Image ICON_SPINNER;
	public static Image ICON_START_WHITE;
	public static Image ICON_START;
	public static Image ICON_STOP;
	public static Image ICON_SWITCH;
	public static Image ICON_SYNC;
	public static Image ICON_SYNC_WHITE;
	public static Image ICON_VALUES;
	public static Image ICON_WATERACTIVITY;
	public static Image ICON_WARNING_ORANGE;
	public static Image ICON_SUCCESS_GREEN;
	public static Image ICON_TRACKING;
	
	static {
		try {
			ICON_BETWEEN_BATCH_CHART = JavaFxUtil.loadSvgAsJavaFxImage("/images/bbp-chart.svg", 150, 150);
			ICON_BULB = JavaFxUtil.loadSvgAsJavaFxImage("/images/bulb.svg", 50, 50);
			ICON_CHECK = JavaFxUtil.loadSvgAsJavaFxImage("/images/check.svg", 14, 12);
			ICON_CHECK_GREEN = JavaFxUtil.loadSvgAsJavaFxImage("/images/check.svg", 14, 12, "#65b042");
			ICON_CHECK_WHITE = JavaFxUtil.loadSvgAsJavaFxImage("/images/check.svg", 14, 12, "#ffffff");
			ICON_CLOSE = JavaFxUtil.loadSvgAsJavaFxImage("/images/close.svg", 12, 12);
			ICON_CLOSE_GREY = JavaFxUtil.loadSvgAsJavaFxImage("/images/close.svg", 12, 12, "#6e8595");
			ICON_CLOSE_RED = JavaFxUtil.loadSvgAsJavaFxImage("/images/close.svg", 12, 12, "#d3172d");
			ICON_DELETE = JavaFxUtil.loadSvgAsJavaFxImage("/images/delete.svg", 13, 17);
			ICON_DESCRIPTORS = JavaFxUtil.loadSvgAsJavaFxImage("/images/descriptors.svg", 18, 18);
			ICON_EDIT = JavaFxUtil.loadSvgAsJavaFxImage("/images/edit.svg", 16, 16);
			ICON_FORCE_START = JavaFxUtil.loadSvgAsJavaFxImage("/images/force-start.svg", 12, 15, "#ffffff");
			ICON_INFO = JavaFxUtil.loadSvgAsJavaFxImage("/images/info.svg", 18, 18);
			ICON_MOISTURE = JavaFxUtil.loadSvgAsJavaFxImage("/images/moisture.svg", 11, 14);
			ICON_PROFILE = JavaFxUtil.loadSvgAsJavaFxImage("/images/profile.svg", 23, 15);
			ICON_REPLAY = JavaFxUtil.loadSvgAsJavaFxImage("/images/replay.svg", 27, 27, "#ffffff");
			ICON_REPLAY_GREEN = JavaFxUtil.loadSvgAsJavaFxImage("/images/replay.svg", 27, 27, "#65b042");
			ICON_REPLAY_LIGHTGREY = JavaFxUtil.loadSvgAsJavaFxImage("/images/replay.svg", 27, 27, "#c6d3d8");
			ICON_SPINNER = JavaFxUtil.loadSvgAsJavaFxImage("/images/spinner.svg", 15, 15, "#ffffff");
			ICON_START = JavaFxUtil.loadSvgAsJavaFxImage("/images/start.svg", 12, 15);
			ICON_START_WHITE = JavaFxUtil.loadSvgAsJavaFxImage("/images/start.svg", 12, 15, "#ffffff");
			ICON_STOP = JavaFxUtil.loadSvgAsJavaFxImage("/images/stop.svg", 15, 14, "#ffffff");
			ICON_SWITCH = JavaFxUtil.loadSvgAsJavaFxImage("/images/switch.svg", 18, 17);
			ICON_SYNC = JavaFxUtil.loadSvgAsJavaFxImage("/images/sync.svg", 16, 16);
			ICON_SYNC_WHITE = JavaFxUtil.loadSvgAsJavaFxImage("/images/sync.svg", 16, 16, "#ffffff");
			ICON_VALUES = JavaFxUtil.loadSvgAsJavaFxImage("/images/values.svg", 17, 15);
			ICON_WATERACTIVITY = JavaFxUtil.loadSvgAsJavaFxImage("/images/wateractivity.svg", 18, 17);
			ICON_WARNING_ORANGE = JavaFxUtil.loadSvgAsJavaFxImage("/images/warning.svg", 18, 18, "#f5a623");
			ICON_SUCCESS_GREEN = JavaFxUtil.loadSvgAsJavaFxImage("/images/success.svg", 18, 18, "#65b042");
			ICON_TRACKING = JavaFxUtil.loadSvgAsJavaFxImage("/images/track.svg", 27, 27, "#c6d3d8");
		} catch (Exception ex) {
			System.err.println("Error loading SVG images");
			ex.printStackTrace();
		}
	}

	public static void bindButtonToBoolean(Button button, BooleanProperty b,
			Image imageTrue, String textTrue, EventHandler<ActionEvent> actionTrue) {
		ImageView graphic = new ImageView(imageTrue);
		// The button's current graphic, text and action are captured as the false state before
		// binding, since the bound properties can't be set afterwards.
		bindButtonToBoolean(button, b,
				graphic, textTrue, actionTrue,
				button.getGraphic(), button.getText(), button.getOnAction());
		// The button is visible only while b is true.
		button.visibleProperty().bind(b);
	}

	public static void bindButtonToBoolean(Button button, BooleanProperty b,
			Node graphicTrue, String textTrue, EventHandler<ActionEvent> actionTrue) {
		bindButtonToBoolean(button, b,
				graphicTrue, textTrue, actionTrue,
				button.getGraphic(), button.getText(), button.getOnAction());
		button.visibleProperty().bind(b);
	}
	
	public static void bindButtonToBoolean(Button button, BooleanProperty b,
			Image imageTrue, String textTrue, EventHandler<ActionEvent> actionTrue,
			Image imageFalse, String textFalse, EventHandler<ActionEvent> actionFalse) {
		ImageView graphicTrue = new ImageView(imageTrue);
		ImageView graphicFalse = new ImageView(imageFalse);
		bindButtonToBoolean(button, b,
				graphicTrue, textTrue, actionTrue,
				graphicFalse, textFalse, actionFalse);
	}
	
	public static void bindButtonToBoolean(Button button, BooleanProperty b,
			Node graphicTrue, String textTrue, EventHandler<ActionEvent> actionTrue,
			Node graphicFalse, String textFalse, EventHandler<ActionEvent> actionFalse) {
		// After binding, calling setGraphic, setText or setOnAction on the button throws, as those
		// properties are bound.
		button.graphicProperty().bind(
				Bindings.createObjectBinding(() -> b.get() ? graphicTrue : graphicFalse, b));
		button.textProperty().bind(
				Bindings.createStringBinding(() -> b.get() ? textTrue : textFalse, b));
		button.onActionProperty().bind(
				Bindings.createObjectBinding(() -> b.get() ? actionTrue : actionFalse, b));
	}
	
	public static Color convertAwtColor(java.awt.Color awtColor) {
		// AWT alpha 0-255 is scaled to the 0-1 opacity JavaFX expects.
		return Color.rgb(awtColor.getRed(), awtColor.getGreen(), awtColor.getBlue(), awtColor.getAlpha() / 255.0);
	}
	
	
	/**
	 * Replaces the whole inline style: "-fx-background-color" with BLUE gives
	 * "-fx-background-color: #3366cc".
	 */
	public static void bindStyleToColor(String style, StringProperty styleProperty, ObjectProperty<Color> colorProperty) {
		styleProperty.bind(Bindings.createStringBinding(() ->
			String.format("%s: #%s", style, JavaFxUtil.colorToHexString(colorProperty.get())), colorProperty));
	}
	
	/**
	 * The first toggle whose user data equals userData is selected; no match leaves the selection
	 * unchanged. userData must not be null.
	 */
	public static void selectToggle(ToggleGroup toggleGroup, Object userData) {
			for (Toggle toggle : toggleGroup.getToggles()) {
					if (userData.equals(toggle.getUserData())) {
							toggleGroup.selectToggle(toggle);
							break;
					}
			}
	}
	
	/**
	 * Only tooltips attached when this runs get the 400 ms show delay.
	 */
	public static void configureTooltips(Parent parent) {
		newRecursiveChildrenStream(parent, Control.class)
				.filter(c -> c.getTooltip() != null)
				.forEach(c -> configureTooltip(c.getTooltip()));
	}

	public static Tooltip configureTooltip(Tooltip tooltip) {
		tooltip.setShowDelay(Duration.millis(400));
		return tooltip;
	}
	
	public static Units toPrintUnit(Unit unit) {
		if (Unit.MM.equals(unit)) {
			return Units.MM;
		}
		if (Unit.IN.equals(unit)) {
			return Units.INCH;
		}
		// Only millimetres and inches map to print units; any other unit, or null, throws.
		throw new IllegalArgumentException("Not a valid print unit: " + unit);
	}
	
	public static void configureAsTextTouchInput(TextInputControl control) {
		// The virtual keyboard reads "vkType" as the ordinal of an FXVK.Type; this internal
		// com.sun API is why the class suppresses "restriction" warnings.
		control.getProperties().put("vkType", FXVK.Type.TEXT.ordinal());
	}
	
	public static void configureAsNumericTouchInput(TextInputControl control) {
		control.getProperties().put("vkType", FXVK.Type.NUMERIC.ordinal());
	}
	
	public static void configureAsEmailTouchInput(TextInputControl control) {
		control.getProperties().put("vkType", FXVK.Type.EMAIL.ordinal());
	}
	
	public static void setBold(Node node) {
	    if (SystemUtils.IS_OS_MAC) {
	        // macOS uses a dedicated style class instead of the font weight
	        node.getStyleClass().add("bold_mac");
	    } else {
	        // Replaces any inline style already on the node.
	        node.setStyle("-fx-font-weight: bold");
	    }
	}
	
}
