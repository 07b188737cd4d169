/*
 * Replaces ${name} placeholders in launch arguments with values taken from the paths, the launch
 * options and the account. The constructor wraps each key in ${ } once, so resolve only needs
 * literal string replacement. ofWithAssetIndex assembles the standard variable set and depends on
 * every value being non-null.
 */
package lgf.launcher.core.launch;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class ArgumentResolver {

    private final Map<String, String> wrappedVariables;

    public ArgumentResolver(Map<String, String> variables) {
        // Collectors.toUnmodifiableMap rejects null values, so callers must pass an empty string
        // instead of null.
        this.wrappedVariables = variables.entrySet().stream()
                .collect(Collectors.toUnmodifiableMap(
                        e -> "${" + e.getKey() + "}",
                        Map.Entry::getValue));
    }

    /**
     * Résolveur des variables de lancement, avec l'identifiant d'asset index
     * fourni par l'appelant.
     */
    public static ArgumentResolver ofWithAssetIndex(MinecraftPaths paths, LaunchOptions opts,
            String classpath, String assetIndexId) {
        // Map.entry also rejects nulls, hence the empty-string fallbacks on account fields and
        // quickPlayMultiplayer; LaunchOptions already guarantees that launcherName and
        // launcherVersion are non-null.
        return new ArgumentResolver(Map.ofEntries(
                Map.entry("auth_player_name", Objects.requireNonNullElse(opts.account().username(), "")),
                Map.entry("auth_uuid", Objects.requireNonNullElse(opts.account().uuid(), "")),
                Map.entry("auth_access_token", Objects.requireNonNullElse(opts.account().accessToken(), "")),
                Map.entry("version_name", opts.versionId()),
                Map.entry("game_directory", effectiveGameDir(paths, opts).toString()),
                Map.entry("assets_root", paths.assets().toString()),
                Map.entry("assets_index_name", assetIndexId),
                Map.entry("user_type", Objects.requireNonNullElse(opts.account().userType(), "")),
                Map.entry("version_type", "release"),
                Map.entry("natives_directory", paths.nativesForVersion(opts.versionId()).toString()),
                Map.entry("classpath", classpath),
                Map.entry("launcher_name", opts.launcherName()),
                Map.entry("launcher_version", opts.launcherVersion()),
                Map.entry("clientid", Objects.requireNonNullElse(opts.account().clientId(), "")),
                // xuid : toujours vide.
                Map.entry("auth_xuid", ""),
                Map.entry("quickPlayMultiplayer", Objects.requireNonNullElse(opts.quickPlayMultiplayer(), ""))));
    }

    /**
     * Each placeholder is replaced at every occurrence: "--username ${auth_player_name}" with
     * username player1 gives "--username player1". An unknown ${...} is left as it is.
     */
    public String resolve(String arg) {
        String result = arg;
        for (var entry : wrappedVariables.entrySet())
            result = result.replace(entry.getKey(), entry.getValue());
        return result;
    }

    /**
     * Répertoire de travail effectif du jeu : {@code opts.gameDir()} si fourni
     * (instance), sinon {@code paths.gameDir()} (racine).
     */
    private static Path effectiveGameDir(MinecraftPaths paths, LaunchOptions opts) {
        return opts.gameDir() != null ? opts.gameDir() : paths.gameDir();
    }
}
