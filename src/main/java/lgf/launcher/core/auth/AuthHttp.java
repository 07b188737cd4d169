/*
 * One shared HttpClient for the sign-in chain. send returns the status and the JSON body (an empty
 * object when the body is empty or not JSON) and turns transport failures into AuthException with
 * the cause kept, so UserErrors can show the connection message.
 */
package lgf.launcher.core.auth;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

/** Requêtes HTTP JSON des services de connexion (Microsoft, Xbox Live, services de jeu). */
final class AuthHttp {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();
    private static final Gson GSON = new Gson();

    /** Statut HTTP et corps JSON d'une réponse. */
    record Reply(int status, JsonObject body) {
        String string(String member) {
            return body.has(member) && !body.get(member).isJsonNull() ? body.get(member).getAsString() : null;
        }
    }

    private AuthHttp() {}

    static HttpRequest.Builder postForm(String url, Map<String, String> fields) {
        String form = fields.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return request(url).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form));
    }

    static HttpRequest.Builder postJson(String url, Object body) {
        return request(url).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
    }

    static HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json");
    }

    static Reply send(HttpRequest.Builder request) {
        try {
            HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
            JsonObject body;
            try {
                var parsed = JsonParser.parseString(response.body());
                body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException notJson) {
                body = new JsonObject();
            }
            return new Reply(response.statusCode(), body);
        } catch (IOException e) {
            throw new AuthException("Les serveurs de connexion ne répondent pas — réessayez.", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AuthException("Connexion interrompue.", e);
        }
    }
}
