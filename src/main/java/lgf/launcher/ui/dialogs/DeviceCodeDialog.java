/*
 * Shows the code the user must enter on the Microsoft verification page while a device-code login
 * waits. The constructor builds the window once. show fills in the code and fallback text from a
 * prompt, stores the cancel callback, displays the window and opens the page in the browser. The
 * cancel button and Escape only run that callback; the caller closes the window through close.
 */
package lgf.launcher.ui.dialogs;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import lgf.launcher.core.auth.DeviceCodeFlow;
import lgf.launcher.ui.ExternalLinks;
import lgf.launcher.ui.components.LgfButton;
import lgf.launcher.ui.components.LgfPageTitle;

/**
 * Modale de connexion : affiche le code à saisir sur la page de vérification
 * Microsoft pendant que {@link DeviceCodeFlow} attend la validation. Utilisée
 * notamment par {@link WelcomeOverlay}.
 */
public class DeviceCodeDialog {

    /**
     * One stage per dialog instance. initOwner and initModality are called in the constructor
     * because they must precede the stage's first show.
     */
    private final Stage stage = new Stage();
    private final Label code = new Label();
    private final Label fallback = new Label();
    /**
     * Set by show; before that it is null and cancelling does nothing.
     */
    private Runnable onCancel;
    /**
     * Taken from the prompt in show. openPage does nothing while it is null, so the open button is
     * inert before the first show.
     */
    private String verificationUriComplete;

    public DeviceCodeDialog(Window owner) {
        LgfPageTitle title = new LgfPageTitle("Connexion Microsoft");
        title.getStyleClass().add("device-dialog-title");

        Label hint = new Label("Une page Microsoft va s'ouvrir dans votre navigateur. "
                + "Connectez-vous, puis validez le code ci-dessous.");
        hint.getStyleClass().add("device-dialog-hint");
        hint.setWrapText(true);
        hint.setMaxWidth(380);
        hint.setTextAlignment(TextAlignment.CENTER);

        code.getStyleClass().add("device-dialog-code");

        LgfButton open = LgfButton.primary("Ouvrir la page de connexion");
        open.setOnAction(e -> openPage());

        fallback.getStyleClass().add("device-dialog-fallback");
        fallback.setWrapText(true);
        fallback.setMaxWidth(380);
        fallback.setTextAlignment(TextAlignment.CENTER);

        Label status = new Label("En attente de validation…");
        status.getStyleClass().add("device-dialog-status");

        LgfButton cancel = LgfButton.primary("Annuler");
        cancel.setOnAction(e -> cancel());

        VBox card = new VBox(16, title, hint, code, open, fallback, status, cancel);
        card.getStyleClass().add("device-dialog");
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(32, 40, 32, 40));

        // Scène transparente : seule la carte est visible, le padding laisse
        // de la place autour d'elle.
        StackPane root = new StackPane(card);
        root.setPadding(new Insets(34));
        root.getStyleClass().add("dialog-root");

        // The transparent fill, together with the TRANSPARENT stage style, leaves only the card
        // painted.
        Scene scene = new Scene(root, Color.TRANSPARENT);

        // Partage le stylesheet du propriétaire : cette modale a sa propre
        // scène et ne reçoit pas les styles appliqués à celle du propriétaire.
        if (owner != null && owner.getScene() != null) {
            // Copies the owner's stylesheet list at construction time, so sheets added to the
            // owner later are not picked up.
            scene.getStylesheets().addAll(owner.getScene().getStylesheets());
        }

        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                cancel();
                e.consume();
            }
        });

        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setScene(scene);
        stage.setTitle("LGF Launcher");
        // The close request runs the callback but is not consumed, so the window also closes,
        // unlike with Escape or the cancel button.
        stage.setOnCloseRequest(e -> cancel());
    }

    public void show(DeviceCodeFlow.Prompt prompt, Runnable onCancel) {
        this.onCancel = onCancel;
        this.verificationUriComplete = prompt.verificationUriComplete();
        code.setText(prompt.userCode());
        fallback.setText("Si rien ne s'ouvre, rendez-vous sur "
                + prompt.verificationUri() + " et saisissez le code.");
        stage.show();
        stage.centerOnScreen();
        // The page opens automatically on each show; the button lets the user reopen it.
        openPage();
    }

    public void close() {
        stage.close();
    }

    private void cancel() {
        // Running the callback is all cancellation does here; closing the dialog is left to the
        // caller.
        if (onCancel != null) onCancel.run();
    }

    private void openPage() {
        if (verificationUriComplete != null) ExternalLinks.open(verificationUriComplete);
    }
}
