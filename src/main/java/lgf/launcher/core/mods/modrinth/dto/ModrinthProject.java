package lgf.launcher.core.mods.modrinth.dto;

import java.util.List;

/**
 * Projet Modrinth, tel que renvoyé par l'API et mis en cache.
 *
 * @param name    nom lisible
 * @param summary résumé court
 */
public record ModrinthProject(
        String id,
        String slug,
        String name,
        String summary,
        String iconUrl,
        List<String> loaders,
        List<String> gameVersions
) {}
