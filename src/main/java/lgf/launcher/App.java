/*
 * Starts the launcher's JavaFX window. It first runs the single-instance check and the error
 * handler, then starts the catalog, link and session setup, and then builds a transparent,
 * frameless scene around an AppShell, sized to 70% of the primary screen's usable area. The
 * stylesheets are a shared base sheet plus one palette, chosen by theme name from a fixed map,
 * with "lgf" as the fallback. The shell gets selectTheme as a callback so it can swap that palette
 * later. Both selectTheme and start use scene and actualTheme, so selectTheme works only after
 * start has set them.
 */
package lgf.launcher;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import lgf.launcher.ui.shell.AppShell;

/**
 * Application JavaFX : construit la fenêtre sans cadre, l'enveloppe dans {@link AppShell}
 * et applique les feuilles de style sur la {@link Scene}.
 */
public class App extends Application {

    /**
     * Set once in start; selectTheme reads it directly, so it must not run earlier.
     */
    private Scene scene;
    /**
     * Name of the palette selectTheme treats as installed, and the one it removes from the
     * stylesheets; it starts as the saved settings value, or "lgf" when that names no palette.
     */
    private String actualTheme;

    /**
     * Runs when JavaFX builds App, before start; requireNonNull makes a missing palette resource
     * throw right away, and Map.of rejects duplicate keys.
     */
    private final Map<String, String> cssPalette = Map.of(
            "winter", Objects.requireNonNull(getClass().getResource("/assets/theme/winter/css/palette.css")).toExternalForm(),
            "sombre", Objects.requireNonNull(getClass().getResource("/assets/theme/sombre/css/palette.css")).toExternalForm(),
            "lgf", Objects.requireNonNull(getClass().getResource("/assets/theme/lgf/css/palette.css")).toExternalForm(),
            "saucisse", Objects.requireNonNull(getClass().getResource("/assets/theme/saucisse/css/palette.css")).toExternalForm(),
            "summer", Objects.requireNonNull(getClass().getResource("/assets/theme/summer/css/palette.css")).toExternalForm());

    @Override
    public void start(Stage stage) {
        // Instance unique : si une autre instance tourne déjà, on lui passe la main et on s'arrête.
        if (!lgf.launcher.core.launch.SingleInstance.claimOrHandOff(stage,
                lgf.shell.fs.AppLayout.resolve())) return;
        // start runs on the JavaFX application thread, so this handler covers that thread on top
        // of the default handler Main installs.
        lgf.launcher.core.UncaughtErrors.installOnCurrentThread();

        // Fermer la dernière fenêtre ne termine pas la JVM : la sortie passe par WindowVisibility.quit.
        Platform.setImplicitExit(false);
        // The seed is set up before the refresh, and start does not wait for the refresh;
        // ModrinthPrefetch.warm gets the refresh result whenever it is ready.
        lgf.launcher.core.install.Catalog.bootstrapSeed();
        lgf.launcher.core.install.Catalog.refreshNow()
                .thenAccept(lgf.launcher.core.mods.modrinth.ModrinthPrefetch::warm);
        // Les composants UI ouvrent leurs liens via ExternalLinks, qui reçoit ici les HostServices.
        lgf.launcher.ui.ExternalLinks.init(getHostServices());
        // Session setup starts here; maybeShowWelcome later watches its bootstrappingProperty to
        // know when it has finished.
        lgf.launcher.core.auth.SessionManager.get().bootstrap();

        final Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();

        // The method reference lets the shell change palettes without holding the scene.
        final AppShell shell = new AppShell(stage, this::selectTheme);

        final StackPane root = new StackPane(shell);
        root.setBackground(Background.EMPTY);

        // Together with Background.EMPTY and StageStyle.TRANSPARENT, the transparent fill leaves
        // only the shell's own drawing visible; for example, usable bounds of 1920×1040 give a
        // 1344×728 window.
        scene = new Scene(root, visualBounds.getWidth() * 0.7, visualBounds.getHeight() * 0.7, Color.TRANSPARENT);

        actualTheme = lgf.launcher.core.settings.SettingsManager.get().settings().theme();
        if (!cssPalette.containsKey(actualTheme)) actualTheme = "lgf";

        // The base sheet goes first and the palette last; selectTheme keeps that order by
        // appending its replacement.
        scene.getStylesheets().addAll(Objects.requireNonNull(getClass().getResource("/assets/theme/style.css")).toExternalForm(),
                cssPalette.get(actualTheme));

        // Fenêtre sans cadre. Doit précéder stage.show().
        stage.initStyle(StageStyle.TRANSPARENT);

        // Une icône par taille, de 16 à 256 px.
        for (int taille : List.of(16, 32, 64, 128, 256)) {
            // For taille 64 this loads /assets/icon/app-64.png; a missing size makes start throw.
            stage.getIcons().add(new Image(Objects.requireNonNull(
                    getClass().getResource("/assets/icon/app-" + taille + ".png")).toExternalForm()));
        }
        stage.setScene(scene);
        stage.setTitle("LGF Launcher");
        // La croix de fermeture passe par le même chemin de sortie que WindowVisibility.quit.
        stage.setOnCloseRequest(e -> {
            // Consuming the event stops JavaFX from hiding the window itself, so
            // WindowVisibility.quit alone decides.
            e.consume();
            lgf.launcher.ui.shell.WindowVisibility.quit(stage);
        });
        stage.show();
        stage.centerOnScreen();
        // Runs after show, so any overlay is added to the root of a scene already on screen.
        maybeShowWelcome(root, shell);
        // Différé d'un passage du thread UI, après le premier affichage.
        Platform.runLater(lgf.shell.boot.HealthBeacon::fire);
    }

