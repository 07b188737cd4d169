package lgf.stubs;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Starts the stand-in before any test runs: the JVM reads its trust store once, at its first TLS
 * connection, so the stand-in's certificate must exist by then.
 */
public class StandInSession implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        StandIn.shared();
    }
}
