package lgf.launcher.ui.pages.settings;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.TraversalDirection;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

import lgf.launcher.core.settings.SettingsManager;
import lgf.launcher.core.settings.UserSettings;
import lgf.launcher.core.version.LauncherVersion;
import lgf.launcher.ui.components.LgfPageTitle;
import lgf.launcher.ui.components.LgfScrollPane;
import lgf.launcher.ui.components.LgfToggleButton;
import lgf.launcher.ui.pages.settings.components.ThemeBanner;
import lgf.launcher.ui.shell.WindowVisibility;

/**
 * Réglages du launcher :
 * <ul>
 *   <li>{@link #ramRow} — slider d'allocation RAM (paliers 1 Go).</li>
 *   <li>{@link #jvmArgsRow} — TextArea d'args JVM supplémentaires.</li>
 *   <li>{@link #themesSection} — bandeau du thème actif au centre, autres thèmes dans un
 *       {@link Popup} déclenché au clic sur le bandeau central. Le popup ne déplace rien de la
 *       page (pas de hauteur réservée), et se ferme au clic extérieur.</li>
 *   <li>{@link #versionLabel} — version du launcher en bas de la page, en {@code about-version}.</li>
 * </ul>
 *
 * <p>Comportement du popup :</p>
 * <ul>
 *   <li>Ancré sous le bandeau central (screen X/Y calculés via {@code localToScreen}).</li>
 *   <li>{@code autoHide} → se ferme automatiquement au clic extérieur.</li>
 *   <li>Le contenu reçoit les stylesheets de la scène pour s'afficher correctement hors de
 *       la scène.</li>
 * </ul>
 */
public class SettingsPage extends LgfScrollPane {

    /** Thèmes disponibles. L'ordre ici définit l'ordre d'apparition dans le picker. */
    private static final List<Theme> THEMES = List.of(
            new Theme("lgf",     "LGF"),
            new Theme("winter",  "Hiver"),
            new Theme("sombre",  "Lobby - Sombre"),
            new Theme("saucisse","Saucisse"),
            new Theme("summer",  "Été"));

    /** Largeur max des sections centrées (RAM, args JVM, tray). */
    private static final int MAX_WIDTH = 480;

    /** Wrap horizontal du popup : deux bandeaux par rangée. */
    private static final double PICKER_WRAP = 490;

    /** Padding intérieur du popup (autour des bandeaux). */
    private static final double PICKER_PADDING = 12;

    /** Largeur totale utilisée pour centrer le popup sous l'ancre. */
    private static final double PICKER_WIDTH = PICKER_WRAP + 2 * PICKER_PADDING;

    private final SettingsManager manager = SettingsManager.get();

    /** Picker partagé : un seul et même nœud popup réutilisé pour tous les thèmes. */
    private final Popup picker = new Popup();

    public SettingsPage(Consumer<String> applyStyle) {
        getStyleClass().addAll("page", "settings-page");
        setFitToWidth(true);
        setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        VBox content = new VBox(18,
                new LgfPageTitle("Réglages"),
                ramRow(),
                jvmArgsRow());
        // Option tray, affichée seulement si la plateforme la prend en charge (cf. WindowVisibility).
        if (WindowVisibility.trayOptionAvailable()) {
            content.getChildren().add(trayRow());
        }
        content.getChildren().addAll(
                themesSection(applyStyle),
                versionLabel());
        content.setAlignment(Pos.TOP_CENTER);
        content.setPadding(new Insets(20, 48, 20, 48));

        setContent(content);
    }

    // ------------------------------------------------------------------ RAM

