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
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.Test;

import lgf.launcher.core.install.Catalog;
import lgf.launcher.core.skin.HeadCache;

class HomePageTest {

    @Test
    void picksAnotherGameAndSwitchesTheAccount() throws Exception {
        var first = signIn("Accueil_A");
        signIn("Accueil_B");
        List<String> navigated = new ArrayList<>();
        HomePage page = fx(() -> {
            Catalog.bootstrapSeed();
            return show(new HomePage(navigated::add));
        });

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
        assertEquals(64.0, fx(() -> ((ImageView) trigger(page).lookup(".image-view")).getImage().getWidth()));

        run(() -> click(trigger(page)));
        run(() -> click(holding(page, "home-account-manage-row", "Gérer les comptes")));
        assertEquals(List.of("profile"), navigated);
    }

    /** The account switcher's trigger: the first account row, above the dropdown. */
    private static Node trigger(HomePage page) {
        return nodes(page, "home-account-row").getFirst();
    }
}
