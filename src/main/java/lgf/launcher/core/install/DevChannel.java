/*
 * Builds the catalog used for a development game. For the three dev ids, it checks the active
 * account against the signed production catalog's allow list and fetches the dev mod list from a
 * per-game manifest provider. It then returns a copy of the production catalog in which only that
 * game's mod list is replaced. Any other id gets the production catalog back unchanged.
 */
package lgf.launcher.core.install;

import java.net.URI;
import java.util.List;
import java.util.Set;

import lgf.launcher.core.catalog.DevChannelException;
import lgf.launcher.core.catalog.DevManifestProvider;
import lgf.launcher.core.catalog.ModCatalog;
import lgf.launcher.core.catalog.RemoteDevManifestProvider;

public final class DevChannel {

    public static final Set<String> DEV_GAME_IDS = Set.of("dev-survie", "dev-jeux", "dev-build");

    private DevChannel() {}

    public static boolean isDev(String gameId) {
        return gameId != null && DEV_GAME_IDS.contains(gameId);
    }

    /**
     * Throws for non-dev ids. The trailing slash keeps relative manifest paths resolving inside
     * the game's own folder instead of replacing its last segment.
     */
    static URI manifestBase(String gameId) {
        if (!isDev(gameId)) throw new IllegalArgumentException("Jeu hors canal dev : " + gameId);
        return URI.create("https://downloads.launcher.example/catalog/" + gameId + "/");
    }

    /**
     * A missing or empty allow list denies access outright, before GameAccess is consulted, so a
     * dev game is never open to every account.
     */
    public static boolean isEligible(ModCatalog.Game prodGame, String activeUuid) {
        if (prodGame == null || !isDev(prodGame.id())) return false;
        List<String> allowed = prodGame.allowedUuids();
        if (allowed == null || allowed.isEmpty()) return false;
        return GameAccess.isAllowed(prodGame, activeUuid);
    }

    public static ModCatalog resolve(ModCatalog prod, String gameId, String activeUuid) {
        if (!isDev(gameId)) return prod;
        return resolve(prod, gameId, activeUuid, new RemoteDevManifestProvider(manifestBase(gameId)));
    }

    /**
     * The checks run in a fixed order: offline catalog, then undeclared game, then account
     * eligibility. Only after all three pass is the provider asked for mods, so a refused account
     * never reaches modsFor.
     */
    static ModCatalog resolve(ModCatalog prod, String gameId, String activeUuid, DevManifestProvider provider) {
        if (!isDev(gameId)) return prod;
        if (prod == null) throw new DevChannelException("Catalogue indisponible : le jeu Dev ne peut pas être préparé hors ligne.");
        ModCatalog.Game prodGame = prod.game(gameId)
                .orElseThrow(() -> new DevChannelException("Le catalogue signé ne déclare pas le jeu Dev."));
        if (!isEligible(prodGame, activeUuid)) {
            throw new DevChannelException("Ce compte n'est pas autorisé sur le jeu Dev.");
        }
        List<ModCatalog.Mod> devMods = provider.modsFor(gameId);
        return withDevMods(prod, prodGame, devMods);
    }

    /**
     * Rebuilds the Game record field by field, copying everything except the mod list, then swaps
     * it in by id. The catalog's schema, revision and generation time carry over unchanged.
     */
    private static ModCatalog withDevMods(ModCatalog prod, ModCatalog.Game prodGame, List<ModCatalog.Mod> devMods) {
        ModCatalog.Game patched = new ModCatalog.Game(
                prodGame.id(), prodGame.displayName(), prodGame.mcVersion(), prodGame.loader(),
                List.copyOf(devMods),
                prodGame.allowedUuids(),
                prodGame.serverAddress(),
                prodGame.iconUrl(), prodGame.iconSha(),
                prodGame.resourcePacks(), prodGame.shaders());
        List<ModCatalog.Game> games = prod.games().stream()
                .map(g -> g.id().equals(prodGame.id()) ? patched : g)
                .toList();
        return new ModCatalog(prod.schema(), prod.revision(), prod.generatedAt(), games);
    }
}
