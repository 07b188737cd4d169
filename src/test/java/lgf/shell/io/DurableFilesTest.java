/*
 * Tests that DurableFiles.deleteTree removes a directory tree, including a symbolic link inside
 * it, without touching the directory the link points to, and that it returns true for a path that
 * does not exist.
 */
package lgf.shell.io;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DurableFilesTest {

    @Test
    void deleteTreeRemovesLinksButNeverWhatTheyPointTo(@TempDir Path tmp) throws Exception {
        Path outside = Files.createDirectories(tmp.resolve("outside"));
        Files.writeString(outside.resolve("keep.txt"), "garde");
        Path tree = Files.createDirectories(tmp.resolve("payload-3/lib"));
        Files.writeString(tree.resolve("a.jar"), "jar");
        Files.createSymbolicLink(tree.resolve("link"), outside);
        assertTrue(DurableFiles.deleteTree(tmp.resolve("payload-3")));
        // Because links are not followed, this check counts anything left at the path as a
        // failure, even a dangling link.
        assertFalse(Files.exists(tmp.resolve("payload-3"), LinkOption.NOFOLLOW_LINKS));
        assertTrue(Files.exists(outside.resolve("keep.txt")));
        assertTrue(DurableFiles.deleteTree(tmp.resolve("absent")));
    }
}
