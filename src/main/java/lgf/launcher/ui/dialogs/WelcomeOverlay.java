/*
 * A full-area welcome overlay that can start a Microsoft device-code login. Clicking connect
 * begins the flow and shows a DeviceCodeDialog once the flow hands over its prompt. A successful
 * login adds the account through SessionManager, then dismisses the overlay. Escape, "Plus tard"
 * and success all end in dismiss, which runs once: it drops the key filter, cancels any pending
 * flow, detaches the overlay from its parent Pane and calls onDismissed. Flow callbacks touch the
 * UI only through Platform.runLater.
 */
package lgf.launcher.ui.dialogs;

import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import lgf.launcher.core.UserErrors;
import lgf.launcher.core.auth.DeviceCodeFlow;
import lgf.launcher.core.auth.SessionManager;
import lgf.launcher.core.auth.dto.MicrosoftTokenResponse;
import lgf.launcher.ui.components.LgfButton;

/**
 * Super petit tutoriel de bienvenue : explique ce qu'est LGF puis propose la
 * connexion Microsoft, déclenchée depuis cet écran. Rendu comme un overlay
 * qui se retire de son parent une fois fermé.
 */
public class WelcomeOverlay extends StackPane {

    private final Runnable onDismissed;
    private final Label status = new Label();
    private final Button connect = LgfButton.primary("Se connecter avec Microsoft");
    /**
     * Latest login future. It is replaced on each attempt and cancelled by cancelLogin or dismiss.
     */
    private CompletableFuture<MicrosoftTokenResponse> loginFlow;
    /**
     * Stops dismiss from running twice, for example Escape after a success. It also prevents a
     * late prompt from showing the dialog once the overlay is gone.
     */
    private boolean dismissed;

    /**
     * Kept in a field because removeEventFilter needs the same handler instance that was added.
     */
    private final EventHandler<KeyEvent> escapeFilter = e -> {
        if (e.getCode() == KeyCode.ESCAPE) {
            dismiss();
            e.consume();
        }
    };

    public WelcomeOverlay(Runnable onDismissed) {
        this.onDismissed = onDismissed;
        getStyleClass().add("welcome-overlay");

        Label title = new Label("Bienvenue sur LGF !");
        title.getStyleClass().add("welcome-title");

        Label text = new Label("Voici le launcher du serveur LGF : il installe et met à jour les jeux tout seul. "
                + "Connectez-vous avec votre compte Microsoft pour commencer.");
        text.getStyleClass().add("welcome-text");
        text.setWrapText(true);
        text.setMaxWidth(420);
        text.setTextAlignment(TextAlignment.CENTER);

        connect.setOnAction(e -> startLogin());

        LgfButton later = LgfButton.secondary("Plus tard");
        later.setOnAction(e -> dismiss());

        status.getStyleClass().add("welcome-status");
        status.setWrapText(true);
        status.setMaxWidth(420);
        status.setTextAlignment(TextAlignment.CENTER);

        VBox card = new VBox(18, title, text, connect, later, status);
        card.getStyleClass().add("welcome-card");
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(36, 48, 36, 48));
        card.setMaxWidth(Region.USE_PREF_SIZE);
        card.setMaxHeight(Region.USE_PREF_SIZE);

        getChildren().add(card);
        setAlignment(card, Pos.CENTER);

        // Échap ferme l'overlay : un filtre posé sur la scène reçoit l'événement
        // avant les contrôles focalisés, donc Échap marche même focus sur "Se connecter".
        sceneProperty().addListener((obs, old, sc) -> {
            // The filter follows the node between scenes, so an old scene never keeps closing an
            // overlay that has left it.
            if (old != null) old.removeEventFilter(KeyEvent.KEY_PRESSED, escapeFilter);
            if (sc != null) sc.addEventFilter(KeyEvent.KEY_PRESSED, escapeFilter);
        });
    }

    private void startLogin() {
        // Disabled so a second click cannot start a parallel login; it is re-enabled when the flow
        // completes in any way.
        connect.setDisable(true);
        status.setText("Préparation de la connexion…");
        // A new dialog for each attempt, owned by the overlay's window when the overlay is
        // attached to a scene.
        DeviceCodeDialog dialog = new DeviceCodeDialog(getScene() != null ? getScene().getWindow() : null);
        loginFlow = DeviceCodeFlow.begin(prompt -> Platform.runLater(() -> {
            // Skips the dialog if the overlay was dismissed before the prompt arrived.
            if (!dismissed) dialog.show(prompt, this::cancelLogin);
        }));
        // whenComplete runs whether the flow succeeds, fails or is cancelled. err is null only
        // when both the login and addAccount succeed.
        loginFlow.thenCompose(SessionManager.get()::addAccount)
                .whenComplete((account, err) -> Platform.runLater(() -> {
                    // Closed in every outcome, since the dialog's own cancel only reports the
                    // cancellation and leaves the window open.
                    dialog.close();
                    connect.setDisable(false);
                    if (err == null) {
                        dismiss();
                    } else if (!UserErrors.isCancellation(err)) {
                        status.setText(UserErrors.describe(err).message());
                    } else {
                        status.setText("");
                    }
                }));
    }

    private void cancelLogin() {
        status.setText("");
        // cancel(true) completes loginFlow with a cancellation. That result reaches the
        // whenComplete handler through the composed stage, which re-enables the button and closes
        // the dialog.
        if (loginFlow != null) loginFlow.cancel(true);
    }

    /** Donne le focus au CTA primaire. */
    public void focusInitial() {
        connect.requestFocus();
    }

    private void dismiss() {
        if (dismissed) return;
        dismissed = true;
        // Also removed here because the scene can still hold the overlay while onDismissed runs.
        if (getScene() != null) getScene().removeEventFilter(KeyEvent.KEY_PRESSED, escapeFilter);
        if (loginFlow != null) loginFlow.cancel(true);
        // The overlay is detached only when its parent is a Pane; otherwise it stays in place but
        // is already marked dismissed.
        if (getParent() instanceof Pane parent) parent.getChildren().remove(this);
        onDismissed.run();
    }
}
