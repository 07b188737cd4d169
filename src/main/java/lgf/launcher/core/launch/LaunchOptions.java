/*
 * Holds the settings for one game launch. The compact constructor normalizes its input, so
 * downstream code gets no null JVM argument list, launcher name or version, and no blank server
 * address. It also ensures memory bounds are positive and ordered. The Builder starts from the
 * same defaults and passes its fields to that constructor unchecked.
 */
package lgf.launcher.core.launch;

import java.nio.file.Path;
import java.util.List;

public record LaunchOptions(
        Account account,
        String versionId,
        Path gameDir,    // instance .minecraft/ ; null → utilise paths.gameDir()
        Path javaPath,
        int memoryMinMb,
        int memoryMaxMb,
        List<String> extraJvmArgs,
        String launcherName,           // jamais null
        String launcherVersion,        // jamais null
        String quickPlayMultiplayer) { // adresse du serveur, null si vide

    public LaunchOptions {
        if (extraJvmArgs == null) extraJvmArgs = List.of();
        // A blank address becomes null, which ArgumentResolver turns back into an empty string.
        if (quickPlayMultiplayer != null && quickPlayMultiplayer.isBlank()) quickPlayMultiplayer = null;
        if (launcherName == null || launcherName.isBlank()) launcherName = "LGF-Launcher";
        if (launcherVersion == null || launcherVersion.isBlank()) launcherVersion = "0.1";
        // Bornes mémoire : jamais d'option JVM nulle/négative.
        if (memoryMinMb <= 0) memoryMinMb = 512;
        // Defaults are applied before the min/max check: min 4096 and max 0 become max 2048, and
        // then min is clamped to 2048.
        if (memoryMaxMb <= 0) memoryMaxMb = 2048;
        // Si min > max (saisie incohérente), on borne min sur max.
        if (memoryMinMb > memoryMaxMb) memoryMinMb = memoryMaxMb;
    }

    public static Builder builder(Account account, String versionId) {
        return new Builder(account, versionId);
    }

    public static class Builder {
        private final Account account;
        private final String versionId;
        private Path gameDir, javaPath;
        /**
         * These match the constructor's defaults, so an untouched Builder and one given zero or
         * null values produce the same options.
         */
        private int memoryMinMb = 512, memoryMaxMb = 2048;
        private List<String> extraJvmArgs = List.of();
        private String launcherName = "LGF-Launcher", launcherVersion = "0.1";
        private String quickPlayMultiplayer;

        private Builder(Account account, String versionId) {
            this.account = account;
            this.versionId = versionId;
        }

        public Builder gameDir(Path p) { this.gameDir = p; return this; }
        public Builder javaPath(Path p) { this.javaPath = p; return this; }
        public Builder memoryMinMb(int m) { this.memoryMinMb = m; return this; }
        public Builder memoryMaxMb(int m) { this.memoryMaxMb = m; return this; }
        /**
         * A null list is accepted here; the constructor replaces it with an empty list.
         */
        public Builder extraJvmArgs(List<String> a) { this.extraJvmArgs = a; return this; }
        public Builder launcherName(String n) { this.launcherName = n; return this; }
        public Builder launcherVersion(String v) { this.launcherVersion = v; return this; }
        public Builder quickPlayMultiplayer(String address) { this.quickPlayMultiplayer = address; return this; }

        public LaunchOptions build() {
            return new LaunchOptions(account, versionId, gameDir, javaPath,
                    memoryMinMb, memoryMaxMb, extraJvmArgs,
                    launcherName, launcherVersion, quickPlayMultiplayer);
        }
    }
}
