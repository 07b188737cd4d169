/*
 * Holds fixed limits for install work that other install code reads. These are an 8-second
 * Modrinth resolve deadline and a 5-second pack resolve deadline, 6 parallel resolves and 4
 * parallel downloads. Packs are capped at 512 MiB each, computed in long arithmetic.
 */
package lgf.launcher.core.install;

import java.time.Duration;

/**
 * Centralised latency budgets for dependency resolution and downloads.
 */
public final class InstallTuning {

    private InstallTuning() {
    }

    /** Wall-clock budget for the Modrinth resolution pass. */
    public static final Duration MODRINTH_RESOLVE_DEADLINE = Duration.ofSeconds(8);

    /** Recommended concurrency for independent Modrinth POST/GET resolves. */
    public static final int PARALLEL_RESOLVES = 6;

    /** Recommended concurrency for file downloads after resolution. */
    public static final int PARALLEL_DOWNLOADS = 4;

    /* ── Resource packs & shaders ─────────────────────────────────────── */

    /** Wall-clock budget for the pack/shader resolve phase. */
    public static final Duration PACK_RESOLVE_DEADLINE = Duration.ofSeconds(5);

    /** Safety cap per downloaded pack archive. */
    public static final long MAX_PACK_BYTES = 512L * 1024 * 1024;
}
