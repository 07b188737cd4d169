package lgf.shell.boot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Applique la mise à jour du shell sur Windows : pose un {@code .cmd} d'application
 * (UTF-8, {@code chcp 65001}) et un {@code .vbs} de lancement (UTF-16LE avec BOM), puis
 * lance le {@code .vbs} via {@code wscript.exe}, qui exécute le {@code .cmd} en fenêtre
 * cachée. Le {@code .cmd} attend la fin du shell parent, lance l'installeur en silencieux
 * ({@code /qn}), relance la commande du launcher si elle existe, puis s'auto-supprime.
 */
public final class WindowsShellInstaller implements ShellInstaller {

    /** Option d'installation silencieuse passée à l'installeur. */
    static final String SILENT_FLAG = "/qn";

    /**
     * Nombre maximal de sondes du shell parent (une par seconde environ) ; au-delà,
     * l'installeur se lance quand même.
     */
    static final int WAIT_TIMEOUT_SECONDS = 120;

    @Override
    public void launchDetached(Path setupExe, String launcherCommand, long shellPid) throws IOException {
        // Le .cmd fait le travail, le .vbs le lance sans console visible.
        Path helper = Files.createTempFile("apply-shell-update-", ".cmd");
        Files.writeString(helper, buildHelperScript(setupExe, launcherCommand, shellPid), StandardCharsets.UTF_8);

        Path wrapper = Files.createTempFile("apply-shell-update-", ".vbs");
        Files.writeString(wrapper, "\uFEFF" + buildVbsWrapper(helper), StandardCharsets.UTF_16LE);

        new ProcessBuilder(spawnCommand(wrapper))
                .directory(wrapper.getParent().toFile())
                .start();
    }

    /** Commande de détachement : wscript en mode batch, sans bannière, exécutant le wrapper. */
    static List<String> spawnCommand(Path wrapper) {
        return List.of("wscript.exe", "//B", "//Nologo", wrapper.toString());
    }

    /**
     * {@code .vbs} minuscule qui lance le {@code .cmd} (fenêtre cachée, sans attendre)
     * puis se supprime lui-même (le guillemet VBS est doublé en {@code ""}).
     */
    static String buildVbsWrapper(Path helper) {
        return "CreateObject(\"Wscript.Shell\").Run \"cmd /c \"\"" + helper + "\"\"\", 0, False\r\n"
                + "CreateObject(\"Scripting.FileSystemObject\").DeleteFile WScript.ScriptFullName\r\n";
    }

    /**
     * {@code shellPid} = PID du shell parent, sondé via {@code tasklist} jusqu'à sa
     * disparition ou l'épuisement des tentatives.
     */
    static String buildHelperScript(Path setupExe, String launcherCommand, long shellPid) {
        String setup = escapePercent(setupExe.toString());
        String relaunch = launcherCommand == null || launcherCommand.isBlank()
                ? ""
                : "if exist \"" + escapePercent(launcherCommand) + "\" start \"\" \""
                        + escapePercent(launcherCommand) + "\"\r\n";
        return "@echo off\r\n"
                + "chcp 65001 >nul\r\n"
                + "set /a tries=0\r\n"
                + ":wait\r\n"
                + "tasklist /FI \"PID eq " + shellPid + "\" /NH 2>nul | find \"" + shellPid + "\" >nul\r\n"
                + "if errorlevel 1 goto proceed\r\n"
                + "set /a tries+=1\r\n"
                + "if %tries% geq " + WAIT_TIMEOUT_SECONDS + " goto proceed\r\n"
                + "ping -n 2 127.0.0.1 >nul\r\n"
                + "goto wait\r\n"
                + ":proceed\r\n"
                + "\"" + setup + "\" " + SILENT_FLAG + "\r\n"
                + relaunch
                + "del \"%~f0\" >nul 2>&1\r\n";
    }

    /** Un {@code %} littéral serait sinon interprété comme une variable dans un .cmd. */
    private static String escapePercent(String value) {
        return value.replace("%", "%%");
    }
}
