/*
 * Renders one WorkerTask as a styled card in a grid layout. The constructor loads the layout
 * through JavaFxUtil.loadComponent and then configures the injected labels and menu button at
 * once, so that call must fill those fields. init(item) can run again on the same card: it first
 * clears the optional texts and state style classes, then fills them from the task. It picks the
 * schedule text by frequency, and the card and tag styles by missed, completed, overdue and
 * status. The menu button shows only while editable is true, and its action goes to the consumer
 * given at construction.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.pelviria.roastingintelligence.util.Messages.m_;
import static org.pelviria.roastingintelligence.util.Messages.p_;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Svgs;

import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.util.MeasureFormat;

public class TaskLabel extends GridPane {

    @FXML
    private Button menuButton;
    @FXML
    private Label missedLabel;
    @FXML
    private Label overdueLabel;
    @FXML
    private Label titleLabel;
    @FXML
    private Label dateLabel;
    @FXML
    private Label frequencyLabel;
    @FXML
    private Label overdueCountLabel;
    @FXML
    private Label assigneeLabel;
    @FXML
    private Label descriptionLabel;
    @FXML
    private Label commentLabel;
    @FXML
    private Label statusTag;
    /**
     * Only the constructor's binding reads this, to control the menu button's visibility.
     */
    private final BooleanProperty editable = new SimpleBooleanProperty();
    private final Consumer<ActionEvent> menuAction;

    private final MeasureFormat measureFormat = MeasureFormat.getInstance();

    public TaskLabel(Consumer<ActionEvent> menuAction) {
        JavaFxUtil.loadComponent(this);
        menuButton.setGraphic(Svgs.createSvgPath("M6 10C4.9 10 4 10.9 4 12C4 13.1 4.9 14 6 14C7.1 14 8 13.1 8 12C8 10.9 7.1 10 6 10ZM12 10C10.9 10 10 10.9 10 12C10 13.1 10.9 14 12 14C13.1 14 14 13.1 14 12C14 10.9 13.1 10 12 10ZM18 10C16.9 10 16 10.9 16 12C16 13.1 16.9 14 18 14C19.1 14 20 13.1 20 12C20 10.9 19.1 10 18 10Z"));
        menuButton.visibleProperty().bind(editable);

        missedLabel.setGraphic(new ImageView(JavaFxUtil.ICON_CLOSE_RED));
        overdueLabel.setGraphic(new ImageView(JavaFxUtil.ICON_WARNING_ORANGE));

        dateLabel.setGraphic(Svgs.createSvgPath("M17 5.77778V4H14V5.77778H10V4H7V5.77778H4V20H15L20 15.5556V5.77778H17ZM14 18.2222V14.6667H18L14 18.2222ZM18 12.8889H12V18.2222H6V9.33333H18V12.8889Z"));
        // Visibility follows a non-null text, so init hides the date, frequency and overdue count
        // by setting their text to null; an empty string would still show the label.
        dateLabel.visibleProperty().bind(dateLabel.textProperty().isNotNull());
        frequencyLabel.setGraphic(new ImageView(JavaFxUtil.ICON_SYNC));
        frequencyLabel.visibleProperty().bind(frequencyLabel.textProperty().isNotNull());
        overdueCountLabel.visibleProperty().bind(overdueCountLabel.textProperty().isNotNull());

        this.menuAction = menuAction;
    }

    public void init(WorkerTask item) {
        titleLabel.setText(item.getName());
        // Reset to null first so a value from a previously shown task cannot remain when the new
        // task's branch leaves that label unset.
        dateLabel.setText(null);
        frequencyLabel.setText(null);
        overdueCountLabel.setText(null);
        switch (item.getFrequency()) {
            case ROAST_VOLUME:
            case ROAST_DURATION:
                // Volume and duration thresholds are measures, so they are formatted with
                // MeasureFormat rather than as a count.
                frequencyLabel.setText(m_("After {0}", measureFormat.format(item.getProductionThreshold())));
                // A zero or absent due production value leaves the overdue count null and so
                // hidden; a negative amount is shown as its absolute value with a leading plus.
                if (item.getDueProductionValue() != null && item.getDueProductionValue().getAmount() != 0d) {
                    overdueCountLabel.setText(String.format("+%s", measureFormat.format(item.getDueProductionValue().abs())));
                }
                break;
            case ROAST_NUMBER:
                // The threshold amount is cut to an int for the plural form, so 5.0 gives "After 5
                // batches" and 2.7 would read as 2.
                frequencyLabel.setText(p_("After {0} batch", "After {0} batches", (int) item.getProductionThreshold().getAmount()));
                if (item.getDueProductionValue() != null && item.getDueProductionValue().getAmount() != 0d) {
                    overdueCountLabel.setText(p_("+{0} batch", "+{0} batches", (int) item.getDueProductionValue().abs().getAmount()));
                }
                break;
            default:
                // Frequencies not based on production show the due date instead; a missing due
                // date leaves the label hidden.
                dateLabel.setText(item.getDueDate() != null ? JavaFxUtil.formatDate(item.getDueDate()) : null);
                // One-time tasks get no frequency text; other frequencies use the constant's
                // string as the message key.
                if (item.getFrequency() != WorkerTask.TaskFrequency.ONE_TIME) {
                    frequencyLabel.setText(m_(item.getFrequency().toString()));
                }
                // Null overdue days hides the count; 3 days gives "+3 days" through the plural
                // form.
                overdueCountLabel.setText(item.getOverdueDays() != null ? p_("+{0} day", "+{0} days", item.getOverdueDays().intValue()) : null);
        }
        assigneeLabel.setText(item.getAssignedTo() != null ? item.getAssignedTo().getFullName() : m_("Anyone"));

        descriptionLabel.setText(item.getDetail());
        // The text is set even when blank, but the label shows only for non-blank content.
        descriptionLabel.setVisible(StringUtils.isNotBlank(item.getDetail()));
        commentLabel.setText(item.getComment());
        commentLabel.setVisible(StringUtils.isNotBlank(item.getComment()));

        // The missed marker and the status tag are never shown together.
        missedLabel.setVisible(item.isMissed());
        statusTag.setVisible(!item.isMissed());
        // The overdue icon depends only on overdue days, whichever frequency branch ran above.
        overdueLabel.setVisible(item.getOverdueDays() != null);

        // Removes every earlier state class so a reused card carries at most the one added below;
        // missed wins over completed, which wins over overdue.
        getStyleClass().removeIf((c) -> c.startsWith("task-label--"));
        if (item.isMissed()) {
            getStyleClass().add("task-label--missed");
        } else if (item.isCompleted()) {
            getStyleClass().add("task-label--completed");
        } else if (item.getOverdueDays() != null) {
            getStyleClass().add("task-label--overdue");
        }

        // The status constant's name serves as the message key for the tag text.
        statusTag.setText(m_(item.getStatus().name()));
        // Any status other than NOT_DONE or DONE ends with no tag class, because the old one is
        // removed here.
        statusTag.getStyleClass().removeIf((c) -> c.startsWith("tag--"));
        switch (item.getStatus()) {
            case NOT_DONE:
                statusTag.getStyleClass().add("tag--wontdo");
                break;
            case DONE:
                statusTag.getStyleClass().add("tag--done");
                break;
        }
    }

    public BooleanProperty editableProperty() {
        return editable;
    }

    public boolean isEditable() {
        return editable.get();
    }

    public void setEditable(boolean editable) {
        this.editable.set(editable);
    }

    @FXML
    protected void showMenu(ActionEvent e) {
        // Called from the layout's menu button action; passes the event unchanged to the consumer
        // given to the constructor.
        menuAction.accept(e);
    }
}
