/*
 * Holds a resolved payload's directory, revision, manifest and classpath jars; the constructor
 * stores an unmodifiable copy of the classpath.
 */
package lgf.shell.boot;

import java.nio.file.Path;
import java.util.List;

import lgf.shell.trust.Manifest;

public record ResolvedPayload(Path dir, long revision, Manifest manifest, List<Path> classpath) {
    public ResolvedPayload {
        classpath = List.copyOf(classpath);
    }
}
