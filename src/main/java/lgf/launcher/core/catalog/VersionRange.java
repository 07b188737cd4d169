/*
 * Decides whether a version satisfies a list of alternative ranges: the list passes if any entry
 * passes, and an entry passes if every space-separated term passes. Each term reduces both sides
 * to a numeric major.minor.patch triple, with pre-release and build suffixes dropped and
 * unparseable parts counted as 0, then applies its operator or wildcard rule.
 */
package lgf.launcher.core.catalog;

import java.util.Arrays;
import java.util.List;

/**
 * Sous-ensemble SemVer : liste OR de plages AND séparées par des espaces.
 */
public final class VersionRange {

    private VersionRange() {}

    public static boolean satisfies(String version, List<String> anyOf) {
        // An empty list means no constraint; for example 2.5.1 against [<1.0, >=2.0 <3.0] fails
        // the first entry and passes the second.
        return anyOf.isEmpty() || anyOf.stream().anyMatch(spec -> satisfiesAll(version, spec));
    }

    static boolean satisfiesAll(String version, String spec) {
        String trimmed = spec.trim();
        return trimmed.isEmpty()
                || trimmed.equals("*")
                || Arrays.stream(trimmed.split("\\s+")).allMatch(term -> matches(version, term));
    }

    private static boolean matches(String version, String term) {
        if (term.equals("*") || term.isEmpty()) {
            return true;
        }
        String op = "=";
        String rest = term;
        // Two-character operators are tried first, so >=1.2 is read as >= and not as > followed by
        // =1.2.
        for (String candidate : List.of(">=", "<=", "~", "^", ">", "<", "=")) {
            if (term.startsWith(candidate)) {
                op = candidate;
                rest = term.substring(candidate.length());
                break;
            }
        }
        int[] v = parse(version);
        // Any wildcard in the term sends it to wildcard matching, which ignores the operator
        // parsed above.
        if (rest.indexOf('x') >= 0 || rest.indexOf('X') >= 0 || rest.indexOf('*') >= 0) {
            return wildcard(v, rest);
        }
        int[] t = parse(rest);
        int c = compare(v, t);
        return switch (op) {
            case ">=" -> c >= 0;
            case "<=" -> c <= 0;
            case ">" -> c > 0;
            case "<" -> c < 0;
            // The upper bound depends on how many parts the term gives: ~1.2.3 allows versions up
            // to but not including 1.3.0, while ~1 allows up to 2.0.0.
            case "~" -> c >= 0 && compare(v, tildeUpper(rest, t)) < 0;
            // The upper bound is always the next major, so ^1.4.0 allows 1.9.9 but not 2.0.0, and
            // ^0.2.1 allows 0.9.0.
            case "^" -> c >= 0 && compare(v, new int[] {t[0] + 1, 0, 0}) < 0;
            default -> c == 0;
        };
    }

    private static int[] tildeUpper(String rest, int[] t) {
        return core(rest).split("\\.").length >= 2
                ? new int[] {t[0], t[1] + 1, 0}
                : new int[] {t[0] + 1, 0, 0};
    }

    private static boolean wildcard(int[] v, String rest) {
        String[] parts = core(rest).split("\\.");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.equals("x") || p.equals("X") || p.equals("*") || p.isEmpty()) {
                return true;
            }
            if (i >= 3 || v[i] != parseInt(p)) {
                return false;
            }
        }
        return true;
    }

    private static int[] parse(String raw) {
        String[] parts = core(raw).split("\\.");
        int[] v = new int[3];
        // Missing parts stay 0, so 1.2 becomes [1, 2, 0] and extra parts beyond the third are
        // ignored.
        for (int i = 0; i < 3 && i < parts.length; i++) {
            v[i] = parseInt(parts[i]);
        }
        return v;
    }

    private static String core(String raw) {
        String s = raw.trim();
        // The build suffix is cut first, then the pre-release suffix, so 1.2.3-beta+build reduces
        // to 1.2.3.
        int plus = s.indexOf('+');
        if (plus >= 0) {
            s = s.substring(0, plus);
        }
        int dash = s.indexOf('-');
        if (dash >= 0) {
            s = s.substring(0, dash);
        }
        return s;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            // Non-numeric parts count as 0, so 1.a.2 is treated as [1, 0, 2].
            return 0;
        }
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < 3; i++) {
            if (a[i] != b[i]) {
                return Integer.compare(a[i], b[i]);
            }
        }
        return 0;
    }
}
