/*
 * Inline editor that lets the user change one roasting comment's time, temperature and text. init
 * fills the fields from a comment and an optional temperature. Pressing Enter in any field, or the
 * update button, runs updateComment, which writes the text into the comment and hands the comment
 * back to the owning list cell. A changed time takes priority over a changed temperature, and the
 * Commentable turns a changed temperature into a time.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.layout.CommentsPanel;
import com.pelviria.util.text.DurationFormat;

import java.text.Format;
import java.util.Locale;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.util.converter.FormatStringConverter;
import javafx.util.converter.NumberStringConverter;

import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Messages;

public class CommentEditor extends HBox {

    @FXML private TextField timeEditor;
    @FXML private TextField tempEditor;
    @FXML private TextField textEditor;
    @FXML private Label eventLabel;
    @FXML private Button updateButton;

    /**
     * The formatters hold the parsed field values. The time formatter reads and writes durations
     * through timeFormat, and the temperature formatter reads numbers in the default formatting
     * locale.
     */
    private final TextFormatter<Long> timeFormatter;
    private final TextFormatter<Number> tempFormatter;
    private final Format timeFormat = DurationFormat.getDurationInstance(true);

    private final CommentsPanel.CommentListCell listCell;
    private RoastingComment comment;
    private Measure temperature;

    private Commentable commentable;

    public CommentEditor(CommentsPanel.CommentListCell listCell, Commentable commentable) {
        this.listCell = listCell;
        this.commentable = commentable;
        JavaFxUtil.loadComponent(this);

        Locale locale = Locale.getDefault(Locale.Category.FORMAT);

        updateButton.setGraphic(new ImageView(JavaFxUtil.ICON_CHECK_WHITE));
        updateButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        timeFormatter = new TextFormatter<>(new FormatStringConverter<>(timeFormat));
        // USE_PREF_SIZE as the minimum width keeps the field from shrinking below its preferred
        // width.
        timeEditor.setMinWidth(Region.USE_PREF_SIZE);
        timeEditor.setTextFormatter(timeFormatter);

        tempFormatter = new TextFormatter<>(new NumberStringConverter(locale));
        // A hidden temperature field drops out of the layout.
        tempEditor.managedProperty().bind(tempEditor.visibleProperty());
        tempEditor.setMinWidth(Region.USE_PREF_SIZE);
        tempEditor.setTextFormatter(tempFormatter);

        eventLabel.setPrefWidth(Region.USE_PREF_SIZE);

        // All three fields share one Enter handler, so Enter in any of them saves the whole
        // comment.
        timeEditor.addEventHandler(KeyEvent.KEY_PRESSED, (e) -> updateCommentOnEnter(e));
        tempEditor.addEventHandler(KeyEvent.KEY_PRESSED, (e) -> updateCommentOnEnter(e));
        textEditor.addEventHandler(KeyEvent.KEY_PRESSED, (e) -> updateCommentOnEnter(e));
    }

    public void init(RoastingComment comment, Measure temperature) {
        this.comment = comment;
        this.temperature = temperature;

        timeFormatter.setValue(comment.getTime());
        // A missing temperature leaves the temperature field empty.
        tempFormatter.setValue(temperature != null ? temperature.getAmount() : null);
        textEditor.setText(comment.getText());

        // Without an event, the label keeps whatever text it already had.
        if (comment.getEvent() != null) {
            eventLabel.setText(Messages.m_(comment.getEvent()));
        }

        // focus text editor
        Platform.runLater(() -> {
            // runLater defers selection and focus until the current UI work has finished.
            textEditor.selectAll();
            textEditor.requestFocus();
        });
    }

    /**
     * The text is always written to the comment first, then exactly one list cell callback runs.
     */
    private void updateComment() {
        comment.setText(textEditor.getText());
        // A time that differs from the comment's time wins, even if the temperature was also
        // edited.
        if (timeFormatter.getValue() != null && !timeFormatter.getValue().equals(comment.getTime())) {
            listCell.updateCommentTime(timeFormatter.getValue(), comment);
        } else if (tempFormatter.getValue() != null && (temperature == null || tempFormatter.getValue().doubleValue() != displayedAmount(temperature))) {
            Long time = commentable.getTimeForTemp(comment.getTime(), tempFormatter.getValue().doubleValue());
            if (time != null) {
                listCell.updateCommentTime(time, comment);
            } else {
                listCell.commitEdit(comment);
            }
        } else {
            // Only the text may have changed here.
            listCell.updateComment(comment);
        }
    }

    /**
     * Round-trips the amount through the field's converter, so the comparison ignores digits the
     * field never showed. If the converter prints 201.4567 as 201.457, an untouched field parses
     * back to exactly this value.
     */
    private double displayedAmount(Measure measure) {
        return tempFormatter.getValueConverter()
                .fromString(tempFormatter.getValueConverter().toString(measure.getAmount())).doubleValue();
    }

    public void updateCommentOnEnter(KeyEvent e) {
        if (KeyCode.ENTER.equals(e.getCode())) {
            // Consumed so the Enter press goes no further than this editor.
            e.consume();
            // Committing moves the typed text into the formatters' values, which updateComment
            // reads. Without it, a just-typed time or temperature would be ignored.
            timeEditor.commitValue();
            tempEditor.commitValue();
            textEditor.commitValue();
            updateComment();
        }
    }

    /**
     * Update button handler wired in FXML. Unlike the Enter path, it does not call commitValue
     * itself.
     */
    @FXML
    public void updateCommentOnAction(ActionEvent e) {
        updateComment();
    }
}
