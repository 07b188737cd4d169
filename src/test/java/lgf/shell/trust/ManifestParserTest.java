/*
 * Tests ManifestParser against a manifest that TestPayloads builds. parseVerified must accept a
 * signature made by any key in the trusted list and refuse the same bytes once they change. parse
 * must throw ManifestException for each rule-breaking variant, each made by editing the valid
 * text.
 */
package lgf.shell.trust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.List;

import org.junit.jupiter.api.Test;

import lgf.shell.boot.TestPayloads;

class ManifestParserTest {

    /**
     * The valid manifest as text, built for revision 7 from the bytes "jar"; every bad case below
     * is a string edit of it.
     */
    private static final String VALID =
        new String(TestPayloads.manifest(7, "jar".getBytes(StandardCharsets.UTF_8), ""), StandardCharsets.UTF_8);

    @Test
    void signedManifestParsesWithAnyTrustedKeyAndNotOnceAltered() throws Exception {
        KeyPair key = TestPayloads.newKey();
        byte[] bytes = VALID.getBytes(StandardCharsets.UTF_8);
        String signature = TestPayloads.sign(bytes, key.getPrivate());
        Manifest manifest = ManifestParser.parseVerified(
            bytes, signature, List.of(TestPayloads.newKey().getPublic(), key.getPublic()));
        assertEquals(7, manifest.revision());
        assertEquals(List.of("javafx.controls"), manifest.requires().javafxModules());
        assertEquals("launcher.jar", manifest.jars().getFirst().name());
        // One appended space changes the signed bytes, so the same signature must now fail with
        // SecurityException.
        assertThrows(SecurityException.class, () -> ManifestParser.parseVerified(
            (VALID + " ").getBytes(StandardCharsets.UTF_8), signature, List.of(key.getPublic())));
    }

    @Test
    void rejectsManifestsThatBreakTheRules() {
        // Cuts the jar entry object out of the text, from its first "name" key through the brace
        // before the closing "}]", so the entry can be duplicated or removed.
        String jar = VALID.substring(VALID.indexOf("{\"name\""), VALID.lastIndexOf("}]") + 1);
        // The + 10 skips the ten characters of "sha512":" so that only the hex digest is taken.
        String sha = VALID.substring(VALID.indexOf("\"sha512\":\"") + 10, VALID.indexOf("\",\"size\""));
        for (String bad : List.of("not json", "[1]", "{}",
                VALID.replace("\"schema\":1", "\"schema\":2"),
                VALID.replace("\"revision\":7", "\"revision\":7.0"),
                VALID.replace("\"minSafeRevision\":0", "\"minSafeRevision\":8"),
                VALID.replace("\"minShellVersion\":2", "\"minShellVersion\":-1"),
                VALID.replace("\"nativeGrants\":[]", "\"nativeGrants\":[],\"gpu\":true"),
                VALID.replace(jar, jar + "," + jar),
                VALID.replace(jar, ""),
                VALID.replace("\"size\":", "\"mirror\":\"x\",\"size\":"),
                VALID.replace("\"name\":\"launcher.jar\"", "\"name\":\"con.jar\""),
                VALID.replace("\"name\":\"launcher.jar\"", "\"name\":\"../launcher.jar\""),
                VALID.replace("https://downloads", "http://downloads"),
                VALID.replace(sha, sha.toUpperCase()),
                VALID.replace("}]}", "}],\"latestShell\":{\"version\":3,\"url\":\"https://elsewhere.example/s.exe\","
                    + "\"sha256\":\"" + "0".repeat(64) + "\",\"size\":1}}"))) {
            assertThrows(ManifestException.class, () -> ManifestParser.parse(bad.getBytes(StandardCharsets.UTF_8)), bad);
        }
    }
}
