package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.text.DurationFormat;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * A printable roast label. The label has the positions A, B and C (one field each), D.1 to D.3 and
 * E.1 to E.3 (three fields side by side) and F, from top to bottom, plus an optional QR code at
 * the top or bottom that links to the roast online. Which field goes to which position is the
 * print label mapping of the preferences (position name to component id, see getComponents());
 * the reduced "CARD" style has only A, B and F. Sizes follow the font size of the scene root.
 */
public class RoastLabel extends VBox {

    /**
     * Position of the QR code on the label.
     */
    public enum QrCodePosition {
        TOP, BOTTOM, NONE
    }

    /**
     * Label style with the positions A, B and F only.
     */
    public static final String STYLE_CARD = "CARD";

    /**
     * Data key prefix of the QR code; the key is the prefix plus the QrCodePosition name and the
     * text is the encoded content.
     */
    public static final String QR_CODE_KEY = "QR.";

    /**
     * Position rows from top to bottom; a row with sub-positions (D.1 ...) has up to three fields.
     */
    private static final String[] ROWS = { "A", "B", "C", "D", "E", "F" };

    private static final int ROW_FIELDS = 3;

    private static final List<String> CARD_POSITIONS = Arrays.asList("A", "B", "F");

    private static final Map<String, RoastLabelComponent> COMPONENTS = new LinkedHashMap<>();

    static {
        addComponent("ID", (model, roast) -> roast.getLot().getIdTag());
        addComponent("Lot", (model, roast) -> roast.getLot().getName());
        addComponent("Profile", (model, roast) -> {
            Profile profile = model.getProfiles().get(roast.getProfile());
            return profile != null ? profile.getName() : null;
        });
        addComponent("Date", (model, roast) -> roast.getStartDate() != null
                ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(roast.getStartDate())
                : null);
        addComponent("Machine", (model, roast) -> {
            Machine machine = model.getMachines().get(roast.getMachine());
            return machine != null ? machine.getName() : null;
        });
        addComponent("Worker", (model, roast) -> roast.getWorker());
        addComponent("Duration", (model, roast) -> roast.getStartDate() != null && roast.getEndDate() != null
                ? DurationFormat.getDurationInstance().format(roast.getDuration())
                : null);
        addComponent("Start weight", (model, roast) -> formatMeasure(roast.getStartWeight()));
        addComponent("End weight", (model, roast) -> formatMeasure(roast.getEndWeight()));
        addComponent("Weight loss", (model, roast) -> {
            if (roast.getStartWeight() == null || roast.getEndWeight() == null) {
                return null;
            }
            // 0.15234 shows as "15.2%".
            NumberFormat percentFormat = NumberFormat.getPercentInstance();
            percentFormat.setMaximumFractionDigits(1);
            return percentFormat.format(roast.getWeightChange());
        });
        addComponent("Roast value", (model, roast) -> formatMeasure(roast.getMeasures().get("roastValue")));
        addComponent("Roast value 2", (model, roast) -> formatMeasure(roast.getMeasures().get("roastValue2")));
        addComponent("Ambient temp.", (model, roast) -> formatMeasure(roast.getMeasures().get("ambientTemperature")));
        addComponent("Source lots", (model, roast) -> {
            // One line per component lot of a blend: "PG-0001 Component #1: 4 kg".
            List<String> lines = new ArrayList<>();
            for (LotTransaction transaction : roast.getLot().getSources()) {
                Lot source = model.getLots().get(transaction.getLot());
                String name = source != null ? source.getIdTag() + " " + source.getName() : Messages.m_("n/a");
                lines.add(transaction.getWeight() != null ? name + ": " + formatMeasure(transaction.getWeight()) : name);
            }
            return lines.isEmpty() ? null : String.join("\n", lines);
        });
        addComponent("Notes", (model, roast) -> roast.getNotes());
    }

    private static void addComponent(String id, BiFunction<AppModel, Roast, String> textFunction) {
        COMPONENTS.put(id, new RoastLabelComponent(id, textFunction));
    }

    /**
     * Amount with up to two decimals and the translated unit, e.g. "5.5 kg"; null stays null.
     */
    private static String formatMeasure(Measure measure) {
        if (measure == null) {
            return null;
        }
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(2);
        return String.format("%s %s", numberFormat.format(measure.getAmount()), Messages.m_(measure.getUnit()));
    }

    /**
     * All fields a label can show, in the order the label editor lists them.
     */
    public static List<RoastLabelComponent> getComponents() {
        return Collections.unmodifiableList(new ArrayList<>(COMPONENTS.values()));
    }

