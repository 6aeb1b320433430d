/*
 * Drives a login form: it checks the entered credentials, opens a remote connection on a
 * background Task and reports the outcome in a message label. While an attempt runs, the fields
 * are disabled and the single button switches from Login to Cancel. resetLogin restores both after
 * a failure or cancellation. On success the credentials and the remember flag are stored in the
 * app model, and then the caller-supplied success action runs; the offline link runs that same
 * action directly. login reads the app model, connection and success action, so these setters must
 * be called before any attempt.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.ProcessingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.NanoTime;

public class LoginWindowController implements Initializable {

    private final Log _log = LogFactory.getLog(LoginWindowController.class);

    @FXML
    private ResourceBundle resources;

    @FXML
    private GridPane loginPanel;

    @FXML
    private TextField userNameField;

    @FXML
    private PasswordField passwordField;

    @FXML
    private CheckBox rememberCredentialsCheckbox;

    @FXML
    private Label messageLabel;

    @FXML
    private Hyperlink passwordForgottenLink;

    @FXML
    private Hyperlink continueOfflineLink;

    @FXML
    private Button button;

    private AppModel appModel;

    private CsarConnection connection;

    private Runnable successAction;

    /**
     * The most recent attempt, kept so that cancelLogin can cancel it.
     */
    private Task<Void> loginTask;

    /**
     * Set by handleAutoLogin and cleared in resetLogin. While it is set, the task pads its run
     * time to at least two seconds.
     */
    private boolean autoLogin;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Enter in the user name field moves to the password, and Enter there submits, so the form
        // works from the keyboard alone.
        userNameField.setOnKeyReleased((e) -> {
            if (KeyCode.ENTER.equals(e.getCode())) {
                passwordField.requestFocus();
            }
        });
        passwordField.setOnKeyReleased((e) -> {
            if (KeyCode.ENTER.equals(e.getCode())) {
                login();
            }
        });
    }

    public void setAppModel(AppModel appModel) {
        this.appModel = appModel;
        // The score is the time of the last successful login in milliseconds, as written by the
        // login task.
        long scoreInterval = System.currentTimeMillis() - appModel.getScore();

        // hide the offline option without stored credentials or when the
        // last successful login is more than 90 days ago
        if (!appModel.areCredentialsSet() ||
                (appModel.getScore() > 0 && (scoreInterval > (90 * 24 * 60 * 60 * 1000L)))) {
            // The 90-day limit is 7,776,000,000 ms, which is beyond int range; the trailing L
            // keeps the last multiplication in long. A score of 0 skips the age check, so only
            // missing credentials hide the link then.
            continueOfflineLink.setVisible(false);
        }
    }

    public void setConnection(CsarConnection connection) {
        this.connection = connection;
    }

    public void setUserName(String userName) {
        userNameField.setText(userName);
    }

    public void setPassword(String password) {
        passwordField.setText(password);
    }

    public void setRememberMe(boolean rememberMe) {
        rememberCredentialsCheckbox.setSelected(rememberMe);
    }

    public void setSuccessAction(Runnable successAction) {
        this.successAction = successAction;
    }

    public void setPasswordForgottenAction(EventHandler<ActionEvent> passwordForgottenAction) {
        passwordForgottenLink.setOnAction(passwordForgottenAction);
    }

    /**
     * Called from the task's failed and cancelled callbacks. It re-enables every child of the
     * login panel, including the fields that login disabled, and points the button back at
     * handleLogin.
     */
    private void resetLogin(String message, String styleClass) {
        autoLogin = false;
        messageLabel.setText(message);
        messageLabel.getStyleClass().clear();
        messageLabel.getStyleClass().add("info-message");
        messageLabel.getStyleClass().add(styleClass);
        button.setOnAction(event -> handleLogin(event));
        button.setText(m_("Login"));
        loginPanel.getChildren().forEach(p -> {
            p.setDisable(false);
        });
        // Focus goes to the first field still needing input.
        if (userNameField.getText().isEmpty()) {
            userNameField.requestFocus();
        } else {
            passwordField.requestFocus();
        }
    }

    protected void login() {
        messageLabel.getStyleClass().clear();
        messageLabel.getStyleClass().add("info-message");

        String username = userNameField.getText();
        String password = passwordField.getText();
        // Whitespace-only input counts as empty. This check returns before any control is disabled
        // or a task is created.
        if (username == null || username.trim().length() == 0 ||
                password == null || password.trim().length() == 0) {
            messageLabel.setText(m_("Username and password required!"));
            messageLabel.getStyleClass().add("info-message--error");
            return;
        }

        messageLabel.setText(m_("Connecting to {0} ...", appModel.getUri()));
        userNameField.setDisable(true);
        passwordField.setDisable(true);
        rememberCredentialsCheckbox.setDisable(true);
        // The button is reused as Cancel until resetLogin switches it back.
        button.setOnAction(event -> cancelLogin(event));
        button.setText(m_("Cancel"));

        loginTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                long start = NanoTime.currentTimeMillis();

                connection.init(username, password);
                connection.open();

                // The score is stamped as soon as the connection opens, before the group check. A
                // user without groups therefore still updates the last-login time.
                appModel.setScore(System.currentTimeMillis());

                if (connection.getGroups().isEmpty()) {
                    // failed() shows this exception's message to the user as is.
                    throw new IllegalStateException(m_("User is not in any groups!"));
                }

                connection.log();

                appModel.setUser(connection.getUser(username).getFullName());

                long duration = NanoTime.currentTimeMillis() - start;
                // Pads only automatic logins. An attempt that took 500 ms sleeps another 1500 ms;
                // manual logins are never delayed.
                if (autoLogin && duration < 2_000) {
                    Thread.sleep(2_000 - duration);
                }
                return null;
            }

            @Override
            protected void succeeded() {
                // Task runs succeeded on the JavaFX thread, so the controls can be read here.
                // Credentials reach the app model only after a successful attempt.
                appModel.setUserName(username);
                appModel.setPassword(password);
                appModel.setRememberPassword(rememberCredentialsCheckbox.isSelected());

                // runLater defers the success action to a later turn of the FX event queue instead
                // of running it inside this callback.
                Platform.runLater(successAction);
            }

            @Override
            protected void failed() {
                Throwable ex = getException();
                if (ex != null) {
                    _log.error("Error logging in!", ex);
                    Throwable cause = ex;
                    // Unwraps one level only. A ProcessingException wrapping a
                    // NotAuthorizedException is therefore still reported as wrong credentials.
                    if (ex instanceof ExecutionException || ex instanceof ProcessingException) {
                        cause = ex.getCause();
                    }

                    // Rejected credentials and the no-group case also hide the offline link. Other
                    // errors, such as an unreachable server, leave its visibility unchanged.
                    if (cause instanceof NotAuthorizedException) {
                        resetLogin(m_("Wrong username and/or password!") + "\n" + m_("Hint: Credentials are the same as for the Pelviria web platform."), "info-message--error");
                        continueOfflineLink.setVisible(false);
                    } else if (cause instanceof IllegalStateException) {
                        resetLogin(cause.getMessage(), "info-message--error");
                        continueOfflineLink.setVisible(false);
                    } else {
                        resetLogin(String.format("%s\n%s", m_("Error connecting to {0}!", appModel.getUri()), cause.getMessage()), "info-message--error");
                    }

                } else {
                    // Covers a failure that carries no exception.
                    resetLogin(m_("Login failed"), "info-message--error");
                }
            }

            @Override
            protected void cancelled() {
                // Task.cancel interrupts the worker, which can cut short the auto-login sleep. The
                // message uses the warning style rather than the error style.
                resetLogin(m_("Login cancelled"), "info-message--warn");
            }
        };

        // Each attempt gets its own single-thread executor, shut down once the task is submitted.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(loginTask);
        // shutdown does not stop the submitted task; it lets the worker thread end once that one
        // task is finished.
        executor.shutdown();
    }

    public void handleAutoLogin() {
        // The flag is set before login starts, so the task sees it when it measures its duration.
        autoLogin = true;
        login();
    }

    @FXML
    protected void handleLogin(ActionEvent event) {
        login();
    }

    @FXML
    protected void cancelLogin(ActionEvent event) {
        this.loginTask.cancel();
    }

    @FXML
    protected void continueOffline(ActionEvent event) {
        // Skips the connection entirely and leaves the stored credentials and score untouched.
        successAction.run();
    }
}
