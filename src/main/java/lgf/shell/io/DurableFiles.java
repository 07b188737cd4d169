package lgf.shell.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;

/** Écritures atomiques et synchronisées sur disque, suppressions d'arborescence, espace libre. */
public final class DurableFiles {

    private DurableFiles() {}

    /**
     * Remplace {@code target} d'un bloc : fichier temporaire dans le même dossier, synchronisé
     * sur disque, puis déplacement atomique. Sans déplacement atomique possible, lève plutôt
     * que d'écrire en place.
     */
    public static void writeAtomicStrict(Path target, byte[] content) throws IOException {
        Path dir = target.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        Path temp = Files.createTempFile(dir, target.getFileName() + ".", ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                ByteBuffer buffer = ByteBuffer.wrap(content);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                channel.force(true);
            }
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
        try (FileChannel directory = FileChannel.open(dir, StandardOpenOption.READ)) {
            directory.force(true); // l'entrée renommée elle-même survit à une coupure
        } catch (IOException e) {
            // Windows n'ouvre pas un dossier comme un fichier : le déplacement atomique suffit.
        }
    }

    /**
     * Supprime l'arborescence sans suivre les liens symboliques (un lien est supprimé, pas
     * sa cible). Vrai si plus rien n'existe à ce chemin, y compris s'il n'existait pas.
     */
    public static boolean deleteTree(Path dir) {
        try {
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path directory, IOException failure) throws IOException {
                    if (failure != null) {
                        throw failure;
                    }
                    Files.delete(directory);
                    return FileVisitResult.CONTINUE;
                }
            });
            return true;
        } catch (IOException e) {
            if (Files.notExists(dir, LinkOption.NOFOLLOW_LINKS)) {
                return true;
            }
            System.err.println("Suppression de " + dir + " \u00e9chou\u00e9e : " + e.getMessage());
            return false;
        }
    }

    /**
     * Espace utilisable sur le volume de {@code dir}, mesuré au plus proche ancêtre existant
     * quand le dossier n'est pas encore créé.
     */
    public static long usableSpace(Path dir) throws IOException {
        Path existing = dir.toAbsolutePath();
        while (existing != null && !Files.exists(existing)) {
            existing = existing.getParent();
        }
        if (existing == null) {
            throw new NoSuchFileException(dir.toString());
        }
        return Files.getFileStore(existing).getUsableSpace();
    }
}
