/*
 * Keeps game icons in a shared directory under the app root, each file named by its lowercase
 * SHA-512. A file counts as cached only when re-hashing it matches the name. Callers either ask
 * for the cached path or request a background download that runs a callback when done. A
 * concurrent set ensures at most one download per hash at a time. A separate routine deletes an
 * older banner cache directory.
 */
package lgf.launcher.core.install;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import lgf.launcher.core.io.Hashing;
import lgf.shell.fs.AppPaths;

/**
 * Shared, hash-addressed icon cache.
 */
public final class IconStore {

    /** Upper bound for a downloaded icon. */
    private static final long MAX_ICON_BYTES = 4 * 1024 * 1024;

    /** Hashes currently being downloaded. */
    private static final Set<String> IN_FLIGHT = ConcurrentHashMap.newKeySet();

    private IconStore() {
    }

    /** The cache directory, resolved on each call. */
    static Path root() {
        return AppPaths.root().resolve("icons");
    }

    /** The cached icon for this raw icon SHA-512, verified intact, or null. */
    public static Path cachedFile(String sha512) {
        return cachedFile(root(), sha512);
    }

    static Path cachedFile(Path root, String sha512) {
        if (sha512 == null || sha512.isBlank()) {
            return null;
        }
        // Every lookup re-hashes the whole file, so a corrupted or partial file reads as absent.
        Path path = root.resolve(sha512.toLowerCase());
        return Files.exists(path) && Hashing.matches(path, "SHA-512", sha512) ? path : null;
    }

    /**
     * Ensures the icon named by this reference exists in the shared cache,
     * downloading it in the background when absent.
     * {@code onReady} runs at once when the icon is already cached, otherwise
     * on a background thread once the download succeeded.
     */
    public static void fetchAsync(String iconUrl, String iconSha, Runnable onReady) {
        fetchAsync(root(), iconUrl, iconSha, onReady);
    }

    static void fetchAsync(Path root, String iconUrl, String iconSha, Runnable onReady) {
        // A missing URL or hash means nothing is fetched and onReady never runs.
        if (iconUrl == null || iconSha == null) {
            return;
        }
        if (cachedFile(root, iconSha) != null) {
            onReady.run();
            return;
        }
        String key = iconSha.toLowerCase();
        // add returns false when another call already holds this hash, so only the first caller
        // downloads. Later callers' onReady is dropped, not queued.
        if (!IN_FLIGHT.add(key)) {
            return; // already being fetched
        }
        Thread.ofVirtual().name("icon-fetch-" + iconSha.substring(0, 8)).start(() -> {
            try {
                Path target = root.resolve(key);
                try {
                    // The download is checked against the expected SHA-512 and capped at 4 MiB. On
                    // any failure, onReady never runs.
                    new Downloader().download(URI.create(iconUrl), target, "SHA-512", iconSha, MAX_ICON_BYTES);
                } catch (Exception e) {
                    System.err.println("Téléchargement icône échoué (" + iconUrl + ") : " + e.getMessage());
                    return;
                }
                onReady.run();
            } finally {
                // Removing the key in finally lets a later call retry after a failed download.
                IN_FLIGHT.remove(key);
            }
        });
    }

    /**
     * Deletes the legacy banner cache directory.
     */
    public static void purgeLegacyBanners() {
        purgeLegacyBanners(AppPaths.root().resolve("banners"));
    }

    static void purgeLegacyBanners(Path legacyRoot) {
        if (!Files.isDirectory(legacyRoot)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(legacyRoot)) {
            // Reverse path order puts children before their parents, so files are removed before
            // the directories that contain them.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                    // best effort — a locked file just stays orphaned
                }
            });
        } catch (IOException e) {
            System.err.println("Purge du cache de bannières hérité échouée : " + e.getMessage());
        }
    }
}
