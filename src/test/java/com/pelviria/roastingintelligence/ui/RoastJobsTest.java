/*
 * Runs the roast workflow as four ordered tests that share one logged-in fixture, so each starts
 * from the state the previous one left. First, a profile with one lot cleared must keep Start
 * disabled and leave no model. Next, choosing the first scheduled production must fill two lots
 * and a 12 kg weight. Then starting, marking events by keys, editing a note, stopping and saving
 * must yield one uploaded file. Last, a force start followed by an abort must leave that file
 * count at one.
 */
package com.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.io.File;
import java.util.Map;

import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;

/** Choosing the production, starting, marking, stopping, finishing and uploading a roast, in one program run. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RoastJobsTest {

    static AppFixture app;

    @BeforeAll
    static void start() throws Exception {
        // Created once for the class; the later tests rely on what earlier ones did, which is why
        // the order annotations matter.
        app = AppFixture.startLoggedIn(Map.of());
    }

    private RoastingModel model() {
        // Read from a private field; null while no roast is in progress, as the first and last
        // tests assert.
        return (RoastingModel) app.field("roastingModel");
    }

    private String primaryText() throws Exception {
        return app.fx(() -> app.mainPanel.getPrimaryButton().getText());
    }

    @Test
    @Order(1)
    void aProfileWithAMissingLotIsRefused() throws Exception {
        app.fx(() -> {
            // The first profile has two components, which the wait below checks.
            app.mainPanel.getProfileSelect().getSelectionModel().select(0);
            return null;
        });
        app.waitFor(() -> app.mainPanel.getLotComponents().size() == 2, 10);
        // clicking into the profile search and leaving it without a choice keeps the profile
        Object profile = app.fx(() -> app.mainPanel.getProfileSelect().getValue());
        app.fx(() -> {
            // Focusing the editor clears the value, and moving focus away must restore the same
            // object, which the identity comparison checks.
            app.mainPanel.getProfileSelect().getEditor().requestFocus();
            return null;
        });
        app.waitFor(() -> app.mainPanel.getProfileSelect().getValue() == null, 10);
        app.fx(() -> {
            app.mainPanel.getProductionList().requestFocus();
            return null;
        });
        app.waitFor(() -> app.mainPanel.getProfileSelect().getValue() == profile, 10);
        app.fx(() -> {
            // The first ComboBox in the start panel other than the profile select is taken as a
            // lot choice and cleared.
            app.mainPanel.getStartPanel().getChildren().stream()
                    .filter(n -> n instanceof ComboBox && n != app.mainPanel.getProfileSelect())
                    .findFirst().ifPresent(n -> ((ComboBox<?>) n).setValue(null));
            return null;
        });
        // the start button is refused until every component has its lot
        assertTrue(app.fx(() -> app.mainPanel.getPrimaryButton().isDisabled()));
        // No model means no roast was started.
        assertNull(model());
    }

    @Test
    @Order(2)
    void theScheduleSetsLotsWorkerAndWeight() throws Exception {
        app.fx(() -> {
            // The first production item must be a Scheduled entry.
            app.mainPanel.getProductionList().getSelectionModel().select(0);
            return null;
        });
        app.waitFor(() -> app.mainPanel.getLotComponents().size() == 2, 10);
        assertTrue(app.fx(() -> app.mainPanel.getProductionList().getItems().get(0)) instanceof Scheduled);
        // This weight of 12 is the base for the two shares checked next.
        assertEquals(12.0, app.fx(() -> app.mainPanel.getStartWeight()));
        // the blend's shares: 60 % and 40 % of 12 kg
        assertEquals("[0.6, 0.4]", app.fx(() -> app.mainPanel.getLotComponents().values().stream()
                .map(p -> p.stripTrailingZeros().toPlainString()).toList().toString().replace("\"", "")));
    }

    @Test
    @Order(3)
    void startDetectEventsStopFinishAndUpload() throws Exception {
        app.fx(() -> {
            app.mainPanel.getPrimaryButton().fire();
            return null;
        });
        // the demo replay's drop in temperature is detected as the start
        app.waitFor(() -> model() != null && model().getStartDate() != null, 20);
        app.waitFor(() -> "Stop".equals(app.mainPanel.getPrimaryButton().getText()), 10);
        // Digits 3, 1 and 2 are sent with Control held; the assertion expects the events
        // colorChange, firstCrack and secondCrack in that order.
        for (KeyCode key : new KeyCode[] {KeyCode.DIGIT3, KeyCode.DIGIT1, KeyCode.DIGIT2}) {
            app.fx(() -> {
                app.stage.getScene().getRoot().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, true, false, false));
                return null;
            });
            Thread.sleep(1100);
        }
        assertEquals("[colorChange, firstCrack, secondCrack]",
                model().getComments().stream().map(RoastingComment::getEvent).toList().toString());

        // a note, edited and removed as the comments panel does
        RoastingComment note = new RoastingComment(model().getDuration(), null, "smoke");
        app.fx(() -> {
            model().addComment(note);
            // The object is changed first and the update announced after, the same way the
            // comments panel does it.
            note.setText("more smoke");
            model().fireCommentUpdated(note);
            return null;
        });
        assertTrue(model().getComments().stream().anyMatch(c -> "more smoke".equals(c.getText())));
        app.fx(() -> {
            model().removeComment(note);
            return null;
        });
        // After the removal, only the three key-marked events remain.
        assertEquals(3, model().getComments().size());

        // stop (a second click confirms), end weight, save
        Roast roast = app.stopAndSave("10.2");
        // proposed from the profile's weight change (-15 % of 12 kg)
        assertEquals(10.2, app.proposedEndWeight.getAmount(), 1e-9);
        assertEquals(10.2, roast.getEndWeight().getAmount());
        // The worker is expected to come from the scheduled production selected in the second
        // test.
        assertEquals("Anna", roast.getWorker());
        // uploaded: the file moved from the outbox to sent
        File data = app.dir.resolve("data").toFile();
        // sent must hold exactly one file whose name starts with eight digits and an underscore,
        // and outbox must be empty.
        app.waitFor(() -> new File(data, "sent").list((d, n) -> n.matches("\\d{8}_.*")).length == 1
                && new File(data, "outbox").list().length == 0, 20);
        // The saved roast then appears as a Roast item in the production list.
        assertTrue(app.fx(() -> app.mainPanel.getProductionList().getItems().stream().anyMatch(i -> i instanceof Roast)));
    }

    @Test
    @Order(4)
    void forceStartAndAbort() throws Exception {
        app.fx(() -> {
            // The profile is chosen with no production selected, so the first press shows "Force
            // start" instead of starting.
            app.mainPanel.getProfileSelect().getSelectionModel().select(0);
            app.mainPanel.getPrimaryButton().fire();
            return null;
        });
        assertEquals("Force start", primaryText());
        app.fx(() -> {
            app.mainPanel.getPrimaryButton().fire();
            return null;
        });
        app.waitFor(() -> model() != null && model().getStartDate() != null, 10);
        assertEquals("Stop", primaryText());
        // Fired off the current action, so closeAlert can answer the confirmation that contains
        // "abort this roast".
        AppFixture.later(() -> app.mainPanel.getSecondaryButton().fire());
        app.closeAlert("abort this roast");
        app.waitFor(() -> model() == null && "Start".equals(app.mainPanel.getPrimaryButton().getText()), 10);
        // Still one file in sent, the one from the third test, so the aborted roast added nothing.
        assertEquals(1, new File(app.dir.resolve("data").toFile(), "sent").list((d, n) -> n.matches("\\d{8}_.*")).length);
    }
}
