package lgf.launcher.core.auth.dto;

/**
 * Réponse du point de jeton Microsoft ({@code access_token}, {@code refresh_token},
 * {@code expires_in}), lue par Gson en snake_case.
 */
public record MicrosoftTokenResponse(String accessToken, String refreshToken, long expiresIn) {}
