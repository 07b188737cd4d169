/*
 * Installs a vanilla Minecraft version into the MinecraftPaths directories. It downloads, in
 * order, the Mojang version manifest, the version JSON, the client jar, the libraries for the
 * current OS and architecture, the asset index and every asset object. The version JSON is read
 * back from disk after its SHA1-checked download and drives every later step, including a
 * per-directory disk space check before the large downloads. Progress rises from 0.0 to 1.0: 0.10
 * for the jar, 0.15 to 0.50 for libraries, 0.50 to 1.0 for assets.
 */
package lgf.launcher.core.install;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import lgf.launcher.core.launch.ArgumentRule;
import lgf.launcher.core.launch.Library;
import lgf.launcher.core.launch.MinecraftPaths;
import lgf.launcher.core.launch.OsInfo;
import lgf.launcher.core.launch.VersionManifest;

public class VanillaInstaller {

    private static final String MANIFEST_URL = "https://launchermeta.mojang.com/mc/game/version_manifest_v2.json";
    private static final String ASSETS_BASE = "https://resources.download.minecraft.net/";

    private final Downloader downloader = new Downloader();
    /**
     * The ArgumentRule adapter lets entries of the version JSON's argument lists be either bare
     * strings or objects with rules.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(ArgumentRule.class, new ArgumentRule.Deserializer())
            .create();

    // ---- Records locaux (types de désérialisation uniquement) ----

    private record ManifestEntry(String id, String url, String type, String sha1) {
    }

    private record ManifestV2(List<ManifestEntry> versions) {
    }

    private record AssetObject(String hash, long size) {
    }

    /**
     * Maps each asset name to its hash and size; only the hashes are used for downloading.
     */
    private record AssetIndexFile(Map<String, AssetObject> objects) {
    }

    // ---- Installation ----

