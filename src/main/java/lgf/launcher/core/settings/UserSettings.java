package lgf.launcher.core.settings;

import java.lang.management.ManagementFactory;

/**
 * Réglages de l'utilisateur, immuables : chaque {@code with…} rend une copie modifiée.
 * Un champ absent du fichier prend sa valeur par défaut ({@code theme} « lgf », arguments
 * JVM vides, 2 Go de RAM au plus).
 */
public record UserSettings(String theme, boolean welcomeSeen, int ramMaxMb, String extraJvmArgs,
                           boolean minimizeToTray) {

    /** Mémoire physique de la machine, arrondie au Go inférieur : plafond du réglage de RAM. */
    public static final int MAX_RAM_MB = (int) (((com.sun.management.OperatingSystemMXBean)
            ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize() / (1024L * 1024 * 1024)) * 1024;

    public UserSettings {
        if (theme == null) theme = "lgf";
        if (extraJvmArgs == null) extraJvmArgs = "";
        if (ramMaxMb <= 0) ramMaxMb = Math.min(2048, MAX_RAM_MB);
    }

    /** Réglages d'une première installation. */
    static UserSettings defaults() {
        return new UserSettings(null, false, 0, null, false);
    }

    public UserSettings withTheme(String theme) {
        return new UserSettings(theme, welcomeSeen, ramMaxMb, extraJvmArgs, minimizeToTray);
    }

    public UserSettings withWelcomeSeen(boolean welcomeSeen) {
        return new UserSettings(theme, welcomeSeen, ramMaxMb, extraJvmArgs, minimizeToTray);
    }

    public UserSettings withRam(int ramMaxMb) {
        return new UserSettings(theme, welcomeSeen, ramMaxMb, extraJvmArgs, minimizeToTray);
    }

    public UserSettings withArgs(String extraJvmArgs) {
        return new UserSettings(theme, welcomeSeen, ramMaxMb, extraJvmArgs, minimizeToTray);
    }

    public UserSettings withMinimizeToTray(boolean minimizeToTray) {
        return new UserSettings(theme, welcomeSeen, ramMaxMb, extraJvmArgs, minimizeToTray);
    }
}
