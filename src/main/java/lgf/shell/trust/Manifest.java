package lgf.shell.trust;

import java.util.List;
import java.util.Optional;

/**
 * Manifeste de mise à jour. Les listes sont copiées en immuables dans les
 * constructeurs compacts.
 */
public record Manifest(int schema, long revision, String displayVersion, String generatedAt,
                       long minSafeRevision, long minShellVersion, Manifest.Requires requires,
                       List<Manifest.Jar> jars, Optional<Manifest.LatestShell> latestShell) {

    public Manifest {
        jars = List.copyOf(jars);
    }

    public record Requires(
            int minJreFeature, String javafxVersion, List<String> javafxModules,
            List<String> jdkModules, List<String> nativeGrants) {

        public Requires {
            javafxModules = List.copyOf(javafxModules);
            jdkModules = List.copyOf(jdkModules);
            nativeGrants = List.copyOf(nativeGrants);
        }
    }

    public record Jar(String name, String url, String sha512, long size) {
    }

    /** Dernière version du shell disponible, avec l'URL, l'empreinte sha256 et la taille de l'installeur. */
    public record LatestShell(long version, String url, String sha256, long size) {
    }
}
