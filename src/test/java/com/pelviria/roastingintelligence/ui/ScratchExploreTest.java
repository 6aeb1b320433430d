package com.pelviria.roastingintelligence.ui;

import java.util.Map;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import org.junit.jupiter.api.Test;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;

class ScratchExploreTest {
    static void shot(String name) throws Exception {
        new ProcessBuilder("import", "-window", "root", "/tmp/t4a/" + name + ".png").inheritIO().start().waitFor();
    }

    @Test
    void explore() throws Exception {
        AppFixture app = AppFixture.startLoggedIn(Map.of());
        app.fx(() -> { app.mainPanel.getProductionList().getSelectionModel().select(0); return null; });
        Thread.sleep(1500);
        shot("04-selected");
        app.fx(() -> { app.mainPanel.getPrimaryButton().fire(); return null; });
        Thread.sleep(4000);
        shot("05-started");
        System.out.println("PRIMARY " + app.fx(() -> app.mainPanel.getPrimaryButton().getText()));
        app.fx(() -> { app.stage.getScene().getRoot().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DIGIT1, false, true, false, false)); return null; });
        Thread.sleep(1000);
        shot("06-running");
        System.out.println("COMMENTS " + app.fx(() -> ((org.pelviria.roastingintelligence.RoastingModel) app.field("roastingModel")).getComments()));
        app.fx(() -> { app.mainPanel.getPrimaryButton().fire(); return null; });
        Thread.sleep(500);
        app.fx(() -> { app.mainPanel.getPrimaryButton().fire(); return null; });
        Thread.sleep(2000);
        shot("07-finish");
        System.out.println("PRIMARY " + app.fx(() -> app.mainPanel.getPrimaryButton().getText() + " disabled=" + app.mainPanel.getPrimaryButton().isDisabled()));
        app.fx(() -> { ((MeasureEditor) app.stage.getScene().lookup("#endWeightEditor")).getInput().setText("10.2"); return null; });
        Thread.sleep(500);
        System.out.println("PRIMARY " + app.fx(() -> app.mainPanel.getPrimaryButton().getText() + " disabled=" + app.mainPanel.getPrimaryButton().isDisabled()));
        shot("08-filled");
        app.fx(() -> { app.mainPanel.getPrimaryButton().fire(); return null; });
        Thread.sleep(4000);
        shot("09-saved");
        System.out.println("PRODUCTION " + app.fx(() -> app.mainPanel.getProductionList().getItems()));
    }
}
