package lgf.shell.boot;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

import lgf.shell.fs.AppLayout;

/**
 * Verrou de mise à jour inter-processus sur {@code app/update.lock}, pris sans attente et
 * tenu jusqu'à {@link #close()}. Un seul processus à la fois réconcilie, met à jour et
 * écrit l'état.
 */
public final class UpdateLock implements AutoCloseable {

    private final FileChannel channel;

    private UpdateLock(FileChannel channel) {
        this.channel = channel;
    }

    /**
     * Verrou exclusif non bloquant ; vide s'il est tenu ailleurs (autre processus ou cette
     * JVM) ou si le fichier est inaccessible.
     */
    public static Optional<UpdateLock> tryAcquire(AppLayout layout) {
        try {
            Files.createDirectories(layout.appDir());
            FileChannel channel = FileChannel.open(
                layout.lockFile(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            try {
                if (channel.tryLock() != null) {
                    return Optional.of(new UpdateLock(channel));
                }
            } catch (IOException | OverlappingFileLockException e) {
                // Tenu dans cette JVM ou verrouillage refusé : même issue qu'un verrou tenu ailleurs.
            }
            channel.close();
        } catch (IOException e) {
            System.err.println("Verrou de mise \u00e0 jour inaccessible : " + e.getMessage());
        }
        System.err.println("Verrou de mise \u00e0 jour non obtenu : boot d\u00e9grad\u00e9");
        return Optional.empty();
    }

    /** Libère le verrou en fermant son canal. */
    @Override
    public void close() throws IOException {
        channel.close();
    }
}
