/*
 * Microsoft device code flow (consumers tenant): one background thread asks for a code, hands the
 * Prompt to the caller, then polls the token endpoint every `interval` seconds until the user
 * approves, the code expires or the returned future is completed from outside (cancel). refresh
 * renews a saved account's Microsoft token with its refresh token.
 */
package lgf.launcher.core.auth;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import lgf.launcher.core.auth.dto.MicrosoftTokenResponse;

/** Connexion Microsoft par code d'appareil : l'utilisateur saisit un code dans son navigateur. */
public final class DeviceCodeFlow {

    /** Identifiant de l'application enregistrée auprès de Microsoft. */
    static final String CLIENT_ID = "00000000-0000-0000-0000-000000000000";
    private static final String SCOPE = "XboxLive.signin offline_access";
    private static final String BASE = "https://login.microsoftonline.com/consumers/oauth2/v2.0/";
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    /** Ce que l'utilisateur doit voir : le code et la page où le saisir. */
    public record Prompt(String userCode, String verificationUri, String verificationUriComplete) {}

    private DeviceCodeFlow() {}

    /**
     * Démarre la connexion en arrière-plan. {@code onPrompt} reçoit le code (hors thread UI) ;
     * le futur se termine avec le jeton Microsoft. L'annuler arrête l'interrogation.
     * Ne lève jamais d'exception directement : tout échec termine le futur.
     */
    public static CompletableFuture<MicrosoftTokenResponse> begin(Consumer<Prompt> onPrompt) {
        var result = new CompletableFuture<MicrosoftTokenResponse>();
        Thread.ofPlatform().daemon().name("lgf-device-code").start(() -> {
            try {
                poll(result, onPrompt);
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    private static void poll(CompletableFuture<MicrosoftTokenResponse> result, Consumer<Prompt> onPrompt)
            throws InterruptedException {
        var start = AuthHttp.send(AuthHttp.postForm(BASE + "devicecode",
                Map.of("client_id", CLIENT_ID, "scope", SCOPE)));
        if (start.status() != 200) {
            throw new AuthException("Microsoft a refusé la demande de connexion (HTTP " + start.status() + ").");
        }
        String deviceCode = start.string("device_code");
        long interval = start.body().has("interval") ? start.body().get("interval").getAsLong() : 5;
        long deadline = System.currentTimeMillis()
                + 1000 * (start.body().has("expires_in") ? start.body().get("expires_in").getAsLong() : 900);
        // Microsoft sends no verification_uri_complete; the plain page is opened then.
        String complete = start.string("verification_uri_complete");
        onPrompt.accept(new Prompt(start.string("user_code"), start.string("verification_uri"),
                complete != null ? complete : start.string("verification_uri")));
        while (!result.isDone()) {
            Thread.sleep(interval * 1000);
            if (result.isDone()) return;
            if (System.currentTimeMillis() > deadline) {
                throw new AuthException("Le code de connexion a expiré — recommencez.");
            }
            var reply = AuthHttp.send(AuthHttp.postForm(BASE + "token", Map.of(
                    "grant_type", "urn:ietf:params:oauth:grant-type:device_code",
                    "client_id", CLIENT_ID, "device_code", deviceCode)));
            if (reply.status() == 200) {
                result.complete(GSON.fromJson(reply.body(), MicrosoftTokenResponse.class));
                return;
            }
            String error = String.valueOf(reply.string("error"));
            switch (error) {
                case "authorization_pending" -> { }
                case "slow_down" -> interval += 5;
                case "authorization_declined" -> throw new AuthException("Connexion refusée sur la page Microsoft.");
                case "expired_token" -> throw new AuthException("Le code de connexion a expiré — recommencez.");
                default -> throw new AuthException("Microsoft a refusé la connexion (" + error + ").");
            }
        }
    }

    /** Renouvelle le jeton Microsoft d'un compte enregistré (bloquant). */
    static MicrosoftTokenResponse refresh(String refreshToken) {
        var reply = AuthHttp.send(AuthHttp.postForm(BASE + "token", Map.of(
                "grant_type", "refresh_token", "client_id", CLIENT_ID,
                "refresh_token", refreshToken, "scope", SCOPE)));
        if (reply.status() != 200) {
            throw new AuthException("Session Microsoft expirée — supprimez ce compte puis reconnectez-le.");
        }
        return GSON.fromJson(reply.body(), MicrosoftTokenResponse.class);
    }
}
