/*
 * Turns raw manifest bytes into a Manifest, throwing ManifestException at the first structural or
 * range violation. parseVerified checks the signature over the exact bytes before parsing, while
 * parseSeedManifest goes straight to parse. parse decodes JSON, checks root fields one after
 * another, and hands nested values to parseRequires, parseJars (through parseJar) and
 * parseLatestShell. All of them share the helpers object, array, longField, stringField,
 * stringList and rejectUnknown, so integers count only when they arrive as Long and text only when
 * non-blank.
 */
package lgf.shell.trust;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Parse et valide un manifeste. Les entiers doivent être des {@link Long}, les champs
 * inconnus sont rejetés, l'ordre des jars est conservé et leurs noms doivent être
 * uniques, sans traversée de chemin ni nom réservé.
 */
public final class ManifestParser {

    /**
     * The only schema accepted; it is also the value stored in the result.
     */
    private static final int SCHEMA = 1;
    /**
     * Digest patterns accept lowercase hex only and must match the whole string.
     */
    private static final Pattern SHA512_HEX = Pattern.compile("[0-9a-f]{128}");
    private static final Pattern SHA256_HEX = Pattern.compile("[0-9a-f]{64}");
    /**
     * Dots are allowed, so ".." has to be rejected separately in parseJar.
     */
    private static final Pattern JAR_NAME = Pattern.compile("[A-Za-z0-9._-]+\\.jar");
    /**
     * Only latestShell.url is held to this prefix; jar URLs just need https and a host.
     */
    private static final String SHELL_URL_PREFIX = "https://downloads.launcher.example/";
    // Noms de fichiers réservés sous Windows.
    private static final Set<String> RESERVED = Set.of(
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");
    /**
     * Key sets for rejectUnknown. minShellVersion and latestShell are listed but may be absent.
     */
    private static final Set<String> ROOT_KEYS = Set.of("schema", "revision", "displayVersion", "generatedAt",
            "minSafeRevision", "minShellVersion", "requires", "jars", "latestShell");
    private static final Set<String> REQUIRES_KEYS =
            Set.of("minJreFeature", "javafxVersion", "javafxModules", "jdkModules", "nativeGrants");
    private static final Set<String> JAR_KEYS = Set.of("name", "url", "sha512", "size");
    private static final Set<String> LATEST_SHELL_KEYS = Set.of("version", "url", "sha256", "size");

    private ManifestParser() {
    }

    /**
     * Vérifie la signature des octets bruts contre les clés données, PUIS les parse.
     */
    public static Manifest parseVerified(byte[] manifestBytes, String signatureBase64, List<PublicKey> keys) {
        // verify throws SecurityException before any parsing, and the same byte array is then
        // parsed, so the checked bytes are exactly the bytes read.
        ManifestVerifier.verify(manifestBytes, signatureBase64, keys);
        return parse(manifestBytes);
    }

    /**
     * Parse le manifeste d'amorçage, sans vérification de signature.
     */
    public static Manifest parseSeedManifest(byte[] manifestBytes) {
        return parse(manifestBytes);
    }

    static Manifest parse(byte[] manifestBytes) {
        Object root;
        try {
            // Any RuntimeException from the JSON decoder is rewrapped, so callers only have to
            // catch ManifestException.
            root = Json.parse(new String(manifestBytes, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new ManifestException("Manifeste JSON illisible", e);
        }
        Map<String, Object> m = object(root, "manifeste");
        rejectUnknown(m, ROOT_KEYS, "manifeste");

        long schema = longField(m, "schema", "manifeste");
        if (schema != SCHEMA) {
            throw new ManifestException("schema attendu " + SCHEMA + ", reçu " + schema);
        }
        long revision = longField(m, "revision", "manifeste");
        if (revision <= 0) {
            throw new ManifestException("revision doit être strictement positive");
        }
        long minSafeRevision = longField(m, "minSafeRevision", "manifeste");
        // Example: with revision 7, minSafeRevision 0 through 7 passes and 8 is rejected.
        if (minSafeRevision < 0 || minSafeRevision > revision) {
            throw new ManifestException("minSafeRevision hors bornes [0," + revision + "]: " + minSafeRevision);
        }
        // m.get returns null both for a missing key and for a JSON null, and either one defaults
        // to 0.
        long minShellVersion = switch (m.get("minShellVersion")) {
            case null -> 0;
            case Long v -> v;
            default -> throw new ManifestException("entier attendu pour « minShellVersion » dans manifeste");
        };
        if (minShellVersion < 0) {
            throw new ManifestException("minShellVersion négatif: " + minShellVersion);
        }
        Optional<Manifest.LatestShell> latestShell = switch (m.get("latestShell")) {
            case null -> Optional.empty();
            case Map<?, ?> o -> Optional.of(parseLatestShell(o));
            default -> throw new ManifestException("objet attendu pour « latestShell » dans manifeste");
        };

        // Arguments are evaluated left to right, so a bad displayVersion is reported before a bad
        // requires or jars.
        return new Manifest(
                SCHEMA,
                revision,
                stringField(m, "displayVersion", "manifeste"),
                stringField(m, "generatedAt", "manifeste"),
                minSafeRevision,
                minShellVersion,
                parseRequires(object(m.get("requires"), "requires")),
                parseJars(array(m.get("jars"), "jars")),
                latestShell);
    }

    private static Manifest.LatestShell parseLatestShell(Map<?, ?> raw) {
        Map<String, Object> s = object(raw, "latestShell");
        rejectUnknown(s, LATEST_SHELL_KEYS, "latestShell");
        long version = longField(s, "version", "latestShell");
        if (version <= 0) {
            throw new ManifestException("latestShell.version doit être strictement positive: " + version);
        }
        String url = stringField(s, "url", "latestShell");
        // The prefix alone is rejected; at least one character must follow it.
        if (!url.startsWith(SHELL_URL_PREFIX) || url.length() == SHELL_URL_PREFIX.length()) {
            throw new ManifestException("latestShell.url hors allowlist " + SHELL_URL_PREFIX + ": " + url);
        }
        String sha256 = stringField(s, "sha256", "latestShell");
        if (!SHA256_HEX.matcher(sha256).matches()) {
            throw new ManifestException("latestShell.sha256 invalide (64 hexadécimaux attendus)");
        }
        long size = longField(s, "size", "latestShell");
        if (size <= 0) {
            throw new ManifestException("latestShell.size invalide: " + size);
        }
        return new Manifest.LatestShell(version, url, sha256, size);
    }

    private static Manifest.Requires parseRequires(Map<String, Object> r) {
        rejectUnknown(r, REQUIRES_KEYS, "requires");
        long jre = longField(r, "minJreFeature", "requires");
        // The bounds keep the value within int range, so the cast below keeps it exactly.
        if (jre <= 0 || jre > 1000) {
            throw new ManifestException("minJreFeature hors bornes [1,1000]: " + jre);
        }
        return new Manifest.Requires(
                (int) jre,
                stringField(r, "javafxVersion", "requires"),
                stringList(r.get("javafxModules"), "javafxModules"),
                stringList(r.get("jdkModules"), "jdkModules"),
                stringList(r.get("nativeGrants"), "nativeGrants"));
    }

    private static List<Manifest.Jar> parseJars(List<Object> raw) {
        // An empty array fails here, before any jar is examined.
        if (raw.isEmpty()) {
            throw new ManifestException("manifeste sans jar");
        }
        Set<String> names = new LinkedHashSet<>();
        // Every jar is validated first, then names are checked for duplicates in list order by
        // exact string equality; the first repeat raises the error.
        List<Manifest.Jar> jars = raw.stream().map(ManifestParser::parseJar).toList();
        jars.forEach(j -> {
            if (!names.add(j.name())) {
                throw new ManifestException("nom de jar dupliqué: " + j.name());
            }
        });
        return jars;
    }

    private static Manifest.Jar parseJar(Object o) {
        Map<String, Object> j = object(o, "jar");
        rejectUnknown(j, JAR_KEYS, "jar");
        String name = stringField(j, "name", "jar");
        // Examples: "../x.jar" fails the pattern because of '/', "a..jar" passes the pattern but
        // contains "..", and "CON.jar" has the reserved base "con".
        if (!JAR_NAME.matcher(name).matches() || name.contains("..") || isReserved(name)) {
            throw new ManifestException("nom de jar invalide: " + name);
        }
        String url = stringField(j, "url", "jar");
        if (!url.startsWith("https://") || url.length() == 8 || url.charAt(8) == '/') {
            throw new ManifestException("url invalide (https + hôte requis) pour le jar " + name + ": " + url);
        }
        String sha512 = stringField(j, "sha512", "jar");
        if (!SHA512_HEX.matcher(sha512).matches()) {
            throw new ManifestException("sha512 invalide pour le jar " + name);
        }
        long size = longField(j, "size", "jar");
        if (size <= 0) {
            throw new ManifestException("taille invalide pour le jar " + name + ": " + size);
        }
        return new Manifest.Jar(name, url, sha512, size);
    }

    private static boolean isReserved(String name) {
        // JAR_NAME guarantees a dot, so indexOf never returns -1; "nul.foo.jar" takes "nul" as its
        // base and is rejected.
        String base = name.substring(0, name.indexOf('.')).toLowerCase(Locale.ROOT);
        return RESERVED.contains(base);
    }

    private static void rejectUnknown(Map<String, Object> map, Set<String> known, String where) {
        // Only the first unknown key, in map iteration order, is reported.
        map.keySet().stream().filter(k -> !known.contains(k)).findFirst()
                .ifPresent(k -> {
                    throw new ManifestException("champ inattendu dans " + where + ": " + k);
                });
    }

    private static long longField(Map<String, Object> map, String key, String where) {
        // Integers stored as any type other than Long fail, even when the value would fit.
        if (map.get(key) instanceof Long value) {
            return value;
        }
        throw new ManifestException("entier attendu pour « " + key + " » dans " + where);
    }

    private static String stringField(Map<String, Object> map, String key, String where) {
        // Null, non-string and blank values all raise the same error.
        if (map.get(key) instanceof String value && !value.isBlank()) {
            return value;
        }
        throw new ManifestException("chaîne non vide attendue pour « " + key + " » dans " + where);
    }

    private static List<String> stringList(Object o, String where) {
        return array(o, where).stream()
                .map(e -> {
                    // Each element is checked; one blank entry rejects the whole list.
                    if (e instanceof String value && !value.isBlank()) {
                        return value;
                    }
                    throw new ManifestException("chaîne non vide attendue dans « " + where + " »");
                })
                .toList();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object o, String where) {
        // Unchecked cast: keys are not verified to be strings here.
        if (o instanceof Map<?, ?> m) {
            return (Map<String, Object>) m;
        }
        throw new ManifestException("objet attendu pour « " + where + " »");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> array(Object o, String where) {
        // The element types are not checked here; stringList and parseJar check each element
        // later.
        if (o instanceof List<?> l) {
            return (List<Object>) l;
        }
        throw new ManifestException("tableau attendu pour « " + where + " »");
    }
}
