/*
 * UI tests that drive a real VersionsPage through the Ui helpers. `fx` returns a value and `run`
 * performs an action, and both wrap any work that touches the scene. `until` polls a condition,
 * and `nodes`, `texts` and `holding` look up nodes by style class and text. Each test signs in an
 * account first, because the folder path and the mod switches are checked against the signed-in
 * account. `open` seeds the catalog before showing the page, and `openZoom` walks from the game
 * list into one mod group so a switch can be read and toggled.
 */
package lgf.launcher.ui.pages.versions;

import static lgf.launcher.ui.Ui.all;
import static lgf.launcher.ui.Ui.click;
import static lgf.launcher.ui.Ui.fx;
import static lgf.launcher.ui.Ui.holding;
import static lgf.launcher.ui.Ui.nodes;
import static lgf.launcher.ui.Ui.run;
import static lgf.launcher.ui.Ui.show;
import static lgf.launcher.ui.Ui.signIn;
import static lgf.launcher.ui.Ui.texts;
import static lgf.launcher.ui.Ui.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.Test;

import lgf.launcher.core.install.Catalog;
import lgf.launcher.core.install.GameProfile;
import lgf.launcher.core.launch.InstanceRef;
import lgf.launcher.core.launch.MinecraftPaths;
import lgf.launcher.ui.pages.versions.view.ModsView;

class VersionsPageTest {

    @Test
    void listsTheGamesOfThisAccountSearchesAndOpensTheFolder() throws Exception {
        var account = signIn("Jeux_A");
        VersionsPage page = open();
        // The account's two games, in display order.
        assertEquals(List.of("Vanilla", "Survie"), fx(() -> texts(page, "version-banner-label")));
        // The query has a leading space and upper case, yet only Vanilla is left, so this pins a
        // trimmed, case-insensitive match.
        run(() -> ((TextField) nodes(page, "version-search-bar").getFirst()).setText(" VAN"));
        assertEquals(List.of("Vanilla"), fx(() -> texts(page, "version-banner-label")));

        run(() -> click(nodes(page, "version-banner-folder").getFirst()));
        // The folder button must leave the mods directory of the instance keyed by the game id and
        // this account's uuid. `until` retries because the directory may appear only after the
        // click returns.
        until("the instance folder", () -> Files.isDirectory(
                MinecraftPaths.defaultPaths().modsDir(new InstanceRef("vanilla", account.uuid()))));
    }

    @Test
    void modsShowModrinthDetailsAndKeepSwitchesPerAccount() throws Exception {
        signIn("Mods_A");
        VersionsPage page = open();
        openZoom(page);
        // Category and group titles are checked in their display order.
        assertEquals(List.of("Mods", "Packs de ressources", "Shaders"), fx(() -> texts(page, "mod-category-title")));
        assertEquals(List.of("🔒 Obligatoires", "⭐ Recommandés", "➕ Autorisés"), fx(() -> texts(page, "mod-group-title")));
        // Description, link and icon arrive later, so this polls until the summary is non-blank, a
        // link exists and the icon has fully loaded from the image proxy without error.
        until("Modrinth summary, link and icon", () -> {
            Node zoom = holding(page, "mod-banner", "Zoom");
            var icon = ((ImageView) zoom.lookup(".image-view")).getImage();
            return !texts(zoom, "mod-banner-label-description").getFirst().isBlank()
                    && !nodes(zoom, "mod-banner-link").isEmpty()
                    && icon.getUrl().startsWith("https://wsrv.nl/") && icon.getProgress() == 1 && !icon.isError();
        });
        // The switch's starting state is read rather than assumed. After toggling and leaving,
        // reopening must show the inverse, which proves the choice outlived the view.
        boolean before = fx(() -> zoomSwitch(page).isSelected());
        run(() -> zoomSwitch(page).fire());

        run(() -> click(holding(page, "mod-back-button", "⇚ Retour")));
        openZoom(page);
        assertEquals(!before, fx(() -> zoomSwitch(page).isSelected()));
        // A different account plus `onShow` rebuilds the page, and the same switch comes back
        // unselected, so the toggle was stored for Mods_A only.
        signIn("Mods_B");
        run(page::onShow);
        openZoom(page);
        assertFalse(fx(() -> zoomSwitch(page).isSelected()));
    }

    @Test
    void aDevGameShowsTheDevGateResult() throws Exception {
        signIn("Mods_C");
        // The ModsView is built straight from a profile whose id is `dev-survie`. The nulls leave
        // those profile fields unset, and the callback does nothing.
        ModsView view = fx(() -> show(new ModsView(
                new GameProfile("dev-survie", "Survie (dev)", null, "1.21.1", null, null), () -> {})));
        until("the dev gate message", () -> texts(view, "mod-status")
                .equals(List.of("Vous n'avez pas accès au canal de développement avec ce compte.")));
    }

    private static VersionsPage open() throws Exception {
        return fx(() -> {
            // The catalog is seeded before the page is built so Vanilla and Survie exist. `onShow`
            // is called explicitly so the list is loaded.
            Catalog.bootstrapSeed();
            VersionsPage page = show(new VersionsPage());
            page.onShow();
            return page;
        });
    }

    /** From the game list: Survie's tile, then the "Mods" section and its "Autorisés" group. */
    private static void openZoom(VersionsPage page) throws Exception {
        run(() -> click(holding(page, "version-banner", "Survie")));
        run(() -> click(holding(page, "mod-section-header", "Mods")));
        run(() -> click(holding(page, "mod-section-header", "➕ Autorisés")));
    }

    /**
     * Returns the first ToggleButton among all nodes under the Zoom banner. `orElseThrow` fails
     * the test if the banner has no switch.
     */
    private static ToggleButton zoomSwitch(VersionsPage page) {
        return (ToggleButton) all(holding(page, "mod-banner", "Zoom"))
                .filter(ToggleButton.class::isInstance).findFirst().orElseThrow();
    }
}
