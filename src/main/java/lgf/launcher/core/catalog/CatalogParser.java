/*
 * Parses catalog bytes as UTF-8 JSON into a ModCatalog with Gson, then validates it top-down:
 * schema must be 1, generatedAt non-blank, games a non-null array, and each game and its mods are
 * checked by check and require. The first violation throws a CatalogException, and on success the
 * same parsed object is returned.
 */
package lgf.launcher.core.catalog;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Lit {@code catalog.json} (clés = noms des composants de {@link ModCatalog}, énumérations en
 * toutes lettres). Toute erreur de format devient une {@link CatalogException}.
 */
public final class CatalogParser {

    private static final int SCHEMA = 1;
    /** Identifiants de jeu et slugs de mod : ils deviennent des noms de dossier et de fichier. */
    private static final Pattern ID = Pattern.compile("[a-zA-Z0-9_-]+");
    private static final Gson GSON = new Gson();

    private CatalogParser() {}

    public static ModCatalog parse(byte[] bytes) {
        ModCatalog catalog;
        try {
            // Any Gson failure, such as bad syntax or a type mismatch, is wrapped, so parse only
            // ever throws CatalogException.
            catalog = GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), ModCatalog.class);
        } catch (RuntimeException e) {
            throw new CatalogException("Catalogue JSON illisible", e);
        }
        // Gson returns null rather than throwing for empty or whitespace-only input, so that case
        // gets its own message.
        if (catalog == null) {
            throw new CatalogException("Catalogue vide");
        }
        if (catalog.schema() != SCHEMA) {
            throw new CatalogException("schema attendu " + SCHEMA + ", reçu " + catalog.schema());
        }
        require(catalog.generatedAt(), "generatedAt", "catalogue");
        if (catalog.games() == null) {
            throw new CatalogException("tableau attendu pour « games »");
        }
        catalog.games().forEach(CatalogParser::check);
        return catalog;
    }

    private static void check(ModCatalog.Game game) {
        // Ids must match the ID pattern in full, so a value like ../x or an empty string is
        // rejected, which keeps it usable as a folder or file name.
        if (game == null || game.id() == null || !ID.matcher(game.id()).matches()) {
            throw new CatalogException("identifiant de jeu invalide : " + (game == null ? null : game.id()));
        }
        require(game.displayName(), "displayName", game.id());
        require(game.mcVersion(), "mcVersion", game.id());
        require(game.loader(), "loader", game.id());
        if (game.mods() == null) {
            throw new CatalogException("tableau attendu pour « mods » dans " + game.id());
        }
        for (ModCatalog.Mod mod : game.mods()) {
            if (mod == null || mod.slug() == null || !ID.matcher(mod.slug()).matches()) {
                throw new CatalogException("slug de mod invalide dans " + game.id());
            }
            // Une valeur d'énumération inconnue arrive ici à null.
            if (mod.policy() == null || mod.source() == null) {
                throw new CatalogException("policy ou source inconnue pour le mod " + mod.slug());
            }
        }
    }

    /**
     * Blank means null, empty or only whitespace per String.isBlank; where names the catalog or
     * the game id in the message.
     */
    private static void require(String value, String key, String where) {
        if (value == null || value.isBlank()) {
            throw new CatalogException("chaîne non vide attendue pour « " + key + " » dans " + where);
        }
    }
}
