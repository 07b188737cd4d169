package lgf.launcher.core.skin;

/**
 * Skin Mojang d'origine (réglage par défaut). Le PNG source vient des ressources embarquées,
 * à l'emplacement {@code resourcePath}.
 */
public record DefaultSkin(String name, String resourcePath, String variant) implements Skin {}
