/*
 * Shared JavaFX helpers for window placement, FXML loading with a translation bundle that never
 * fails, link-aware and placeholder text building, alerts, SVG icons rendered through AWT, and
 * bindings that flip a button between two states. Icons are rendered once in the static
 * initializer into public Image fields, and the colors and date formats are also fixed at class
 * load. createTextNodes feeds showAlert, center positions dialogs for showAlert, and loadComponent
 * depends on FailSafeResourceBundle so that missing translation keys fall back to the key text
 * instead of throwing.
 */
package com.pelviria.roastingintelligence.ui;

import com.pelviria.util.model.Unit;
import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGException;
import com.kitfox.svg.SVGUniverse;
import com.sun.javafx.print.Units;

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
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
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

public final class JavaFxUtil {
	
	private static final Log log = LogFactory.getLog(JavaFxUtil.class);

	/**
	 * Matches http, https or mailto links up to the next whitespace, but the last character may
	 * not be a period, exclamation or question mark, so a sentence-ending period after a link
	 * stays in the following plain text.
	 */
	private static final String LINK_PATTERN = "(?:https?://|mailto:)\\S+[^\\s\\.!?]";

	/**
	 * Volatile so that a value set on one thread is seen by readers on another without extra
	 * locking.
	 */
	private static volatile boolean touchScreenDetected;

	public static final URL FONT_MONOSPACE_URL = JavaFxUtil.class.getResource("/fonts/NotoMono-Regular.ttf");

	public static final double ALERT_MIN_WIDTH = 300d;

	public static final Color BLUE = Color.rgb(51, 102, 204);
	public static final Color RED = Color.rgb(220, 57, 18);
	public static final Color ORANGE = Color.rgb(255, 153, 0);
	public static final Color GREEN = Color.rgb(16, 150, 24);
	public static final Color PURPLE = Color.rgb(153, 0, 153);
	/**
	 * Ten colors in a fixed order, with the five named colors first.
	 */
	public static final Color[] COLORS = new Color[] {
			BLUE, RED, ORANGE, GREEN, PURPLE,
			Color.rgb(0, 153, 198), Color.rgb(221, 68, 119), Color.rgb(102, 170, 0),
			Color.rgb(184, 46, 46), Color.rgb(49, 99, 149)
	};


	public static final Color INFO_BACKGROUND = Color.rgb(219, 239, 245);
	public static final Color INFO_FOREGROUND = Color.rgb(109, 192, 213);
	public static final Color WARNING_BACKGROUND = Color.rgb(253, 233, 200);
	public static final Color WARNING_FOREGROUND = Color.rgb(245, 166, 23);
	public static final Color ERROR_BACKGROUND = Color.rgb(243, 192, 198);
	public static final Color ERROR_FOREGROUND = Color.rgb(208, 2, 27);

