/*
 * Talks to the public Modrinth v3 API over one shared HttpClient, identifying itself only by a
 * fixed User-Agent. getProjects maps a batch response straight onto records. latestVersion fetches
 * a project's version list, picks the newest release (falling back to pre-releases), selects one
 * file and rejects it unless it carries a 128-character SHA-512 and an https URL. Every request
 * goes through get, which turns any non-200 status into an IOException.
 */
package lgf.launcher.core.mods.modrinth;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import lgf.launcher.core.mods.modrinth.dto.ModrinthProject;
import lgf.launcher.core.mods.modrinth.dto.ModrinthVersion;

/** Client de l'API publique Modrinth v3, sans clé : seul un User-Agent identifie l'application. */
public final class ModrinthClient {

    /**
     * The 5-second connect limit is fixed in the shared client; the per-request limit is set
     * separately in get: 60 seconds by default, or the caller's budget in latestVersion.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT).build();
    /** User-Agent envoyé à Modrinth. */
    private static final String USER_AGENT = "ExampleDev/GameLauncher/1.0 (contact@launcher.example)";
    /** Racine de l'API Modrinth v3. */
    private static final String BASE = "https://api.modrinth.com/v3";

    /** Champs des DTO en snake_case ; les champs absents du JSON restent à {@code null}. */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    private ModrinthClient() {}

    /**
     * Métadonnées d'un lot de projets en un seul appel.
     *
     * <p>Bloquant, comme {@link #latestVersion}.</p>
     */
    public static List<ModrinthProject> getProjects(List<String> ids)
            throws IOException, InterruptedException {
        // Uses the default 60-second budget; parse errors are not wrapped here and surface as
        // Gson's unchecked exceptions.
        return GSON.fromJson(get(ModrinthQuery.projects(ids), REQUEST_TIMEOUT),
                new TypeToken<List<ModrinthProject>>() {}.getType());
    }

    /**
     * Dernière version publiée d'un projet, pour la version de Minecraft donnée et
     * son loader.
     *
     * <p>{@code mcVersion} {@code null} : toute version de jeu.</p>
     *
     * <p>Bloquant : toute anomalie remonte en exception.</p>
     *
     * @throws NoCompatibleVersionException si le projet n'a aucune version
     *         pour ce loader/version (vrai négatif, distinct d'un échec réseau)
     * @throws IOException si le délai est nul ou négatif, le réseau échoue,
     *         la réponse est illisible ou le fichier choisi non fiable
     */
    public static ModrinthVersion latestVersion(String projectId, String mcVersion,
                                                String loader, Duration timeout)
            throws IOException, InterruptedException {
        // A missing or spent budget fails before any network call, since HttpRequest rejects a
        // zero or negative timeout.
        if (timeout == null || timeout.isNegative() || timeout.isZero()) {
            throw new IOException("délai Modrinth écoulé avant d'interroger " + projectId);
        }

        // Une réponse qui n'est pas un tableau JSON devient une IOException.
        JsonArray versions;
        try {
            // The catch converts malformed JSON, or JSON that is not an array, into an IOException
            // so callers handle a single checked type.
            versions = GSON.fromJson(get(ModrinthQuery.versions(projectId, loader, mcVersion), timeout), JsonArray.class);
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("réponse Modrinth illisible pour " + projectId, e);
        }

        // null covers an empty body. NoCompatibleVersionException extends IOException, so callers
        // must catch it before IOException to tell this case apart from a failure.
        if (versions == null || versions.isEmpty()) {
            // Réponse vide : vrai négatif, pas une panne.
            throw new NoCompatibleVersionException(
                    "aucune version " + loader + " " + (mcVersion == null ? "(toute version de jeu)" : mcVersion)
                    + " sur Modrinth pour " + projectId);
        }

        return toVersion(pickLatest(versions), projectId);
    }

