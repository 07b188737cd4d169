package lgf.launcher.core.catalog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serveur HTTP local des tests : sert des catalogues signés par une paire de clés créée à
 * l'exécution (aucune clé privée n'est enregistrée nulle part).
 */
public final class SignedFiles implements AutoCloseable {

    private final KeyPair pair;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public SignedFiles() throws IOException, GeneralSecurityException {
        pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            try (ex) {
                byte[] body = files.get(ex.getRequestURI().getPath().substring(1));
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) ex.getResponseBody().write(body);
            }
        });
        server.start();
    }

    /** Catalogue d'un jeu avec un mod, au format de {@code catalog.json}. */
    public static String catalog(long revision, String generatedAt, String gameId) {
        return """
                {"schema":1,"revision":%d,"generatedAt":"%s","games":[{"id":"%s","displayName":"Jeu",
                "mcVersion":"1.21.1","loader":"fabric","mods":[{"slug":"lgf-zoom","name":"Zoom",
                "policy":"ALLOWED","source":"MODRINTH","projectId":"Zm5tR1cX"}]}]}
                """.formatted(revision, generatedAt, gameId);
    }

    public URI base() {
        return URI.create("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/");
    }

    public List<PublicKey> keys() {
        return List.of(pair.getPublic());
    }

    /** Sert {@code path} et {@code path.sig}, signé comme le fait l'éditeur du catalogue. */
    public void publish(String path, String json) throws GeneralSecurityException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        put(path, bytes);
        put(path + ".sig", (sign(bytes) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    public String sign(byte[] bytes) throws GeneralSecurityException {
        Signature ed = Signature.getInstance("Ed25519");
        ed.initSign(pair.getPrivate());
        ed.update("lgf-launcher-manifest-v1\n".getBytes(StandardCharsets.UTF_8));
        ed.update(bytes);
        return Base64.getEncoder().encodeToString(ed.sign());
    }

    public void put(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    public void clear() {
        files.clear();
    }

    /** Le fournisseur du canal dev tel que DevChannel le construit, avec les clés de ce serveur. */
    public DevManifestProvider devProvider(String gameId) {
        return new RemoteDevManifestProvider(base().resolve(gameId + "/"), keys());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
