/*
 * Picks the catalog to use, in order: a freshly downloaded and verified remote copy, then the
 * locally cached verified copy, then the bundled provider. load computes one revision floor, and
 * both the remote and the cache paths must pass rejected against it before they are adopted. Every
 * adopted catalog goes through bump, which advances the state file and the mirror, so later runs
 * start from at least that revision.
 */
package lgf.launcher.core.catalog;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;

import lgf.shell.trust.ManifestKeys;
import lgf.shell.trust.ManifestVerifier;

/**
 * Source de confiance du catalogue : récupère {@code catalog.json} + {@code .sig} sur l'URL de base,
 * vérifie la signature, applique les plafonds de taille, l'anti-rollback (plancher de révision) et
 * le contrôle de {@code generatedAt} à révision égale, puis persiste le cache vérifié.
 * Tout échec réseau/signature retombe sur le cache, puis sur le catalogue embarqué.
 */
public final class RemoteCatalogProvider implements CatalogProvider {

    private static final int CATALOG_MAX_BYTES = 1_048_576;
    private static final int SIGNATURE_MAX_BYTES = 8_192;

    private final URI base;
    private final long bundledRevision;
    private final CatalogProvider bundle;
    private final CatalogCache cache;
    private final Path stateFile;
    private final CatalogFloorMirror mirror;
    private final List<PublicKey> keys;

    public RemoteCatalogProvider(URI base, Path catalogDir, long bundledRevision, CatalogProvider bundle,
                                 CatalogFloorMirror mirror) {
        this(base, catalogDir, bundledRevision, bundle, mirror, ManifestKeys.PUBKEYS);
    }

    RemoteCatalogProvider(URI base, Path catalogDir, long bundledRevision, CatalogProvider bundle,
                          CatalogFloorMirror mirror, List<PublicKey> keys) {
        this.base = base;
        this.bundledRevision = bundledRevision;
        this.bundle = bundle;
        this.keys = List.copyOf(keys);
        // The cache receives the same copied key list, so cached files are checked against exactly
        // the keys used for the download.
        this.cache = new CatalogCache(catalogDir, this.keys);
        this.stateFile = catalogDir.resolve("state.json");
        this.mirror = mirror;
    }

    @Override
    public ModCatalog load() {
        CatalogState state = CatalogState.load(stateFile);
        VerifiedCatalog cached = cache.load().orElse(null);
        long cachedRevision = cached == null ? 0 : cached.catalog().revision();
        // Floor is the highest of four sources; for example last seen 5, bundled 3, cached 7 and
        // mirror 6 give 7, so a remote catalog at revision 6 is rejected while one at 7 passes.
        long floor = Math.max(Math.max(Math.max(state.lastSeenRevision(), bundledRevision), cachedRevision),
                mirror.readFloor());

        ModCatalog remote = tryRemote(state, floor, cached);
        if (remote != null) {
            return remote;
        }
        ModCatalog fromCache = adoptCache(cached, state, floor);
        if (fromCache != null) {
            return fromCache;
        }
        // Last resort, reached only when both the remote and the cache paths return null; this
        // result is not checked against the floor.
        return bundle.load();
    }

    private ModCatalog tryRemote(CatalogState state, long floor, VerifiedCatalog cached) {
        try {
            byte[] bytes = BoundedHttp.get(base.resolve("catalog.json"), CATALOG_MAX_BYTES);
            String signature = new String(
                    BoundedHttp.get(base.resolve("catalog.json.sig"), SIGNATURE_MAX_BYTES), StandardCharsets.UTF_8);
            // Verification comes before parsing, so the parser only ever sees bytes that passed
            // the signature check.
            ManifestVerifier.verify(bytes, signature, keys);
            ModCatalog parsed = CatalogParser.parse(bytes);
            // A signed catalog can still be refused here if its revision is too old or its
            // generatedAt conflicts with the stored state.
            if (rejected(parsed, state, floor)) {
                return null;
            }
            persist(cached, bytes, signature, state, parsed);
            return parsed;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers higher up can still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        } catch (RuntimeException e) {
            System.err.println("Catalogue distant ignoré : " + e.getMessage());
            return null;
        }
    }

    private ModCatalog adoptCache(VerifiedCatalog cached, CatalogState state, long floor) {
        if (cached == null) {
            return null;
        }
        ModCatalog parsed = cached.catalog();
        if (rejected(parsed, state, floor)) {
            return null;
        }
        bump(state, parsed);
        return parsed;
    }

    private void persist(VerifiedCatalog cached, byte[] bytes, String signature,
                         CatalogState state, ModCatalog parsed) {
        // Skips rewriting the cache when the downloaded bytes and signature equal what is already
        // cached.
        boolean unchanged = cached != null && Arrays.equals(cached.bytes(), bytes)
                && cached.signature().equals(signature);
        if (!unchanged) {
            try {
                cache.store(bytes, signature);
            } catch (IOException e) {
                // Un échec d'écriture du cache n'empêche pas d'utiliser le catalogue distant.
                System.err.println("Cache catalogue non écrit : " + e.getMessage());
            }
        }
        // Runs even when the cache write failed, so the floor still advances for the catalog
        // actually in use.
        bump(state, parsed);
    }

    private void bump(CatalogState state, ModCatalog adopted) {
        // The state file is rewritten only for a strictly higher revision, so a catalog at the
        // same revision keeps the stored generatedAt, while the mirror is always asked to bump.
        if (adopted.revision() > state.lastSeenRevision()) {
            CatalogState.save(stateFile, new CatalogState(adopted.revision(), adopted.generatedAt()));
        }
        mirror.bumpTo(adopted.revision());
    }

    /**
     * Rejette un catalogue sous le plancher de révision, ou de même révision que la dernière vue mais
     * avec un {@code generatedAt} différent.
     *
     * @param candidate catalogue candidat
     * @param state état persisté
     * @param floor plancher de révision
     * @return vrai si le catalogue est rejeté
     */
    private static boolean rejected(ModCatalog candidate, CatalogState state, long floor) {
        if (candidate.revision() < floor) {
            return true;
        }
        // With last seen revision 10 and generatedAt A, a candidate at revision 10 with B is
        // rejected and one with A passes; a candidate at 11 skips this check, and a null stored
        // generatedAt accepts any candidate at the same revision.
        if (candidate.revision() == state.lastSeenRevision() && state.generatedAt() != null) {
            return !state.generatedAt().equals(candidate.generatedAt());
        }
        return false;
    }
}
