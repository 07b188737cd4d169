/*
 * Computes lowercase hex digests of files and byte arrays with any JDK MessageDigest algorithm
 * ("SHA-1", "SHA-256", "SHA-512"). matches() never throws: a missing file, an unreadable one or a
 * null expected hash all read as a mismatch, so callers download the file again.
 */
package lgf.launcher.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Empreintes hexadécimales (minuscules) de fichiers et d'octets. */
public final class Hashing {

    private Hashing() {
    }

    /** Vrai si {@code file} existe et que son empreinte vaut {@code expectedHex}, casse ignorée. */
    public static boolean matches(Path file, String algorithm, String expectedHex) {
        if (expectedHex == null || !Files.isRegularFile(file)) {
            return false;
        }
        try {
            return hashHex(file, algorithm).equalsIgnoreCase(expectedHex);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Empreinte {@code algorithm} du fichier ; un algorithme inconnu lève IllegalStateException. */
    public static String hashHex(Path file, String algorithm) throws IOException {
        MessageDigest digest = digest(algorithm);
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /** SHA-256 des octets. */
    public static String sha256Hex(byte[] data) {
        return HexFormat.of().formatHex(digest("SHA-256").digest(data));
    }

    private static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Algorithme d'empreinte indisponible : " + algorithm, e);
        }
    }
}
