package lgf.shell.boot;

import java.io.IOException;
import java.nio.file.Path;

/** Lancement détaché de l'installation d'une version du shell. */
public interface ShellInstaller {

    void launchDetached(Path setupExe, String launcherCommand, long shellPid) throws IOException;
}
