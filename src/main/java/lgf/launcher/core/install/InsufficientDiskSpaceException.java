/*
 * An IOException whose message tells the user, in French, how many MiB an install needs and how
 * many are free at the given directory.
 */
package lgf.launcher.core.install;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Thrown when a volume lacks the space required for an installation.
 */
public class InsufficientDiskSpaceException extends IOException {

    public InsufficientDiskSpaceException(Path directory, long requiredBytes, long availableBytes) {
        super(message(directory, requiredBytes, availableBytes));
    }

    private static String message(Path directory, long requiredBytes, long availableBytes) {
        // Locale.ROOT keeps the number formatting independent of the machine's locale.
        return String.format(Locale.ROOT, "Espace disque insuffisant pour l'installation — %d Mo requis, %d Mo disponibles sur « %s ». Libérez de la place, puis réessayez.",
                toMb(requiredBytes), toMb(availableBytes), directory
        );
    }

    private static long toMb(long bytes) {
        // Integer division rounds down and negative inputs count as 0, e.g. 1,572,864 bytes shows
        // as 1 Mo and -5 as 0.
        return Math.max(0, bytes) / (1024L * 1024L);
    }
}
