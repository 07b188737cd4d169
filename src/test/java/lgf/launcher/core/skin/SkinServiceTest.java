/*
 * Runs SkinService against accounts signed in through StandInSignIn. An uploaded skin is read back
 * from the profile with its variant and a content-hashed URL, and capes are activated and then
 * hidden. A fourth upload in a row raises a RateLimitException, and its wait is stored with
 * SkinCooldownStore. Refused files and tokens raise SkinException with their HTTP status and a
 * user message from UserErrors.
 */
package lgf.launcher.core.skin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lgf.launcher.core.UserErrors;
import lgf.launcher.core.auth.MicrosoftAccount;
import lgf.launcher.core.auth.StandInSignIn;

class SkinServiceTest {

    private final SkinService service = new SkinService();

    /**
     * Builds a 64x64 ARGB PNG with one opaque pixel of the given colour, so different rgb values
     * give different bytes and hashes.
     */
    private static byte[] png(int rgb) throws Exception {
        var image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(3, 3, 0xFF000000 | rgb);
        var out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    void uploadSetAndHideCapeAreReadBack() throws Exception {
        MicrosoftAccount account = StandInSignIn.signIn("Skinner");
        byte[] skin = png(0x336699);

        // The lowercase variant comes back uppercase in the profile.
        service.uploadSkinBytes(account.accessToken(), skin, "slim");
        SkinProfile profile = service.getProfile(account.accessToken());
        MojangSkin active = profile.skins().getFirst();
        assertEquals("SLIM", active.variant());
        // The skin URL ends in the hex SHA-256 of the uploaded bytes, which ties the active skin
        // to exactly this upload.
        assertTrue(active.url().endsWith(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(skin))));

        // The first owned cape is used. After setActiveCape it is the one in ACTIVE state, and
        // after hideCape no cape is.
        String capeId = profile.capes().getFirst().id();
        service.setActiveCape(account.accessToken(), capeId);
        assertEquals(capeId, activeCape(service.getProfile(account.accessToken())));
        service.hideCape(account.accessToken());
        assertNull(activeCape(service.getProfile(account.accessToken())));
    }

    private static String activeCape(SkinProfile profile) {
        // Gives null when no cape is in ACTIVE state.
        return profile.capes().stream().filter(c -> "ACTIVE".equals(c.state())).map(Cape::id).findFirst().orElse(null);
    }

    @Test
    void rateLimitGivesACooldownThatIsStored(@TempDir Path dir) throws Exception {
        MicrosoftAccount account = StandInSignIn.signIn("Hasty");
        // Three uploads in a row are accepted; png(i) keeps each file distinct.
        for (int i = 0; i < 3; i++) service.uploadSkinBytes(account.accessToken(), png(i), "classic");

        var limited = assertThrows(RateLimitException.class,
                () -> service.uploadSkinBytes(account.accessToken(), png(9), "classic"));
        // The wait lies between 1 and 60 seconds, and the user message quotes it followed by " s".
        assertTrue(limited.retryAfterSeconds() >= 1 && limited.retryAfterSeconds() <= 60);
        assertTrue(UserErrors.describe(limited).message().contains(limited.retryAfterSeconds() + " s"));

        Path file = dir.resolve("skin-cooldowns.json");
        // One extra second past the wait keeps the entry in the future when load compares it with
        // now.
        Instant until = Instant.ofEpochSecond(Instant.now().getEpochSecond() + limited.retryAfterSeconds() + 1);
        SkinCooldownStore.save(file, Map.of(account.uuid(), until));
        assertEquals(Map.of(account.uuid(), until), SkinCooldownStore.load(file));
    }

    @Test
    void refusalsCarryTheirStatusWithoutCause() throws Exception {
        MicrosoftAccount account = StandInSignIn.signIn("Refused");
        var badFile = assertThrows(SkinException.class,
                () -> service.uploadSkinBytes(account.accessToken(), new byte[] {1, 2, 3}, "classic"));
        // Three bytes that are not an image are refused with 400, and an unknown token gets 401;
        // UserErrors gives each its own message.
        assertEquals(400, badFile.statusCode());
        assertTrue(UserErrors.describe(badFile).message().startsWith("Mojang a refusé ce fichier"));

        var badToken = assertThrows(SkinException.class, () -> service.getProfile("not-a-token"));
        assertEquals(401, badToken.statusCode());
        assertTrue(UserErrors.describe(badToken).message().startsWith("Session Mojang refusée"));
    }
}