    private VBox ramRow() {
        // The lower bound is 2048 MB, or MAX_RAM_MB if that is smaller, so the minimum can never
        // be above the maximum. The slider starts at the persisted value.
        Slider slider = new Slider(
                Math.min(2048, UserSettings.MAX_RAM_MB),
                UserSettings.MAX_RAM_MB,
                manager.settings().ramMaxMb());
        slider.getStyleClass().add("settings-ram-slider");
        slider.setBlockIncrement(1024);
        slider.setMajorTickUnit(1024);
        slider.setMinorTickCount(0);
        slider.setSnapToTicks(true);
        slider.setShowTickMarks(true);
        slider.setMaxWidth(MAX_WIDTH);
        slider.valueProperty().addListener((obs, old, value) -> {
            // Rounds to the nearest whole gigabyte, so the stored value always lands on a 1024 MB
            // step even when snapping produces an in-between value: 3500 gives 3.42 and rounds to
            // 3, stored as 3072.
            int mb = (int) Math.round(value.doubleValue() / 1024.0) * 1024;
            // Skips the update when the rounded value has not changed, so small drags inside the
            // same gigabyte do not trigger a save each time.
            if (mb != manager.settings().ramMaxMb()) {
                manager.update(manager.settings().withRam(mb));
            }
        });

        Label label = new Label();
        label.getStyleClass().add("settings-value");
        // The label is bound to settingsProperty and not to the slider, so it shows the stored
        // rounded value. Integer division turns 3072 into 3 Go.
        label.textProperty().bind(Bindings.createStringBinding(
                () -> "RAM allouée : " + manager.settings().ramMaxMb() / 1024 + " Go",
                manager.settingsProperty()));

        VBox box = new VBox(8, label, slider);
        box.setAlignment(Pos.CENTER);
        return box;
    }

    // -------------------------------------------------------------- JVM args

