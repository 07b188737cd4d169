/*
 * Walks SkinPage through one session for a signed-in account. The skin library is emptied and
 * seeded with one saved skin, and a cape chosen in the properties dialog is applied. The saved
 * skin is then previewed and deleted, and three default skins are applied. A fourth upload hits
 * the rate limit, and a freshly opened page must still show that limit. open, saved, pickDefault
 * and apply wrap the repeated steps.
 */
package lgf.launcher.ui.pages.skin;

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

import java.nio.file.Files;
import java.util.List;

import javafx.scene.Node;

import org.junit.jupiter.api.Test;

import lgf.launcher.core.launch.MinecraftPaths;
import lgf.launcher.core.skin.SkinLibrary;
import lgf.launcher.ui.pages.skin.components.DefaultSkinsGrid;
import lgf.shell.fs.AppPaths;

class SkinPageTest {

    @Test
    void showsEditsAppliesSkinsAndKeepsTheCooldown() throws Exception {
        signIn("Skin_T");
        // A cooldown left by an earlier run (the data folder is kept between runs) would block "Appliquer".
        Files.deleteIfExists(AppPaths.root().resolve("skin-cooldowns.json"));
        var library = new SkinLibrary(MinecraftPaths.defaultPaths().root().resolve("skins"));
        // Every saved skin is removed first, so the seeded skin is the only one in the library.
        library.load().forEach(s -> library.remove(s.id()));
        library.add(SkinPageTest.class.getResourceAsStream("/skins/default/zuri.png").readAllBytes(), "Sauve", "classic", null);
        SkinPage page = open();
        until("the active skin", () -> texts(page, "skin-variant").stream().anyMatch(t -> !t.isEmpty()));

        // Propriétés: a cape alone
        run(() -> click(holding(page, "primary-button", "Propriétés")));
        // The account owns three capes, and the second card is picked.
        until("the owned capes", () -> nodes(page, "cape-card").size() == 3);
        run(() -> click(nodes(page, "cape-card").get(1)));
        run(() -> click(holding(page, "secondary-button", "Valider")));
        apply(page, "Skin actuel appliqué");

        // saved skins: preview, delete
        until("the saved skin", () -> saved(page).size() == 1);
        run(() -> click(saved(page).getFirst()));
        assertEquals(List.of("Sauve"), fx(() -> texts(page, "skin-name")));
        // The card's skin-card-button is its delete button.
        run(() -> click(saved(page).getFirst().lookup(".skin-card-button")));
        until("the saved skin gone", () -> saved(page).isEmpty());

        // default skins, then the rate limit on the fourth upload within a minute
        for (String name : List.of("Alex", "Ari", "Efe")) {
            pickDefault(page, name);
            apply(page, "Skin " + name + " appliqué");
        }
        // The fourth default upload in a row is refused with the rate-limit status.
        pickDefault(page, "Kai");
        apply(page, "Limite Mojang atteinte");
        // A new page must read the stored cooldown and show the limit again.
        SkinPage restarted = open();
        until("the cooldown after a restart", () -> texts(restarted, "skin-status-label").stream()
                .anyMatch(t -> t.startsWith("Limite Mojang atteinte")));
    }

    private static SkinPage open() throws Exception {
        return fx(() -> {
            SkinPage page = show(new SkinPage());
            // onShow is called right after show so the page loads its content as when opened.
            page.onShow();
            return page;
        });
    }

    private static List<Node> saved(SkinPage page) {
        // Only saved skins carry a delete button, which tells them apart from default skin cards
        // with the same class.
        return nodes(page, "skin-card").stream().filter(c -> c.lookup(".skin-card-button") != null).toList();
    }

    private static void pickDefault(SkinPage page, String name) throws Exception {
        // The default cards appear in this order, so a name's index picks its card.
        List<String> order = List.of("Steve", "Alex", "Ari", "Efe", "Kai");
        run(() -> click(nodes(all(page).filter(DefaultSkinsGrid.class::isInstance).findFirst().orElseThrow(),
                "skin-card").get(order.indexOf(name))));
        assertEquals(List.of(name), fx(() -> texts(page, "skin-name")));
    }

    private static void apply(SkinPage page, String status) throws Exception {
        run(() -> click(holding(page, "primary-button", "Appliquer")));
        // The status is matched by prefix, since the label may add more text after it.
        until(status, () -> texts(page, "skin-status-label").stream().anyMatch(t -> t.startsWith(status)));
    }
}
