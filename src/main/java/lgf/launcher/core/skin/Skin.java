package lgf.launcher.core.skin;

/**
 * Skin applicable au compte courant : un skin Mojang d'origine ({@link DefaultSkin}) ou un
 * skin sauvé en bibliothèque ({@link SavedSkin}).
 */
public interface Skin {
    /**
     * Both DefaultSkin and SavedSkin supply these through their record components.
     */
    String name();
    String variant();
}
