package lgf.launcher.core.catalog;

/** Catalogue accepté : octets signés exacts (pour le cache), signature et modèle typé. */
public record VerifiedCatalog(byte[] bytes, String signature, ModCatalog catalog) {
}
