package lgf.launcher.core.install;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lgf.launcher.core.catalog.ModCatalog;
import lgf.launcher.core.mods.modrinth.ModrinthClient;
import lgf.launcher.core.mods.modrinth.NoCompatibleVersionException;
import lgf.launcher.core.mods.modrinth.dto.ModrinthVersion;

/**
 * Résout en parallèle la dernière version compatible de chaque mod suivi chez
 * Modrinth, sous une limite de temps globale
 * ({@link #resolve(List, String, VersionLookup, Duration, int)}).
 *
 * <p>
 * La cible est abstraite ({@link Target}) : une cible peut autoriser un repli
 * sur la dernière version publiée ({@link Target#allowOlderVersion()}).
 */
final class TrackedResolver {
    /** Référence par défaut : l'API réelle Modrinth. */
    static final VersionLookup MODRINTH = ModrinthClient::latestVersion;

    /**
     * Résolution "dernière version compatible" d'un projet. L'appel reçoit le temps
     * restant sur {@code deadline} (la limite est globale à la résolution).
     */
    @FunctionalInterface
    interface VersionLookup {
        ModrinthVersion latest(String projectId, String mcVersion, String loader, Duration deadline)
                throws IOException, InterruptedException;
    }

    /**
     * Versions résolues ({@code clé -> dernière version}) + clés des mods non
     * résolus dans le délai.
     */
    record Outcome(Map<String, ModrinthVersion> latest, List<String> unresolved) {
        /**
         * True when every tracked key got a version within the deadline.
         */
        boolean complete() {
            return unresolved.isEmpty();
        }
    }

    private TrackedResolver() {
    }

    /**
     * Une entrée à résoudre. {@code allowOlderVersion} : si aucune version
     * compatible n'est trouvée pour la version de Minecraft demandée, réessayer
     * sans contrainte de version de Minecraft.
     */
    record Target(String key, String projectId, String loader, boolean allowOlderVersion) {
        Target(String key, String projectId, String loader) {
            this(key, projectId, loader, false);
        }
    }

    /** Cibles depuis l'inventaire Modrinth d'un jeu. */
    static Outcome resolve(ModCatalog.Game game, List<ModCatalog.Mod> tracked,
            VersionLookup lookup, Duration deadline, int parallel) throws InterruptedException {
        // Every mod is resolved against the game's loader with no fallback to older versions.
        List<Target> targets = tracked.stream()
                .map(mod -> new Target(mod.slug(), mod.projectId(), game.loader()))
                .toList();
        return resolve(targets, game.mcVersion(), lookup, deadline, parallel);
    }

    static Outcome resolve(List<Target> tracked, String mcVersion, VersionLookup lookup,
            Duration deadline, int parallel) throws InterruptedException {
        if (tracked.isEmpty()) {
            return new Outcome(Map.of(), List.of());
        }
        // All remaining-time budgets are measured from this single instant, so the deadline bounds
        // the whole batch rather than each request.
        long start = System.nanoTime(); // sert à calculer le temps restant de chaque requête
        ConcurrentHashMap<String, ModrinthVersion> latest = new ConcurrentHashMap<>();
        // At least one permit, so a parallelism of zero or less still lets requests run one at a
        // time instead of blocking forever.
        Semaphore permits = new Semaphore(Math.max(1, parallel));
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
        try {
            for (Target target : tracked) {
                futures.add(CompletableFuture.runAsync(() -> {
                    try {
                        permits.acquire();
                        try {
                            // Only successful lookups are stored; anything absent from this map is
                            // later reported as unresolved.
                            latest.put(target.key(), resolveOne(target, mcVersion, lookup, deadline, start));
                        } finally {
                            permits.release();
                        }
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag so the cancelled task ends promptly; the key
                        // simply stays unresolved.
                        Thread.currentThread().interrupt();
                    } catch (IOException | RuntimeException e) {
                        // ce mod restera "non résolu"
                        System.err.println("Non résolu chez Modrinth (" + target.key() + ") : " + e);
                    }
                }, executor));
            }
            try {
                // Waits at most the whole deadline, with a floor of 1 ms so a zero or
                // sub-millisecond deadline still gives a valid timeout.
                CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                        .get(Math.max(1, deadline.toMillis()), TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // Cancelling only marks the futures; entries already written to the map are kept
                // and returned.
                futures.forEach(f -> f.cancel(true)); // les résolus restent utilisables
            } catch (ExecutionException e) {
                System.err.println("Résolution des mods suivis : " + e.getCause());
            }
        } finally {
            // Interrupts any lookup still running after a timeout so virtual threads do not
            // outlive the call.
            executor.shutdownNow();
        }
        // Unresolved keys keep the input order; a duplicate key in the input is resolved once and
        // counted once.
        List<String> unresolved = tracked.stream()
                .map(Target::key)
                .filter(key -> !latest.containsKey(key))
                .toList();
        // Immutable snapshot, so late writers cannot change the returned outcome.
        return new Outcome(Map.copyOf(latest), unresolved);
    }

    private static ModrinthVersion resolveOne(Target target, String mcVersion, VersionLookup lookup,
            Duration deadline, long start) throws IOException, InterruptedException {
        try {
            // Each call gets only what is left of the shared deadline; after a slow first attempt
            // the fallback may get a zero or negative remainder.
            return lookup.latest(target.projectId(), mcVersion, target.loader(),
                    deadline.minusNanos(System.nanoTime() - start));
        } catch (NoCompatibleVersionException e) {
            if (!target.allowOlderVersion()) {
                throw e;
            }
            System.err.println("Rien en " + mcVersion + " pour " + target.key()
                    + " : repli sur la dernière version publiée (allowOlderVersion)");
            // A null Minecraft version drops the game-version constraint for the fallback, keeping
            // the same loader.
            return lookup.latest(target.projectId(), null, target.loader(),
                    deadline.minusNanos(System.nanoTime() - start));
        }
    }
}
