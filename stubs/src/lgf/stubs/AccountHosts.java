/*
 * Stands in for the sign-in chain and the game's profile services, as their public docs describe
 * them: the Microsoft identity platform device code flow (login.microsoftonline.com, consumers
 * tenant) and its verification page (www.microsoft.com/link), Xbox Live user authentication
 * (user.auth.xboxlive.com), XSTS (xsts.auth.xboxlive.com), the game services' login, profile, skin
 * upload and capes (api.minecraftservices.com) and the skin/cape textures (textures.minecraft.net).
 *
 * Every token is derived from the token it answers and is tied to the player name approved on the
 * verification page; the profile id is the name-based UUID of "lgf:" + name, without dashes. Each
 * player owns two capes (inactive at first) and a default skin; uploaded skins are served at
 * https://textures.minecraft.net/texture/<sha-256 of the PNG>. More than 3 skin uploads by one
 * player within 60 s answer 429 with Retry-After (seconds until the oldest upload leaves the window).
 *
 * Approving a code without a browser is the request the page's form makes:
 *   POST https://www.microsoft.com/link  (application/x-www-form-urlencoded)
 *   code=<user_code>&name=<player name>        approves (name: 3-16 letters, digits or '_')
 *   code=<user_code>&decline=1                 declines (the token endpoint then answers
 *                                              authorization_declined)
 */
package lgf.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/** Sign-in chain, profile/skin API and textures of the stand-in, one handler per host. */
public final class AccountHosts {

    static final String LINK = "https://www.microsoft.com/link";
    static final String TEXTURES = "https://textures.minecraft.net/texture/";
    static final int UPLOADS_PER_WINDOW = 3;
    static final long WINDOW_MILLIS = 60_000;
    private static final List<String> CAPE_ALIASES = List.of("Pionnier", "Fondateur");
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    private static final Pattern IDENTITY = Pattern.compile("XBL3\\.0 x=([^;]+);(.+)");

    private record SkinJson(String id, String state, String url, String variant) {}
    private record CapeJson(String id, String state, String url, String alias) {}
    private record ProfileJson(String id, String name, List<SkinJson> skins, List<CapeJson> capes) {}

    private static final class DeviceCode {
        final String device, user;
        final long expiresAt = System.currentTimeMillis() + 900_000;
        String name;
        boolean declined;
        DeviceCode(String device, String user) { this.device = device; this.user = user; }
    }

    private final class Player {
        final String name, id;
        final Map<String, String> capes = new LinkedHashMap<>(); // id -> alias
        final Deque<Long> uploads = new ArrayDeque<>();
        String skin, variant = "CLASSIC", activeCape;

