/*
 * Reads and writes the persisted State as one JSON object in the layout's state file. load
 * requires a non-negative Long "current"; without it the whole file is discarded for State.EMPTY.
 * Every other field is read leniently: malformed entries are dropped and missing values fall back
 * to 0, null or an empty list instead of failing the boot. commit rewrites the entire file from
 * serialize through DurableFiles.writeAtomicStrict, and serialize writes the same keys that load
 * reads back.
 */
package lgf.shell.boot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Collectors;

import lgf.shell.fs.AppLayout;
import lgf.shell.io.DurableFiles;
import lgf.shell.trust.Json;

/**
 * Lecteur/écrivain de {@link State} sur {@code state.json}.
 * Une lecture en échec fait repartir de l'état vide.
 *
 * <p>Le schéma :
 * <pre>
 * { "current": 2, "floorRemote": 7,
 *   "knownGood": [{"shellVersion":1,"revision":6}],
 *   "faulty":    [{"shellVersion":1,"revision":7,"shaSet":"abc"}],
 *   "inflight":  {"shellVersion":1,"revision":7,"attempts":1,"shaSet":"abc"},
 *   "shellFloor": 2, "faultyShell": [3],
 *   "inflightShell": {"version":3,"attempts":1} }
 * </pre>
 * {@code floorRemote} est autoritaire pour la borne anti-downgrade. {@code knownGood},
 * {@code faulty} et {@code inflight} gouvernent l'auto-réparation.
 */
public final class StateStore {

    private StateStore() {}

    /** Charge l'état persisté, ou reset à {@link State#EMPTY}.
     */
    public static State load(AppLayout layout) {
        var path = layout.stateFile();
        // A missing file or a directory yields the empty state silently, without logging.
        if (!Files.isRegularFile(path)) {
            return State.EMPTY;
        }
        try {
            var root = Json.parse(Files.readString(path, StandardCharsets.UTF_8));
            // Only a Long counts here. A non-object root, a current of any other type, or a
            // negative current discards every other field too.
            if (!(root instanceof Map<?, ?> map)
                    || !(map.get("current") instanceof Long current)
                    || current < 0) {
                return State.EMPTY;
            }
            // The other fields are parsed only once current has passed, and each helper falls back
            // on its own without affecting the rest.
            return new State(current, floorRemote(map), knownGood(map), faulty(map), inflight(map), shell(map));
        } catch (IOException | RuntimeException e) {
            // Corruption ou écriture partielle
            System.err.println("state.json illisible, état réinitialisé : " + e.getMessage());
            // Any IOException or runtime exception from reading or parsing ends here; the caller
            // continues from EMPTY, and a later commit replaces the unreadable file.
            return State.EMPTY;
        }
    }

    /** Persiste l'état atomiquement. Toutes les mutations passent ici. */
    public static void commit(AppLayout layout, State state) throws IOException {
        // serialize emits the full document, so the file holds exactly what this state carries and
        // nothing from the previous file survives.
        DurableFiles.writeAtomicStrict(layout.stateFile(), serialize(state));
    }

    /** {@code floorRemote} lu depuis state.json s'il est un entier positif ou nul, 0 sinon. */
    private static long floorRemote(Map<?, ?> map) {
        return map.get("floorRemote") instanceof Long floorRemote && floorRemote >= 0 ? floorRemote : 0;
    }

    /** Charge les versions connues stables en retirant toute entrée altérée ou dupliquée. */
    private static List<State.KnownGood> knownGood(Map<?, ?> map) {
        // distinct compares every record component, so two {shellVersion 1, revision 6} entries
        // load as one, while {1, 6} and {1, 7} both stay.
        return list(map.get("knownGood")).stream()
            .map(StateStore::toKnownGood)
            .flatMap(Optional::stream)
            .distinct()
            .toList();
    }

    /** Charge {@link State.KnownGood} depuis state.json en ignorant les entrées
     * qui omettent l'un des champs requis plutôt que de crasher au boot. */
    private static Optional<State.KnownGood> toKnownGood(Object item) {
        if (item instanceof Map<?, ?> entry) {
            var shellVersion = longOf(entry, "shellVersion");
            var revision = longOf(entry, "revision");
            // Missing keys and non-Long values are treated alike, and extra keys in the entry are
            // ignored.
            if (shellVersion.isEmpty() || revision.isEmpty()) return Optional.empty();
            return Optional.of(new State.KnownGood(shellVersion.getAsLong(), revision.getAsLong()));
        }
        return Optional.empty();
    }

    /**
     * Same filtering as knownGood, except each entry also needs a non-blank shaSet; only entries
     * equal in all three fields collapse.
     */
    private static List<State.Faulty> faulty(Map<?, ?> map) {
        return list(map.get("faulty")).stream()
            .map(StateStore::toFaulty)
            .flatMap(Optional::stream)
            .distinct()
            .toList();
    }

    private static Optional<State.Faulty> toFaulty(Object item) {
        if (item instanceof Map<?, ?> entry) {
            var shellVersion = longOf(entry, "shellVersion");
            var revision = longOf(entry, "revision");
            var shaSet = shaSetOf(entry);
            if (shellVersion.isEmpty() || revision.isEmpty() || shaSet.isEmpty()) return Optional.empty();
            return Optional.of(new State.Faulty(shellVersion.getAsLong(), revision.getAsLong(), shaSet.get()));
        }
        return Optional.empty();
    }

