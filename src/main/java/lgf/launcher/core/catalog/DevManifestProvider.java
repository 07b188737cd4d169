package lgf.launcher.core.catalog;

import java.util.List;

/** Source des mods d'un jeu du canal de développement. */
public interface DevManifestProvider {

    /**
     * @throws DevChannelException si le manifeste est injoignable ou ne déclare pas le jeu
     * @throws SecurityException si sa signature est invalide
     * @throws CatalogException si le manifeste est illisible
     */
    List<ModCatalog.Mod> modsFor(String gameId);
}