        Player(String name) {
            this.name = name;
            this.id = uuid("lgf:" + name).replace("-", "");
            this.skin = store(png(64, 64, id));
            CAPE_ALIASES.forEach(alias -> capes.put(uuid(name + ":" + alias), alias));
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final String secret = String.valueOf(random.nextLong());
    private long issued;
    private final Map<String, DeviceCode> codes = new HashMap<>();   // by device_code
    private final Map<String, String> tokens = new HashMap<>();      // "kind:token" -> player name
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, byte[]> textures = new HashMap<>();    // sha-256 -> PNG
    private final Map<String, String> capeTextures = new HashMap<>(); // alias -> sha-256

    /** Registers the handler of every host this stand-in answers for. */
    public static void install(BiConsumer<String, HttpHandler> register) {
        AccountHosts hosts = new AccountHosts();
        register.accept("login.microsoftonline.com", hosts.route(hosts::identity));
        register.accept("www.microsoft.com", hosts.route(hosts::link));
        register.accept("user.auth.xboxlive.com", hosts.route(ex -> hosts.xbox(ex, "/user/authenticate", "ms", "xbl")));
        register.accept("xsts.auth.xboxlive.com", hosts.route(ex -> hosts.xbox(ex, "/xsts/authorize", "xbl", "xsts")));
        register.accept("api.minecraftservices.com", hosts.route(hosts::services));
        register.accept("textures.minecraft.net", hosts.route(hosts::texture));
    }

    private HttpHandler route(HttpHandler handler) {
        return ex -> {
            try {
                synchronized (this) {
                    handler.handle(ex);
                }
            } catch (RuntimeException e) { // unreadable form, JSON or multipart body
                send(ex, 400, "text/plain", String.valueOf(e).getBytes(UTF_8));
            }
        };
    }

    // ---- login.microsoftonline.com: device code and token endpoints

    private void identity(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
        if (path.equals("/consumers/oauth2/v2.0/devicecode")) {
            byte[] raw = new byte[32];
            random.nextBytes(raw);
            DeviceCode code = new DeviceCode(HexFormat.of().formatHex(raw), userCode());
            codes.put(code.device, code);
            json(ex, 200, Map.of("device_code", code.device, "user_code", code.user,
                    "verification_uri", LINK, "verification_uri_complete", LINK + "?code=" + code.user,
                    "expires_in", 900, "interval", 1,
                    "message", "Pour vous connecter, ouvrez " + LINK + " et saisissez le code " + code.user + "."));
        } else if (!path.equals("/consumers/oauth2/v2.0/token")) {
            send(ex, 404, null, new byte[0]);
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            String name = tokens.get("refresh:" + form.get("refresh_token"));
            if (name == null) {
                oauthError(ex, "invalid_grant");
            } else {
                msTokens(ex, name, form.get("refresh_token"));
            }
        } else {
            DeviceCode code = codes.get(form.get("device_code"));
            String error = code == null ? "bad_verification_code"
                    : code.declined ? "authorization_declined"
                    : System.currentTimeMillis() > code.expiresAt ? "expired_token"
                    : code.name == null ? "authorization_pending" : null;
            if (error != null) {
                oauthError(ex, error);
            } else {
                codes.remove(code.device);
                msTokens(ex, code.name, issue("refresh", code.name, code.device));
            }
        }
    }

    private void msTokens(HttpExchange ex, String name, String refresh) throws IOException {
        json(ex, 200, Map.of("token_type", "Bearer", "scope", "XboxLive.signin offline_access",
                "expires_in", 3600, "access_token", issue("ms", name, refresh), "refresh_token", refresh));
    }

    private void oauthError(HttpExchange ex, String error) throws IOException {
        json(ex, 400, Map.of("error", error, "error_description", error.replace('_', ' ')));
    }

    private String userCode() {
        String alphabet = "BCDFGHJKLMNPQRSTVWXZ23456789";
        StringBuilder code = new StringBuilder();
        while (code.length() < 8) {
            code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return code.toString();
    }

    // ---- www.microsoft.com/link: the page where a person approves a code

    private void link(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/link")) {
            send(ex, 404, null, new byte[0]);
            return;
        }
        if (!ex.getRequestMethod().equals("POST")) {
            String code = form(Objects.toString(ex.getRequestURI().getRawQuery(), "")).getOrDefault("code", "");
            page(ex, 200, "Saisissez le code affiché par le launcher et le nom du joueur.", code);
            return;
        }
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
        String typed = form.getOrDefault("code", "").replaceAll("[^A-Za-z0-9]", "").toUpperCase();
        String name = form.getOrDefault("name", "").trim();
        DeviceCode code = codes.values().stream().filter(c -> c.user.equals(typed)).findFirst().orElse(null);
        if (code == null || System.currentTimeMillis() > code.expiresAt) {
            page(ex, 400, "Code inconnu ou expiré.", typed);
        } else if (form.containsKey("decline")) {
            code.declined = true;
            page(ex, 200, "Connexion refusée.", "");
        } else if (!NAME.matcher(name).matches()) {
            page(ex, 400, "Nom de joueur invalide (3 à 16 lettres, chiffres ou _).", typed);
        } else {
            // Approval here takes only a typed player name and creates that player on the spot,
            // whereas the real verification page has the person sign in to an account and takes no
            // name.
            code.name = name;
            players.computeIfAbsent(name, Player::new);
            page(ex, 200, "Connexion approuvée pour " + name + ". Vous pouvez revenir au launcher.", "");
        }
    }

    private static void page(HttpExchange ex, int status, String message, String code) throws IOException {
        String html = "<!doctype html><meta charset=utf-8><title>Connexion</title><h1>Connexion au launcher</h1>"
                + "<p>" + escape(message) + "</p><form method=post action=/link>"
                + "<p><label>Code <input name=code value=\"" + escape(code) + "\"></label></p>"
                + "<p><label>Nom du joueur <input name=name></label></p>"
                + "<p><button>Approuver</button> <button name=decline value=1>Refuser</button></p></form>";
        send(ex, status, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    // ---- user.auth.xboxlive.com and xsts.auth.xboxlive.com

    private void xbox(HttpExchange ex, String path, String from, String to) throws IOException {
        JsonObject properties = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), UTF_8))
                .getAsJsonObject().getAsJsonObject("Properties");
        // Only the sent token is read and the RelyingParty field is ignored, whereas the real
        // services use it to pick which service the issued token is for; here any XSTS token is
        // accepted by the login below.
        String sent = from.equals("ms")
                ? properties.get("RpsTicket").getAsString().replaceFirst("^[dt]=", "")
                : properties.getAsJsonArray("UserTokens").get(0).getAsString();
        String name = tokens.get(from + ":" + sent);
        if (!ex.getRequestURI().getPath().equals(path) || name == null) {
            send(ex, 401, null, new byte[0]);
            return;
        }
        Instant now = Instant.now();
        json(ex, 200, Map.of("IssueInstant", now.toString(), "NotAfter", now.plusSeconds(86_400).toString(),
                "Token", issue(to, name, sent),
                "DisplayClaims", Map.of("xui", List.of(Map.of("uhs", uhs(name))))));
    }