    /**
     * L'accueil s'évalue une fois l'amorçage de session terminé, tout de suite s'il l'est déjà.
     * {@code root} est le StackPane racine de la scène, auquel l'overlay est ajouté.
     */
    private void maybeShowWelcome(StackPane root, AppShell shell) {
        var session = lgf.launcher.core.auth.SessionManager.get();
        if (!session.bootstrappingProperty().get()) {
            evaluateWelcome(root, shell);
        } else {
            // The listener ignores changes to true and removes itself on the first change to
            // false, so evaluateWelcome runs at most once from this path.
            session.bootstrappingProperty().addListener(new javafx.beans.value.ChangeListener<>() {
                @Override
                public void changed(javafx.beans.value.ObservableValue<? extends Boolean> o,
                                    Boolean was, Boolean is) {
                    if (is) return;
                    session.bootstrappingProperty().removeListener(this);
                    evaluateWelcome(root, shell);
                }
            });
        }
    }

    /**
     * The overlay appears only on a first run with no account: the flag is already set → stop;
     * some account exists → set the flag silently; otherwise the shell is disabled and the overlay
     * is added as the last StackPane child, drawn on top, until its callback re-enables the shell
     * and saves the flag.
     */
    private void evaluateWelcome(StackPane root, AppShell shell) {
        var manager = lgf.launcher.core.settings.SettingsManager.get();
        if (manager.settings().welcomeSeen()) return;
        // Un compte déjà présent marque le flag en silence, sans overlay.
        Runnable markSeen = () -> manager.update(manager.settings().withWelcomeSeen(true));
        if (!lgf.launcher.core.auth.SessionManager.get().accounts().isEmpty()) {
            markSeen.run();
            return;
        }
        // A disabled shell takes no input while the overlay covers it.
        shell.setDisable(true);
        var overlay = new lgf.launcher.ui.dialogs.WelcomeOverlay(() -> {
            shell.setDisable(false);
            markSeen.run();
        });
        root.getChildren().add(overlay);
        overlay.focusInitial();
    }

    /**
     * Unknown names and the current theme do nothing; otherwise the old palette URL is removed and
     * the new one appended, e.g. "winter" → "summer" swaps the winter sheet for the summer one.
     */
    public void selectTheme(String theme) {
        if (!cssPalette.containsKey(theme) || theme.equals(actualTheme)) return;

        scene.getStylesheets().remove(cssPalette.get(actualTheme));
        scene.getStylesheets().add(cssPalette.get(theme));
        actualTheme = theme;
    }
}
