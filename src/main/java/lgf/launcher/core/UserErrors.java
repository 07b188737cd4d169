/*
 * Turns any Throwable into a Described pair: a French sentence for the user, taken from the
 * innermost meaningful cause, and a technical report of the whole chain. unwrap strips generic
 * wrapper exceptions, and messageFor tests cause categories in a fixed order, so the first
 * matching branch wins. detailsOf puts a version, timestamp and OS header before the stack trace.
 * Every member is a static helper with no shared state.
 */
package lgf.launcher.core;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import lgf.launcher.core.auth.AuthException;
import lgf.launcher.core.install.CorruptDownloadException;

/**
 * Traduit les erreurs en messages français destinés à l'utilisateur, avec la stacktrace brute
 * en détails.
 */
public final class UserErrors {

    /** Message affichable ({@link #describe}) + stacktrace brute ({@link #details}). */
    public record Described(String message, String details) {}

    private UserErrors() {}

    /** Message traduit de la cause déballée + stacktrace brute de l'erreur complète. */
    public static Described describe(Throwable error) {
        // The message comes from the unwrapped cause, but the details print the original error, so
        // wrapper frames stay in the report.
        return new Described(messageFor(unwrap(error)), detailsOf(error));
    }

    /** Vrai si la cause déballée est une annulation. */
    public static boolean isCancellation(Throwable error) {
        // A CompletionException wrapping a CancellationException counts as a cancellation, for
        // example.
        return unwrap(error) instanceof CancellationException;
    }

    /** Déballe les enveloppes purement techniques jusqu'à la cause parlante. */
    static Throwable unwrap(Throwable error) {
        Throwable t = error;
        // Stops at the first non-wrapper or at a wrapper with no cause; e.g.
        // CompletionException(ExecutionException(ConnectException)) gives the ConnectException.
        while (t.getCause() != null && isTransparentWrapper(t)) {
            t = t.getCause();
        }
        return t;
    }

    // Enveloppes techniques, déballées sans perte de sens.
    private static boolean isTransparentWrapper(Throwable t) {
        return t instanceof CompletionException
                || t instanceof ExecutionException
                || t instanceof java.io.UncheckedIOException
                || t instanceof lgf.launcher.core.skin.SkinException
                || t.getClass() == RuntimeException.class;
    }

    /** Traduit une cause en phrase pour l'utilisateur. */
    static String messageFor(Throwable cause) {
        // AuthException is tested first, so a network failure under it gets the network message;
        // an AuthException with a blank message falls through to the later checks.
        if (cause instanceof AuthException) {
            // Une erreur réseau sous l'erreur d'authentification prime sur son texte.
            if (hasNetworkCause(cause)) {
                return "Connexion impossible — vérifiez votre accès Internet, puis réessayez.";
            }
            var authMessage = cause.getMessage();
            if (authMessage != null && !authMessage.isBlank()) {
                return authMessage;
            }
        }
        if (cause instanceof CorruptDownloadException) {
            return "Un fichier téléchargé est corrompu — réessayez ; si le problème "
                    + "persiste, signalez-le sur le Discord LGF.";
        }
        // The wait is shown as at least 1: a retryAfterSeconds of 0 displays "1 s".
        if (cause instanceof lgf.launcher.core.skin.RateLimitException rl) return "Limite Mojang atteinte — patientez environ " + Math.max(rl.retryAfterSeconds(), 1L) + " s avant de réessayer.";
        // Only positive status codes reach here, grouped by integer division: 503 → 5 (servers
        // down), 403 → session refused, 404 → not found, 418 → file refused, 302 → default
        // message.
        if (cause instanceof lgf.launcher.core.skin.SkinException skin && skin.statusCode() > 0) return switch (skin.statusCode() / 100) {
            case 4 -> switch (skin.statusCode()) {
                case 401, 403 -> "Session Mojang refusée — reconnectez-vous à ce compte, puis réessayez.";
                case 404 -> "Ressource introuvable côté Mojang — réessayez ; si le problème persiste, signalez-le sur le Discord LGF.";
                default -> "Mojang a refusé ce fichier — vérifiez qu'il s'agit bien d'un skin PNG valide.";
            };
            case 5 -> "Les serveurs Mojang sont indisponibles — réessayez dans quelques minutes.";
            default -> "Une erreur inattendue est survenue côté Mojang — réessayez ; si le problème persiste, signalez-le sur le Discord LGF.";
        };
        // Only the cause itself is tested here; hasNetworkCause walks the chain for AuthException
        // alone.
        if (isNetwork(cause)) {
            return "Connexion impossible — vérifiez votre accès Internet, puis réessayez.";
        }
        if (cause instanceof lgf.launcher.core.install.InsufficientDiskSpaceException) {
            // This exception's own message is shown unchanged.
            return cause.getMessage();
        }
        if (isDiskFull(cause)) {
            return "Espace disque insuffisant — libérez de la place, puis réessayez.";
        }
        var message = cause.getMessage();
        return (message != null && !message.isBlank())
                ? "Erreur : " + message
                : "Une erreur inattendue est survenue — réessayez ; si le problème persiste, signalez-le sur le Discord LGF.";
    }

    /** Cherche une erreur réseau dans la chaîne des causes, sur 8 niveaux au plus (garde contre les cycles). */
    private static boolean hasNetworkCause(Throwable error) {
        Throwable t = error;
        // Depth 0 is the error itself, so eight links are checked at most.
        for (int depth = 0; t != null && depth < 8; depth++, t = t.getCause()) {
            if (isNetwork(t)) return true;
        }
        return false;
    }

    private static boolean isNetwork(Throwable cause) {
        // Subclasses match too, e.g. NoRouteToHostException, which is a SocketException.
        return cause instanceof java.net.UnknownHostException
                || cause instanceof java.net.ConnectException
                || cause instanceof java.net.http.HttpTimeoutException
                || cause instanceof java.net.SocketException
                || cause instanceof javax.net.ssl.SSLException;
    }

    /**
     * Disque plein, reconnu au texte : raison d'une {@link java.nio.file.FileSystemException}
     * ou message d'une autre {@link java.io.IOException} (celui d'une FileSystemException
     * contient le chemin, qui peut contenir « space »).
     */
    private static boolean isDiskFull(Throwable cause) {
        if (cause instanceof java.nio.file.FileSystemException fse) {
            return fse.getReason() != null && mentionsDiskFull(fse.getReason());
        }
        return cause instanceof java.io.IOException io
                && io.getMessage() != null && mentionsDiskFull(io.getMessage());
    }

    private static boolean mentionsDiskFull(String text) {
        // Locale.ROOT keeps lowercasing independent of the user's locale; whole phrases are
        // matched, so a path such as ".../workspace/..." in the message does not count.
        var lower = text.toLowerCase(java.util.Locale.ROOT);
        return lower.contains("no space left") || lower.contains("not enough space")
                || lower.contains("espace insuffisant") || lower.contains("aucun espace disponible")
                || lower.contains("disk full");
    }

    /** En-tête version, date et système, suivi de la stacktrace complète. */
    static String detailsOf(Throwable error) {
        var out = new java.io.StringWriter();
        var writer = new java.io.PrintWriter(out);
        // Instant.now makes each report carry the time it was built, not the time of the error.
        writer.println("LGF-Launcher " + lgf.launcher.core.version.LauncherVersion.display()
                + " — " + java.time.Instant.now()
                + " — " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
        error.printStackTrace(writer);
        return out.toString();
    }
}
