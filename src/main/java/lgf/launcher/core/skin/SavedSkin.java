package lgf.launcher.core.skin;

/**
 * Entrée persistée dans la bibliothèque de skins ({@code skins.json}).
 * {@code filename} est le PNG stocké dans le dossier de bibliothèque.
 */
public record SavedSkin(String id, String name, String variant, String filename, String capeId)
        implements Skin {
}
