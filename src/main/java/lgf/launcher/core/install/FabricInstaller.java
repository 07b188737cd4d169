/*
 * Installs the Fabric loader for a Minecraft version. It can look up the newest stable loader from
 * the Fabric metadata service, then downloads that loader's version profile and saves the raw
 * profile JSON under its profile id. It then fetches each library the profile lists into the
 * libraries folder. The returned profile id is the string loaderVersionOf can parse to recover the
 * loader version.
 */
package lgf.launcher.core.install;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lgf.launcher.core.io.JsonFiles;
import lgf.launcher.core.launch.ArgumentRule;
import lgf.launcher.core.launch.Library;
import lgf.launcher.core.launch.MinecraftPaths;
import lgf.launcher.core.launch.VersionManifest;

public class FabricInstaller {

    /**
     * Holds only the fields read from the service's loader list; Gson ignores the rest of each
     * entry.
     */
    private record FabricLoaderMeta(String version, boolean stable) {
    }

    private record FabricLoaderEntry(FabricLoaderMeta loader) {
    }

    private static final String META_BASE = "https://meta.fabricmc.net/v2/versions/loader/";
    private static final String DEFAULT_MAVEN = "https://libraries.minecraft.net/";

    static final Duration REFRESH_TIMEOUT = Duration.ofSeconds(5);
    private final Downloader downloader = new Downloader();
    /**
     * The ArgumentRule adapter is registered so the profile can be parsed into VersionManifest.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(ArgumentRule.class, new ArgumentRule.Deserializer()).create();

    // 1) recherche le loader stable le plus récent pour mcVersion, puis l'installe
    public String install(MinecraftPaths paths, String mcVersion, ProgressCallback progress)
            throws IOException, InterruptedException {
        progress.update("Recherche loader Fabric stable…", 0.0);
        // The lookup uses the downloader's default timeout and attempt count.
        return install(paths, mcVersion,
                latestStableLoader(mcVersion, Downloader.REQUEST_TIMEOUT, Downloader.MAX_ATTEMPTS), progress);
    }

    // 2) installe avec un loader figé
    public String install(MinecraftPaths paths, String mcVersion, String loaderVersion, ProgressCallback progress)
            throws IOException, InterruptedException {
        progress.update("Telechargement profil Fabric " + loaderVersion + "…", 0.1);
        String profileUrl = META_BASE + mcVersion + "/" + loaderVersion + "/profile/json";
        String profileJson = downloader.downloadString(URI.create(profileUrl));
        VersionManifest profile = gson.fromJson(profileJson, VersionManifest.class);
        String profileId = profile.id;
        // The raw JSON is written rather than a re-serialised manifest, so fields VersionManifest
        // does not map are kept on disk.
        JsonFiles.writeAtomic(paths.versionJson(profileId), profileJson);
        List<Library> libs = profile.libraries == null ? List.of() : profile.libraries;
        for (int i = 0; i < libs.size(); i++) {
            Library lib = libs.get(i);
            // Library progress spans 0.2 to 1.0. With 4 libraries the steps report 0.2, 0.4, 0.6
            // and 0.8 before the final 1.0. An empty list skips the loop, so there is no division
            // by zero.
            progress.update("Telechargement libs Fabric… (" + (i + 1) + "/" + libs.size() + ")",
                    0.2 + 0.8 * i / libs.size());
            downloadFabricLib(lib, paths);
        }
        progress.update("Installation Fabric terminee", 1.0);
        return profileId;
    }

    /**
     * Version de loader stable la plus récente pour mcVersion (meta.fabricmc.net).
     * timeout/attempts bornés par l'appelant.
     */
    public String latestStableLoader(String mcVersion, Duration timeout, int attempts)
            throws IOException, InterruptedException {
        Type entriesType = new TypeToken<List<FabricLoaderEntry>>() {
        }.getType();
        List<FabricLoaderEntry> entries = gson.fromJson(
                downloader.downloadString(URI.create(META_BASE + mcVersion), timeout, attempts), entriesType);
        if (entries == null || entries.isEmpty()) {
            throw new IOException("Aucun loader Fabric pour " + mcVersion);
        }
        // Picks the first entry flagged stable, in the order the service returns them; unstable
        // entries before it are passed over.
        return entries.stream()
                .filter(e -> e.loader() != null && e.loader().stable())
                .findFirst()
                .orElseThrow(() -> new IOException("Aucun loader Fabric stable pour " + mcVersion))
                .loader().version();
    }

    public static String loaderVersionOf(String profileId, String mcVersion) {
        if (profileId == null || mcVersion == null) {
            return null;
        }
        // Pattern.quote keeps the dots of mcVersion literal. E.g. profile id
        // fabric-loader-0.15.11-1.20.1 with mcVersion 1.20.1 gives 0.15.11; any other shape gives
        // null.
        Matcher matcher = Pattern.compile("^fabric-loader-(.+)-" + Pattern.quote(mcVersion) + "$")
                .matcher(profileId);
        return matcher.matches() ? matcher.group(1) : null;
    }

    // Chaque lib profil déclare son maven relatif + une base url optionnelle
    private void downloadFabricLib(Library lib, MinecraftPaths paths) throws IOException, InterruptedException {
        String mavenPath = lib.mavenPath();
        if (mavenPath == null) {
            return;
        }
        Path target = paths.libraries().resolve(mavenPath);
        // An existing file is reused without any hash check, since the profile supplies none.
        if (Files.exists(target)) {
            return;
        }
        // Libraries without their own repository URL fall back to the default Maven base. A
        // missing trailing slash is added so the relative path appends cleanly.
        String baseUrl = (lib.url != null && !lib.url.isBlank()) ? lib.url : DEFAULT_MAVEN;
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        // Pas de SHA côté Fabric meta -> aucune vérification d'empreinte
        downloader.downloadFile(URI.create(baseUrl + mavenPath), target, null);
    }
}
