/*
 * Checks before an install that each disk volume has room for the bytes planned for its
 * directories plus a fixed margin. It throws InsufficientDiskSpaceException for the first volume
 * that falls short. Directories are grouped by FileStore, so several targets on one volume are
 * summed against a single free-space reading.
 */
package lgf.launcher.core.install;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DiskSpaceGuard {

    public static final long SAFETY_MARGIN_BYTES = 500L * 1024 * 1024;

    private DiskSpaceGuard() {
    }

    public static void check(Map<Path, Long> requiredBytesByDirectory) throws IOException {
        if (requiredBytesByDirectory == null || requiredBytesByDirectory.isEmpty()) {
            return;
        }
        LinkedHashMap<FileStore, Long> requiredByVolume = new LinkedHashMap<>();
        LinkedHashMap<FileStore, Path> reportedDirByVolume = new LinkedHashMap<>();
        for (Map.Entry<Path, Long> entry : requiredBytesByDirectory.entrySet()) {
            Path directory = entry.getKey();
            long bytes = entry.getValue() == null ? 0L : entry.getValue();
            if (directory == null || bytes <= 0L) {
                continue;
            }
            FileStore store = fileStoreForOrNull(directory);
            if (store == null) {
                continue;
            }
            // Sizes for directories on the same store add up, and the margin is added once per
            // volume. E.g. 1024 MiB and 200 MiB on one volume need 1224 MiB plus the 500 MiB
            // margin, 1724 MiB in all.
            requiredByVolume.merge(store, bytes, Long::sum);
            reportedDirByVolume.putIfAbsent(store, directory);
        }

        for (Map.Entry<FileStore, Long> entry : requiredByVolume.entrySet()) {
            FileStore store = entry.getKey();
            long required = entry.getValue() + SAFETY_MARGIN_BYTES;
            long usable;
            try {
                usable = store.getUsableSpace();
            } catch (IOException ignored) {
                continue;
            }
            if (usable < required) {
                throw new InsufficientDiskSpaceException(reportedDirByVolume.get(store), required, usable);
            }
        }
    }

    private static FileStore fileStoreForOrNull(Path directory) {
        Path probe = directory.toAbsolutePath();
        // Directories not yet created are measured on their nearest existing ancestor; a path with
        // no existing ancestor is skipped.
        while (probe != null && !Files.exists(probe)) {
            probe = probe.getParent();
        }
        if (probe == null) {
            return null;
        }
        try {
            return Files.getFileStore(probe);
        } catch (IOException e) {
            return null;
        }
    }
}
