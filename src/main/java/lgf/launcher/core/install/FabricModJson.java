/*
 * Extracts a mod jar's identity and dependency data from its root fabric.mod.json. That data is
 * the id and version, the depends and breaks maps of mod id to version specs, and a provided map
 * of each mod id the jar supplies with its version. Provided ids come from the root id, its
 * provides list, and the descriptor of each jar nested under META-INF/jars/. Unreadable or
 * malformed input collapses to EMPTY instead of throwing.
 */
package lgf.launcher.core.install;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

record FabricModJson(String id, String version, Map<String, List<String>> depends,
                     Map<String, List<String>> breaks, Map<String, String> provided) {

    /**
     * Shared neutral value with no id and empty maps, returned whenever a jar has no usable
     * descriptor.
     */
    static final FabricModJson EMPTY =
            new FabricModJson(null, null, Map.of(), Map.of(), Map.of());

    private static final Gson GSON = new Gson();

    // Toute erreur de lecture => EMPTY (jar neutre)
    static FabricModJson read(Path jar) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry rootEntry = zip.getEntry("fabric.mod.json");
            if (rootEntry == null) return EMPTY;
            JsonObject root;
            try (InputStream in = zip.getInputStream(rootEntry)) {
                root = GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                        JsonObject.class);
            }
            if (root == null) return EMPTY;
            String version = optString(root, "version");
            Map<String, String> provided = new LinkedHashMap<>();
            String rootId = optString(root, "id");
            // The root id is put first, and aliases and nested entries use putIfAbsent. So the
            // jar's own declaration wins over an alias or nested jar naming the same id.
            if (rootId != null) provided.put(rootId, version);
            // Each provides alias takes the root version; e.g. provides [a, b] with version 2.0
            // maps both a and b to 2.0.
            strings(root, "provides").forEach(p -> provided.putIfAbsent(p, version));
            // Les jars imbriqués (META-INF/jars) sont considérés comme fournis par le jar parent
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Any entry under META-INF/jars/ ending in .jar is read fully into memory.
                // nestedProvided does not look into jars inside it.
                if (entry.getName().startsWith("META-INF/jars/")
                        && entry.getName().endsWith(".jar")) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        nestedProvided(in.readAllBytes()).forEach(provided::putIfAbsent);
                    }
                }
            }
            return new FabricModJson(rootId, version, ranges(root, "depends"),
                    ranges(root, "breaks"), Map.copyOf(provided));
        } catch (IOException | RuntimeException e) {
            return EMPTY;
        }
    }

    // Provides du mod nichés
    private static Map<String, String> nestedProvided(byte[] nestedJar) {
        // Streams the nested jar's entries and stops at the first fabric.mod.json, using the same
        // version rule as the root. A nested jar without one, or one that fails to parse,
        // contributes nothing.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(nestedJar))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().equals("fabric.mod.json")) {
                    JsonObject json = GSON.fromJson(
                            new String(zip.readAllBytes(), StandardCharsets.UTF_8),
                            JsonObject.class);
                    if (json == null) return Map.of();
                    String version = optString(json, "version");
                    Map<String, String> out = new LinkedHashMap<>();
                    String id = optString(json, "id");
                    if (id != null) out.put(id, version);
                    strings(json, "provides").forEach(p -> out.putIfAbsent(p, version));
                    return out;
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Pas de fabric.mod.json imbriqué exploitable → rien de fourni
        }
        return Map.of();
    }

    private static Map<String, List<String>> ranges(JsonObject json, String field) {
        if (json == null || !json.has(field) || !json.get(field).isJsonObject()) return Map.of();
        JsonObject obj = json.getAsJsonObject(field);
        Map<String, List<String>> out = new LinkedHashMap<>();
        obj.keySet().forEach(key -> out.put(key, specList(obj.get(key))));
        return Map.copyOf(out);
    }

    private static List<String> specList(JsonElement el) {
        // An array becomes its list and a single string becomes a one-item list. Any other shape,
        // such as an object or null, is read as the wildcard *.
        if (el.isJsonArray()) {
            return el.getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList();
        }
        if (el.isJsonPrimitive()) return List.of(el.getAsString());
        return List.of("*");
    }

    private static List<String> strings(JsonObject json, String field) {
        if (json == null || !json.has(field) || !json.get(field).isJsonArray()) return List.of();
        return json.getAsJsonArray(field).asList().stream().map(JsonElement::getAsString).toList();
    }

    private static String optString(JsonObject obj, String key) {
        // A JSON null counts as absent, while an object value throws, which read turns into EMPTY.
        return obj != null && obj.has(key) && !obj.get(key).isJsonNull()
                ? obj.get(key).getAsString() : null;
    }
}
