/*
 * Shows a channel's name, its current measure and an optional secondary measure in labels laid out
 * from FXML. After loading, initialize ties each unit label's font to its value label, makes
 * hidden parts give up their layout space, and shows "?" and "-" until values arrive. The setters
 * store each Measure and render it with one shared one-decimal format.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.util.model.Unit;

import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.util.Messages;

public class ChannelStatusLabel extends VBox implements Initializable {

    private static final Log log = LogFactory.getLog(ChannelStatusLabel.class);

    /**
     * The fonts are built once when the class loads, so they follow the default locale at that
     * time. Each size is a multiple of the default font size: a 12-point default gives 36, 32.4,
     * 24 and 20.4 points.
     */
    private static final Font FONT3EM = loadFont(Font.getDefault().getSize() * 3);
    private static final Font FONT2_7EM = loadFont(Font.getDefault().getSize() * 2.7);
    private static final Font FONT2EM = loadFont(Font.getDefault().getSize() * 2);
    private static final Font FONT1_7EM = loadFont(Font.getDefault().getSize() * 1.7);

    @FXML private Label nameLabel;
    @FXML private Label valueLabel;
    @FXML private Label unitLabel;
    @FXML private Label secondaryNameLabel;
    @FXML private Label secondaryValueLabel;
    @FXML private Label secondaryUnitLabel;
    @FXML private HBox secondaryBox;

    /**
     * The constructor pins this default-locale format to exactly one fraction digit, so 201.26
     * renders as 201.3 and 200 as 200.0.
     */
    private final NumberFormat format = NumberFormat.getInstance();
    private Measure value;
    private Measure secondaryValue;
    private final String nullString = "-";

    private Color color;

    /**
     * Uses a plain system font when the default language is Arabic, and otherwise reads the
     * bundled monospace font from a stream that is always closed. Any failure is logged and yields
     * null, so class loading does not fail.
     */
    private static Font loadFont(double size) {
        try {
            if (Defaults.LOCALE_ARABIC.getLanguage().equals(Locale.getDefault().getLanguage())) {
                return Font.font(size); // use system default fonts for Arabic language
            } else {
                try (InputStream in = JavaFxUtil.FONT_MONOSPACE_URL.openStream()) {
                    return Font.loadFont(in, size);
                }
            }
        } catch (Exception ex) {
            log.error("Error loading font " + JavaFxUtil.FONT_MONOSPACE_URL, ex);
            return null;
        }
    }

    /**
     * Creates a ChannelStatusLabel from fxml
     */
    public ChannelStatusLabel() {
        JavaFxUtil.loadComponent(this);
        // setupFonts touches the injected value labels, so it has to run after loadComponent.
        // Large fonts are the default.
        setupFonts(false);
        format.setMinimumFractionDigits(1);
        format.setMaximumFractionDigits(1);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Units share their value label's font, so later setupFonts calls resize the units too.
        unitLabel.fontProperty().bind(valueLabel.fontProperty());
        // Binding managed to visible makes a hidden label drop out of the layout instead of
        // leaving a gap.
        unitLabel.managedProperty().bind(unitLabel.visibleProperty());
        secondaryUnitLabel.fontProperty().bind(secondaryValueLabel.fontProperty());
        secondaryUnitLabel.managedProperty().bind(secondaryUnitLabel.visibleProperty());
        secondaryBox.managedProperty().bind(secondaryBox.visibleProperty());
        setName("?");
        setValue(null);
        // The row stays hidden until setSecondaryValue is first called.
        secondaryBox.setVisible(false);
    }

    /**
     * Can be called again to switch between large and small value fonts. Name labels keep their
     * FXML font.
     */
    public void setupFonts(boolean useSmallFonts) {
        valueLabel.setFont(useSmallFonts ? FONT2_7EM : FONT3EM);
        secondaryValueLabel.setFont(useSmallFonts ? FONT1_7EM : FONT2EM);
    }

    public String getName() {
        return nameLabel.getText();
    }

    public void setName(String name) {
        this.nameLabel.setText(name);
    }

    public Measure getValue() {
        return value;
    }

    public void setValue(Measure value) {
        this.value = value;

        if (value != null) {
            // A negative percentage shows the translated word "Auto" with no unit, so -1 %
            // displays as Auto.
            if (Unit.PERCENT.equals(value.getUnit()) && value.getAmount() < 0) {
                valueLabel.setText(Messages.m_("Auto"));
                unitLabel.setVisible(false);
            } else {
                String text = format.format(value.getAmount());
                String unitText = Messages.m_(value.getUnit());
                valueLabel.setText(text);
                // Example: a 7-character amount such as 1,234.5 plus a 2-character unit totals 9,
                // so the unit is hidden. 201.3 with the same unit totals 7 and stays visible.
                unitLabel.setText(Messages.m_(value.getUnit()));
                // hide unitLabel when value and unit together exceed 8 characters
                unitLabel.setVisible(text.length()+ unitText.length() <= 8);
            }
        } else {
            // With no measure the dash is shown and the unit is cleared but marked visible again,
            // undoing an earlier Auto or length hide.
            this.valueLabel.setText(nullString);
            unitLabel.setText(null);
            unitLabel.setVisible(true);
        }

    }

    public String getSecondaryName() {
        return secondaryNameLabel.getText();
    }

    public void setSecondaryName(String secondaryName) {
        this.secondaryNameLabel.setText(secondaryName);
    }

    public Measure getSecondaryValue() {
        return secondaryValue;
    }

    /**
     * Every call shows the secondary row, even for null, and nothing here hides it again. Unlike
     * setValue there is no Auto case and no length check.
     */
    public void setSecondaryValue(Measure value) {
        if (!secondaryBox.isVisible()) {
            secondaryBox.setVisible(true);
        }
        this.secondaryValue = value;
        if (value != null) {
            this.secondaryValueLabel.setText(format.format(value.getAmount()));
            this.secondaryUnitLabel.setText(Messages.m_(value.getUnit()));
        } else {
            this.secondaryValueLabel.setText(nullString);
            this.secondaryUnitLabel.setText(null);
        }
    }

    public Color getColor() { return color; }

    public void setColor(Color color) {
        this.color = color;
        JavaFxUtil.setTextColor(nameLabel, color);
        JavaFxUtil.setTextColor(valueLabel, color);
        JavaFxUtil.setTextColor(unitLabel, color);
        JavaFxUtil.setTextColor(secondaryNameLabel, color);
        JavaFxUtil.setTextColor(secondaryValueLabel, color);
        JavaFxUtil.setTextColor(secondaryUnitLabel, color);
    }
}
