/*
 * Fetches files and text over HTTP with retries, three attempts by default. File downloads stream
 * into a sibling .part file and enforce a byte cap both from Content-Length and while copying.
 * They verify the hash when one is given, then move the part file over the target; a target
 * already holding the expected hash is left as is. String and JSON fetches retry the same way but
 * keep the body in memory.
 */
package lgf.launcher.core.install;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.OptionalLong;

import lgf.launcher.core.io.Hashing;

public class Downloader {

    static final int MAX_ATTEMPTS = 3;
    static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);

    // Taille maximale pour les mods (256 MiB)
    private static final long MAX_MOD_BYTES = 256L * 1024 * 1024;

    private static final int COPY_BUFFER = 64 * 1024;
    // Fréquence (~4×/s) du sous-suivi d'octets.
    private static final long BYTE_PROGRESS_INTERVAL_MS = 250L;

    /**
     * One client is shared by every request of this instance. The 20-second connect timeout covers
     * only connection setup; each request sets its own timeout.
     */
    private final HttpClient http;

    public Downloader() {
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .build();
    }

    // Point d'entrée : télécharge avec vérification SHA-1 (avec relance)
    public void downloadFile(URI uri, Path target, String expectedSha1) throws IOException, InterruptedException {
        // Long.MAX_VALUE as the cap means no size limit applies here.
        download(uri, target, "SHA-1", expectedSha1, Long.MAX_VALUE);
    }

    // Point d'entrée SHA-512 (sinon SHA-1), borné à la taille maximale des mods.
    public void downloadFile(URI uri, Path target, String expectedSha512, String expectedSha1)
            throws IOException, InterruptedException {
        // SHA-512 wins whenever present, so a SHA-1 given alongside it is ignored. With neither,
        // expectedHex is null and the check after download is skipped.
        String algo = expectedSha512 != null ? "SHA-512" : "SHA-1";
        download(uri, target, algo, expectedSha512 != null ? expectedSha512 : expectedSha1, MAX_MOD_BYTES);
    }

    // Surcharge avec progression par octets : passe le cumul reçu/total à `progress`.
    public void downloadFile(URI uri, Path target, String expectedSha1,
                             ProgressCallback progress, String label, double fraction)
            throws IOException, InterruptedException {
        download(uri, target, "SHA-1", expectedSha1, Long.MAX_VALUE, progress, label, fraction);
    }

    // Idem, mais avec progression par octets (mêmes `label`/`fraction` que l'appel sans progression).
    public void downloadFile(URI uri, Path target, String expectedSha512, String expectedSha1,
                             ProgressCallback progress, String label, double fraction)
            throws IOException, InterruptedException {
        String algo = expectedSha512 != null ? "SHA-512" : "SHA-1";
        download(uri, target, algo, expectedSha512 != null ? expectedSha512 : expectedSha1,
                MAX_MOD_BYTES, progress, label, fraction);
    }

    // Téléchargement sans suivi de progression
    void download(URI uri, Path target, String algo, String expectedHex, long maxBytes)
            throws IOException, InterruptedException {
        // A null label makes copyBounded skip every progress call, so the noop callback is never
        // invoked.
        download(uri, target, algo, expectedHex, maxBytes, ProgressCallback.noop(), null, 0);
    }

    // Émet label/fraction + cumul d'octets reçus (en-tête Content-Length pour le total, -1 si inconnu)
    void download(URI uri, Path target, String algo, String expectedHex, long maxBytes,
                  ProgressCallback progress, String label, double fraction)
            throws IOException, InterruptedException {
        // An existing target with the expected hash counts as done, which lets repeated installs
        // skip files already in place.
        if (Files.exists(target) && Hashing.matches(target, algo, expectedHex)) {
            return;
        }
        Files.createDirectories(target.getParent());
        // Writing to the .part sibling keeps a partial or unverified body out of the target path;
        // only move publishes it.
        Path tmp = target.resolveSibling(target.getFileName() + ".part");
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(REQUEST_TIMEOUT).build();
        IOException last = null;
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                HttpResponse<InputStream> response =
                        http.send(request, HttpResponse.BodyHandlers.ofInputStream());
                try (InputStream in = response.body()) {
                    // Thrown inside the try-with-resources, so the body stream is closed and the
                    // attempt is retried like any other I/O failure.
                    if (response.statusCode() / 100 != 2) {
                        throw new IOException("HTTP " + response.statusCode() + " sur " + uri);
                    }
                    // Content-Length connu : refuser un fichier trop gros avant lecture.
                    OptionalLong declared = response.headers().firstValueAsLong("content-length");
                    // Rejecting on the declared length avoids reading an oversized body. When the
                    // header is absent, copyBounded still enforces the cap while streaming.
                    if (declared.isPresent() && declared.getAsLong() > maxBytes) {
                        throw new IOException("Fichier trop volumineux (" + declared.getAsLong()
                                + " > " + maxBytes + ") pour " + uri);
                    }
                    copyBounded(in, tmp, maxBytes, declared.isPresent() ? declared.getAsLong() : -1L,
                            progress, label, fraction);
                }
                // The hash is computed on the part file before it replaces the target, so a
                // corrupt body never overwrites a good file.
                if (expectedHex != null) {
                    String actualHex = Hashing.hashHex(tmp, algo);
                    if (!actualHex.equalsIgnoreCase(expectedHex)) {
                        throw new CorruptDownloadException(
                                algo + " invalide pour " + uri
                                        + " (attendu " + expectedHex + ", obtenu " + actualHex + ")");
                    }
                }
                move(tmp, target);
                return;
            } catch (IOException transientError) {
                last = transientError;
                // Nettoie le .part avant la tentative suivante
                Files.deleteIfExists(tmp);
                if (attempt < MAX_ATTEMPTS) {
                    Thread.sleep(300L * attempt);
                }
            }
        }
        throw last;
    }

    public String downloadString(URI uri) throws IOException, InterruptedException {
        return downloadString(uri, REQUEST_TIMEOUT, MAX_ATTEMPTS);
    }

    // Variante paramétrée : délai et nombre de tentatives fixés par l'appelant
    public String downloadString(URI uri, Duration timeout, int attempts)
            throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(timeout).build();
        IOException last = null;
        // At least one attempt runs even when attempts is zero or negative. In that case no sleep
        // follows the failure, since attempt < attempts is false.
        for (int attempt = 1; attempt <= Math.max(1, attempts); attempt++) {
            try {
                HttpResponse<String> response =
                        http.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() / 100 != 2) {
                    throw new IOException("HTTP " + response.statusCode() + " sur " + uri);
                }
                return response.body();
            } catch (IOException transientError) {
                last = transientError;
                if (attempt < attempts) {
                    Thread.sleep(300L * attempt);
                }
            }
        }
        throw last;
    }

    /**
     * Gson yields null rather than an exception for an empty body.
     */
    public <T> T downloadJson(URI uri, Class<T> type, Gson gson) throws IOException, InterruptedException {
        return gson.fromJson(downloadString(uri), type);
    }

    /**
     * totalBytes is only reported, never enforced. The running total is checked against maxBytes
     * before each chunk is written, so at most maxBytes bytes reach the part file.
     */
    private static void copyBounded(InputStream in, Path tmp, long maxBytes, long totalBytes,
                                    ProgressCallback progress, String label, double fraction)
            throws IOException {
        try (OutputStream out = Files.newOutputStream(tmp)) {
            byte[] buffer = new byte[COPY_BUFFER];
            long total = 0;
            // Throttle : au plus un update par BYTE_PROGRESS_INTERVAL_MS (jamais par chunk)
            ProgressThrottle throttle = new ProgressThrottle(BYTE_PROGRESS_INTERVAL_MS);
            int read;
            while ((read = in.read(buffer)) != -1) {
                total += read;
                if (total > maxBytes) {
                    throw new IOException("Taille maximale depassee (" + maxBytes + " octets)");
                }
                out.write(buffer, 0, read);
                if (label != null && throttle.tryEmit(System.nanoTime())) {
                    progress.update(label, fraction, total, totalBytes);
                }
            }
            // Échéance finale : l'octet de fin s'affiche
            if (label != null) {
                progress.update(label, fraction, total, totalBytes);
            }
        }
    }

    /**
     * Tries an atomic replace first, falling back to a plain replacing move on file systems that
     * reject atomic moves.
     */
    private static void move(Path tmp, Path target) throws IOException {
        try {
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
