/*
 * Installs the Java runtime a game version asks for (javaVersion.component of its version JSON),
 * the way the game services publish it: a runtime index lists, per platform, each component's
 * file manifest; every file of that manifest is downloaded SHA-1 checked under
 * runtime/<component>/, directories and links are made, executables are marked so. Files already
 * in place with the right hash are kept, so a second install only checks. Where no runtime is
 * published for this platform, or the version names none, the launcher's own java is used.
 */
package lgf.launcher.core.runtime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import lgf.launcher.core.install.Downloader;
import lgf.launcher.core.install.ProgressCallback;
import lgf.launcher.core.launch.ArgumentRule;
import lgf.launcher.core.launch.JavaExecutable;
import lgf.launcher.core.launch.MinecraftPaths;
import lgf.launcher.core.launch.OsInfo;
import lgf.launcher.core.launch.VersionManifest;

/** Runtime Java officiel d'une version du jeu. */
public class MojangJreInstaller {

    private static final String RUNTIME_INDEX =
            "https://launchermeta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json";

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ArgumentRule.class, new ArgumentRule.Deserializer()).create();

    private final Downloader downloader = new Downloader();

    /** Composant runtime demandé par le JSON de version installé, ou null. */
    public static String componentFor(MinecraftPaths paths, String mcVersion) throws IOException {
        Path json = paths.versionJson(mcVersion);
        if (!Files.exists(json)) {
            return null;
        }
        VersionManifest manifest = GSON.fromJson(Files.readString(json), VersionManifest.class);
        return manifest == null || manifest.javaVersion == null ? null : manifest.javaVersion.component;
    }

    /** Installe (ou vérifie) {@code component} et rend son exécutable java. */
    public Path install(MinecraftPaths paths, String component, ProgressCallback progress)
            throws IOException, InterruptedException {
        String platform = platform(OsInfo.NAME, OsInfo.ARCH);
        JsonObject release = null;
        if (component != null && platform != null) {
            progress.update("Recherche du runtime Java " + component + "…", 0.0);
            JsonObject index = JsonParser.parseString(downloader.downloadString(URI.create(RUNTIME_INDEX)))
                    .getAsJsonObject();
            JsonObject forPlatform = index.getAsJsonObject(platform);
            JsonArray releases = forPlatform == null ? null : forPlatform.getAsJsonArray(component);
            release = releases == null || releases.isEmpty() ? null : releases.get(0).getAsJsonObject();
        }
        if (release == null) {
            // Rien de publié pour cette plateforme ou cette version : le java du launcher.
            progress.update("Runtime Java du launcher", 1.0);
            return Path.of(JavaExecutable.forGame());
        }
        Path runtimes = paths.root().resolve("runtime");
        Path home = runtimes.resolve(component);
        JsonObject manifestRef = release.getAsJsonObject("manifest");
        Path manifestFile = runtimes.resolve(component + ".json");
        downloader.downloadFile(URI.create(manifestRef.get("url").getAsString()), manifestFile,
                manifestRef.get("sha1").getAsString());
        List<Map.Entry<String, JsonElement>> files = JsonParser.parseString(Files.readString(manifestFile))
                .getAsJsonObject().getAsJsonObject("files").entrySet().stream().toList();

        String javaName = "bin/" + ("windows".equals(OsInfo.NAME) ? "javaw.exe" : "java");
        Path java = null;
        for (int i = 0; i < files.size(); i++) {
            String name = files.get(i).getKey();
            JsonObject entry = files.get(i).getValue().getAsJsonObject();
            Path target = home.resolve(name);
            String label = "Runtime Java… (" + (i + 1) + "/" + files.size() + ")";
            double fraction = 0.05 + 0.95 * i / files.size();
            progress.update(label, fraction);
            switch (entry.get("type").getAsString()) {
                case "directory" -> Files.createDirectories(target);
                case "link" -> {
                    if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                        Files.createDirectories(target.getParent());
                        Files.createSymbolicLink(target, Path.of(entry.get("target").getAsString()));
                    }
                }
                default -> {
                    JsonObject raw = entry.getAsJsonObject("downloads").getAsJsonObject("raw");
                    downloader.downloadFile(URI.create(raw.get("url").getAsString()), target,
                            raw.get("sha1").getAsString(), progress, label, fraction);
                    if (entry.has("executable") && entry.get("executable").getAsBoolean()) {
                        target.toFile().setExecutable(true);
                    }
                    if (name.endsWith(javaName)) {
                        java = target;
                    }
                }
            }
        }
        if (java == null) {
            throw new IOException("Runtime Java " + component + " sans " + javaName);
        }
        progress.update("Runtime Java prêt", 1.0);
        return java;
    }

    /** Nom de plateforme de l'index des runtimes, ou null s'il n'y en a pas pour ce système. */
    static String platform(String os, String arch) {
        return switch (os + "/" + arch) {
            case "linux/x86_64" -> "linux";
            case "linux/x86" -> "linux-i386";
            case "osx/x86_64" -> "mac-os";
            case "osx/arm64" -> "mac-os-arm64";
            case "windows/x86_64" -> "windows-x64";
            case "windows/x86" -> "windows-x86";
            case "windows/arm64" -> "windows-arm64";
            default -> null;
        };
    }
}
