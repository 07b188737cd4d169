package lgf.launcher.core.auth;

import lgf.launcher.core.launch.Account;

/**
 * Compte Microsoft connecté : {@code uuid} et {@code username} viennent du profil de jeu,
 * {@code accessToken} est le jeton des services de jeu (API profil et lancement), valable
 * jusqu'à {@code expiresAt} (epoch-secondes). {@code refreshToken} est le jeton Microsoft qui
 * permet de le renouveler sans redemander le code.
 */
public record MicrosoftAccount(String uuid, String username, String accessToken,
                               String refreshToken, long expiresAt) implements Account {
}