    private VBox jvmArgsRow() {
        Label label = new Label("Args JVM additionnels");
        label.getStyleClass().add("settings-label");

        TextArea area = new TextArea(manager.settings().extraJvmArgs());
        area.getStyleClass().add("settings-textarea");
        area.setPromptText("-XX:+UseG1GC -Dfile.encoding=UTF-8 ...");
        area.setPrefRowCount(3);
        area.setMaxWidth(MAX_WIDTH);
        area.setWrapText(true);
        // TAB saute hors du champ au lieu d'insérer une vraie tabulation, comme n'importe
        // quel <input> natif. Ctrl+Tab n'est pas intercepté.
        area.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.TAB && !e.isControlDown()) {
                e.consume();
                area.requestFocusTraversal(e.isShiftDown()
                        ? TraversalDirection.PREVIOUS : TraversalDirection.NEXT);
            }
        });
        // Committage uniquement à la perte du focus et au retrait du nœud de la scène.
        Runnable commit = () -> {
            String text = area.getText().strip();
            if (!manager.settings().extraJvmArgs().equals(text)) {
                manager.update(manager.settings().withArgs(text));
            }
        };
        area.focusedProperty().addListener((obs, was, focused) -> {
            if (!focused) commit.run();
        });
        area.sceneProperty().addListener((obs, old, scene) -> {
            if (scene == null) commit.run();
        });

        VBox box = new VBox(8, label, area);
        box.setAlignment(Pos.CENTER);
        return box;
    }

    // --------------------------------------------------------- Tray minimize

    /**
     * Option « réduire dans la zone de notification (tray) » :
     * persistée dans {@link UserSettings#minimizeToTray()}.
     *
     * <p>Layout en VBox : ligne label/toggle puis texte d'aide.</p>
     */
    private VBox trayRow() {
        Label label = new Label("Réduire dans la zone de notification");
        label.getStyleClass().add("settings-label");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        LgfToggleButton toggle = new LgfToggleButton();
        toggle.setSelected(manager.settings().minimizeToTray());
        toggle.selectedProperty().addListener((obs, o, on) ->
                manager.update(manager.settings().withMinimizeToTray(on)));

        HBox row = new HBox(12, label, spacer, toggle);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMaxWidth(MAX_WIDTH);

        Label hint = new Label("Le launcher se range près de l'horloge au lieu de la barre des tâches.");
        hint.getStyleClass().add("settings-hint");
        hint.setWrapText(true);
        hint.setPrefWidth(MAX_WIDTH);

        VBox box = new VBox(6, row, hint);
        box.setAlignment(Pos.CENTER);
        return box;
    }


    // ------------------------------------------------------------ Themes

    private VBox themesSection(Consumer<String> applyStyle) {
        Label header = new Label("Thèmes");
        header.getStyleClass().add("settings-section-title");

        // Centre l'unique bandeau affiché.
        HBox active = new HBox();
        active.setAlignment(Pos.CENTER);

        // Conteneur des autres thèmes : monté directement dans le popup, jamais dans la page.
        FlowPane others = new FlowPane(10, 10);
        // The root class is added because the popup content sits outside the page scene. Without
        // it, the looked-up colours defined on .root would not resolve there.
        others.getStyleClass().addAll("root", "theme-picker");
        others.setAlignment(Pos.CENTER);
        others.setPrefWrapLength(PICKER_WRAP);
        others.setPadding(new Insets(PICKER_PADDING));
        // The popup is built once per page and reused. Its content node is refilled on each
        // rebuild instead of being replaced.
        picker.getContent().add(others);
        // autoHide : cliquer ailleurs ferme automatiquement la popup (popup native).
        picker.setAutoHide(true);

        rebuildThemes(active, others, applyStyle);

        VBox box = new VBox(12, header, active);
        box.setAlignment(Pos.CENTER);
        return box;
    }

    /**
     * Reconstruit le bandeau central (clic → ouvre le picker) et le contenu du picker à partir
     * du thème persisté. Idempotent : à appeler après chaque changement de thème.
     */
    private void rebuildThemes(HBox active, FlowPane others, Consumer<String> applyStyle) {
        // If the persisted id matches no entry, the first theme in the list is used as the active
        // one, so the banner is never empty.
        Theme current = THEMES.stream()
                .filter(t -> t.id().equals(manager.settings().theme()))
                .findFirst()
                .orElse(THEMES.getFirst());

        ThemeBanner currentBanner = new ThemeBanner(current.id(), current.label());
        currentBanner.onActivate(() -> {
            // Does nothing while the picker is already showing, so a second click cannot
            // reposition or show the popup again.
            if (!picker.isShowing()) showPicker(currentBanner, others);
        });
        active.getChildren().setAll(currentBanner);

        // Clears the picker before refilling it, so calling this again never duplicates banners.
        // The active theme is left out of the picker.
        others.getChildren().clear();
        THEMES.stream()
                .filter(t -> !t.id().equals(current.id()))
                .forEach(theme -> {
                    ThemeBanner banner = new ThemeBanner(theme.id(), theme.label());
                    banner.onActivate(() -> {
                        // Applies the style first, then persists the theme, then hides the popup.
                        // The rebuild then runs with the new persisted id, which moves the old
                        // active theme into the picker.
                        applyStyle.accept(theme.id());
                        manager.update(manager.settings().withTheme(theme.id()));
                        picker.hide();
                        rebuildThemes(active, others, applyStyle);
                    });
                    others.getChildren().add(banner);
                });
    }

    /** Ancre le contenu du picker sous le bandeau central puis l'affiche. */
    private void showPicker(ThemeBanner anchor, FlowPane others) {
        Scene scene = anchor.getScene();
        if (scene != null) {
            // La Popup vit dans une Scene séparée et n'hérite pas des stylesheets de celle du
            // Stage : on lui propage toutes les feuilles de style de la scène.
            others.getStylesheets().setAll(scene.getStylesheets());
        }
        // localToScreen returns null when the anchor is not in a shown window. In that case the
        // popup is not opened.
        Bounds screen = anchor.localToScreen(anchor.getBoundsInLocal());
        if (screen == null) return;
        // Centres the popup under the banner using the total picker width, including padding: 490
        // + 2×12 = 514. Under a 240 px banner, x is the banner's left edge minus 137.
        double x = screen.getMinX() + (screen.getWidth() - PICKER_WIDTH) / 2;
        double y = screen.getMaxY() + 8;
        picker.show(anchor, x, y);
    }

    // ---------------------------------------------------------------- Version

    private Label versionLabel() {
        Label label = new Label("Version " + LauncherVersion.display());
        label.getStyleClass().add("about-version");
        return label;
    }

    private record Theme(String id, String label) {}
}
