/*
 * Estimates the bytes a vanilla install will download, from the sizes declared in a version
 * manifest. It counts the client jar, the libraries and natives that apply to the given OS and
 * architecture, and the assets. Missing sections count as zero and negative sizes are clamped to
 * zero, so no part subtracts from the total.
 */
package lgf.launcher.core.install;

import java.util.List;

import lgf.launcher.core.launch.Library;
import lgf.launcher.core.launch.VersionManifest;

public final class DiskSpaceEstimator {

    private DiskSpaceEstimator() {
    }

    public static long assetsBytes(VersionManifest.AssetIndex assetIndex) {
        if (assetIndex == null) {
            return 0L;
        }
        // totalSize = taille totale des objets d'assets ; size = taille du seul index.
        return Math.max(0L, Math.max(assetIndex.totalSize, assetIndex.size));
    }

    public static long clientJarBytes(VersionManifest manifest) {
        if (manifest == null || manifest.downloads == null || manifest.downloads.client == null) {
            return 0L;
        }
        return Math.max(0L, manifest.downloads.client.size);
    }

    public static long librariesBytes(List<Library> libraries, String os, String arch) {
        if (libraries == null) {
            return 0L;
        }
        long total = 0L;
        for (Library lib : libraries) {
            if (lib == null || !lib.isApplicable(os, arch) || lib.downloads == null) {
                continue;
            }
            if (lib.downloads.artifact != null) {
                total += Math.max(0L, lib.downloads.artifact.size);
            }
            // A library counts its main artifact plus, when a classifier exists for this platform,
            // the matching native jar.
            String classifier = lib.nativeClassifier(os, arch);
            if (classifier != null && lib.downloads.classifiers != null) {
                Library.Artifact nativeArtifact = lib.downloads.classifiers.get(classifier);
                if (nativeArtifact != null) {
                    total += Math.max(0L, nativeArtifact.size);
                }
            }
        }
        return total;
    }

    public static long vanillaBytes(VersionManifest manifest, String os, String arch) {
        if (manifest == null) {
            return 0L;
        }
        return clientJarBytes(manifest)
                + librariesBytes(manifest.libraries, os, arch)
                + assetsBytes(manifest.assetIndex);
    }
}
