/*
 * Checks CatalogParser on catalogs built by SignedFiles.catalog. One valid catalog checks how the
 * policy and tracking enums are read. Each malformed variant, made by editing that valid text,
 * must raise CatalogException.
 */
package lgf.launcher.core.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class CatalogParserTest {

    /**
     * Revision 1, generatedAt "A" and game "survie". The malformed variants edit this text by
     * plain replacement, so their search strings must match the template exactly, with no spaces
     * after the colons.
     */
    private static final String VALID = SignedFiles.catalog(1, "A", "survie");

    private static ModCatalog parse(String json) {
        return CatalogParser.parse(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void readsEnumsAndDefaults() {
        ModCatalog.Mod mod = parse(VALID).games().getFirst().mods().getFirst();
        assertEquals(ModCatalog.Policy.ALLOWED, mod.policy());
        // The template gives no tracking value, so PINNED is what an omitted value becomes.
        assertEquals(ModCatalog.Tracking.PINNED, mod.tracking());
    }

    static Stream<String> malformed() {
        // The cases in order: not JSON, a trailing brace, a top-level null, an unknown schema, a
        // revision given as a string, a missing generatedAt, a renamed games key, a path-like game
        // id, a missing mcVersion, null mods with an unexpected key, a slug containing a space,
        // and an unknown policy.
        return Stream.of(
                "pas du json",
                VALID + "}",
                "null",
                VALID.replace("\"schema\":1", "\"schema\":2"),
                VALID.replace("\"revision\":1", "\"revision\":\"un\""),
                VALID.replace("\"generatedAt\":\"A\",", ""),
                VALID.replace("\"games\":[", "\"jeux\":["),
                VALID.replace("\"id\":\"survie\"", "\"id\":\"../survie\""),
                VALID.replace("\"mcVersion\":\"1.21.1\",", ""),
                VALID.replace("\"mods\":[", "\"mods\":null,\"x\":["),
                VALID.replace("\"slug\":\"lgf-zoom\"", "\"slug\":\"lgf zoom\""),
                VALID.replace("\"ALLOWED\"", "\"OPTIONAL\""));
    }

    @ParameterizedTest
    @MethodSource("malformed")
    void everyFormatErrorIsACatalogException(String json) {
        assertThrows(CatalogException.class, () -> parse(json));
    }
}
