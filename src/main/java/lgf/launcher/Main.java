/*
 * Entry point: installs the JVM-wide exception handler, stops early when SingleInstance reports
 * that a running instance took over, and otherwise launches App through JavaFX.
 */
package lgf.launcher;

import javafx.application.Application;

/**
 * Point d'entrée non-modulaire : appelle {@link Application#launch} avec la classe {@link App}.
 */
public class Main
{
    public static void main( String[] args )
    {
        // Filet pour les exceptions non rattrapées, posé avant tout le reste.
        lgf.launcher.core.UncaughtErrors.install();
        // Instance unique avant le démarrage JavaFX : si une instance tourne déjà, elle reprend la main
        // et celle-ci s'arrête.
        if (lgf.launcher.core.launch.SingleInstance.handOffToRunningInstance(
                lgf.shell.fs.AppLayout.resolve())) return;
        Application.launch(App.class, args);
    }
}
