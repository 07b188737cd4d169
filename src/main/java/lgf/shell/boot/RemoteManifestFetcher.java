/*
 * Downloads the update manifest and its detached signature, with a timeout and a byte cap on each
 * request. Both GETs must return status 200 within their caps, or the result is empty; the
 * signature is decoded as ASCII and stripped before being returned with the raw manifest bytes.
 */
package lgf.shell.boot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;

/**
 * Récupération du manifeste de mise à jour et de sa signature. L'authenticité
 * du manifeste est vérifiée ensuite par signature Ed25519.
 */
public final class RemoteManifestFetcher {

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    private static final int MAX_SIGNATURE_BYTES = 4096;

    /** Contenu brut du manifeste et sa signature. */
    public record Fetched(byte[] manifestBytes, String signatureBase64) {}

    private final HttpClient http;
    private final URI manifestUri;
    private final URI signatureUri;

    public RemoteManifestFetcher(HttpClient http, URI baseUri) {
        this.http = http;
        // URI resolution keeps the base's last segment only if it ends with a slash: a base ending
        // in /updates/ gives /updates/manifest.json, while one ending in /updates gives
        // /manifest.json.
        this.manifestUri = baseUri.resolve("manifest.json");
        this.signatureUri = baseUri.resolve("manifest.json.sig");
    }

    public Optional<Fetched> fetch() {
        try {
            // The manifest is fetched first; if that fails, the signature is never requested.
            var manifest = get(manifestUri, MAX_MANIFEST_BYTES);
            var signature = get(signatureUri, MAX_SIGNATURE_BYTES);
            return Optional.of(new Fetched(manifest,
                    new String(signature, StandardCharsets.US_ASCII).strip()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by catching the exception, so callers can still
            // see it.
            Thread.currentThread().interrupt();
            return Optional.empty();
        } catch (IOException | RuntimeException e) {
            System.err.println("Manifeste de mise à jour injoignable : " + e.getMessage());
            return Optional.empty();
        }
    }

    /** GET borné ; lève sur statut HTTP ≠ 200, erreur réseau ou réponse surdimensionnée. */
    private byte[] get(URI uri, int maxBytes) throws IOException, InterruptedException {
        HttpResponse<InputStream> response = http.send(
                HttpRequest.newBuilder(uri)
                        .timeout(REQUEST_TIMEOUT)
                        .header("User-Agent", UserAgent.VALUE)
                        .GET()
                        .build(),
                HttpResponse.BodyHandlers.ofInputStream());
        // The body stream is closed on every path, including a non-200 status.
        try (InputStream body = response.body()) {
            if (response.statusCode() != 200) {
                throw new IOException("HTTP " + response.statusCode() + " sur " + uri);
            }
            // Reading one byte past the cap tells an exact fit from an overflow without buffering
            // the rest: with cap 4096, a 4096-byte body passes, while a 5000-byte body yields 4097
            // bytes and is rejected.
            byte[] bytes = body.readNBytes(maxBytes + 1);
            if (bytes.length > maxBytes) {
                throw new IOException("réponse trop volumineuse sur " + uri);
            }
            return bytes;
        }
    }
}
