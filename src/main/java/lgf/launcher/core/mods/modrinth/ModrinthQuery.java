/*
 * Builds the paths of the Modrinth API calls, relative to the API root. Filters are JSON arrays
 * passed as query values, percent-encoded so that URI.create accepts them.
 */
package lgf.launcher.core.mods.modrinth;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Chemins et paramètres des requêtes Modrinth. */
final class ModrinthQuery {

    private static final Gson GSON = new Gson();

    private ModrinthQuery() {
    }

    /** Lot de projets : {@code /projects?ids=["a","b"]}. */
    static String projects(List<String> ids) {
        return "/projects?ids=" + jsonArray(ids);
    }

    /** Versions d'un projet pour un loader et, si non null, une version de Minecraft. */
    static String versions(String projectId, String loader, String mcVersion) {
        return "/project/" + URLEncoder.encode(projectId, StandardCharsets.UTF_8)
                + "/version?loaders=" + jsonArray(List.of(loader))
                + (mcVersion == null ? "" : "&game_versions=" + jsonArray(List.of(mcVersion)));
    }

    private static String jsonArray(List<String> values) {
        return URLEncoder.encode(GSON.toJson(values), StandardCharsets.UTF_8);
    }
}
