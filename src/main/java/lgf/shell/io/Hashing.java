/*
 * Computes SHA-512 and SHA-256 digests and compares them with expected hexadecimal strings. The
 * two match methods stream the file through a DigestInputStream into a null output stream, so the
 * digest sees every byte without holding the whole file in memory. The result is compared as
 * lowercase hex with exact equality, so an uppercase expected string never matches. A missing
 * algorithm becomes an IllegalStateException rather than a checked exception.
 */
package lgf.shell.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Empreintes SHA-512 / SHA-256 en hexadécimal minuscule. Un fichier absent ou illisible ne
 * correspond à aucune empreinte.
 */
public final class Hashing {

    private Hashing() {}

    public static boolean matchesSha512(Path file, String expectedHex) {
        return matches(file, "SHA-512", expectedHex);
    }

    public static boolean matchesSha256(Path file, String expectedHex) {
        return matches(file, "SHA-256", expectedHex);
    }

    /** SHA-512 des octets, en hexadécimal minuscule. */
    public static String sha512Hex(byte[] data) {
        return HexFormat.of().formatHex(digest("SHA-512").digest(data));
    }

    private static boolean matches(Path file, String algorithm, String expectedHex) {
        MessageDigest digest = digest(algorithm);
        // The stream is closed by try-with-resources even when reading fails part way.
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        } catch (IOException e) {
            // Any read failure, including a missing file, counts as a mismatch rather than an
            // error.
            return false;
        }
        // The digest is finished only after the stream has been drained, so it covers the full
        // file.
        return HexFormat.of().formatHex(digest.digest()).equals(expectedHex);
    }

    private static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " indisponible dans le runtime", e);
        }
    }
}
