/*
 * Makes sure the modpack's server appears, named and visible, in the instance's servers.dat. It
 * reads the NBT file or starts a new root, patches the servers list in memory, writes it back and
 * only then creates the marker. Every early return before the write leaves no marker, so a missing
 * catalog entry, an unreadable file or a mistyped list is tried again on the next launch.
 */
package lgf.launcher.core.install;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lgf.launcher.core.catalog.ModCatalog;
import lgf.launcher.core.io.CorruptFileBackup;
import lgf.launcher.core.launch.InstanceRef;
import lgf.launcher.core.launch.MinecraftPaths;
import lgf.launcher.core.nbt.NbtCompound;
import lgf.launcher.core.nbt.NbtIO;

/**
 * Garantit la présence du serveur d'un modpack dans la liste multijoueur de l'instance
 * ({@code servers.dat}), en conservant les entrées du joueur.
 *
 * <p>Une fois la liste corrigée, le marqueur {@code .servers-fixed} empêche toute nouvelle
 * modification. Un fichier illisible est mis de côté sans être réécrit.
 */
final class ServerListPatcher {

    /**
     * Once this file exists the list is never touched again, even if the player later deletes the
     * server.
     */
    private static final String MARKER = ".servers-fixed";

    /** Nom par défaut attribué par Minecraft. */
    private static final String GENERIC_NAME = "Minecraft Server";

    /** Nom quasi invisible : Minecraft substitue « Minecraft Server » à un nom vide. */
    private static final String BLANK_NAME = " ";

    private ServerListPatcher() {}

    /** Sans erreur remontée : la liste des serveurs ne justifie pas d'échouer le lancement. */
    static void ensure(MinecraftPaths paths, InstanceRef ref, ModCatalog catalog, String gameId) {
        // Any IOException or runtime error, including from catalog lookup or NBT writing, is
        // logged and swallowed.
        try {
            ensureUnsafe(paths, ref, catalog, gameId);
        } catch (IOException | RuntimeException e) {
            System.err.println("Correction de servers.dat ignorée : " + e.getMessage());
        }
    }

    private static void ensureUnsafe(
            MinecraftPaths paths, InstanceRef ref, ModCatalog catalog, String gameId)
            throws IOException {
        Path marker = paths.instanceDir(ref).resolve(MARKER);
        // Liste déjà corrigée lors d'un lancement précédent : on n'y revient plus.
        if (Files.exists(marker)) {
            return;
        }
        // A null catalog or an unknown game id means there is no server to add.
        ModCatalog.Game game = catalog == null ? null : catalog.game(gameId).orElse(null);
        if (game == null) {
            return;
        }

        // Le serveur est repéré par son adresse, pas par son nom.
        if (game.serverAddress() == null || game.serverAddress().isBlank()) {
            return;
        }
        Path file = paths.instanceDir(ref).resolve("servers.dat");
        NbtCompound root;
        if (Files.exists(file)) {
            try {
                root = NbtIO.read(file);
            } catch (IOException | RuntimeException e) {
                // Un servers.dat illisible n'est pas réécrit, ce qui effacerait les serveurs du joueur :
                // il est mis de côté.
                CorruptFileBackup.backup(file);
                // Returns without the marker, so the patch is tried again on a later launch.
                return;
            }
        } else {
            // Pas encore de liste : on en crée une.
            root = new NbtCompound();
        }

        if (!patch(root, game.serverAddress())) {
            return;
        }
        Files.createDirectories(file.getParent());
        // servers.dat is written before the marker, so a failed write leaves no marker and the
        // patch is retried.
        NbtIO.write(file, root);
        Files.writeString(marker, "");
    }

    /**
     * Ajoute l'entrée du serveur à la liste {@code servers}, ou la rend visible si elle existe déjà.
     * Renvoie {@code false} sans rien modifier si la liste ou l'une de ses entrées est mal typée.
     */
    private static boolean patch(NbtCompound root, String ip) {
        Object servers = root.get("servers");
        // Anything other than a list under servers leaves the file unchanged.
        if (servers != null && !(servers instanceof List)) {
            return false;
        }
        List<?> list = servers == null ? List.of() : (List<?>) servers;
        ArrayList<NbtCompound> extended = new ArrayList<>(list.size() + 1);
        for (Object o : list) {
            if (!(o instanceof NbtCompound entry)) {
                return false;
            }
            // Matching is by exact address string. The first match is revealed in place, so the
            // list keeps its order and nothing is appended.
            if (ip.equals(entry.get("ip"))) {
                reveal(entry);
                return true;
            }
            extended.add(entry);
        }
        // With no match, the new entry goes at the end, after all of the player's servers.
        extended.add(freshEntry(ip));
        root.put("servers", extended);
        return true;
    }

    /** Remplace un nom vide ou générique, retire le masquage et accepte les ressources du serveur. */
    private static void reveal(NbtCompound entry) {
        // A name that is not a string, is blank, or is the generic default becomes BLANK_NAME; a
        // name the player chose is kept.
        if (!(entry.get("name") instanceof String name)
                || name.isBlank() || GENERIC_NAME.equals(name)) {
            entry.put("name", BLANK_NAME);
        }
        entry.remove("hidden");
        entry.put("acceptTextures", (byte) 1);
    }

    private static NbtCompound freshEntry(String ip) {
        NbtCompound entry = new NbtCompound();
        entry.put("name", BLANK_NAME);
        entry.put("ip", ip);
        entry.put("acceptTextures", (byte) 1);
        return entry;
    }
}
