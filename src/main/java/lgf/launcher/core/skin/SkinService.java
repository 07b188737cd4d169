/*
 * Client of the game services' profile API for the Skin page: read the profile, upload a skin
 * (multipart: variant + file), show or hide a cape. Every call is blocking and unchecked: a 429
 * throws RateLimitException with the Retry-After seconds, another non-2xx a SkinException with the
 * status and no cause, a transport failure a SkinException wrapping the IOException.
 */
package lgf.launcher.core.skin;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;

/** Skins et capes du compte sur l'API profil de Mojang. */
public class SkinService {

    private static final String PROFILE = "https://api.minecraftservices.com/minecraft/profile";
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();
    private static final Gson GSON = new Gson();

    /** Profil du compte : skins et capes possédés. */
    public SkinProfile getProfile(String accessToken) {
        return GSON.fromJson(send(request(PROFILE, accessToken).GET()), SkinProfile.class);
    }

    /** Envoie un skin PNG, modèle {@code "classic"} ou {@code "slim"}. */
    public void uploadSkinBytes(String accessToken, byte[] png, String variant) {
        String boundary = "lgf-" + UUID.randomUUID();
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"variant\"\r\n\r\n"
                + variant + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"skin.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n";
        send(request(PROFILE + "/skins", accessToken)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(BodyPublishers.concat(BodyPublishers.ofString(head), BodyPublishers.ofByteArray(png),
                        BodyPublishers.ofString("\r\n--" + boundary + "--\r\n"))));
    }

    /** Affiche une cape possédée. */
    public void setActiveCape(String accessToken, String capeId) {
        send(request(PROFILE + "/capes/active", accessToken).header("Content-Type", "application/json")
                .PUT(BodyPublishers.ofString(GSON.toJson(Map.of("capeId", capeId)))));
    }

    /** Masque la cape active. */
    public void hideCape(String accessToken) {
        send(request(PROFILE + "/capes/active", accessToken).DELETE());
    }

    private static HttpRequest.Builder request(String url, String accessToken) {
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .header("Authorization", "Bearer " + accessToken);
    }

    private static String send(HttpRequest.Builder request) {
        HttpResponse<String> response;
        try {
            response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new SkinException("API Mojang injoignable", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SkinException("Requête Mojang interrompue", e);
        }
        int status = response.statusCode();
        if (status == 429) {
            throw new RateLimitException(response.headers().firstValueAsLong("Retry-After").orElse(0));
        }
        if (status / 100 != 2) {
            throw new SkinException("HTTP " + status, status);
        }
        return response.body();
    }
}