    /**
     * Collects the label data of a roast by the print preferences of the model: mapped position
     * to caption and text, for every mapped field that has a text, plus the QR code entry unless
     * the position is NONE. The QR code links to the roast online (/r/roast/lot id).
     */
    public static Map<String, RoastLabelData> toData(AppModel model, Roast roast) {
        Preferences preferences = model.getPreferences();
        boolean card = STYLE_CARD.equals(preferences.getPrintLabelStyle());

        Map<String, RoastLabelData> data = new LinkedHashMap<>();
        for (Map.Entry<String, String> mapping : preferences.getPrintLabelMapping().entrySet()) {
            if (card && !CARD_POSITIONS.contains(mapping.getKey())) {
                continue;
            }
            RoastLabelComponent component = COMPONENTS.get(mapping.getValue());
            if (component != null) {
                String text = component.getText(model, roast);
                if (text != null && !text.isEmpty()) {
                    data.put(mapping.getKey(), new RoastLabelData(Messages.m_(component.getId()), text));
                }
            }
        }

        QrCodePosition qrCodePosition = preferences.getPrintQrCodePosition();
        if (qrCodePosition != null && qrCodePosition != QrCodePosition.NONE) {
            String uri = model.getUri().resolve(String.format("/r/roast/%s", roast.getLot().getId())).toString();
            data.put(QR_CODE_KEY + qrCodePosition.name(), new RoastLabelData(null, uri));
        }
        return data;
    }

    private final Map<String, RoastLabelData> data;

    public RoastLabel(Map<String, RoastLabelData> data, QrCodeRenderer qrCodeRenderer) {
        this.data = data;

        getStyleClass().add("roast-label");
        setSpacing(2);
        setPadding(new Insets(4));
        setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));
        setBorder(new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, new CornerRadii(6),
                new BorderWidths(1))));

        addQrCode(QrCodePosition.TOP, qrCodeRenderer);

        for (String row : ROWS) {
            if (data.containsKey(row)) {
                getChildren().add(createField(data.get(row), "A".equals(row)));
            } else {
                HBox fields = new HBox(4);
                for (int i = 1; i <= ROW_FIELDS; i++) {
                    RoastLabelData fieldData = data.get(row + "." + i);
                    if (fieldData != null) {
                        VBox field = createField(fieldData, false);
                        // Fields of a row share its width equally.
                        field.setPrefWidth(0);
                        field.setMaxWidth(Double.MAX_VALUE);
                        HBox.setHgrow(field, Priority.ALWAYS);
                        fields.getChildren().add(field);
                    }
                }
                if (!fields.getChildren().isEmpty()) {
                    getChildren().add(fields);
                }
            }
        }

        // Pushes a bottom QR code to the lower edge of the label.
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        getChildren().add(spacer);

        addQrCode(QrCodePosition.BOTTOM, qrCodeRenderer);
    }

    public Map<String, RoastLabelData> getData() {
        return data;
    }

    private void addQrCode(QrCodePosition position, QrCodeRenderer qrCodeRenderer) {
        RoastLabelData qrCodeData = data.get(QR_CODE_KEY + position.name());
        if (qrCodeData == null) {
            return;
        }
        ImageView qrCode = new ImageView(qrCodeRenderer.render(qrCodeData.getText()));
        qrCode.getStyleClass().add("roast-label__qr-code");
        qrCode.setPreserveRatio(true);
        qrCode.setSmooth(false);
        qrCode.fitWidthProperty().bind(widthProperty().multiply(qrCodeRenderer.getRelativeSize()));
        HBox box = new HBox(qrCode);
        box.setAlignment(Pos.CENTER);
        getChildren().add(box);
    }

    /**
     * Caption above the text; the headline text (position A) is twice as large and bold.
     */
    private VBox createField(RoastLabelData fieldData, boolean headline) {
        Label caption = new Label(fieldData.getLabel());
        caption.getStyleClass().add("roast-label__caption");
        caption.setStyle("-fx-font-size: 0.7em; -fx-text-fill: dimgray;");

        Label text = new Label(fieldData.getText());
        text.getStyleClass().add("roast-label__text");
        text.setWrapText(true);
        text.setMinHeight(Region.USE_PREF_SIZE);
        if (headline) {
            text.setStyle("-fx-font-size: 2em; -fx-font-weight: bold; -fx-text-fill: black;");
        } else {
            text.setStyle("-fx-text-fill: black;");
        }

        VBox field = new VBox(caption, text);
        field.getStyleClass().add("roast-label__field");
        return field;
    }

    /**
     * Caption and text of one label field.
     */
    public static class RoastLabelData {

        private final String label;

        private final String text;

        public RoastLabelData(String label, String text) {
            this.label = label;
            this.text = text;
        }

        public String getLabel() {
            return label;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return label + ": " + text;
        }
    }

    /**
     * A field a label can show. The id is an untranslated message key ("Start weight"), used as
     * caption and in the print label mapping.
     */
    public static class RoastLabelComponent {

        private final String id;

        private final BiFunction<AppModel, Roast, String> textFunction;

        private RoastLabelComponent(String id, BiFunction<AppModel, Roast, String> textFunction) {
            this.id = id;
            this.textFunction = textFunction;
        }

        public String getId() {
            return id;
        }

        /**
         * The field text for the roast, or null when the roast has no such value.
         */
        public String getText(AppModel model, Roast roast) {
            return textFunction.apply(model, roast);
        }
    }

}
