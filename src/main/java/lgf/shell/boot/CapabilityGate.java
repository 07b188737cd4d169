package lgf.shell.boot;

import lgf.shell.trust.Manifest;

/**
 * Filtre de capacités du shell : décide si les exigences d'un payload sont satisfaites
 * sur cette machine.
 */
@FunctionalInterface
public interface CapabilityGate {

    /** Gate permissif, utilisé par défaut. */
    CapabilityGate ALLOW_ALL = requires -> true;

    boolean permits(Manifest.Requires requires);
}
