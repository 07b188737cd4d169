/*
 * Wraps DevChannel's dev-catalog resolution in a sealed Result instead of exceptions. Ready
 * carries the patched game, and the other four variants tell the caller why no dev mods are
 * available.
 */
package lgf.launcher.core.install;

import lgf.launcher.core.catalog.CatalogException;
import lgf.launcher.core.catalog.DevChannelException;
import lgf.launcher.core.catalog.DevManifestProvider;
import lgf.launcher.core.catalog.ModCatalog;
import lgf.launcher.core.catalog.RemoteDevManifestProvider;

public final class DevModsGate {

    public sealed interface Result
            permits Ready, NotEligible, InvalidSignature, Unreachable, Invalid {}
    public record Ready(ModCatalog.Game game) implements Result {}
    public record NotEligible() implements Result {}
    public record InvalidSignature() implements Result {}
    public record Unreachable() implements Result {}
    public record Invalid() implements Result {}

    private DevModsGate() {}

    public static Result resolve(ModCatalog prod, String gameId, String activeUuid) {
        // A missing catalog or game is checked before the dev test. So an absent game is Invalid
        // even for a dev id, while a non-dev id present in the catalog yields NotEligible.
        if (prod == null || prod.game(gameId).isEmpty()) return new Invalid();
        if (!DevChannel.isDev(gameId)) return new NotEligible();
        return resolve(prod, gameId, activeUuid, new RemoteDevManifestProvider(DevChannel.manifestBase(gameId)));
    }

    static Result resolve(ModCatalog prod, String gameId, String activeUuid, DevManifestProvider provider) {
        if (prod == null) return new Invalid();
        ModCatalog.Game base = prod.game(gameId).orElse(null);
        if (base == null) return new Invalid();
        // Eligibility is tested here first so a refused account gets NotEligible without going
        // through DevChannel.resolve's exception path.
        if (!DevChannel.isEligible(base, activeUuid)) return new NotEligible();
        try {
            ModCatalog resolved = DevChannel.resolve(prod, gameId, activeUuid, provider);
            // orElseThrow cannot fire here, because the game was found above and withDevMods keeps
            // every game id.
            return new Ready(resolved.game(gameId).orElseThrow());
        } catch (SecurityException sig) {
            return new InvalidSignature();
        } catch (CatalogException cat) {
            return new Invalid();
        } catch (DevChannelException nonSig) {
            return new Unreachable();
        }
    }
}
