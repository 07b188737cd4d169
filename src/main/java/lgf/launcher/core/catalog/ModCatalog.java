/*
 * Immutable typed model of the remote catalog: a catalog holds games, each game holds mods plus
 * resource pack and shader lists, and each mod may point to one downloadable file with its hashes.
 * The compact constructors of Game and Mod replace null lists and null enum fields with defaults,
 * so callers can iterate and compare without null checks. The shorter constructors feed empty
 * lists or false into the canonical ones. game(id) is the lookup entry point and returns the first
 * game whose id matches.
 */
package lgf.launcher.core.catalog;

import java.util.List;
import java.util.Optional;

/**
 * Modèle du catalogue distant {@code catalog.json}. Enregistrements immuables.
 *
 * @param schema version du schéma du fichier
 * @param revision numéro de révision monotone (anti-rollback)
 * @param generatedAt date de génération du catalogue
 * @param games liste des jeux
 */
public record ModCatalog(int schema, long revision, String generatedAt, List<Game> games) {

    /** Politique d'installation d'un mod. */
    public enum Policy {
        /** Obligatoire. */
        FORCED,
        /** Autorisé. */
        ALLOWED,
        /** Recommandé. */
        RECOMMENDED;

        /**
         * Returns the French display label instead of the constant name, so any UI that prints a
         * Policy shows the label.
         */
        @Override
        public String toString() {
            // The switch expression has no default branch, so adding a Policy constant without a
            // label here fails to compile.
            return switch (this) {
                case FORCED -> "Obligatoire";
                case ALLOWED -> "Autorisé";
                case RECOMMENDED -> "Recommandé";
            };
        }
    }

    /** Source d'un mod : hébergé sur Modrinth ou fichier LGF direct. */
    public enum Source {
        /**
         * Only MODRINTH entries can follow the latest version; see tracked(), which returns false
         * for LGF whatever the tracking mode.
         */
        MODRINTH,
        LGF
    }

    /** Nature d'une entrée du catalogue. */
    public enum Kind {
        /** Mod classique (défaut). */
        MOD,
        /** Librairie. */
        LIBRARY
    }

    /**
     * Mode de suivi de version d'un mod.
     */
    public enum Tracking {
        /** Version ancrée (défaut). */
        PINNED,
        /** Dernière version du projet Modrinth. */
        LATEST
    }

    /** Jeu distant : mods, UUID autorisés, serveur, icône, packs de ressources et shaders. */
    public record Game(
            String id,
            String displayName,
            String mcVersion,
            /** Loader du jeu. */
            String loader,
            List<Mod> mods,
            List<String> allowedUuids,
            /** Adresse du serveur du jeu. */
            String serverAddress,
            /** URL de l'icône du jeu. */
            String iconUrl,
            /** Empreinte SHA de l'icône. */
            String iconSha,
            /** Packs de ressources (jamais null). */
            List<Pack> resourcePacks,
            /** Shaders (jamais null). */
            List<Pack> shaders) {

        /**
         * Null pack or shader lists become empty lists, and non-null ones are copied with
         * List.copyOf, which detaches them from the caller's list and rejects null elements; mods
         * and allowedUuids are stored as given.
         */
        public Game {
            resourcePacks = resourcePacks == null ? List.of() : List.copyOf(resourcePacks);
            shaders = shaders == null ? List.of() : List.copyOf(shaders);
        }

        /** Constructeur sans packs ni shaders. */
        public Game(String id, String displayName, String mcVersion, String loader, List<Mod> mods,
                    List<String> allowedUuids, String serverAddress, String iconUrl, String iconSha) {
            // Delegates with two empty lists, so the compact constructor still runs and both pack
            // fields end up non-null.
            this(id, displayName, mcVersion, loader, mods, allowedUuids, serverAddress,
                    iconUrl, iconSha, List.of(), List.of());
        }
    }

    /**
     * Un pack (ressources ou shader) déclaré par un jeu.
     *
     * @param slug identifiant court du pack
     * @param name nom affiché
     * @param projectId ID projet du pack
     * @param allowOlderVersion autorise une version plus ancienne
     */
    public record Pack(String slug, String name, String projectId, boolean allowOlderVersion) {

        /** allowOlderVersion = false. */
        public Pack(String slug, String name, String projectId) {
            // Delegates with false, so a pack built this way never accepts an older version.
            this(slug, name, projectId, false);
        }
    }

    /**
     * Un mod d'un jeu.
     *
     * @param slug identifiant court du mod
     * @param name nom affiché
     * @param policy politique d'installation
     * @param source source du mod
     * @param modId identifiant du mod
     * @param projectId projet Modrinth
     * @param versionId identifiant de version
     * @param version libellé de version
     * @param file fichier à télécharger
     * @param visible visibilité côté launcher
     * @param kind nature de l'entrée (MOD par défaut)
     * @param dependencies dépendances (jamais null)
     * @param tracking mode de suivi (PINNED par défaut)
     */
    public record Mod(
            String slug, String name,
            Policy policy, Source source,
            String modId, String projectId,
            String versionId, String version,
            ModFile file, Boolean visible, Kind kind,
            List<String> dependencies, Tracking tracking) {
        /**
         * Null kind becomes MOD and null tracking becomes PINNED; dependencies are copied or
         * replaced by an empty list, while visible stays a Boolean that may still be null.
         */
        public Mod {
            kind = kind == null ? Kind.MOD : kind;
            dependencies = dependencies == null ? List.of() : List.copyOf(dependencies);
            tracking = tracking == null ? Tracking.PINNED : tracking;
        }

        /** Vrai si le mod suit la dernière version de son projet Modrinth. */
        public boolean tracked() {
            // All three conditions must hold: LATEST with source LGF gives false, and LATEST with
            // MODRINTH but a projectId of only spaces also gives false, so only pinned behaviour
            // applies to those entries.
            return tracking == Tracking.LATEST
                    && source == Source.MODRINTH
                    && projectId != null && !projectId.isBlank();
        }
    }

    /** Fichier téléchargeable et ses empreintes. */
    public record ModFile(String url, String sha512, String sha1) {
    }

    /**
     * Trouve un jeu par son {@code id}.
     *
     * @param id identifiant du jeu
     * @return le jeu, s'il existe
     */
    public Optional<Game> game(String id) {
        // Linear scan in list order, so with duplicate ids the earlier game wins; a null id
        // matches nothing and yields an empty Optional.
        return games.stream().filter(g -> g.id().equals(id)).findFirst();
    }
}
