package lgf.launcher.core.catalog;

/** Source d'un catalogue : distant vérifié, ou embarqué dans le launcher. */
public interface CatalogProvider {

    /** Le catalogue de cette source ; ne renvoie jamais {@code null}. */
    ModCatalog load();
}
