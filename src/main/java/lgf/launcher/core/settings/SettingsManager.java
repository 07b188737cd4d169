/*
 * Loads settings.json under AppPaths.root() once (a missing or unreadable file gives the
 * defaults; an unreadable one is backed up first) and rewrites it on every update. The callers
 * update from the JavaFX thread, so the property changes there.
 */
package lgf.launcher.core.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

import lgf.launcher.core.io.CorruptFileBackup;
import lgf.launcher.core.io.JsonFiles;
import lgf.shell.fs.AppPaths;

/** Réglages persistés dans {@code settings.json}. */
public final class SettingsManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final class Holder {
        private static final SettingsManager INSTANCE = new SettingsManager(AppPaths.root().resolve("settings.json"));
    }

    /** Réglages partagés du processus, lus au premier appel. */
    public static SettingsManager get() {
        return Holder.INSTANCE;
    }

    private final Path file;
    private final ReadOnlyObjectWrapper<UserSettings> settings;

    SettingsManager(Path file) {
        this.file = file;
        this.settings = new ReadOnlyObjectWrapper<>(load(file));
    }

    private static UserSettings load(Path file) {
        if (!Files.isRegularFile(file)) return UserSettings.defaults();
        try {
            UserSettings loaded = GSON.fromJson(Files.readString(file), UserSettings.class);
            return loaded != null ? loaded : UserSettings.defaults();
        } catch (IOException | RuntimeException e) {
            CorruptFileBackup.backup(file);
            System.err.println("Réglages illisibles, valeurs par défaut : " + e.getMessage());
            return UserSettings.defaults();
        }
    }

    public UserSettings settings() {
        return settings.get();
    }

    public ReadOnlyObjectProperty<UserSettings> settingsProperty() {
        return settings.getReadOnlyProperty();
    }

    /** Remplace les réglages et les enregistre aussitôt. */
    public void update(UserSettings next) {
        settings.set(next);
        try {
            JsonFiles.writeAtomic(file, GSON.toJson(next));
        } catch (IOException e) {
            System.err.println("Réglages non enregistrés : " + e.getMessage());
        }
    }
}
