/*
 * Shows one VersionBanner per game profile in Catalog.GAMES as a searchable flow of tiles. Any
 * change to the catalog list rebuilds every banner, and every rebuild or search edit re-applies
 * the current query to choose which banners are children of the pane. Below the search bar sit
 * three labels: a loading notice tied to Catalog.loading, an empty-result notice, and an action
 * error line that only takes space when it has text.
 */
package lgf.launcher.ui.pages.versions.view;

import java.util.List;
import java.util.function.Consumer;

import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import lgf.launcher.core.install.Catalog;
import lgf.launcher.core.install.GameProfile;
import lgf.launcher.ui.components.LgfScrollPane;
import lgf.launcher.ui.pages.versions.components.VersionBanner;

public class VersionsView extends VBox {
    private final FlowPane list = new FlowPane(20, 20);
    private final Label status = new Label();
    private final Label loadingStatus = new Label("Chargement du catalogue…");
    private final Label actionStatus = new Label();
    private final TextField searchBar = new TextField();
    private final Consumer<GameProfile> onSelect;
    /**
     * Every banner from the last rebuild, matching or not, so filtering can restore hidden ones
     * without rebuilding.
     */
    private List<VersionBanner> banners = List.of();
    // Strong reference so the weak wrapper registered on the catalog stays alive with this view
    private final ListChangeListener<GameProfile> gamesListener;

    public VersionsView(final Consumer<GameProfile> onSelect) {
        this.onSelect = onSelect;

        searchBar.setPromptText("Rechercher...");
        searchBar.getStyleClass().add("version-search-bar");
        searchBar.textProperty().addListener((_, _, query) -> filter(query));

        list.setAlignment(Pos.TOP_LEFT);
        list.getStyleClass().addAll("content-area", "version-pane-list");
        // Fills the pane once before the listener exists, so the view is populated even if the
        // catalog never changes.
        rebuild();
        gamesListener = change -> rebuild();
        // Registered weakly so the static catalog list does not keep a discarded view alive.
        Catalog.GAMES.addListener(new WeakListChangeListener<>(gamesListener));

        final LgfScrollPane scroll = new LgfScrollPane(list);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(true);

        status.getStyleClass().add("version-status");
        enableStatus(false);

        loadingStatus.getStyleClass().add("catalog-loading-status");
        // Shown only while the catalog is loading; managed follows visible so the hidden label
        // leaves no gap.
        loadingStatus.visibleProperty().bind(Catalog.loading);
        loadingStatus.managedProperty().bind(loadingStatus.visibleProperty());

        actionStatus.getStyleClass().add("version-status");
        actionStatus.setWrapText(true);
        // Visibility follows the text, so an empty string hides the error line and frees its
        // space.
        actionStatus.visibleProperty().bind(actionStatus.textProperty().isNotEmpty());
        actionStatus.managedProperty().bind(actionStatus.visibleProperty());

        setAlignment(Pos.TOP_LEFT);
        getChildren().addAll(searchBar, loadingStatus, status, actionStatus, scroll);
    }

    /**
     * Activating a banner passes its profile to the onSelect callback; banner errors go to the
     * action line.
     */
    private void rebuild() {
        banners = Catalog.GAMES.stream()
                .map(profile -> {
                    final VersionBanner banner = new VersionBanner(profile, this::showActionError);
                    banner.onActivate(() -> onSelect.accept(profile));
                    return banner;
                })
                .toList();
        // Re-applies whatever is typed, so a catalog refresh keeps the user's search.
        filter(searchBar.getText());
    }

    private void showActionError(final String message) {
        actionStatus.setText(message);
    }

    private void filter(final String query) {
        // Null becomes empty, and the rest is trimmed and lower-cased, so "  Foo " is matched as
        // "foo".
        final String q = query == null ? "" : query.strip().toLowerCase();
        list.getChildren().setAll(banners.stream().filter(b -> b.matches(q)).toList());
        updateStatus();
    }

    private void updateStatus() {
        final boolean empty = list.getChildren().isEmpty();
        enableStatus(empty);
        // An empty catalog and a search with no hits get different messages.
        if (empty) status.setText(Catalog.GAMES.isEmpty()
                ? "Aucun jeu accessible avec ce compte"
                : "Aucune version correspondante");
    }

    private void enableStatus(final boolean enabled) {
        status.setVisible(enabled);
        status.setManaged(enabled);
    }
}
