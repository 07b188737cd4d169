/*
 * Parses JSON text by recursive descent over one string with a single shared cursor, pos. parse
 * builds a parser and calls value, which dispatches on the first non-blank character; object and
 * array call value again for each member. Each method leaves pos just past what it consumed, so
 * the caller resumes from there. When the top-level value ends, parse checks that only whitespace
 * remains. Every error carries the cursor position at the moment it was raised.
 */
package lgf.shell.trust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parseur JSON strict du shell, sans dépendance : objet → {@link Map} (ordre conservé),
 * tableau → {@link List}, entier → {@link Long}, autre nombre → {@link BigDecimal}, chaîne,
 * booléen, {@code null}. Données en trop, clés dupliquées et entiers hors de l'intervalle
 * des {@code long} sont rejetés par {@link IllegalArgumentException}.
 */
public final class Json {

    /**
     * Group 1 is the fraction and group 2 the exponent. Leading zeros are refused: in "01" only
     * "0" matches, and the leftover "1" then fails in the enclosing value or in the trailing-data
     * check.
     */
    private static final Pattern NUMBER = Pattern.compile("-?(?:0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    private final String text;
    /**
     * The cursor only moves forward and always indexes into text.
     */
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    public static Object parse(String text) {
        Json parser = new Json(text);
        Object value = parser.value();
        parser.skipWhitespace();
        // For "1 2", value reads 1 and whitespace skipping stops at index 2, which is not the
        // length 3, so the input is rejected.
        if (parser.pos != text.length()) {
            throw parser.error("données après la valeur JSON");
        }
        return value;
    }

    private Object value() {
        skipWhitespace();
        if (pos >= text.length()) {
            // This catches empty input and input that ends right after a comma or colon, such as
            // "[1,".
            throw error("valeur attendue");
        }
        return switch (text.charAt(pos)) {
            case '{' -> object();
            case '[' -> array();
            case '"' -> string();
            case 't' -> literal("true", Boolean.TRUE);
            case 'f' -> literal("false", Boolean.FALSE);
            case 'n' -> literal("null", null);
            // Any other first character, such as 'x', reaches number, which rejects it as an
            // invalid value.
            default -> number();
        };
    }

    private Map<String, Object> object() {
        // The opening brace was already seen by value, so it is skipped without a check.
        pos++;
        Map<String, Object> map = new LinkedHashMap<>();
        skipWhitespace();
        // Handles "{}" and "{ }". "{,}" is not empty, so it fails below because a key is required.
        if (consume('}')) {
            return map;
        }
        do {
            skipWhitespace();
            // Keys must be strings: "{a:1}" fails here.
            if (pos >= text.length() || text.charAt(pos) != '"') {
                throw error("clé attendue");
            }
            String key = string();
            if (map.containsKey(key)) {
                throw error("clé dupliquée : " + key);
            }
            skipWhitespace();
            expect(':');
            map.put(key, value());
            skipWhitespace();
        } while (consume(','));
        expect('}');
        return map;
    }

    private List<Object> array() {
        pos++;
        List<Object> list = new ArrayList<>();
        skipWhitespace();
        // In "[1,]", the second value call meets ']' and fails in number, so trailing commas are
        // refused.
        if (consume(']')) {
            return list;
        }
        do {
            list.add(value());
            skipWhitespace();
        } while (consume(','));
        expect(']');
        return list;
    }

    private String string() {
        pos++;
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= text.length()) {
                throw error("chaîne non terminée");
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            }
            // Raw control characters below 0x20 are refused and must be escaped.
            if (c < 0x20) {
                throw error("caractère de contrôle dans une chaîne");
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            // A backslash at the very end yields escape 0, which falls to the default branch and
            // fails as an invalid escape.
            char escape = pos < text.length() ? text.charAt(pos++) : 0;
            switch (escape) {
                case '"', '\\', '/' -> sb.append(escape);
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'n' -> sb.append('\n');
                case 'r' -> sb.append('\r');
                case 't' -> sb.append('\t');
                case 'u' -> {
                    if (pos + 4 > text.length()) {
                        throw error("échappement \\u incomplet");
                    }
                    sb.append((char) HexFormat.fromHexDigits(text, pos, pos + 4));
                    pos += 4;
                }
                default -> throw error("échappement invalide");
            }
        }
    }

    private Object number() {
        Matcher m = NUMBER.matcher(text).region(pos, text.length());
        if (!m.lookingAt()) {
            throw error("valeur JSON invalide");
        }
        String token = m.group();
        // Any fraction or exponent gives a BigDecimal, even "1.0" or "1e2".
        if (m.group(1) != null || m.group(2) != null) {
            pos = m.end();
            return new BigDecimal(token);
        }
        try {
            // "9223372036854775808" overflows Long.parseLong and is reported as out of range. pos
            // moves only on success, so the error position points at the start of the number.
            long value = Long.parseLong(token);
            pos = m.end();
            return value;
        } catch (NumberFormatException e) {
            throw error("entier hors bornes : " + token);
        }
    }

    private Object literal(String word, Object value) {
        // "tru" fails here. "trueX" passes here but is then refused by the trailing-data check or
        // by the next expected delimiter.
        if (!text.startsWith(word, pos)) {
            throw error("valeur JSON invalide");
        }
        pos += word.length();
        return value;
    }

    private void skipWhitespace() {
        // Only the four JSON whitespace characters are skipped.
        while (pos < text.length() && " \t\n\r".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
    }

    private boolean consume(char c) {
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!consume(c)) {
            throw error("« " + c + " » attendu");
        }
    }

    /**
     * The error is built rather than thrown, so each caller writes throw error(...) and the cursor
     * position at that moment goes into the message.
     */
    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("JSON invalide : " + message + " (position " + pos + ")");
    }
}
