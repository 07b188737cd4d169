/*
 * Shows one page at a time, chosen by a string key from the selected-page property. Each page is
 * built lazily on first request and reused afterwards, and pages that implement Refreshable are
 * told whenever they are shown.
 */
package lgf.launcher.ui.shell;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.beans.property.StringProperty;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import lgf.launcher.ui.pages.account.AccountPage;
import lgf.launcher.ui.pages.home.HomePage;
import lgf.launcher.ui.pages.settings.SettingsPage;
import lgf.launcher.ui.pages.skin.SkinPage;
import lgf.launcher.ui.pages.versions.VersionsPage;

public class ContentArea extends StackPane {
    private final Map<String, Supplier<Region>> factories;
    private final Map<String, Region> cache = new HashMap<>();

    public ContentArea(final StringProperty selectedPage, final Consumer<String> applyStyle) {
        getStyleClass().add("content-area");

        // The home page receives the property's setter so it can switch pages itself. Settings
        // receives the style callback.
        factories = Map.of(
                "home", () -> new HomePage(selectedPage::set),
                "versions", VersionsPage::new,
                "skin", SkinPage::new,
                "settings", () -> new SettingsPage(applyStyle),
                "profile", AccountPage::new
        );

        selectedPage.addListener((_, _, key) -> show(key));
        show(selectedPage.get());
    }

    private void show(final String key) {
        // Builds a page only on its first visit. A key missing from factories makes get return
        // null, and calling it throws NullPointerException.
        final Region page = cache.computeIfAbsent(key, k -> factories.get(k).get());
        // Runs on every display, cached or new, so a page can refresh stale data.
        if (page instanceof final Refreshable refreshable) refreshable.onShow();
        getChildren().setAll(page);
    }
}