    private static String uhs(String name) {
        return sha256(("uhs:" + name).getBytes(UTF_8)).substring(0, 16);
    }

    // ---- api.minecraftservices.com: login, profile, skins, capes

    private void services(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/authentication/login_with_xbox")) {
            JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), UTF_8)).getAsJsonObject();
            Matcher identity = IDENTITY.matcher(body.get("identityToken").getAsString());
            String name = identity.matches() ? tokens.get("xsts:" + identity.group(2)) : null;
            if (name == null || !uhs(name).equals(identity.group(1))) {
                send(ex, 401, null, new byte[0]);
                return;
            }
            json(ex, 200, Map.of("username", uuid("xbox:" + identity.group(1)), "roles", List.of(),
                    "access_token", issue("mc", name, identity.group(2)), "token_type", "Bearer", "expires_in", 86_400));
            return;
        }
        String auth = Objects.toString(ex.getRequestHeaders().getFirst("Authorization"), "");
        Player player = players.get(tokens.get("mc:" + auth.replaceFirst("^Bearer ", "")));
        if (player == null) {
            send(ex, 401, null, new byte[0]);
            return;
        }
        switch (ex.getRequestMethod() + " " + path) {
            // Every approved player has a profile in this stub, unlike the real profile service,
            // which answers 404 for an account that does not own the game.
            case "GET /minecraft/profile" -> { }
            case "POST /minecraft/profile/skins" -> {
                if (!upload(ex, player)) {
                    return;
                }
            }
            case "PUT /minecraft/profile/capes/active" -> {
                String capeId = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), UTF_8))
                        .getAsJsonObject().get("capeId").getAsString();
                if (!player.capes.containsKey(capeId)) {
                    error(ex, 400, "IllegalArgumentException", "Cape not owned: " + capeId);
                    return;
                }
                player.activeCape = capeId;
            }
            case "DELETE /minecraft/profile/capes/active" -> player.activeCape = null;
            default -> {
                error(ex, 404, "NOT_FOUND", "The server has not found anything matching the request URI");
                return;
            }
        }
        json(ex, 200, profile(player));
    }

    private boolean upload(HttpExchange ex, Player player) throws IOException {
        long now = System.currentTimeMillis();
        player.uploads.removeIf(t -> t <= now - WINDOW_MILLIS);
        if (player.uploads.size() >= UPLOADS_PER_WINDOW) {
            long wait = (player.uploads.peekFirst() + WINDOW_MILLIS - now + 999) / 1000;
            ex.getResponseHeaders().set("Retry-After", String.valueOf(wait));
            error(ex, 429, "TooManyRequestsException", "Too many skin changes, retry in " + wait + " s");
            return false;
        }
        Map<String, byte[]> parts = multipart(ex);
        String variant = new String(parts.getOrDefault("variant", new byte[0]), UTF_8).trim().toUpperCase();
        byte[] png = parts.get("file");
        BufferedImage image = png != null && png.length > 8 && new String(png, 1, 3, ISO_8859_1).equals("PNG")
                ? ImageIO.read(new ByteArrayInputStream(png)) : null;
        if (!List.of("CLASSIC", "SLIM").contains(variant) || image == null
                || image.getWidth() != 64 || (image.getHeight() != 64 && image.getHeight() != 32)) {
            error(ex, 400, "IllegalArgumentException", "Expected a 64x64 or 64x32 PNG and variant classic or slim");
            return false;
        }
        player.skin = store(png);
        player.variant = variant;
        player.uploads.addLast(now);
        return true;
    }

    private ProfileJson profile(Player player) {
        List<CapeJson> capes = player.capes.entrySet().stream()
                .map(c -> new CapeJson(c.getKey(), c.getKey().equals(player.activeCape) ? "ACTIVE" : "INACTIVE",
                        TEXTURES + capeTextures.computeIfAbsent(c.getValue(), a -> store(png(64, 32, a))), c.getValue()))
                .toList();
        return new ProfileJson(player.id, player.name,
                List.of(new SkinJson(uuid(player.skin), "ACTIVE", TEXTURES + player.skin, player.variant)), capes);
    }

    private void error(HttpExchange ex, int status, String error, String message) throws IOException {
        json(ex, status, Map.of("path", ex.getRequestURI().getPath(), "errorType", error,
                "error", error, "errorMessage", message));
    }

    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        String boundary = type.replaceFirst("(?s).*boundary=\"?([^\";]+)\"?.*", "$1");
        String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1); // byte for byte
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int start = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(part);
            if (start >= 0 && name.find() && name.start() < start) {
                parts.put(name.group(1), part.substring(start + 4, part.length() - 2).getBytes(ISO_8859_1));
            }
        }
        return parts;
    }

    // ---- textures.minecraft.net

    private void texture(HttpExchange ex) throws IOException {
        byte[] png = textures.get(ex.getRequestURI().getPath().replaceFirst("^/texture/", ""));
        send(ex, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
    }

    private String store(byte[] png) {
        String hash = sha256(png);
        textures.put(hash, png);
        return hash;
    }

    /** A plain PNG of one colour taken from the seed. */
    private static byte[] png(int width, int height, String seed) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0xFF000000 | Integer.parseInt(sha256(seed.getBytes(UTF_8)).substring(0, 6), 16));
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---- small helpers

    /** A new token of the given kind, derived from the one it answers, tied to the player. */
    private String issue(String kind, String name, String from) {
        String token = sha256((secret + ":" + kind + ":" + from + ":" + ++issued).getBytes(UTF_8));
        tokens.put(kind + ":" + token, name);
        return token;
    }

    private static String uuid(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes(UTF_8)).toString();
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return form;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json", StandIn.GSON.toJson(body).getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (var out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }
}