    /** La plus récente, en n'admettant une beta/alpha que faute de release. */
    private static JsonObject pickLatest(JsonArray versions) {
        // Non-object entries are ignored, so the pool is empty only when no entry is an object.
        List<JsonObject> all = versions.asList().stream().filter(JsonElement::isJsonObject)
                .map(JsonElement::getAsJsonObject).toList();
        List<JsonObject> releases = all.stream()
                .filter(v -> "release".equals(optString(v, "version_type"))).toList();
        // S'il n'y a aucune release, on prend la plus récente de ce qui est publié.
        List<JsonObject> pool = releases.isEmpty() ? all : releases;
        // Dates are compared as text, which matches publication order only when all of them share
        // one fixed-width timestamp format such as ISO 8601.
        return pool.stream().max(Comparator.comparing(v -> String.valueOf(optString(v, "date_published"))))
                .orElseThrow(() -> new IllegalStateException("liste de versions vide"));
    }

    /** Fichier primaire (à défaut le premier) ; sha512 et URL https exigés. */
    private static ModrinthVersion toVersion(JsonObject version, String projectId) throws IOException {
        JsonArray files = version.getAsJsonArray("files");
        if (files == null || files.isEmpty()) {
            throw new IOException("version Modrinth sans fichier pour " + projectId);
        }
        // The first file flagged primary is chosen; when none is flagged, the first file in the
        // list is used.
        JsonObject file = files.asList().stream().map(JsonElement::getAsJsonObject)
                .filter(f -> f.has("primary") && f.get("primary").getAsBoolean())
                .findFirst().orElse(files.get(0).getAsJsonObject());

        // hashes is read only when it is a JSON object; any other shape counts as missing.
        JsonObject hashes = file.has("hashes") && file.get("hashes").isJsonObject()
                ? file.getAsJsonObject("hashes") : null;
        String sha512 = hashes == null ? null : optString(hashes, "sha512");
        String url = optString(file, "url");
        // SHA-512 is 512 bits, and at 4 bits per hex digit that gives 512 / 4 = 128 characters;
        // any other length is rejected, as are non-https URLs.
        if (sha512 == null || sha512.length() != 128 || url == null || !url.startsWith("https://")) {
            throw new IOException("fichier Modrinth sans sha512 ou sans URL https pour " + projectId);
        }

        // The hash is lowercased with Locale.ROOT so the result does not depend on the default
        // locale; sha1 stays null when absent.
        return new ModrinthVersion(optString(version, "id"), optString(version, "project_id"),
                optString(version, "version_number"), optString(version, "version_type"),
                optString(version, "date_published"), url, optString(file, "filename"),
                sha512.toLowerCase(Locale.ROOT), hashes == null ? null : optString(hashes, "sha1"));
    }

    private static String optString(JsonObject obj, String key) {
        // Returns null for an absent key or a JSON null; getAsString also returns the text of a
        // number or boolean.
        return obj == null || !obj.has(key) || obj.get(key).isJsonNull()
                ? null : obj.get(key).getAsString();
    }

    /**
     * GET avec le User-Agent ; toute réponse autre que 200 devient une IOException.
     *
     * @param query  chemin et paramètres relatifs à la racine de l'API (voir {@link ModrinthQuery})
     * @param budget délai de la requête
     */
    private static String get(String query, Duration budget) throws IOException, InterruptedException {
        // The request timeout bounds the wait for the response, on top of the client's connect
        // limit.
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder()
                .uri(URI.create(BASE + query))
                .header("User-Agent", USER_AGENT)
                .timeout(budget)
                .GET().build(), HttpResponse.BodyHandlers.ofString());
        // Only 200 counts as success; a 404 for an unknown project becomes a plain IOException,
        // not a NoCompatibleVersionException.
        if (response.statusCode() != 200) {
            throw new IOException("Modrinth HTTP " + response.statusCode() + " sur " + query);
        }
        return response.body();
    }
}
