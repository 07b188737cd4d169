/*
 * Checks that SkinCooldownStore keeps only cooldowns that end in the future. Load drops every
 * entry whose epoch second has been reached, and save stores only live entries. When nothing is
 * live, an existing file is rewritten as {} and a missing file is not created.
 */
package lgf.launcher.core.skin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkinCooldownStoreTest {

    @TempDir
    Path dir;

    @Test
    void expiredEntriesAreDroppedAndPurged() throws Exception {
        Path file = dir.resolve("skin-cooldowns.json");
        long now = Instant.now().getEpochSecond();
        // now + 600 is live, now - 5 is past, and an entry exactly at now is dropped as well.
        Files.writeString(file, "{\"live\": " + (now + 600) + ", \"old\": " + (now - 5) + ", \"edge\": " + now + "}");
        assertEquals(Map.of("live", Instant.ofEpochSecond(now + 600)), SkinCooldownStore.load(file));

        SkinCooldownStore.save(file, Map.of("old", Instant.ofEpochSecond(now - 5)));
        assertEquals(Map.of(), SkinCooldownStore.load(file));
        // With nothing live, the existing file is emptied to an empty object rather than deleted.
        assertEquals("{}", Files.readString(file).strip());
    }

    @Test
    void nothingToKeepCreatesNoFileAndABadFileIsIgnored() throws Exception {
        Path file = dir.resolve("skin-cooldowns.json");
        SkinCooldownStore.save(file, Map.of("old", Instant.EPOCH));
        assertFalse(Files.exists(file));

        Files.writeString(file, "not json");
        // Unparsable content loads as an empty map instead of throwing.
        assertEquals(Map.of(), SkinCooldownStore.load(file));
    }
}
