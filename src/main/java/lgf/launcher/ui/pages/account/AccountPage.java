/*
 * Builds the accounts screen: a card per known account, an add button that starts a device-code
 * login, and a status label for messages. Listeners on the session's account list and current
 * account re-run rebuild on every change, so the cards always mirror the session. startLogin keeps
 * the login future in loginFlow so the dialog's cancel action can reach it through cancelLogin.
 * Every async outcome is brought back to the FX thread before it touches a node.
 */
package lgf.launcher.ui.pages.account;

import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import lgf.launcher.core.UserErrors;
import lgf.launcher.core.auth.DeviceCodeFlow;
import lgf.launcher.core.auth.MicrosoftAccount;
import lgf.launcher.core.auth.SessionManager;
import lgf.launcher.core.auth.dto.MicrosoftTokenResponse;
import lgf.launcher.ui.components.LgfButton;
import lgf.launcher.ui.components.LgfPageTitle;
import lgf.launcher.ui.dialogs.DeviceCodeDialog;

/**
 * Écran « Comptes » : liste des comptes connus, affichage du compte actif, ajout via le
 * device-code ({@link DeviceCodeFlow} alimente le {@link DeviceCodeDialog}), sélection d'un
 * compte actif, suppression.
 *
 * <p>Observe {@link SessionManager} : la liste des comptes et le compte actif sont relus à
 * chaque changement. L'erreur utilisateur éventuelle remonte via
 * {@link SessionManager#lastErrorProperty()} et est affichée dans le statut.
 */
public class AccountPage extends VBox {

    private final SessionManager session;

    private final VBox accountList = new VBox();
    private final Button addButton = LgfButton.secondary("Ajouter un compte");
    private final Label status = new Label();

    /**
     * Null until the first login; each startLogin replaces it, and cancelLogin only cancels the
     * one stored last.
     */
    private CompletableFuture<MicrosoftTokenResponse> loginFlow;

    public AccountPage() {
        this.session = SessionManager.get();

        getStyleClass().addAll("page", "account-page");
        setAlignment(Pos.TOP_CENTER);
        setSpacing(20);
        setPadding(new Insets(48));

        LgfPageTitle title = new LgfPageTitle("Comptes");

        accountList.getStyleClass().add("account-list");
        accountList.setMaxWidth(520);

        addButton.setOnAction(e -> startLogin());
        addButton.getStyleClass().add("account-add-button");

        status.getStyleClass().add("account-status");
        status.setWrapText(true);

        getChildren().addAll(title, accountList, addButton, status);

        // rebuild() ne touche qu'à la vue, jamais au noyau.
        session.accounts().addListener((InvalidationListener) o -> rebuild());
        session.currentAccountProperty().addListener((v, oldP, newP) -> rebuild());
        // Null or blank messages are ignored, so clearing the session error never wipes text
        // already shown in the status label.
        session.lastErrorProperty().addListener((v, oldMsg, msg) -> {
            if (msg != null && !msg.isBlank()) {
                status.setText(msg);
            }
        });
        // Erreur éventuelle déjà présente au montage.
        String pending = session.lastErrorProperty().get();
        if (pending != null && !pending.isBlank()) {
            status.setText(pending);
        }

        // The listeners only fire on later changes, so the first rendering has to be done here.
        rebuild();
    }

    private void rebuild() {
        accountList.getChildren().clear();
        ObservableList<MicrosoftAccount> list = session.accounts();
        if (list.isEmpty()) {
            Label empty = new Label("Aucun compte connecté");
            empty.getStyleClass().add("account-status");
            empty.setMaxWidth(Double.MAX_VALUE);
            empty.setAlignment(Pos.CENTER);
            accountList.getChildren().add(empty);
            return;
        }

        // currentUuid is null when the current account is not a MicrosoftAccount, and
        // uuid().equals(null) is false, so no card is marked active. Example: accounts A and B
        // with B current gives a badge on B and a select button on A.
        String currentUuid = session.currentAccountProperty().get() instanceof MicrosoftAccount ma ? ma.uuid() : null;
        list.stream()
                .map(account -> buildCard(account, account.uuid().equals(currentUuid)))
                .forEach(accountList.getChildren()::add);
    }

    private HBox buildCard(MicrosoftAccount account, boolean active) {
        Label name = new Label(account.username());
        name.getStyleClass().add("account-name");
        Label uuid = new Label(account.uuid());
        uuid.getStyleClass().add("account-uuid");
        VBox info = new VBox(2, name, uuid);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox card = new HBox(12, info, spacer);
        card.getStyleClass().add("account-card");
        if (active)
            card.getStyleClass().add("active");

        if (active) {
            Label badge = new Label("Actif");
            badge.getStyleClass().add("account-active-badge");
            card.getChildren().add(badge);
        } else {
            LgfButton select = LgfButton.secondary("Sélectionner");
            // The selection future may complete off the FX thread, hence runLater. On success
            // nothing is done here, because the currentAccountProperty listener rebuilds the
            // cards.
            select.setOnAction(e -> session.selectAccount(account.uuid()).whenComplete((a, err) -> Platform.runLater(() -> {
                if (err != null) {
                    status.setText(UserErrors.describe(err).message());
                }
            })));
            card.getChildren().add(select);
        }

        LgfButton remove = LgfButton.danger("Supprimer");
        remove.getStyleClass().add("account-remove");
        // The outcome is not checked here; a successful removal changes the accounts list, and its
        // listener rebuilds the view.
        remove.setOnAction(e -> session.removeAccount(account.uuid()));
        card.getChildren().add(remove);

        return card;
    }

    private void startLogin() {
        // Keeping the button disabled stops a second login from overwriting loginFlow while one is
        // pending. whenComplete re-enables it on every outcome.
        addButton.setDisable(true);
        status.setText("Préparation de la connexion…");

        // The page may not be in a scene yet, and then the dialog gets no owner window.
        DeviceCodeDialog dialog = new DeviceCodeDialog(getScene() != null ? getScene().getWindow() : null);
        // The prompt callback is marshalled to the FX thread. The dialog's cancel action calls
        // cancelLogin.
        loginFlow = DeviceCodeFlow.begin(prompt -> Platform.runLater(() -> dialog.show(prompt, this::cancelLogin)));

        // addAccount runs only if the device-code flow succeeds. After a cancellation the status
        // is cleared instead of showing an error message.
        loginFlow.thenCompose(session::addAccount).whenComplete((account, err) -> Platform.runLater(() -> {
            dialog.close();
            addButton.setDisable(false);
            // rebuild() est déclenché par l'écoute de SessionManager ; rien d'autre à rafraîchir.
            if (err != null && !UserErrors.isCancellation(err)) {
                status.setText(UserErrors.describe(err).message());
            } else {
                status.setText("");
            }
        }));
    }

    private void cancelLogin() {
        status.setText("");
        if (loginFlow != null) {
            // Cancelling completes loginFlow exceptionally, so the whenComplete stage in
            // startLogin still runs, closing the dialog and re-enabling the button.
            loginFlow.cancel(true);
        }
    }
}
