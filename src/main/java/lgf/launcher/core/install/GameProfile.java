package lgf.launcher.core.install;

/**
 * A game profile: its id, display name, icon references and the Minecraft
 * version it requires.
 */
public record GameProfile(String id, String displayName, String iconImagePath, String mcVersion,
                          String iconUrl, String iconSha) {
}
