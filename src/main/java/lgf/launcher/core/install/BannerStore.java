package lgf.launcher.core.install;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lgf.launcher.core.io.Hashing;
import lgf.shell.fs.AppPaths;

/**
 * Cache local des bannières distantes. Stockage adressé par le SHA-512
 * déclaré, dans {@code <dataDir>/banners/<sha512>}.
 *
 * <p>Le téléchargement réel est délégué à {@link Downloader} avec
 * vérification SHA-512.
 */
public final class BannerStore {

  /** 4 MiB : plafond de taille pour une bannière. */
  private static final long MAX_BANNER_BYTES = 4L * 1024 * 1024;

  /** Téléchargements en cours (clé SHA-512), pour dé-duplication. */
  private static final Set<String> IN_FLIGHT = ConcurrentHashMap.newKeySet();

  private BannerStore() {}

  static Path root() {
    return AppPaths.root().resolve("banners");
  }

  /** Retourne le fichier en cache si valide, sinon {@code null} (sans réseau). */
  public static Path cachedFile(String sha512) {
    return cachedFile(root(), sha512);
  }

  static Path cachedFile(Path root, String sha512) {
    if (sha512 == null || sha512.isBlank()) return null;
    Path target = root.resolve(sha512.toLowerCase());
    // Each lookup rehashes the whole file, so a truncated or altered file counts as absent instead
    // of being served.
    if (Files.exists(target) && Hashing.matches(target, "SHA-512", sha512)) return target;
    return null;
  }

  /**
   * Déclenche le téléchargement asynchrone d'une bannière absente du cache.
   *
   * @param bannerUrl URL du fichier, ou {@code null} — sans effet.
   * @param bannerSha SHA-512 hex du fichier (clé du cache ET vérification).
   *     {@code null} → sans effet.
   * @param onReady appelé aussitôt si le fichier est déjà en cache, sinon sur
   *     un thread virtuel une fois le fichier téléchargé.
   */
  public static void fetchAsync(String bannerUrl, String bannerSha, Runnable onReady) {
    fetchAsync(root(), bannerUrl, bannerSha, onReady);
  }

  static void fetchAsync(Path root, String bannerUrl, String bannerSha, Runnable onReady) {
    if (bannerUrl == null || bannerSha == null) return;
    if (cachedFile(root, bannerSha) != null) {
      onReady.run();
      return;
    }
    // The key is lowercased so that the in-flight set and the file name agree with cachedFile,
    // whatever the case of the declared hash.
    String key = bannerSha.toLowerCase();
    // Only the first caller for a given lowercase hash starts a download. Later callers return
    // without onReady while it is running, and are not called back when it finishes.
    if (!IN_FLIGHT.add(key)) return; // téléchargement déjà planifié
    // The thread name takes the first 8 characters, so a hash shorter than 8 characters throws
    // here, after the key was already added to IN_FLIGHT.
    Thread.ofVirtual()
        .name("banner-fetch-" + bannerSha.substring(0, 8))
        .start(
            () -> {
              try {
                Path target = root.resolve(key);
                try {
                  new Downloader()
                      .download(
                          URI.create(bannerUrl), target, "SHA-512", bannerSha, MAX_BANNER_BYTES);
                } catch (Exception e) {
                  // Échec signalé sur stderr sans interrompre l'appelant.
                  System.err.println("Téléchargement bannière échoué (" + bannerUrl + ") : " + e.getMessage());
                  // On failure onReady is not called, and the finally block still frees the key so
                  // a later call can try again.
                  return;
                }
                onReady.run();
              } finally {
                // The key is removed on every exit, whether success, failure or an exception from
                // onReady, so a hash is never blocked for good.
                IN_FLIGHT.remove(key);
              }
            });
  }
}
