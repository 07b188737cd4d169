/*
 * Switches the page between the profile list and one profile's mods by replacing its only child.
 * The list view gets a callback that opens a profile's mods, and the mods view gets a callback
 * back to the list.
 */
package lgf.launcher.ui.pages.versions;

import javafx.scene.Node;
import javafx.scene.layout.VBox;

import lgf.launcher.core.install.GameProfile;
import lgf.launcher.ui.pages.versions.view.ModsView;
import lgf.launcher.ui.pages.versions.view.VersionsView;
import lgf.launcher.ui.shell.Refreshable;

/**
 * Page « Versions » : liste des profils de jeu et, pour chacun, ses mods.
 *
 * <p>Conteneur léger entre le shell et les deux vues internes ({@link VersionsView} /
 * {@link ModsView}) : il ne sert qu'à choisir laquelle des deux affiche son contenu.</p>
 */
public class VersionsPage extends VBox implements Refreshable {

    public VersionsPage() {
        getStyleClass().addAll("content-area", "version-page");
        showVersions();
    }

    @Override
    public void onShow() {
        // Each time the shell shows the page, it starts again from a freshly built list, so a mods
        // view left open earlier is dropped.
        showVersions();
    }

    private void showVersions() {
        getChildren().setAll(new VersionsView(this::showMods));
    }

    private void showMods(GameProfile profile) {
        getChildren().setAll(new ModsView(profile, this::showVersions));
    }
}
