/*
 * Checks how UserErrors.describe turns exceptions into the sentence shown to the user.
 * CompletionException wrappers are looked through. A connection failure anywhere in the cause
 * chain gives one network sentence. Skin HTTP statuses each pick a sentence, and a full disk is
 * recognised by the exception's reason text.
 */
package lgf.launcher.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;

import lgf.launcher.core.auth.AuthException;
import lgf.launcher.core.skin.RateLimitException;
import lgf.launcher.core.skin.SkinException;

class UserErrorsTest {

    /**
     * This exact sentence is expected whenever a connection failure appears among the causes.
     */
    private static final String NETWORK = "Connexion impossible — vérifiez votre accès Internet, puis réessayez.";

    private static String message(Throwable error) {
        return UserErrors.describe(error).message();
    }

    @Test
    void authMessagesAreShownAsTheyAreUnlessTheNetworkFailed() {
        // The CompletionException is unwrapped, and the auth message is shown word for word.
        assertEquals("Le code a expiré.", message(new CompletionException(new AuthException("Le code a expiré."))));
        // The ConnectException sits two levels down, inside an IOException, so the whole chain is
        // searched and not only the direct cause.
        assertEquals(NETWORK, message(new AuthException("Refus", new IOException(new ConnectException("refused")))));
        // A blank auth message falls back to the generic unexpected-error sentence.
        assertTrue(message(new AuthException(" ")).startsWith("Une erreur inattendue est survenue — "));
    }

    @Test
    void skinStatusesPickTheirSentence() {
        assertTrue(message(new SkinException("HTTP 403", 403)).startsWith("Session Mojang refusée"));
        assertTrue(message(new SkinException("HTTP 404", 404)).startsWith("Ressource introuvable"));
        assertTrue(message(new SkinException("HTTP 413", 413)).startsWith("Mojang a refusé ce fichier"));
        assertTrue(message(new SkinException("HTTP 503", 503)).startsWith("Les serveurs Mojang sont indisponibles"));
        // 302 is not one of the listed statuses, so it gets the generic sentence for that service.
        assertTrue(message(new SkinException("HTTP 302", 302)).startsWith("Une erreur inattendue est survenue côté Mojang"));
        // A wait of 0 is still shown as about one second.
        assertTrue(message(new CompletionException(new RateLimitException(0))).contains("environ 1 s"));
        // A SkinException with a cause is only a wrapper: the cause speaks.
        assertEquals(NETWORK, message(new SkinException("API injoignable", new ConnectException("refused"))));
    }

    @Test
    void diskFullIsToldByTheReasonNotByThePath() {
        // The reason text decides, whatever the path. A plain IOException with that message is
        // treated the same way.
        assertTrue(message(new FileSystemException("/data/x", null, "No space left on device")).startsWith("Espace disque"));
        assertTrue(message(new IOException("No space left on device")).startsWith("Espace disque"));
        // For a missing file, the message is the path itself after "Erreur : ".
        assertEquals("Erreur : /home/u/workspace/x", message(new NoSuchFileException("/home/u/workspace/x")));
    }

    @Test
    void wrappedCancellationIsACancellation() {
        // A cancellation is still recognised inside a CompletionException.
        assertTrue(UserErrors.isCancellation(new CompletionException(new CancellationException())));
    }
}
