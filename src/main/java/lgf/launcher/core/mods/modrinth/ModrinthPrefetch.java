/*
 * Starts a background fetch of every Modrinth project the catalog references and merges the
 * results into the disk cache, so later reads can find them without waiting on the network.
 */
package lgf.launcher.core.mods.modrinth;

import java.util.List;

import lgf.launcher.core.catalog.ModCatalog;

/**
 * Préchauffe le cache Modrinth avec les projets du catalogue.
 */
public final class ModrinthPrefetch {

    private ModrinthPrefetch() {}

    /**
     * Lance la récupération en arrière-plan, sur un thread virtuel ; ne bloque pas l'appelant.
     */
    public static void warm(ModCatalog catalog) {
        List<String> ids = projectIds(catalog);
        // An empty list starts no thread.
        if (ids.isEmpty()) return;

        // Fire and forget: no handle is returned, so callers cannot wait for or cancel the fetch,
        // and failures only reach stderr.
        Thread.ofVirtual().name("modrinth-prefetch").start(() -> {
            try {
                ModrinthCache.merge(ModrinthClient.getProjects(ids));
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the exception cleared.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Échec réseau ou réponse invalide : le cache reste tel quel.
                System.err.println("Préchauffage Modrinth ignoré : " + e);
            }
        });
    }

    /** Identifiants des mods Modrinth du catalogue, sans doublon. */
    static List<String> projectIds(ModCatalog catalog) {
        if (catalog == null || catalog.games() == null) return List.of();
        // Null games, mod lists and mods are skipped; distinct keeps first-occurrence order, so
        // [a, b, a] gives [a, b].
        return catalog.games().stream().filter(g -> g != null && g.mods() != null)
                .flatMap(g -> g.mods().stream())
                .filter(m -> m != null && m.source() == ModCatalog.Source.MODRINTH)
                .filter(m -> m.projectId() != null)
                .map(ModCatalog.Mod::projectId)
                .distinct().toList();
    }
}
