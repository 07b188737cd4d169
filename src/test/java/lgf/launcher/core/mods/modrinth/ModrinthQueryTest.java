/*
 * Checks the relative paths and query strings ModrinthQuery builds. Each one is appended to a base
 * URI and read back with getPath and getQuery, which decode percent-escapes, so the filters
 * compare as plain JSON arrays.
 */
package lgf.launcher.core.mods.modrinth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModrinthQueryTest {

    @Test
    void filtersAreEncodedJsonArrays() {
        URI projects = URI.create("https://x/v3" + ModrinthQuery.projects(List.of("Pf7kQ2aZ", "Mp3xW9bY")));
        assertEquals("/v3/projects", projects.getPath());
        assertEquals("ids=[\"Pf7kQ2aZ\",\"Mp3xW9bY\"]", projects.getQuery());

        URI versions = URI.create("https://x/v3" + ModrinthQuery.versions("Pf7kQ2aZ", "fabric", "1.21.1"));
        assertEquals("/v3/project/Pf7kQ2aZ/version", versions.getPath());
        assertEquals("loaders=[\"fabric\"]&game_versions=[\"1.21.1\"]", versions.getQuery());
        // Read raw, the brackets and quotes are percent-encoded, and a null game version leaves
        // out the game_versions parameter entirely.
        assertEquals("/project/Pk2sT6eV/version?loaders=%5B%22minecraft%22%5D",
                ModrinthQuery.versions("Pk2sT6eV", "minecraft", null));
    }
}
