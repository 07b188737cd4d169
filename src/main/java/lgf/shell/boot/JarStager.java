/*
 * Fills a staging directory with one revision's payload. For each jar listed in the manifest, it
 * fetches the URI given by the URL resolver, writes it to a new file while enforcing the announced
 * size, then checks its sha512. Any failure throws, and nothing further is written. Only after
 * every jar passes are the signed manifest bytes and the Base64 signature written as manifest.json
 * and manifest.sig. Each written file is forced to disk.
 */
package lgf.shell.boot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.function.Function;

import lgf.shell.io.Hashing;
import lgf.shell.trust.Manifest;

/**
 * Téléchargement borné des jars d'une révision dans le staging, vérification de leur
 * sha512, puis dépôt du manifeste signé et de sa signature. Chaque fichier écrit est
 * synchronisé sur disque.
 */
public final class JarStager {

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);
    private static final int BUFFER = 8192;

    private final HttpClient http;
    /**
     * Maps each manifest jar to the URI that is downloaded. The public constructor parses
     * jar.url() as-is.
     */
    private final Function<Manifest.Jar, URI> urlResolver;

    public JarStager(HttpClient http) {
        this(http, jar -> URI.create(jar.url()));
    }

    /** Point d'injection du résolveur d'URL des jars. */
    JarStager(HttpClient http, Function<Manifest.Jar, URI> urlResolver) {
        this.http = http;
        this.urlResolver = urlResolver;
    }

    /** Télécharge les jars puis dépose le manifeste et sa signature dans {@code stagingDir}. */
    public void stage(Path stagingDir, Manifest manifest, byte[] manifestBytes, String signatureBase64)
        throws IOException, InterruptedException {
        Files.createDirectories(stagingDir);
        for (Manifest.Jar jar : manifest.jars()) {
            Path target = stagingDir.resolve(jar.name());
            // download enforces jar.size() exactly. The hash is then computed from the file on
            // disk.
            download(urlResolver.apply(jar), target, jar.size());
            if (!Hashing.matchesSha512(target, jar.sha512())) {
                throw new IOException(
                    "sha512 du jar " + jar.name() + " ne correspond pas au manifeste signé");
            }
        }
        // Reached only when every jar has passed both the size and the hash checks.
        Path manifestFile = stagingDir.resolve("manifest.json");
        Files.write(manifestFile, manifestBytes);
        fsync(manifestFile);
        Path signatureFile = stagingDir.resolve("manifest.sig");
        Files.writeString(signatureFile, signatureBase64);
        fsync(signatureFile);
    }

    /** GET avec taille bornée pendant l'écriture et vérifiée à la fin ; statut non-200 rejeté. */
    private void download(URI uri, Path target, long expectedSize)
        throws IOException, InterruptedException {
        HttpResponse<InputStream> response = http.send(
            HttpRequest.newBuilder(uri).timeout(REQUEST_TIMEOUT)
                .header("User-Agent", UserAgent.VALUE).GET().build(),
            HttpResponse.BodyHandlers.ofInputStream());
        // The response body is closed on every path, including when a non-200 status is rejected.
        try (InputStream in = response.body()) {
            if (response.statusCode() != 200) {
                throw new IOException("HTTP " + response.statusCode() + " sur " + uri);
            }
            // CREATE_NEW makes an existing file at the target throw instead of being overwritten.
            // A jar name listed twice in one manifest fails this way.
            try (OutputStream out = Files.newOutputStream(
                target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                byte[] buffer = new byte[BUFFER];
                long total = 0;
                for (int read; (read = in.read(buffer)) != -1; ) {
                    total += read;
                    // Example: with an announced size of 10000 and 8192-byte reads, the second
                    // read brings total to 16384. It throws before that chunk is written, leaving
                    // 8192 bytes in the file.
                    if (total > expectedSize) {
                        throw new IOException("jar " + target.getFileName()
                            + " dépasse la taille annoncée (" + expectedSize + " o)");
                    }
                    out.write(buffer, 0, read);
                }
                // Example: a body that ends after 9000 of 10000 announced bytes is rejected as
                // incomplete.
                if (total != expectedSize) {
                    throw new IOException("jar " + target.getFileName() + " incomplet : "
                        + total + "/" + expectedSize + " o");
                }
            }
            // Runs after the output stream is closed. The file is reopened through a FileChannel
            // to be forced.
            fsync(target);
        }
    }

    /** Force données et métadonnées sur disque via FileChannel. */
    private static void fsync(Path file) throws IOException {
        // Opening with WRITE alone requires the file to exist already. force(true) also flushes
        // metadata.
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
    }
}
