/*
 * Checks Json.parse in two ways: which Java type each JSON value becomes, and a list of inputs
 * that must each throw IllegalArgumentException.
 */
package lgf.shell.trust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void mapsValuesToTheTypesCallersTest() {
        var root = (Map<?, ?>) Json.parse(
            " {\"a\":[0,-7,9223372036854775807,true,false,null,\"\\u00e9\\n\\\"/\"],\"o\":{},\"d\":1.5,\"e\":1e3}\n");
        // Integers come back as Long, so the largest long still fits, and the string escapes
        // decode to their characters.
        assertEquals(Arrays.asList(0L, -7L, Long.MAX_VALUE, true, false, null, "é\n\"/"), root.get("a"));
        assertEquals(Map.of(), root.get("o"));
        assertFalse(root.get("d") instanceof Long);
        assertFalse(root.get("e") instanceof Long);
        // Keys come back in input order, so the parsed object must keep insertion order.
        assertEquals(List.of("a", "o", "d", "e"), List.copyOf(root.keySet()));
    }

    @Test
    void rejectsWhatAStrictParserMustRefuse() {
        // Each entry breaks one rule, such as overflowing a long by one, repeating a key, a
        // trailing comma or a leading zero.
        for (String bad : List.of("{} x", "{\"a\":1,\"a\":2}", "9223372036854775808", "-9223372036854775809",
                "{\"a\":1,}", "[1,]", "[1 2]", "01", "+1", "1.", ".5", "-", "NaN", "tru", "", "{a:1}",
                "\"\\x\"", "\"open", "\"tab\there\"", "\"\\u12G4\"", "\"\\u12\"")) {
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
        }
    }
}