    public void install(MinecraftPaths paths, String mcVersion, ProgressCallback progress)
            throws IOException, InterruptedException {

        // 1. Manifest Mojang v2 → résoudre l'URL de client.json
        progress.update("Telechargement manifest Mojang…", 0.0);
        // A null body or a missing version list fails before anything is written to disk.
        ManifestV2 manifestV2 = downloader.downloadJson(URI.create(MANIFEST_URL), ManifestV2.class, gson);
        if (manifestV2 == null || manifestV2.versions() == null)
            throw new IOException("Manifest Mojang illisible");

        // The id must match exactly and the first hit wins; an unknown version fails here, before
        // any file is created.
        ManifestEntry entry = manifestV2.versions().stream()
                .filter(v -> v.id().equals(mcVersion))
                .findFirst()
                .orElseThrow(() -> new IOException("Version introuvable dans le manifest: " + mcVersion));

        // 2. Télécharger client.json → parser le manifest de version
        progress.update("Telechargement client.json " + mcVersion + "…", 0.05);
        Path versionJsonPath = paths.versionJson(mcVersion);
        Files.createDirectories(versionJsonPath.getParent());
        downloader.downloadFile(URI.create(entry.url()), versionJsonPath, entry.sha1()); // vérifie le SHA1
        // The file on disk is parsed, so the content checked against the manifest SHA1 is the
        // content used.
        VersionManifest manifest = gson.fromJson(Files.readString(versionJsonPath),
                VersionManifest.class);

        // 2b. Vérification de l'espace disque avant le gros téléchargement
        DiskSpaceGuard.check(Map.of(
                paths.versions(), DiskSpaceEstimator.clientJarBytes(manifest),
                paths.libraries(),
                DiskSpaceEstimator.librariesBytes(manifest.libraries, OsInfo.NAME, OsInfo.ARCH),
                paths.assets(), DiskSpaceEstimator.assetsBytes(manifest.assetIndex)));

        // 3. Client JAR (json-driven)
        if (manifest.downloads != null && manifest.downloads.client != null) {
            String label = "Telechargement client.jar…";
            progress.update(label, 0.10);
            // Skipped when the version JSON has no client download; the label and base fraction
            // 0.10 go to the downloader with the callback.
            downloader.downloadFile(URI.create(manifest.downloads.client.url),
                    paths.versionJar(mcVersion),
                    manifest.downloads.client.sha1,
                    progress, label, 0.10);
        }

        // 4. Libraries, filtrées par OS et architecture courants
        List<Library> applicableLibs = manifest.libraries == null ? List.of()
                : manifest.libraries.stream()
                        .filter(l -> l.isApplicable(OsInfo.NAME, OsInfo.ARCH))
                        .toList();
        for (int i = 0; i < applicableLibs.size(); i++) {
            Library lib = applicableLibs.get(i);
            String label = "Telechargement libraries… (" + (i + 1) + "/" + applicableLibs.size() + ")";
            // Libraries fill the 0.15 to 0.50 band. 0.35 * i is a double before the division, so
            // there is no integer truncation: with 70 libraries, i = 35 gives 0.325 and the last
            // gives 0.495. An empty list skips the loop, so there is no division by zero.
            double fraction = 0.15 + 0.35 * i / applicableLibs.size();
            progress.update(label, fraction);
            downloadLibraryArtifact(lib, paths, progress, label, fraction);
            // The main artifact and the native archive are fetched under the same label and
            // fraction.
            downloadLibraryNative(lib, paths, progress, label, fraction);
        }

        // 5. Asset index
        if (manifest.assetIndex != null && manifest.assetIndex.url != null) {
            progress.update("Telechargement asset index…", 0.50);
            Path indexDir = paths.assets().resolve("indexes");
            Files.createDirectories(indexDir);
            Path indexPath = indexDir.resolve(manifest.assetIndex.id + ".json");
            downloader.downloadFile(URI.create(manifest.assetIndex.url), indexPath, manifest.assetIndex.sha1);

            // 6. Assets objects (préfixe = 2 premiers chars du SHA1)
            AssetIndexFile assetIndexFile = gson.fromJson(Files.readString(indexPath),
                    AssetIndexFile.class);
            List<AssetObject> objects = assetIndexFile.objects().values().stream().toList();
            for (int i = 0; i < objects.size(); i++) {
                AssetObject obj = objects.get(i);
                String label = "Telechargement assets… (" + (i + 1) + "/" + objects.size() + ")";
                // Assets fill the 0.50 to 1.0 band; for example, 4000 objects and i = 1000 give
                // 0.625.
                double fraction = 0.50 + 0.50 * i / objects.size();
                progress.update(label, fraction);
                String prefix = obj.hash().substring(0, 2);
                // The local path objects/<first two hash chars>/<hash> mirrors the remote URL, and
                // the hash doubles as the expected SHA1.
                Path objectPath = paths.assets().resolve("objects").resolve(prefix).resolve(obj.hash());
                URI objectUri = URI.create(ASSETS_BASE + prefix + "/" + obj.hash());
                downloader.downloadFile(objectUri, objectPath, obj.hash(), progress, label, fraction);
            }
        }

        progress.update("Installation Vanilla terminee", 1.0);
    }

    /**
     * Does nothing when there is no artifact entry or its URL is null or blank; the file goes to
     * the artifact's relative path under the libraries directory.
     */
    private void downloadLibraryArtifact(Library lib, MinecraftPaths paths,
            ProgressCallback progress, String label, double fraction)
            throws IOException, InterruptedException {
        if (lib.downloads == null || lib.downloads.artifact == null)
            return;
        var artifact = lib.downloads.artifact;
        if (artifact.url == null || artifact.url.isBlank())
            return;
        downloader.downloadFile(URI.create(artifact.url), paths.libraries().resolve(artifact.path), artifact.sha1,
                progress, label, fraction);
    }

    private void downloadLibraryNative(Library lib, MinecraftPaths paths,
            ProgressCallback progress, String label, double fraction)
            throws IOException, InterruptedException {
        // A null classifier means there is no native for this OS and architecture; a classifier
        // absent from the map, or lacking a URL or path, is skipped too.
        String classifier = lib.nativeClassifier(OsInfo.NAME, OsInfo.ARCH);
        if (classifier == null || lib.downloads == null || lib.downloads.classifiers == null)
            return;
        var nativeArtifact = lib.downloads.classifiers.get(classifier);
        if (nativeArtifact == null || nativeArtifact.url == null || nativeArtifact.path == null)
            return;
        downloader.downloadFile(URI.create(nativeArtifact.url), paths.libraries().resolve(nativeArtifact.path),
                nativeArtifact.sha1, progress, label, fraction);
    }
}