    private static State.Inflight inflight(Map<?, ?> map) {
        if (!(map.get("inflight") instanceof Map<?, ?> entry)) {
            return null;
        }
        var shellVersion = longOf(entry, "shellVersion");
        var revision = longOf(entry, "revision");
        // attempts is read as a Long and narrowed to int when the record is built.
        var attempts = longOf(entry, "attempts");
        var shaSet = shaSetOf(entry);
        // Any missing or mistyped field drops the whole record and returns null, which State
        // accepts as "nothing in flight".
        if (shellVersion.isEmpty() || revision.isEmpty() || attempts.isEmpty() || shaSet.isEmpty()) return null;
        return new State.Inflight(
            shellVersion.getAsLong(),
            revision.getAsLong(),
            (int) attempts.getAsLong(),
            shaSet.get());
    }

    /**
     * Each part falls back independently; a file with none of these keys yields floor 0, null
     * inflight and an empty list, the same values as ShellState.EMPTY.
     */
    private static State.ShellState shell(Map<?, ?> map) {
        return new State.ShellState(
            shellFloor(map),
            inflightShell(map),
            faultyShell(map));
    }

    private static long shellFloor(Map<?, ?> map) {
        // Same rule as floorRemote: a missing, non-Long or negative value becomes 0.
        return map.get("shellFloor") instanceof Long floor && floor >= 0 ? floor : 0;
    }

    private static List<Long> faultyShell(Map<?, ?> map) {
        // Non-Long elements and negative values are skipped, then duplicates are removed in
        // first-seen order; for example [3, "x", -1, 3] loads as [3].
        return list(map.get("faultyShell")).stream()
            .filter(Long.class::isInstance)
            .map(Long.class::cast)
            .filter(v -> v >= 0)
            .distinct()
            .toList();
    }

    private static State.InflightShell inflightShell(Map<?, ?> map) {
        if (!(map.get("inflightShell") instanceof Map<?, ?> entry)) {
            return null;
        }
        var version = longOf(entry, "version");
        var attempts = longOf(entry, "attempts");
        if (version.isEmpty() || attempts.isEmpty()) return null;
        return new State.InflightShell(
            version.getAsLong(),
            (int) attempts.getAsLong());
    }

    /** Encode l'état en JSON. */
    private static byte[] serialize(State state) {
        // The JSON is built by hand in the schema's key order; an empty list is written as [].
        var sb = new StringBuilder().append("{\"current\":")
            .append(state.current())
            .append(",\"floorRemote\":")
            .append(state.floorRemote())
            .append(",\"knownGood\":[")
            .append(state.knownGood().stream()
                .map(k -> "{\"shellVersion\":" + k.shellVersion() + ",\"revision\":" + k.revision() + "}")
                .collect(Collectors.joining(",")))
            .append("],\"faulty\":[")
            .append(state.faulty().stream()
                .map(f -> "{\"shellVersion\":" + f.shellVersion() + ",\"revision\":" + f.revision() + ",\"shaSet\":\""
                    + f.shaSet() + "\"}")
                .collect(Collectors.joining(",")));
        // The bracket closing the faulty array is written in both branches: with an inflight
        // record it is followed directly by the inflight object; otherwise it stands alone.
        var inflight = state.inflight();
        if (inflight != null) {
            sb.append("],\"inflight\":{\"shellVersion\":")
                .append(inflight.shellVersion())
                .append(",\"revision\":")
                .append(inflight.revision())
                .append(",\"attempts\":")
                .append(inflight.attempts())
                .append(",\"shaSet\":\"")
                .append(inflight.shaSet())
                .append("\"}");
        } else {
            sb.append("]");
        }
        // shellFloor and faultyShell are written on every commit, even for an empty shell state,
        // which load reads back as 0 and an empty list.
        sb.append(",\"shellFloor\":").append(state.shell().floor()).append(",\"faultyShell\":[")
            .append(state.shell().faulty().stream().map(String::valueOf).collect(Collectors.joining(",")))
            .append("]");
        var inflightShell = state.shell().inflight();
        // When there is no inflight shell, the key is omitted entirely, and inflightShell then
        // reads null on load.
        if (inflightShell != null) {
            sb.append(",\"inflightShell\":{\"version\":")
                .append(inflightShell.version())
                .append(",\"attempts\":")
                .append(inflightShell.attempts())
                .append("}");
        }
        sb.append("}");
        // Encoded as UTF-8 to match the charset load uses when reading.
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static List<?> list(Object v) {
        // A missing key or a non-list value reads as an empty list, so callers never stream over
        // null.
        return v instanceof List<?> l ? l : List.of();
    }

    private static OptionalLong longOf(Map<?, ?> m, String key) {
        // Only a Long value counts; a string or boolean under the key gives an empty result.
        return m.get(key) instanceof Long v ? OptionalLong.of(v) : OptionalLong.empty();
    }

    private static Optional<String> shaSetOf(Map<?, ?> entry) {
        // A blank or non-string shaSet is treated as absent, so any entry that requires it is
        // dropped.
        return entry.get("shaSet") instanceof String shaSet && !shaSet.isBlank()
                ? Optional.of(shaSet)
                : Optional.empty();
    }
}
