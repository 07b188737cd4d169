/*
 * Builds a fixed 200 by 200 profile tile from three absolutely placed layers: a clipped backdrop
 * holding the game icon, a bottom strip with name and version, and a folder button in the top
 * right corner. The lowercase display name is stored as the node id and later serves as the search
 * key in matches. The tile's own action is supplied afterwards through onActivate, while the
 * folder button handles its own clicks and stops them there.
 */
package lgf.launcher.ui.pages.versions.components;

import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;

import lgf.launcher.core.auth.SessionManager;
import lgf.launcher.core.install.GameProfile;
import lgf.launcher.ui.FolderOpener;
import lgf.launcher.ui.components.GameIconImage;
import lgf.launcher.ui.components.KeyboardActivation;

/**
 * Tuile d'un profil de jeu (icône, nom, version, bouton dossier), de
 * dimensions fixes.
 *
 * <p>Le bouton est une icône « dossier » dessinée via {@code SVGPath}. Un clic
 * ouvre le dossier du jeu ({@link FolderOpener}).</p>
 */
public class VersionBanner extends Pane {

    private static final int WIDTH = 200;
    private static final int HEIGHT = 200;

    private static final int ICON_SIZE = 120;
    private static final int LABEL_PADDING = 20;
    private static final int FOLDER_BUTTON_SIZE = 28;

    private static final String FOLDER_ICON = "M1.5 3.5 A1.5 1.5 0 0 1 3 2 H7.2 L9 4 H15 A1.5 1.5 0 0 1 16.5 5.5 V12.5 A1.5 1.5 0 0 1 15 14 H3 A1.5 1.5 0 0 1 1.5 12.5 Z";

    public VersionBanner(GameProfile profile, Consumer<String> onError) {
        // A null display name becomes an empty id, which then matches only the empty query.
        setId(Objects.requireNonNullElse(profile.displayName(), "").toLowerCase());
        getStyleClass().add("version-banner");

        Rectangle clip = new Rectangle(WIDTH, HEIGHT);
        clip.setArcWidth(25);
        // The 25 px arcs round the backdrop's corners. Its minimum, preferred and maximum sizes
        // are all pinned, so it never resizes away from its clip.
        clip.setArcHeight(25);

        ImageView icon = new ImageView();
        GameIconImage.load(icon, profile, ICON_SIZE);

        StackPane backdrop = new StackPane(icon);
        backdrop.getStyleClass().add("version-banner-backdrop");
        backdrop.setPrefSize(WIDTH, HEIGHT);
        backdrop.setMinSize(WIDTH, HEIGHT);
        backdrop.setMaxSize(WIDTH, HEIGHT);
        backdrop.setClip(clip);

        // Icône du jeu remontée pour ne pas recouvrir la zone du nom + version en bas de la carte
        StackPane.setMargin(icon, new Insets(0, 0, 40, 0));

        Label name = new Label(profile.displayName());
        name.getStyleClass().add("version-banner-label");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label version = new Label(profile.mcVersion());
        version.getStyleClass().add("version-banner-label-version");

        HBox infoBox = new HBox(name, spacer, version);
        infoBox.getStyleClass().add("version-banner-info-box");
        // Bande basse ancrée bord à bord en bas de la carte
        infoBox.setLayoutX(0);
        // The strip's top sits at 200 - 46 = 154, and with its 40 px height it ends 6 px above the
        // tile's bottom edge.
        infoBox.setLayoutY(HEIGHT - 46);
        infoBox.setPrefSize(WIDTH, 40);
        infoBox.setMaxHeight(40);
        infoBox.setAlignment(Pos.CENTER);

        SVGPath folderIcon = new SVGPath();
        folderIcon.setContent(FOLDER_ICON);
        folderIcon.getStyleClass().add("version-banner-folder-icon");
        StackPane folderButton = new StackPane(folderIcon);
        folderButton.getStyleClass().add("version-banner-folder");
        folderButton.setPrefSize(FOLDER_BUTTON_SIZE, FOLDER_BUTTON_SIZE);
        // Incrusté dans le coin haut-droit de la carte, directement sur le fond
        folderButton.setLayoutX(WIDTH - FOLDER_BUTTON_SIZE - LABEL_PADDING + 10);
        // With these constants, x = 200 - 28 - 20 + 10 = 162 and y = 20 - 10 = 10, so the 28 px
        // button sits 10 px from both the top and right edges.
        folderButton.setLayoutY(LABEL_PADDING - 10);
        folderButton.setOnMouseClicked(e -> {
            openFolder(profile, onError);
            e.consume(); // ne pas déclencher la tuile parente
        });
        KeyboardActivation.bind(folderButton, () -> openFolder(profile, onError));
        Tooltip.install(folderButton, new Tooltip("Ouvrir le dossier du jeu"));

        setPrefSize(WIDTH, HEIGHT);
        setCursor(Cursor.HAND);
        getStyleClass().add("version-banner");
        getChildren().addAll(backdrop, infoBox, folderButton);
    }

    /** Ouvre le dossier du jeu, en signalant l'échec sur le thread UI. */
    private static void openFolder(GameProfile profile, Consumer<String> onError) {
        // The folder is found from the profile id and the current session's UUID. The future then
        // reports whether it was opened.
        FolderOpener.openInstance(profile.id(), SessionManager.get().currentUuid())
                .thenAccept(ouvert -> Platform.runLater(() -> {
                    if (!ouvert && onError != null) onError.accept("Impossible d'ouvrir le dossier du jeu.");
                }));
    }

    /**
     * Retourne si cette tuile correspond à la requête de recherche donnée.
     */
    public boolean matches(String query) {
        // Expects a lowercase query, compared against the lowercase name held in the id; the empty
        // query matches every tile.
        return query.isEmpty() || getId().contains(query);
    }

    /**
     * Définit l'action déclenchée au clic ou à l'activation clavier de la tuile.
     */
    public void onActivate(Runnable action) {
        // Calling this again replaces the earlier mouse handler, since setOnMouseClicked holds a
        // single handler.
        setOnMouseClicked(e -> {
            action.run();
            e.consume();
        });

        // Activation clavier équivalente au clic.
        KeyboardActivation.bind(this, this::pseudoClassStateChanged, action);
    }
}
