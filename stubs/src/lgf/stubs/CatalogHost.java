/*
 * Stands in for the catalog server, https://downloads.launcher.example/catalog/: catalog.json and
 * its .sig, the dev-channel manifests under catalog/<gameId>/, and the game icons the catalog
 * names (catalog/icons/<gameId>.png). It publishes the catalog the launcher bundles, one revision
 * later; the manifest of a dev game "dev-<g>" declares that game with the mods of game <g>. Each
 * icon is a plain PNG in a colour taken from the game id. Signatures are Ed25519 over the
 * launcher's manifest domain prefix and the exact bytes, made with a key pair made at start: the
 * launcher trusts only its pinned keys, so it refuses them.
 */
package lgf.stubs;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

public final class CatalogHost implements HttpHandler {

    private static final String PREFIX = "/catalog/";
    private static final byte[] DOMAIN = "lgf-launcher-manifest-v1\n".getBytes(UTF_8);
    private static final int ICON_SIZE = 16;

    /** Served files by path under /catalog/. */
    private final Map<String, byte[]> files = new HashMap<>();
    private final PrivateKey key;

    public CatalogHost() {
        try (InputStream in = CatalogHost.class.getResourceAsStream("/catalog/catalog.json")) {
            key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate();
            JsonObject catalog = JsonParser.parseString(new String(in.readAllBytes(), UTF_8)).getAsJsonObject();
            catalog.addProperty("revision", catalog.get("revision").getAsLong() + 1);
            catalog.addProperty("generatedAt", "2025-06-02T08:00:00Z");
            publish("", catalog);
            Map<String, JsonObject> games = new HashMap<>();
            for (JsonElement game : catalog.getAsJsonArray("games")) {
                games.put(game.getAsJsonObject().get("id").getAsString(), game.getAsJsonObject());
            }
            for (Map.Entry<String, JsonObject> game : games.entrySet()) {
                String id = game.getKey();
                files.put("icons/" + id + ".png", icon(id));
                JsonObject base = games.get(id.replaceFirst("^dev-", ""));
                if (id.startsWith("dev-") && base != null) {
                    JsonObject dev = game.getValue().deepCopy();
                    dev.add("mods", base.get("mods"));
                    JsonObject manifest = catalog.deepCopy();
                    JsonArray only = new JsonArray();
                    only.add(dev);
                    manifest.add("games", only);
                    publish(id + "/", manifest);
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("catalog stand-in", e);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = path.startsWith(PREFIX) ? files.get(path.substring(PREFIX.length())) : null;
        if (body == null) {
            StandIn.send(ex, 404, "text/plain", StandIn.text("no catalog file " + path));
        } else {
            StandIn.send(ex, 200, path.endsWith(".png") ? "image/png"
                    : path.endsWith(".sig") ? "text/plain" : "application/json", body);
        }
    }

    /** {@code <dir>catalog.json} and its signature, Base64 on one line. */
    private void publish(String dir, JsonObject catalog) throws GeneralSecurityException {
        byte[] bytes = StandIn.GSON.toJson(catalog).getBytes(UTF_8);
        Signature ed = Signature.getInstance("Ed25519");
        ed.initSign(key);
        ed.update(DOMAIN);
        ed.update(bytes);
        files.put(dir + "catalog.json", bytes);
        files.put(dir + "catalog.json.sig", StandIn.text(Base64.getEncoder().encodeToString(ed.sign()) + "\n"));
    }

    /** A square RGB PNG of one colour; its zlib stream is one stored block, so the bytes never vary. */
    static byte[] icon(String id) {
        int rgb = id.hashCode() & 0xFFFFFF;
        int row = 1 + ICON_SIZE * 3;
        byte[] raw = new byte[ICON_SIZE * row];
        for (int i = 0; i < raw.length; i++) {
            int column = i % row;
            raw[i] = column == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((column - 1) % 3)));
        }
        Adler32 adler = new Adler32();
        adler.update(raw);
        ByteBuffer zlib = ByteBuffer.allocate(2 + 5 + raw.length + 4).put((byte) 0x78).put((byte) 0x01)
                .put((byte) 1).putShort(Short.reverseBytes((short) raw.length))
                .putShort(Short.reverseBytes((short) ~raw.length)).put(raw).putInt((int) adler.getValue());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(ICON_SIZE).putInt(ICON_SIZE).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", zlib.array());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(US_ASCII));
        crc.update(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        png.writeBytes(type.getBytes(US_ASCII));
        png.writeBytes(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
