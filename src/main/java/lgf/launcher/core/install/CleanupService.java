/*
 * First phase of an install: removes what earlier launcher versions and earlier catalogs left in
 * the data folder. The legacy banner cache goes, and so does the instance tree of every game the
 * catalog no longer lists, except a game on either side of a rename, whose worlds InstanceLayout
 * carries to the new id. Deletion is best effort: a locked file stays and is logged.
 */
package lgf.launcher.core.install;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lgf.launcher.core.catalog.ModCatalog;
import lgf.launcher.core.launch.MinecraftPaths;

/** Nettoyage du dossier de données avant une installation. */
class CleanupService {

    void cleanup(MinecraftPaths paths, ModCatalog catalog, ProgressCallback progress) throws IOException {
        progress.update("Nettoyage…", 0.0);
        IconStore.purgeLegacyBanners();
        Path instances = paths.instancesRoot();
        // Without a catalog nothing says which games are gone, so every instance stays.
        if (catalog != null && Files.isDirectory(instances)) {
            Set<String> listed = catalog.games().stream().map(ModCatalog.Game::id).collect(Collectors.toSet());
            try (Stream<Path> games = Files.list(instances)) {
                for (Path game : games.filter(Files::isDirectory).toList()) {
                    String id = game.getFileName().toString();
                    if (!listed.contains(id) && !InstanceLayout.isRenaming(id)) {
                        System.err.println("Instance retirée du catalogue supprimée : " + id);
                        deleteTree(game);
                    }
                }
            }
        }
        progress.update("Nettoyage terminé", 1.0);
    }

    private static void deleteTree(Path root) throws IOException {
        try (Stream<Path> tree = Files.walk(root)) {
            tree.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.delete(path);
                } catch (IOException e) {
                    System.err.println("Suppression échouée (" + path + ") : " + e.getMessage());
                }
            });
        }
    }
}
