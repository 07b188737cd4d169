/*
 * Helpers shared by the boot tests. They create a fresh Ed25519 key pair and a schema-1 manifest
 * for one `launcher.jar` whose sha512 and size come from the given bytes. They sign over a fixed
 * domain prefix followed by the manifest, and write either a signed installed payload or an
 * unsigned seed to disk. `jar` builds a one-entry jar in memory, and `serve` answers from a path
 * map on a loopback ephemeral port that `base` turns into a URL.
 */
package lgf.shell.boot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import com.sun.net.httpserver.HttpServer;

import lgf.shell.fs.AppLayout;
import lgf.shell.io.Hashing;
import lgf.shell.trust.Manifest;
import lgf.shell.trust.ManifestParser;

/** Payloads, manifestes signés avec une clé faite au test, et serveur HTTP local. */
public final class TestPayloads {

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private TestPayloads() {}

    public static KeyPair newKey() throws GeneralSecurityException {
        // Each call makes a new pair, so its public key is one the shell has not pinned.
        return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    /** Manifeste schéma 1 d'un seul jar {@code launcher.jar}, {@code extra} ajouté au niveau racine. */
    public static byte[] manifest(long revision, byte[] jar, String extra) {
        // The revision fills `revision`, `displayVersion` and the jar URL; for 7 this gives "2.7"
        // and `.../launcher/7/launcher.jar`. `extra` is spliced in after the jars array, so a
        // non-empty value must start with a comma to keep the JSON valid.
        return ("{\"schema\":1,\"revision\":" + revision + ",\"displayVersion\":\"2." + revision
            + "\",\"generatedAt\":\"2025-06-01T00:00:00Z\",\"minSafeRevision\":0,\"minShellVersion\":2,"
            + "\"requires\":{\"minJreFeature\":25,\"javafxVersion\":\"25\",\"javafxModules\":[\"javafx.controls\"],"
            + "\"jdkModules\":[\"java.net.http\"],\"nativeGrants\":[]},\"jars\":[{\"name\":\"launcher.jar\","
            + "\"url\":\"https://downloads.launcher.example/launcher/" + revision + "/launcher.jar\",\"sha512\":\""
            + Hashing.sha512Hex(jar) + "\",\"size\":" + jar.length + "}]" + extra + "}").getBytes(StandardCharsets.UTF_8);
    }

    /** Signature Ed25519 telle que ManifestVerifier l'attend (préfixe de domaine), en Base64. */
    public static String sign(byte[] manifest, PrivateKey key) throws GeneralSecurityException {
        Signature ed = Signature.getInstance("Ed25519");
        ed.initSign(key);
        // The prefix is fed before the manifest bytes, so a signature over the manifest alone
        // would not match this one.
        ed.update("lgf-launcher-manifest-v1\n".getBytes(StandardCharsets.UTF_8));
        ed.update(manifest);
        // Base64 text, which callers store as a `.sig` file or serve as ASCII bytes.
        return Base64.getEncoder().encodeToString(ed.sign());
    }

    /** Révision installée {@code app/payload-N} signée avec {@code key}. */
    static Manifest writePayload(AppLayout layout, long revision, byte[] jar, KeyPair key) throws Exception {
        // Creates `layout.payloadDir(revision)` along with any missing parents.
        Path dir = Files.createDirectories(layout.payloadDir(revision));
        byte[] manifest = manifest(revision, jar, "");
        Files.write(dir.resolve("launcher.jar"), jar);
        Files.write(dir.resolve("manifest.json"), manifest);
        Files.writeString(dir.resolve("manifest.sig"), sign(manifest, key.getPrivate()));
        // Returns the parsed manifest so callers can derive values such as
        // `RollbackPolicy.shaSet`.
        return ManifestParser.parseSeedManifest(manifest);
    }

    /** Seed non signé : le jar et son {@code seed-manifest.json}. */
    static Path writeSeed(Path seedDir, long revision, byte[] jar) throws IOException {
        // No signature file is written; only the jar and `seed-manifest.json` go in.
        Files.createDirectories(seedDir);
        Files.write(seedDir.resolve("launcher.jar"), jar);
        Files.write(seedDir.resolve("seed-manifest.json"), manifest(revision, jar, ""));
        return seedDir;
    }

    static byte[] jar(String entry, byte[] content) throws IOException {
        var bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip central directory, so the bytes are taken only after
        // the try block; read inside it, they would form an incomplete archive.
        try (var jar = new JarOutputStream(bytes)) {
            jar.putNextEntry(new ZipEntry(entry));
            jar.write(content);
        }
        return bytes.toByteArray();
    }

    /** Sert {@code files} (chemin → contenu, lu à chaque requête) sur 127.0.0.1 ; 404 sinon. */
    static HttpServer serve(Map<String, byte[]> files) throws IOException {
        // Port 0 lets the OS pick a free port, and backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only the URI path is used for the lookup. The map is read on each request, so
            // entries changed after start are served.
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Closing ends the exchange for both the 404 and the 200 paths.
            exchange.close();
        });
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        // Builds the base URL from the actually bound port, with no trailing slash.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
