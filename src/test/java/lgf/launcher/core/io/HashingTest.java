/*
 * Checks Hashing against the well-known "abc" digests. matches compares hex case-insensitively and
 * returns false instead of throwing for a null hash, a missing file or an unknown algorithm.
 */
package lgf.launcher.core.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HashingTest {

    /**
     * The SHA-1 of the three bytes "abc", as the hashHex assertion below confirms.
     */
    private static final String ABC_SHA1 = "a9993e364706816aba3e25717850c26c9cd0d89d";

    @Test
    void matchesIgnoresCaseAndNeverThrows(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("a/b/abc.json");
        // The file sits two folders deep; writeAtomic has to create them.
        JsonFiles.writeAtomic(file, "abc");
        assertEquals(ABC_SHA1, Hashing.hashHex(file, "SHA-1"));
        assertTrue(Hashing.matches(file, "SHA-1", ABC_SHA1.toUpperCase()));
        assertFalse(Hashing.matches(file, "SHA-1", null));
        assertFalse(Hashing.matches(dir.resolve("missing"), "SHA-1", ABC_SHA1));
        // An unknown algorithm name makes matches return false rather than throw.
        assertFalse(Hashing.matches(file, "NOPE", ABC_SHA1));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                Hashing.sha256Hex("abc".getBytes(StandardCharsets.UTF_8)));
    }
}
