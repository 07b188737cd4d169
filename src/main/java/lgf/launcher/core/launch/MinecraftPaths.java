/*
 * The game's files under one data folder: shared versions, libraries and assets, and one
 * instance folder per game and account (instances/<game>/<uuid>) holding that player's mods,
 * packs, saves and settings. The default root is the launcher's own data folder.
 */
package lgf.launcher.core.launch;

import java.nio.file.Path;

import lgf.shell.fs.AppPaths;

/** Arborescence des fichiers du jeu sous {@code root}. */
public record MinecraftPaths(Path root) {

    /** Arborescence dans le dossier de données du launcher. */
    public static MinecraftPaths defaultPaths() {
        return new MinecraftPaths(AppPaths.root());
    }

    /** Dossier de jeu par défaut, hors instance. */
    public Path gameDir() {
        return root;
    }

    public Path versions() {
        return root.resolve("versions");
    }

    public Path versionJson(String versionId) {
        return versions().resolve(versionId).resolve(versionId + ".json");
    }

    public Path versionJar(String versionId) {
        return versions().resolve(versionId).resolve(versionId + ".jar");
    }

    /** Bibliothèques natives extraites pour une version. */
    public Path nativesForVersion(String versionId) {
        return versions().resolve(versionId).resolve("natives");
    }

    public Path libraries() {
        return root.resolve("libraries");
    }

    public Path assets() {
        return root.resolve("assets");
    }

    public Path instancesRoot() {
        return root.resolve("instances");
    }

    /** Dossier d'un jeu, parent des dossiers de ses comptes. */
    public Path gameRoot(String gameId) {
        return instancesRoot().resolve(gameId);
    }

    public Path instanceDir(InstanceRef ref) {
        return gameRoot(ref.gameId()).resolve(ref.uuid());
    }

    public Path modsDir(InstanceRef ref) {
        return instanceDir(ref).resolve("mods");
    }

    public Path resourcePacksDir(InstanceRef ref) {
        return instanceDir(ref).resolve("resourcepacks");
    }

    public Path shaderPacksDir(InstanceRef ref) {
        return instanceDir(ref).resolve("shaderpacks");
    }
}
