/*
 * Sets the RAM slider and the JVM argument text on one SettingsPage, then replaces the scene root
 * so the page leaves the scene. It checks the rounded RAM label and the version text. A second
 * page must then show the saved values.
 */
package lgf.launcher.ui.pages.settings;

import static lgf.launcher.ui.Ui.fx;
import static lgf.launcher.ui.Ui.nodes;
import static lgf.launcher.ui.Ui.run;
import static lgf.launcher.ui.Ui.show;
import static lgf.launcher.ui.Ui.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

import lgf.launcher.core.settings.UserSettings;

class SettingsPageTest {

    @Test
    void ramAndJvmArgumentsAreSavedAndTheVersionShown() throws Exception {
        // The test uses three gigabytes, or fewer when MAX_RAM_MB is lower.
        int gigabytes = Math.min(3, UserSettings.MAX_RAM_MB / 1024);
        SettingsPage page = fx(() -> show(new SettingsPage(_ -> {})));
        run(() -> {
            ((Slider) nodes(page, "settings-ram-slider").getFirst()).setValue(gigabytes * 1024 - 300);
            ((TextArea) nodes(page, "settings-textarea").getFirst()).setText("  -Xss2m ");
            // Replacing the root detaches the page; the values are read back only after this.
            page.getScene().setRoot(new Pane());
        });
        assertEquals("RAM allouée : " + gigabytes + " Go", fx(() -> texts(page, "settings-value").getFirst()));
        // The version text must read "Version", a number, then ".1".
        assertTrue(fx(() -> texts(page, "about-version").getFirst()).matches("Version \\d+\\.1"));

        SettingsPage again = fx(() -> show(new SettingsPage(_ -> {})));
        assertEquals(gigabytes * 1024.0, fx(() -> ((Slider) nodes(again, "settings-ram-slider").getFirst()).getValue()));
        // The spaces around the arguments are trimmed before saving.
        assertEquals("-Xss2m", fx(() -> ((TextArea) nodes(again, "settings-textarea").getFirst()).getText()));
    }
}
