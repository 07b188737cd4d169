/*
 * Checks that SettingsManager loads a JSON file with missing or null fields filled from defaults.
 * Each update must be saved so that a fresh manager on the same file reads it back. An unparsable
 * file must fall back to defaults and be kept aside under a backup name.
 */
package lgf.launcher.core.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsManagerTest {

    @TempDir
    Path dir;

    @Test
    void savedOnUpdateAndReloadedWithDefaultsFilledIn() throws Exception {
        Path file = dir.resolve("settings.json");
        Files.writeString(file, "{\"ramMaxMb\": 4096, \"theme\": null}");
        var manager = new SettingsManager(file);
        // Only ramMaxMb comes from the file; the null theme falls back to "lgf" and the other
        // fields to their defaults.
        assertEquals(new UserSettings("lgf", false, 4096, "", false), manager.settings());

        manager.update(manager.settings().withTheme("winter").withArgs("-XX:+UseG1GC").withWelcomeSeen(true));
        // A second manager on the same file sees the update, so update has already written to
        // disk.
        assertEquals(new UserSettings("winter", true, 4096, "-XX:+UseG1GC", false), new SettingsManager(file).settings());
    }

    @Test
    void unreadableFileGivesDefaultsAndIsKeptAside() throws Exception {
        Path file = dir.resolve("settings.json");
        Files.writeString(file, "{ broken");
        var settings = new SettingsManager(file).settings();
        assertEquals("lgf", settings.theme());
        // The default RAM is 2048 MB, capped by MAX_RAM_MB.
        assertEquals(Math.min(2048, UserSettings.MAX_RAM_MB), settings.ramMaxMb());
        // The broken content is kept under settings.json.corrupt.bak.
        assertTrue(Files.exists(dir.resolve("settings.json.corrupt.bak")));
    }
}