	/**
	 * All three formats use SHORT style and the default locale as it is when the class
	 * initializes; a later locale change does not affect them.
	 */
	private static DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	private static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	private static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);


	/**
	 * Always left-to-right; no locale or setting is consulted.
	 */
	public static NodeOrientation getNodeOrientation() {
		return NodeOrientation.LEFT_TO_RIGHT;
	}

	public static boolean isTouchScreenDetected() {
		return touchScreenDetected;
	}

	public static void setTouchScreenDetected(boolean touchScreenDetected) {
		JavaFxUtil.touchScreenDetected = touchScreenDetected;
	}

	public static ColumnConstraints newColumnConstraints(Priority priority) {
		ColumnConstraints cc = new ColumnConstraints();
		cc.setHgrow(priority);
		return cc;
	}

	/**
	 * Returns the bounds of the screen on which the given stage is located.
	 */
	public static Rectangle2D getScreenBounds(Stage stage) {
		// Picks the screen whose full bounds contain the stage's top-left corner, but returns that
		// screen's visual bounds, which exclude areas such as taskbars; a null stage, or a corner
		// lying on no screen, falls back to the primary screen.
		Rectangle2D screenBounds = null;
		if (stage != null) {
			for (Screen screen : Screen.getScreens()) {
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

	/**
	 * The minimum coordinates are truncated to int, and the compound += also truncates the sum, so
	 * the result is whole pixels; e.g. minX 100, width 800 and stage width 300 give x = 100 + 400
	 * - 150 = 350.
	 */
	public static Point2D getCenteredPosition(Stage stage, Rectangle2D containerBounds) {
		int x = (int) containerBounds.getMinX();
		int y = (int) containerBounds.getMinY();
		x += containerBounds.getWidth() / 2d - stage.getWidth() / 2d;
		y += containerBounds.getHeight() / 2d - stage.getHeight() / 2d;
		return new Point2D(x, y);
	}

	public static Point2D getScreenPosition(Stage stage, Stage parentStage) {
		// With a parent, the stage is centered over the parent's full window rectangle; without
		// one, it is centered on the visual bounds of the screen it currently sits on.
		if (parentStage != null) {
			return getCenteredPosition(stage, new Rectangle2D(parentStage.getX(), parentStage.getY(),
					parentStage.getWidth(), parentStage.getHeight()));
		} else {
			return getCenteredPosition(stage, getScreenBounds(stage));
		}
	}

	public static String colorToHexString(Color color) {
		// Drops the low 8 bits of the color's hash with an unsigned shift and left-pads the hex to
		// six digits, so the result always has at least six characters; bindStyleToColor puts it
		// after a '#'.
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

	/**
	 * Loads the fxml for the given component. The assumption is that
	 * component containing class and the fxml file have the same name
	 * and are placed at the same position in the classpath. If the component
	 * class does not match exactly with the fxml file, the next superclass needs
	 * to match exactly so that fxml resource can be located.
	 *
	 * @param component the component that is used as root and controller of the fxml
	 *
	 * @throws RuntimeException if the fxml file could not be loaded successfully
	 */
	public static void loadComponent(Object component) {
		// Walks up the class hierarchy, trying ClassName.fxml next to each class, until a resource
		// is found, so subclasses without their own fxml reuse the nearest ancestor's file.
		Class<? extends Object> componentClass = component.getClass();
		URL fxmlResource = null;
		do {
			String template = componentClass.getSimpleName() + ".fxml";
			fxmlResource = componentClass.getResource(template);
			componentClass = componentClass.getSuperclass();
		} while (fxmlResource == null);
		// The fail-safe bundle makes %key lookups in the fxml resolve to the key itself instead of
		// throwing when a translation is missing.
		FXMLLoader fxmlLoader = new FXMLLoader(fxmlResource, new FailSafeResourceBundle(Messages.getBundle()));
		// The component is both root and controller, so the fxml must use fx:root and its fx:id
		// fields and handlers are injected into the component itself.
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
		// Starts at the leaf's parent, so the leaf itself is never returned even if it matches;
		// returns the nearest matching ancestor, or null when none matches.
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
		// Depth-first pre-order: each matching node comes before its own descendants. Non-matching
		// parents are still descended into, the root itself is never included, and a null nodeType
		// matches every node.
		Stream<T> recursiveStream = rootNode.getChildrenUnmodifiable().stream().flatMap(c -> {
			if (c instanceof Parent) {
				Stream<T> childrenStream = newRecursiveChildrenStream((Parent) c, nodeType);
				if (nodeType == null || nodeType.isAssignableFrom(c.getClass())) {
					return Stream.concat(Stream.of((T) c), childrenStream);
				} else {
					return childrenStream;
				}
			} else {
				if (nodeType == null || nodeType.isAssignableFrom(c.getClass())) {
					return Stream.of((T) c);
				} else {
					return Stream.empty();
				}
			}
		});
		return recursiveStream;
	}

	public static Stream<Node> newRecursiveChildrenStream(Parent rootNode) {
		return newRecursiveChildrenStream(rootNode, null);
	}

	public static void reverseButtonBars(Parent rootNode) {
		// On operating systems other than Windows, the method returns without changing anything.
		if (!SystemUtils.IS_OS_WINDOWS) {
			return;
		}
		// Reverses the child order of every node styled button-bar--reversable, which lookupAll
		// may also return for the root itself; each match must be a Pane or the cast fails.
		rootNode.lookupAll(".button-bar--reversable").forEach(n -> {
			Pane buttonBar = (Pane) n;
			ArrayList<Node> buttons = new ArrayList<>(buttonBar.getChildren());
			Collections.reverse(buttons);
			buttonBar.getChildren().setAll(buttons);
		});
	}

	public static Collection<Node> createTextNodes(String text) {
		// index marks the end of the previous link, so the plain text between links becomes its
		// own Text node.
		int index = 0;
		final Collection<Node> nodes = new ArrayList<>();
		Matcher matcher = Pattern.compile(LINK_PATTERN).matcher(text);
		while (matcher.find()) {
			nodes.add(new Text(text.substring(index, matcher.start())));
			final String link = matcher.group();
			String linkText = link;
			if (link.startsWith("mailto:")) {
				// Strips the 7-character "mailto:" prefix and any query part; e.g. a link whose
				// '?' sits at index 20 shows characters 7 to 19, and a link without '?' shows
				// everything after the prefix.
				linkText = (link.indexOf("?") > 7) ? link.substring(7, link.indexOf("?")) : link.substring(7);
			}
			Hyperlink hyperlink = new Hyperlink(linkText);
			if (link.startsWith("mailto:")) {
				hyperlink.setOnAction(e -> {
					// Desktop is an AWT API, so the mail client is opened on the AWT event queue
					// rather than the JavaFX thread; failures are only logged.
					EventQueue.invokeLater(() -> {
						try {
							Desktop.getDesktop().mail(new URI(link));
						} catch (Exception ex) {
							log.error("Error opening mail client", ex);
						}
					});
				});
			} else {
				hyperlink.setOnAction(e -> {
					RoastingIntelligenceApp.showDocument(link);
				});
			}
			nodes.add(hyperlink);
			index = matcher.end();
		}
		// Trailing text after the last link is added; an empty input yields an empty collection.
		if (index < text.length()) {
			nodes.add(new Text(text.substring(index)));
		}
		return nodes;
	}

	public static Collection<Node> createFormattedTextNodes(String text, Node... nodes) {
		final Collection<Node> formattedNodes = new ArrayList<>();
		StringBuffer buffer = new StringBuffer();
		// Placeholders are single digits, {0} to {9}; e.g. "Press {0} now" yields Label "Press ",
		// nodes[0], Label " now". An index beyond the varargs array throws
		// ArrayIndexOutOfBoundsException.
		Matcher matcher = Pattern.compile("\\{(\\d)\\}").matcher(text);
		while (matcher.find()) {
			// appendReplacement appends to the buffer, so it is cleared first to hold only the
			// text between the previous placeholder and this one.
			buffer.setLength(0);
			matcher.appendReplacement(buffer, "");
			if (buffer.length() > 0) {
				formattedNodes.add(new Label(buffer.toString()));
			}
			// The same node may be referenced twice, but a scene graph node can have only one
			// parent, so repeated indices place a single node.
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
		// The owner must be set before the dialog is shown, since initOwner fails once the dialog
		// window is visible.
		dialog.initOwner(stage);
		Window window = dialog.getDialogPane().getScene().getWindow();
		// The position is applied on WINDOW_SHOWN because the dialog's width and height are only
		// known after layout; it is centered on the stage's window rectangle, not on the screen.
		window.addEventFilter(WindowEvent.WINDOW_SHOWN, e -> {
			dialog.setX(stage.getX() + stage.getWidth() / 2d - dialog.getWidth() / 2d);
			dialog.setY(stage.getY() + stage.getHeight() / 2d - dialog.getHeight() / 2d);
		});
		return dialog;
	}

	public static void showAlert(Alert.AlertType type, Stage stage, String title, String contentText) {
		Alert alert = new Alert(type);
		// Negative infinity is the JavaFX USE_PREF_SIZE value, so the pane never shrinks below its
		// preferred height and long text is not cut off.
		alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
		alert.setTitle(title);
		alert.setHeaderText(null);
		alert.getDialogPane().setContent(new TextFlow(
				JavaFxUtil.createTextNodes(contentText).toArray(new Node[] {})));
		if (stage != null) {
			// The width cap is 800 or half the owner's width, whichever is larger; e.g. a
			// 2000-pixel stage allows 1000.
			alert.getDialogPane().setMaxWidth(Math.max(800d, stage.getWidth() / 2d));
			JavaFxUtil.center(stage, alert).showAndWait();
		} else {
			alert.getDialogPane().setMaxWidth(800d);
			alert.showAndWait();
		}
	}

	public static void showSetupAlert(Stage stage,
			Class<? extends MeasurementSourceFactory> sourceFactoryClass, Exception ex) {
		// The factory's simple class name is itself passed through translation before being
		// inserted into the message.
		showAlert(Alert.AlertType.ERROR, stage, Messages.m_("Error setting up measurement source"),
				Messages.m_("Error setting up measurement source: {0}", Messages.m_(sourceFactoryClass.getSimpleName()))
				+ "\n\n" + ex);
	}

	/**
	 * Chosen over the generic Exception overload only when the caller's static type is
	 * UnknownHostException, since Java resolves overloads at compile time.
	 */
	public static void showSetupAlert(Stage stage,
			Class<? extends MeasurementSourceFactory> sourceFactoryClass, UnknownHostException ex) {
		showAlert(Alert.AlertType.ERROR, stage, Messages.m_("Unknown host!"),
				Messages.m_("Error setting up measurement source: {0}", Messages.m_(sourceFactoryClass.getSimpleName()))
				+ "\n\n" + Messages.m_("Unknown host: {0}", ex.getLocalizedMessage()));
	}

	public static void showSetupAlert(Stage stage, LinkageError e) {
		showAlert(Alert.AlertType.ERROR, stage, Messages.m_("Error loading native library!"),
				e.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
	}

	public static void setWindowMinWidth(Window window, double minWidth) {
		// Only Stage exposes min and max sizes; for any other Window type these setters do
		// nothing.
		if (window instanceof Stage) {
			((Stage) window).setMinWidth(minWidth);
		}
	}

	public static void setWindowMinHeight(Window window, double minHeight) {
		if (window instanceof Stage) {
			((Stage) window).setMinHeight(minHeight);
		}
	}

	public static void setWindowMaxHeight(Window window, double maxHeight) {
		if (window instanceof Stage) {
			((Stage) window).setMaxHeight(maxHeight);
		}
	}

	public static void setIcons(Stage stage) {
		// Three icon sizes are added so that the platform can pick the best fit for title bars and
		// task switchers.
		stage.getIcons().add(new Image(JavaFxUtil.class.getResourceAsStream("/images/pelviria16x16.png")));
		stage.getIcons().add(new Image(JavaFxUtil.class.getResourceAsStream("/images/pelviria32x32.png")));
		stage.getIcons().add(new Image(JavaFxUtil.class.getResourceAsStream("/images/pelviria64x64.png")));
	}

	public static void setTextColor(Node node, Color color) {
		// Keeps the six characters after the first two of the color's string form, which drops the
		// 0x prefix and the trailing opacity, so any transparency is ignored.
		String colorString = "#" + color.toString().substring(2, 8);
		node.setStyle("-fx-text-fill: " + colorString);
	}

	/**
	 * Replaces the node's whole inline style, so a color set earlier by setTextColor is lost, and
	 * the reverse is also true.
	 */
	public static void setBorder(Node node) {
		node.setStyle("-fx-border-style: solid; -fx-border-width: 1px; -fx-border-radius: 1px;"
				+ "-fx-border-color: -fx-color-primary;");
	}

	private static AffineTransform createAffineTransform(int srcWidth, int srcHeight, int destWidth, int destHeight) {
		double scaleX = (double) destWidth / (double) srcWidth;
		double scaleY = (double) destHeight / (double) srcHeight;
		// Uses the smaller of the two ratios so that the aspect ratio is kept; e.g. a 24x24 source
		// into 14x12 scales by 0.5 to 12x12, leaving the rest of the image transparent.
		double scale = Math.min(scaleX, scaleY);
		return AffineTransform.getScaleInstance(scale, scale);
	}

	public static Image loadSvgAsJavaFxImage(String svgPath, Reader svgReader, int width, int height) throws SVGException {
		// A fresh universe per call, cleared after rendering, so diagrams loaded under the same
		// path do not collide or linger.
		SVGUniverse svgUniverse = new SVGUniverse();
		URI svgUri = svgUniverse.loadSVG(svgReader, svgPath);
		SVGDiagram svgDiagram = svgUniverse.getDiagram(svgUri);
		svgDiagram.setIgnoringClipHeuristic(true);
		// ARGB keeps the transparent background through the conversion to a JavaFX WritableImage.
		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = bufferedImage.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The diagram's size is truncated to int before the scale is computed.
		g2d.transform(createAffineTransform((int) svgDiagram.getWidth(), (int) svgDiagram.getHeight(), width, height));
		svgDiagram.render(g2d);
		g2d.dispose();
		svgUniverse.clear();
		WritableImage fxImage = new WritableImage(width, height);
		SwingFXUtils.toFXImage(bufferedImage, fxImage);
		return fxImage;
	}

	public static Image loadSvgAsJavaFxImage(String svgPath, int width, int height) throws IOException, SVGException {
		// A missing resource gives a null stream, which makes the InputStreamReader constructor
		// throw before any rendering happens.
		try (InputStream inputStream = JavaFxUtil.class.getResourceAsStream(svgPath);
				Reader reader = new InputStreamReader(inputStream, "UTF-8")) {
			return loadSvgAsJavaFxImage(svgPath, reader, width, height);
		}
	}

	public static Image loadSvgAsJavaFxImage(String svgPath, int width, int height, String hexColor) throws IOException, SVGException {
		String svgXml;
		try (InputStream inputStream = JavaFxUtil.class.getResourceAsStream(svgPath)) {
			svgXml = IOUtils.toString(inputStream, "UTF-8");
		}
		// Adds a fill style to the root element only when the file starts with <svg id="...">
		// followed by a space; otherwise the text is unchanged and the icon keeps its own colors.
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

	static {
		// One try covers every icon, so the first failure stops the remaining assignments and
		// leaves those fields null; the error only goes to standard error, so class loading still
		// succeeds.
		try {
			ICON_BETWEEN_BATCH_CHART = loadSvgAsJavaFxImage("/images/bbp-chart.svg", 150, 150);

			ICON_BULB = loadSvgAsJavaFxImage("/images/bulb.svg", 50, 50);

			ICON_CHECK = loadSvgAsJavaFxImage("/images/check.svg", 14, 12);

			ICON_CHECK_GREEN = loadSvgAsJavaFxImage("/images/check.svg", 14, 12, "#65b042");

			ICON_CHECK_WHITE = loadSvgAsJavaFxImage("/images/check.svg", 14, 12, "#ffffff");

			ICON_CLOSE = loadSvgAsJavaFxImage("/images/close.svg", 12, 12);

			ICON_CLOSE_GREY = loadSvgAsJavaFxImage("/images/close.svg", 12, 12, "#6e8595");

			ICON_CLOSE_RED = loadSvgAsJavaFxImage("/images/close.svg", 12, 12, "#d3172d");

			ICON_DELETE = loadSvgAsJavaFxImage("/images/delete.svg", 13, 17);

			ICON_DESCRIPTORS = loadSvgAsJavaFxImage("/images/descriptors.svg", 18, 18);

			ICON_EDIT = loadSvgAsJavaFxImage("/images/edit.svg", 16, 16);

			ICON_FORCE_START = loadSvgAsJavaFxImage("/images/force-start.svg", 12, 15, "#ffffff");

			ICON_INFO = loadSvgAsJavaFxImage("/images/info.svg", 18, 18);

			ICON_MOISTURE = loadSvgAsJavaFxImage("/images/moisture.svg", 11, 14);

			ICON_PROFILE = loadSvgAsJavaFxImage("/images/profile.svg", 23, 15);

			ICON_REPLAY = loadSvgAsJavaFxImage("/images/replay.svg", 27, 27, "#ffffff");

			ICON_REPLAY_GREEN = loadSvgAsJavaFxImage("/images/replay.svg", 27, 27, "#65b042");

			ICON_REPLAY_LIGHTGREY = loadSvgAsJavaFxImage("/images/replay.svg", 27, 27, "#c6d3d8");

			ICON_SPINNER = loadSvgAsJavaFxImage("/images/spinner.svg", 15, 15, "#ffffff");

			ICON_START = loadSvgAsJavaFxImage("/images/start.svg", 12, 15);

			ICON_START_WHITE = loadSvgAsJavaFxImage("/images/start.svg", 12, 15, "#ffffff");

			ICON_STOP = loadSvgAsJavaFxImage("/images/stop.svg", 15, 14, "#ffffff");

			ICON_SWITCH = loadSvgAsJavaFxImage("/images/switch.svg", 18, 17);

			ICON_SYNC = loadSvgAsJavaFxImage("/images/sync.svg", 16, 16);

			ICON_SYNC_WHITE = loadSvgAsJavaFxImage("/images/sync.svg", 16, 16, "#ffffff");

			ICON_VALUES = loadSvgAsJavaFxImage("/images/values.svg", 17, 15);

			ICON_WATERACTIVITY = loadSvgAsJavaFxImage("/images/wateractivity.svg", 18, 17);

			ICON_WARNING_ORANGE = loadSvgAsJavaFxImage("/images/warning.svg", 18, 18, "#f5a623");

			ICON_SUCCESS_GREEN = loadSvgAsJavaFxImage("/images/success.svg", 18, 18, "#65b042");
		} catch (Exception ex) {
			System.err.println("Error loading SVG images");
			ex.printStackTrace();
		}
	}

	public static void bindButtonToBoolean(Button button, BooleanProperty visible, Image imageTrue, String textTrue,
			EventHandler<ActionEvent> actionTrue) {
		ImageView graphicTrue = new ImageView(imageTrue);
		// The button's current graphic, text and action are captured as the false state before
		// binding, because after binding they would reflect the bound values.
		bindButtonToBoolean(button, visible, graphicTrue, textTrue, actionTrue, button.getGraphic(), button.getText(),
				button.getOnAction());
		// The button is also hidden whenever the property is false, so the captured false state is
		// never visible.
		button.visibleProperty().bind(visible);
	}

	public static void bindButtonToBoolean(Button button, BooleanProperty visible, Image imageTrue, String textTrue,
			EventHandler<ActionEvent> actionTrue, Image imageFalse, String textFalse,
			EventHandler<ActionEvent> actionFalse) {
		ImageView graphicTrue = new ImageView(imageTrue);
		ImageView graphicFalse = new ImageView(imageFalse);
		bindButtonToBoolean(button, visible, graphicTrue, textTrue, actionTrue, graphicFalse, textFalse, actionFalse);
	}

	public static void bindButtonToBoolean(Button button, BooleanProperty visible, Node graphicTrue, String textTrue,
			EventHandler<ActionEvent> actionTrue, Node graphicFalse, String textFalse,
			EventHandler<ActionEvent> actionFalse) {
		// Each binding declares visible as its dependency, so graphic, text and action switch
		// together whenever the property changes; bound properties can no longer be set directly.
		button.graphicProperty().bind(Bindings.createObjectBinding(
				() -> visible.get() ? graphicTrue : graphicFalse, visible));
		button.textProperty().bind(Bindings.createStringBinding(
				() -> visible.get() ? textTrue : textFalse, visible));
		button.onActionProperty().bind(Bindings.createObjectBinding(
				() -> visible.get() ? actionTrue : actionFalse, visible));
	}

	public static Color convertAwtColor(java.awt.Color awtColor) {
		// AWT alpha 0 to 255 is mapped to JavaFX opacity 0 to 1; e.g. 128 gives about 0.502.
		return Color.rgb(awtColor.getRed(), awtColor.getGreen(), awtColor.getBlue(), awtColor.getAlpha() / 255d);
	}

	public static void bindStyleToColor(String style, StringProperty styleProperty, ObjectProperty<Color> colorProperty) {
		// Produces a style such as "-fx-background-color: #" followed by the hex from
		// colorToHexString, recomputed whenever the color property changes.
		styleProperty.bind(Bindings.createStringBinding(() -> String.format("%s: #%s",
				style, colorToHexString(colorProperty.get())), colorProperty));
	}

	public static void selectToggle(ToggleGroup toggleGroup, Object userData) {
		for (Toggle toggle : toggleGroup.getToggles()) {
			// userData is the receiver, so a null value throws; only the first equal toggle is
			// selected, and no match leaves the selection unchanged.
			if (userData.equals(toggle.getUserData())) {
				toggleGroup.selectToggle(toggle);
				break;
			}
		}
	}

	public static void configureTooltips(Parent parent) {
		// Visits every descendant Control below the parent, not the parent itself, and adjusts
		// only those that already have a tooltip.
		newRecursiveChildrenStream(parent, Control.class)
				.filter(c -> c.getTooltip() != null)
				.forEach(c -> configureTooltip(c.getTooltip()));
	}

	public static Tooltip configureTooltip(Tooltip tooltip) {
		tooltip.setShowDelay(Duration.millis(400));
		return tooltip;
	}

	public static Units toPrintUnit(Unit unit) {
		// Any unit other than MM or IN, including null, throws IllegalArgumentException.
		if (Unit.MM.equals(unit)) {
			return Units.MM;
		}
		if (Unit.IN.equals(unit)) {
			return Units.INCH;
		}
		throw new IllegalArgumentException("Not a valid print unit: " + unit);
	}

	/**
	 * Private constructor, so the class is only used through its static members.
	 */
	private JavaFxUtil() { }

	/**
	 * Wraps a real bundle so that lookups never throw for missing keys; instead the key itself is
	 * returned as the text.
	 */
	public static class FailSafeResourceBundle extends ResourceBundle {

		public FailSafeResourceBundle(ResourceBundle parent) {
			setParent(parent);
		}

		@Override
		protected Object handleGetObject(String key) {
			// Because this method never returns null, ResourceBundle.getObject never reaches its
			// missing-resource exception; each miss is logged as a warning and returns the key
			// unchanged.
			if (parent.containsKey(key)) {
				return parent.getObject(key);
			}
			log.warn(String.format("Missing translation for key \"%s\"", key));
			return key;
		}

		@Override
		public Enumeration<String> getKeys() {
			// Key enumeration comes from the wrapped bundle only, so missing keys are never listed
			// even though they resolve.
			return parent.getKeys();
		}

		@Override
		public boolean containsKey(String key) {
			// Always true, so any caller that checks for a key before fetching it proceeds and
			// gets either the translation or the key itself.
			return true;
		}
	}
}
