/*
 * Tests RemoteCatalogProvider against a local SignedFiles server whose key pair verifies the
 * signatures. A catalog is adopted from the server, then from the copy cached in dir, and
 * otherwise the bundled catalog is used. MemoryMirror keeps the revision floor in memory, so
 * refusals below the floor can be tested. The state left in dir and the mirror's floor are the
 * only things shared between successive loads.
 */
package lgf.launcher.core.catalog;

import static lgf.launcher.core.catalog.SignedFiles.catalog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lgf.stubs.StandIn;

class RemoteCatalogProviderTest {

    /**
     * Revision 1 and no games. assertSame against this object proves a fallback happened.
     */
    private static final ModCatalog BUNDLED = new ModCatalog(1, 1, "2025-01-01T00:00:00Z", List.of());

    @TempDir
    Path dir;
    private SignedFiles server;
    private final MemoryMirror mirror = new MemoryMirror();

    /** Avant le premier client HTTP de la JVM, qui fige le magasin de confiance. */
    @BeforeAll
    static void standIn() {
        StandIn.shared();
    }

    @BeforeEach
    void start() throws Exception {
        // Each test gets its own server and key pair, and stop closes the server afterwards.
        server = new SignedFiles();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private ModCatalog load() {
        // A new provider is built for each load, so only the files in dir and the floor carry
        // over.
        return new RemoteCatalogProvider(server.base(), dir, BUNDLED.revision(), () -> BUNDLED, mirror,
                server.keys()).load();
    }

    @Test
    void remoteIsAdoptedAndCachedThenCacheThenBundledTakeOver() throws Exception {
        server.publish("catalog.json", catalog(5, "A", "survie"));
        assertEquals(5, load().revision());
        assertEquals(5, mirror.floor);
        // Adoption raises the floor to 5 and records revision 5 with generatedAt "A".
        assertEquals(new CatalogState(5, "A"), CatalogState.load(dir.resolve("state.json")));

        server.clear();
        // With the server emptied, the cached copy is used.
        assertEquals("survie", load().games().getFirst().id());

        // A cached signature over other bytes no longer verifies, so the bundled catalog wins.
        Files.writeString(dir.resolve("catalog.json.sig"), server.sign("autre".getBytes(StandardCharsets.UTF_8)));
        assertSame(BUNDLED, load());
    }

    @Test
    void revisionFloorAndGeneratedAtAtEqualRevision() throws Exception {
        mirror.floor = 6;
        server.publish("catalog.json", catalog(5, "A", "survie"));
        // A floor of 6 is above the remote revision 5, so the remote catalog is refused.
        assertSame(BUNDLED, load());

        mirror.floor = 0;
        assertEquals(5, load().revision());
        server.publish("catalog.json", catalog(5, "B", "survie"));
        // At equal revision 5, the already adopted generatedAt "A" is kept over "B".
        assertEquals("A", load().generatedAt());
        server.publish("catalog.json", catalog(6, "B", "survie"));
        assertEquals(6, load().revision());
        server.publish("catalog.json", catalog(5, "A", "survie"));
        // Revision 5 arriving after 6 is not adopted.
        assertEquals(6, load().revision());
    }

    @Test
    void oversizedCatalogOrSignatureIsRefused() throws Exception {
        // The padded catalog is validly signed, so it can only be its size of more than a mebibyte
        // that gets it refused.
        server.publish("catalog.json", catalog(5, "A", "survie") + " ".repeat(1 << 20));
        assertSame(BUNDLED, load());

        byte[] bytes = catalog(5, "A", "survie").getBytes(StandardCharsets.UTF_8);
        server.put("catalog.json", bytes);
        // A valid signature padded with 8192 spaces is also refused.
        server.put("catalog.json.sig", (server.sign(bytes) + " ".repeat(8192)).getBytes(StandardCharsets.UTF_8));
        assertSame(BUNDLED, load());
    }

    private static final class MemoryMirror implements CatalogFloorMirror {
        long floor;

        @Override
        public long readFloor() {
            return floor;
        }

        @Override
        public void bumpTo(long revision) {
            // The floor only rises: bumpTo never lowers it.
            floor = Math.max(floor, revision);
        }
    }
}
