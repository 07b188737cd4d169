package lgf.launcher.core.catalog;

/** Catalogue ou manifeste dev mal formé : JSON illisible ou champ invalide. */
public class CatalogException extends RuntimeException {

    public CatalogException(String message) {
        super(message);
    }

    public CatalogException(String message, Throwable cause) {
        super(message, cause);
    }
}
