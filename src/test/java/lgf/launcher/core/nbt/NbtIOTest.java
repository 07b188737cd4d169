/*
 * Writes a compound holding strings, a byte, an int, a list of compounds and an empty list into a
 * subfolder that does not exist yet. It reads the file back and checks equality and key order,
 * then cuts the file short to check that reading it fails.
 */
package lgf.launcher.core.nbt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NbtIOTest {

    @Test
    void roundTripKeepsTypesAndOrder(@TempDir Path dir) throws IOException {
        NbtCompound server = new NbtCompound();
        // The accented string checks that non-ASCII text survives the round trip.
        server.put("name", "Serveur é");
        server.put("ip", "play.launcher.example");
        server.put("acceptTextures", (byte) 1);
        NbtCompound root = new NbtCompound();
        root.put("servers", List.of(server));
        root.put("count", 7);
        root.put("empty", List.of());
        Path file = dir.resolve("sub/servers.dat");

        NbtIO.write(file, root);
        NbtCompound read = NbtIO.read(file);

        assertEquals(root, read);
        // The read compound must list its keys in insertion order, not sorted or hashed.
        assertEquals(List.of("servers", "count", "empty"), List.copyOf(read.keySet()));

        byte[] bytes = Files.readAllBytes(file);
        // Dropping the last three bytes leaves a truncated stream; read must throw IOException
        // rather than return a partial compound.
        Files.write(file, Arrays.copyOf(bytes, bytes.length - 3));
        assertThrows(IOException.class, () -> NbtIO.read(file));
    }
}
