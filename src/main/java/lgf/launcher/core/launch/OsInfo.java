/*
 * The running platform under the names the game's version JSONs use: NAME is "windows", "osx" or
 * "linux" (the shell's own normalisation), ARCH is "x86" for 32-bit Intel, "x86_64", "arm64", or
 * the JVM's own name for anything else.
 */
package lgf.launcher.core.launch;

import java.util.Locale;

import lgf.shell.fs.AppPaths;

/** Système et architecture courants, au format des règles des JSON de version. */
public final class OsInfo {

    public static final String NAME = AppPaths.osFamily(System.getProperty("os.name", ""));
    public static final String ARCH = arch(System.getProperty("os.arch", ""));

    private OsInfo() {
    }

    static String arch(String osArch) {
        String arch = osArch.toLowerCase(Locale.ROOT);
        return switch (arch) {
            case "x86", "i386", "i486", "i586", "i686" -> "x86";
            case "amd64", "x86_64" -> "x86_64";
            case "aarch64", "arm64" -> "arm64";
            default -> arch;
        };
    }
}
