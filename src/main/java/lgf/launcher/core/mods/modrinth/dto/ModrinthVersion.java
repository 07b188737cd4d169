package lgf.launcher.core.mods.modrinth.dto;

/** Version (fichier) d'un projet Modrinth.
 *
 * @param id              identifiant de la version
 * @param versionType     type de publication ({@code version_type})
 * @param versionNumber   numéro de version
 * @param datePublished   date de publication ({@code date_published})
 * @param url             URL https du fichier
 * @param fileName        nom du fichier
 * @param sha512          hex minuscule
 */
public record ModrinthVersion(
        String id,
        String projectId,
        String versionNumber,
        String versionType,
        String datePublished,
        String url,
        String fileName,
        String sha512,
        String sha1  // peut être null
) {}
