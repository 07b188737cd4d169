/*
 * Holds the catalog the launcher uses and the games of it the active account may play. The seed is
 * set synchronously at start (the verified cache, else the catalog bundled with the launcher), so
 * catalog() is never null; refreshNow then asks the catalog server off the JavaFX thread and
 * publishes what RemoteCatalogProvider adopts. GAMES and loading change on the JavaFX thread only.
 */
package lgf.launcher.core.install;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lgf.launcher.core.auth.SessionManager;
import lgf.launcher.core.catalog.CatalogCache;
import lgf.launcher.core.catalog.CatalogParser;
import lgf.launcher.core.catalog.ModCatalog;
import lgf.launcher.core.catalog.PreferencesCatalogFloorMirror;
import lgf.launcher.core.catalog.RemoteCatalogProvider;
import lgf.launcher.core.catalog.VerifiedCatalog;
import lgf.shell.fs.AppPaths;
import lgf.shell.trust.ManifestKeys;

/**
 * Catalogue courant et jeux accessibles au compte actif.
 */
public final class Catalog {

    /** Serveur de catalogue ; la base finit par « / » pour {@link URI#resolve}. */
    private static final URI BASE = URI.create("https://downloads.launcher.example/catalog/");
    /** Catalogue embarqué dans le launcher, dernier repli. */
    private static final ModCatalog BUNDLED = readBundled("/catalog/catalog.json");

    /** Jeux du catalogue autorisés pour le compte actif. */
    public static final ObservableList<GameProfile> GAMES = FXCollections.observableArrayList();
    private static final ReadOnlyBooleanWrapper LOADING = new ReadOnlyBooleanWrapper();
    /** Vrai pendant un rafraîchissement du catalogue. */
    public static final ReadOnlyBooleanProperty loading = LOADING.getReadOnlyProperty();

    private static volatile ModCatalog current = BUNDLED;

    private Catalog() {}

    /**
     * Amorce synchrone, sur le thread JavaFX avant la construction de l'interface : le cache
     * vérifié, sinon le catalogue embarqué. Les jeux suivent ensuite le compte actif.
     */
    public static void bootstrapSeed() {
        current = new CatalogCache(directory(), ManifestKeys.PUBKEYS).load()
                .map(VerifiedCatalog::catalog).orElse(BUNDLED);
        publish();
        SessionManager.get().currentAccountProperty().addListener((o, was, is) -> publish());
    }

    /**
     * Rafraîchit depuis le serveur hors du thread JavaFX (repli : cache, puis catalogue embarqué),
     * puis publie le résultat sur le thread JavaFX ; {@link #loading} reste vrai jusque-là.
     */
    public static CompletableFuture<ModCatalog> refreshNow() {
        LOADING.set(true);
        return CompletableFuture.supplyAsync(() -> new RemoteCatalogProvider(BASE, directory(),
                        BUNDLED.revision(), () -> BUNDLED, new PreferencesCatalogFloorMirror()).load())
                .whenComplete((catalog, error) -> Platform.runLater(() -> {
                    if (catalog != null) {
                        current = catalog;
                        publish();
                    }
                    LOADING.set(false);
                }));
    }

    /** Le catalogue courant ; jamais {@code null}. */
    public static ModCatalog catalog() {
        return current;
    }

    /** Seul endroit où le filtre des jeux lit le compte actif ({@code null} sans compte). */
    private static String currentUuid() {
        return SessionManager.get().currentUuid();
    }

    private static Path directory() {
        return AppPaths.root().resolve("catalog");
    }

    private static void publish() {
        String uuid = currentUuid();
        GAMES.setAll(current.games().stream()
                .filter(game -> GameAccess.isAllowed(game, uuid))
                .map(game -> new GameProfile(game.id(), game.displayName(),
                        "/assets/version/icon/" + game.id() + ".png", game.mcVersion(),
                        game.iconUrl(), game.iconSha()))
                .toList());
        // Une icône arrivée dans le cache republie la liste, ce qui reconstruit les tuiles.
        GAMES.stream().filter(p -> IconStore.cachedFile(p.iconSha()) == null)
                .forEach(p -> IconStore.fetchAsync(p.iconUrl(), p.iconSha(),
                        () -> Platform.runLater(Catalog::publish)));
    }

    private static ModCatalog readBundled(String resource) {
        try (InputStream in = Objects.requireNonNull(Catalog.class.getResourceAsStream(resource), resource)) {
            return CatalogParser.parse(in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
