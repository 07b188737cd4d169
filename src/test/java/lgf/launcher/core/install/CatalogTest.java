/*
 * Checks the launcher's catalog on the JavaFX thread. The bundled seed is published at once, and a
 * refresh whose server signature is refused still yields that seed. Prefetch then fills the
 * Modrinth project cache and the icon store. The dev-mods gate refuses or accepts an account
 * depending on the allow list and on who signed the dev manifest. Catalog state such as GAMES and
 * loading is only read through onFx, and waitFor polls background work for about ten seconds.
 */
package lgf.launcher.core.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lgf.launcher.core.catalog.ModCatalog;
import lgf.launcher.core.catalog.SignedFiles;
import lgf.launcher.core.mods.modrinth.ModrinthCache;
import lgf.launcher.core.mods.modrinth.ModrinthPrefetch;
import lgf.shell.fs.AppPaths;
import lgf.stubs.StandIn;

class CatalogTest {

    @BeforeAll
    static void start() {
        StandIn.shared();
        // Platform.startup throws IllegalStateException once the toolkit is running, so catching
        // it lets several test classes in one JVM share the toolkit.
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // une autre classe de test a déjà lancé JavaFX
        }
    }

    @Test
    void seedIsPublishedAtOnceAndKeptWhenTheServersSignatureIsRefused() throws Exception {
        // Removing the cached project file first means the later wait on ModrinthCache can only
        // pass if warm writes it again.
        Files.deleteIfExists(AppPaths.root().resolve("cache/modrinth-projects.json"));
        onFx(() -> {
            Catalog.bootstrapSeed();
            return null;
        });
        // Sans compte, le jeu dev (liste d'autorisation) n'est pas proposé.
        assertEquals(List.of("vanilla", "survie"), onFx(() -> Catalog.GAMES.stream().map(GameProfile::id).toList()));
        ModCatalog seed = Catalog.catalog();

        // refreshNow must already have set loading when it returns. Its future is awaited outside
        // onFx so the FX thread stays free to complete it.
        CompletableFuture<ModCatalog> refresh = onFx(() -> {
            CompletableFuture<ModCatalog> started = Catalog.refreshNow();
            assertTrue(Catalog.loading.get());
            return started;
        });
        ModCatalog refreshed = refresh.get(30, TimeUnit.SECONDS);
        // The refused signature leaves the seed in force, so the refresh resolves to an equal
        // catalog rather than failing.
        assertEquals(seed, refreshed);
        assertFalse(onFx(Catalog.loading::get));

        ModrinthPrefetch.warm(refreshed);
        waitFor(() -> ModrinthCache.load().containsKey("Pf7kQ2aZ"));
        String iconSha = seed.game("survie").orElseThrow().iconSha();
        waitFor(() -> IconStore.cachedFile(iconSha) != null);
    }

    @Test
    void devGateRefusesAccountsOffTheListAndTheStandInSignature() {
        ModCatalog prod = Catalog.catalog();
        // Any id from the game's own allow list will do here; the first one is taken.
        String allowed = prod.game("dev-survie").orElseThrow().allowedUuids().getFirst();
        assertInstanceOf(DevModsGate.NotEligible.class,
                DevModsGate.resolve(prod, "dev-survie", "00000000000000000000000000000000"));
        // An account on the list still fails because the default provider's manifest isn't signed
        // by a key the gate accepts.
        assertInstanceOf(DevModsGate.InvalidSignature.class, DevModsGate.resolve(prod, "dev-survie", allowed));
    }

    @Test
    void devManifestSignedByATrustedKeyIsReady() throws Exception {
        ModCatalog prod = Catalog.catalog();
        String allowed = prod.game("dev-survie").orElseThrow().allowedUuids().getFirst();
        // try-with-resources closes the signing server after the gate has been resolved against
        // it.
        try (SignedFiles server = new SignedFiles()) {
            server.publish("dev-survie/catalog.json", SignedFiles.catalog(1, "A", "dev-survie"));
            DevModsGate.Result result = DevModsGate.resolve(prod, "dev-survie", allowed, server.devProvider("dev-survie"));
            assertEquals(List.of("lgf-zoom"), assertInstanceOf(DevModsGate.Ready.class, result).game().mods().stream()
                    .map(ModCatalog.Mod::slug).toList());
        }
    }

    /**
     * Runs work on the FX thread and blocks the caller for up to 10 seconds. An exception thrown
     * inside reaches the test as an ExecutionException from get.
     */
    private static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times at 100 ms intervals, so about 10 seconds. The final assert
        // re-checks the condition, so one that never turns true fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
