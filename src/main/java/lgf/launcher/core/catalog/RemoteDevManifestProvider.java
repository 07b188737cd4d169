/*
 * Fetches the dev manifest for one game and returns that game's mods, with no fallback: network
 * failures and an unknown game both become DevChannelException. Both files are downloaded again on
 * every call.
 */
package lgf.launcher.core.catalog;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.List;

import lgf.shell.trust.ManifestKeys;
import lgf.shell.trust.ManifestVerifier;

/**
 * Source du manifeste dev : récupère {@code catalog.json} + {@code .sig} sur l'URL de base,
 * vérifie la signature contre les clés épinglées ({@link ManifestKeys}) et renvoie les mods du jeu demandé.
 * Aucun cache, aucun contrôle anti-rollback.
 */
public final class RemoteDevManifestProvider implements DevManifestProvider {

    private static final int MANIFEST_MAX_BYTES = 1_048_576;
    private static final int SIGNATURE_MAX_BYTES = 8_192;

    private final URI base;
    private final List<PublicKey> keys;

    public RemoteDevManifestProvider(URI base) {
        this(base, ManifestKeys.PUBKEYS);
    }

    RemoteDevManifestProvider(URI base, List<PublicKey> keys) {
        this.base = base;
        this.keys = List.copyOf(keys);
    }

    @Override
    public List<ModCatalog.Mod> modsFor(String gameId) {
        byte[] bytes;
        String signature;
        try {
            // Uses the same size caps as the main catalog, 1 MiB for the manifest and 8 KiB for
            // the signature.
            bytes = BoundedHttp.get(base.resolve("catalog.json"), MANIFEST_MAX_BYTES);
            signature = new String(
                    BoundedHttp.get(base.resolve("catalog.json.sig"), SIGNATURE_MAX_BYTES), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DevChannelException("Manifeste dev injoignable", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the interruption in the channel
            // exception.
            Thread.currentThread().interrupt();
            throw new DevChannelException("Manifeste dev injoignable", e);
        }
        // Vérifie la signature dev avant tout parsing.
        ManifestVerifier.verify(bytes, signature, keys);
        ModCatalog manifest = CatalogParser.parse(bytes);
        // A manifest without the requested id throws, and the message names that id.
        ModCatalog.Game game = manifest.game(gameId)
                .orElseThrow(() -> new DevChannelException(
                        "Le manifeste dev ne déclare pas le jeu " + gameId));
        // Returns an unmodifiable copy detached from the parsed manifest.
        return List.copyOf(game.mods());
    }
}
