package lgf.launcher.ui.pages.home.components;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

import lgf.launcher.core.auth.MicrosoftAccount;
import lgf.launcher.ui.components.KeyboardActivation;
import lgf.launcher.ui.pages.home.AccountMenu;

/**
 * Menu déroulant des comptes — composant visuel pur, la logique de construction des entrées vit
 * dans {@link AccountMenu#entries}. Masqué par défaut ; n'occupe de place que lorsqu'il est visible.
 */
public class AccountDropdown extends VBox {

    private static final double HEAD_SIZE = 32;
    private static final double HEAD_CORNER_RADIUS = 8;

    public AccountDropdown() {
        getStyleClass().add("home-account-dropdown");
        setVisible(false);
        // Binding managed to visible removes the dropdown from layout while hidden, so it takes no
        // space.
        managedProperty().bind(visibleProperty());
    }

    /**
     * Reconstruit intégralement la liste depuis l'état fourni.
     *
     * @param accounts       comptes enregistrés
     * @param currentUuid    UUID du compte actif, ou {@code null} si aucun
     * @param headResolver   tête (avatar) affichée pour chaque ligne
     * @param onSelect       appelé avec l'UUID d'un compte inactif sur lequel l'utilisateur clique
     * @param onManage       appelé sur l'entrée « Gérer les comptes »
     */
    public void rebuild(List<MicrosoftAccount> accounts, String currentUuid,
                        Function<MicrosoftAccount, Image> headResolver,
                        Consumer<String> onSelect,
                        Runnable onManage) {
        List<AccountMenu.Entry> entries = AccountMenu.entries(accounts, currentUuid);
        List<Region> rows = entries.stream()
                .map(entry -> (Region) switch (entry) {
                    case AccountMenu.Entry.AccountEntry e -> buildAccountRow(e.account(), e.active(), headResolver, onSelect);
                    case AccountMenu.Entry.ManageEntry e -> buildManageRow(onManage);
                })
                .toList();
        // setAll replaces every row, so old rows and their handlers are dropped on each rebuild.
        getChildren().setAll(rows);
    }

    /** Ligne d'un compte : tête + nom. */
    private HBox buildAccountRow(MicrosoftAccount account, boolean active,
                                 Function<MicrosoftAccount, Image> headResolver,
                                 Consumer<String> onSelect) {
        ImageView head = new ImageView(headResolver.apply(account));
        head.setFitWidth(HEAD_SIZE);
        head.setFitHeight(HEAD_SIZE);
        Rectangle clip = new Rectangle(HEAD_SIZE, HEAD_SIZE);
        // Arc sizes are diameters, hence twice the radius: 8 gives 16, rounding a 32 by 32 head.
        clip.setArcWidth(HEAD_CORNER_RADIUS * 2);
        clip.setArcHeight(HEAD_CORNER_RADIUS * 2);
        head.setClip(clip);

        Label name = new Label(account.username());
        name.getStyleClass().add("home-account-row-label");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Row row = new Row(10, head, name, spacer);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("home-account-row");
        if (active) {
            // Le compte actif est affiché mais son activation ne fait rien.
            row.getStyleClass().add("home-account-row-active");
        }
        // The active row gets a no-op so clicking or pressing a key on it never reselects the same
        // account.
        Runnable select = active ? () -> {} : () -> onSelect.accept(account.uuid());
        row.onActivate(select);
        return row;
    }

    /** Ligne activable à la souris comme au clavier. */
    private static final class Row extends HBox {
        Row(double spacing, Node... children) {
            super(spacing, children);
        }

        void onActivate(Runnable action) {
            setOnMouseClicked(e -> action.run());
            // Passing pseudoClassStateChanged lets the helper toggle pseudo-classes on this row,
            // which is protected in Node.
            KeyboardActivation.bind(this, this::pseudoClassStateChanged, action);
        }
    }

    /** L'entrée « Gérer les comptes », stylée distinctement. */
    private Label buildManageRow(Runnable onManage) {
        Label row = new Label("Gérer les comptes");
        row.getStyleClass().add("home-account-manage-row");
        row.setAlignment(Pos.CENTER);
        row.setMaxWidth(Double.MAX_VALUE);
        row.setOnMouseClicked(e -> onManage.run());
        // Activation clavier en plus du clic — voir KeyboardActivation.
        KeyboardActivation.bind(row, onManage);
        return row;
    }
}
