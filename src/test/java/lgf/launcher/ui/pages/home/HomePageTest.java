/*
 * Exercises HomePage with accounts signed in through Ui.signIn and the catalog reset by
 * Catalog.bootstrapSeed. One test picks a game from the banner list, switches the current account
 * and opens account management. Another launches a game whose process writes a log naming the
 * player. A third plays a dev game whose manifest is refused, so nothing starts. play picks a game
 * and presses the play button, and trigger finds the account switcher.
 */
package lgf.launcher.ui.pages.home;

import static lgf.launcher.ui.Ui.click;
import static lgf.launcher.ui.Ui.fx;
import static lgf.launcher.ui.Ui.holding;
import static lgf.launcher.ui.Ui.nodes;
import static lgf.launcher.ui.Ui.run;
import static lgf.launcher.ui.Ui.show;
import static lgf.launcher.ui.Ui.signIn;
import static lgf.launcher.ui.Ui.texts;
import static lgf.launcher.ui.Ui.until;
import static lgf.launcher.ui.Ui.all;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.Test;

import lgf.launcher.core.install.Catalog;
import lgf.launcher.core.launch.InstanceRef;
import lgf.launcher.core.launch.MinecraftPaths;
import lgf.launcher.core.skin.HeadCache;

class HomePageTest {

    @Test
    void picksAnotherGameAndSwitchesTheAccount() throws Exception {
        // The first account is kept to look up its head in HeadCache later; the second, signed in
        // last, is current when the page opens.
        var first = signIn("Accueil_A");
        signIn("Accueil_B");
        List<String> navigated = new ArrayList<>();
        HomePage page = fx(() -> {
            Catalog.bootstrapSeed();
            return show(new HomePage(navigated::add));
        });

        // Folded, the banner list shows only the selected game. Clicking the selected banner
        // unfolds every game, and picking one folds the list back to it.
        assertEquals(List.of("Vanilla"), fx(() -> texts(page, "home-version-banner-label")));
        run(() -> click(nodes(page, "home-selected-version-banner").getFirst()));
        assertEquals(List.of("Vanilla", "Survie"), fx(() -> texts(page, "home-version-banner-label")));
        run(() -> click(holding(page, "home-version-banner", "Survie")));
        assertEquals(List.of("Survie"), fx(() -> texts(page, "home-version-banner-label")));

        assertEquals(List.of("Accueil_B"), fx(() -> texts(page, "home-account-row-label")));
        run(() -> click(trigger(page)));
        run(() -> click(holding(nodes(page, "home-account-dropdown").getFirst(), "home-account-row", "Accueil_A")));
        until("Accueil_A current", () -> texts(page, "home-account-row-label").equals(List.of("Accueil_A")));
        until("its head cached", () -> HeadCache.cachedFile(first.uuid()) != null);
        // Once the head is cached, the trigger's image is the 64-pixel-wide head.
        assertEquals(64.0, fx(() -> ((ImageView) trigger(page).lookup(".image-view")).getImage().getWidth()));

        run(() -> click(trigger(page)));
        run(() -> click(holding(page, "home-account-manage-row", "Gérer les comptes")));
        // The manage row calls the page's navigation callback with profile instead of switching
        // pages itself.
        assertEquals(List.of("profile"), navigated);
    }

    @Test
    void playInstallsThenStartsTheSelectedGameWithTheAccount() throws Exception {
        var player = signIn("Accueil_Jeu");
        HomePage page = play("Survie");
        // The wait covers the install as well as the start, until a label announces the game has
        // started.
        until("the game started", () -> all(page).anyMatch(n -> n instanceof Label l
                && l.getText() != null && l.getText().startsWith("Survie est lancé.")));
        // The instance folder is keyed by game id and player uuid, and its log must show the
        // username among the launch arguments.
        Path log = MinecraftPaths.defaultPaths().instanceDir(new InstanceRef("survie", player.uuid()))
                .resolve("logs/latest.log");
        until("the game's log naming the player", () -> {
            try {
                return Files.readString(log).contains("--username, Accueil_Jeu");
            } catch (IOException e) {
                return false;
            }
        });
        // Destroys the game processes started from this JVM so they do not outlive the test.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
    }

    @Test
    void devGamePlayEndsInTheDevManifestRefusalAndStartsNothing() throws Exception {
        // The bundled catalog lets this player alone on the dev game; the stand-in's dev manifest is signed by no pinned key.
        var tester = signIn("Testeur");
        HomePage page = play("Survie (dev)");
        until("the refusal shown", () -> all(page).anyMatch(n -> n instanceof Label l
                && "Erreur : Signature du manifeste invalide".equals(l.getText())));
        // After the refusal, no play button may be left disabled.
        assertFalse(fx(() -> all(page).anyMatch(n -> n instanceof Button b && "Jouer".equals(b.getText()) && b.isDisabled())));
        // No log in the dev instance folder means no game process was started.
        assertFalse(Files.exists(MinecraftPaths.defaultPaths().instanceDir(new InstanceRef("dev-survie", tester.uuid()))
                .resolve("logs/latest.log")));
    }

    /** Shows the home page, picks the game (the list folds back whenever the catalog is republished: unfold, pick, repeat), presses "Jouer". */
    private static HomePage play(String game) throws Exception {
        HomePage page = fx(() -> {
            Catalog.bootstrapSeed();
            return show(new HomePage(s -> {}));
        });
        // Each poll either confirms the game is the only one shown or clicks once to unfold the
        // list or pick the game. A republish that folds the list again is simply retried on the
        // next poll.
        until(game + " selected", () -> {
            List<String> shown = texts(page, "home-version-banner-label");
            if (shown.equals(List.of(game))) return true;
            click(shown.contains(game) ? holding(page, "home-version-banner", game)
                    : nodes(page, "home-selected-version-banner").getFirst());
            return false;
        });
        // The play button is the first Button reading "Jouer".
        run(() -> click(all(page).filter(n -> n instanceof Button b && "Jouer".equals(b.getText()))
                .findFirst().orElseThrow()));
        return page;
    }

    /** The account switcher's trigger: the first account row, above the dropdown. */
    private static Node trigger(HomePage page) {
        // The dropdown rows share this style class and come after the trigger, so the first match
        // is the trigger.
        return nodes(page, "home-account-row").getFirst();
    }
}
