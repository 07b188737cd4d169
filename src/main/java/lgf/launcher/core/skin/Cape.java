package lgf.launcher.core.skin;

/**
 * Cape disponible sur le compte.
 */
public record Cape(String id, String state, String url, String alias) {}
