package lgf.launcher.core.skin;

/**
 * Entrée de skin retournée par le profil Mojang.
 */
public record MojangSkin(String id, String state, String url, String variant) {}
