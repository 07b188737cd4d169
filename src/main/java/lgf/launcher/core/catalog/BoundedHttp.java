/*
 * Fetches a URI with one shared HttpClient, a 10-second connect and request timeout and the
 * launcher's User-Agent, and returns the body bytes only for status 200 and at most maxBytes long.
 */
package lgf.launcher.core.catalog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import lgf.shell.boot.UserAgent;

/** GET borné du catalogue et de sa signature. */
final class BoundedHttp {

    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    private BoundedHttp() {}

    /** Lève sur statut HTTP ≠ 200, erreur réseau ou réponse de plus de {@code maxBytes} octets. */
    static byte[] get(URI uri, int maxBytes) throws IOException, InterruptedException {
        HttpResponse<InputStream> response = HTTP.send(
                HttpRequest.newBuilder(uri).timeout(TIMEOUT).header("User-Agent", UserAgent.VALUE).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream body = response.body()) {
            if (response.statusCode() != 200) {
                throw new IOException("HTTP " + response.statusCode() + " sur " + uri);
            }
            // Reading one byte past the cap tells an exact-size body from an oversized one without
            // reading the rest: with maxBytes 4, a 5-byte body gives 5 bytes and is rejected, a
            // 4-byte body passes.
            byte[] bytes = body.readNBytes(maxBytes + 1);
            if (bytes.length > maxBytes) {
                throw new IOException("réponse trop volumineuse sur " + uri);
            }
            return bytes;
        }
    }
}
