/*
 * One launcher window per data folder. The running instance holds a lock on instance.lock under
 * the layout's root (not the shell's update lock) and listens on a loopback port written to
 * instance.port. A later start knocks on that port: the running instance answers and brings its
 * window to the front, and the later one stops.
 */
package lgf.launcher.core.launch;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javafx.application.Platform;
import javafx.stage.Stage;

import lgf.launcher.ui.shell.WindowVisibility;
import lgf.shell.fs.AppLayout;

/** Instance unique du launcher : une seconde ouverture ramène la fenêtre déjà ouverte. */
public final class SingleInstance {

    private static final int KNOCK = 'L';
    private static final int ANSWER = 'G';
    /** Gardé pour toute la vie du processus : le verrou tombe avec lui. */
    private static FileLock claim;

    private SingleInstance() {}

    /** Vrai si une instance en cours a répondu et reprend la main. */
    public static boolean handOffToRunningInstance(AppLayout layout) {
        try {
            int port = Integer.parseInt(Files.readString(layout.root().resolve("instance.port")).strip());
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                socket.setSoTimeout(2000);
                socket.getOutputStream().write(KNOCK);
                return socket.getInputStream().read() == ANSWER;
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Prend l'instance unique et écoute les ouvertures suivantes (vrai), ou, si une autre
     * instance la tient, lui passe la main et arrête JavaFX (faux).
     */
    public static boolean claimOrHandOff(Stage stage, AppLayout layout) {
        try {
            Files.createDirectories(layout.root());
            FileChannel channel = FileChannel.open(layout.root().resolve("instance.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock lock;
            try {
                lock = channel.tryLock();
            } catch (OverlappingFileLockException heldHere) {
                lock = null;
            }
            if (lock == null) {
                channel.close();
                handOffToRunningInstance(layout);
                Platform.exit();
                return false;
            }
            claim = lock;
            ServerSocket server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
            Files.writeString(layout.root().resolve("instance.port"), Integer.toString(server.getLocalPort()));
            Thread listener = new Thread(() -> listen(server, stage), "lgf-single-instance");
            listener.setDaemon(true);
            listener.start();
        } catch (IOException e) {
            // Sans canal, le launcher démarre quand même : seule la reprise de main manque.
            System.err.println("Instance unique indisponible : " + e.getMessage());
        }
        return true;
    }

    private static void listen(ServerSocket server, Stage stage) {
        while (true) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(2000);
                if (socket.getInputStream().read() == KNOCK) {
                    Platform.runLater(() -> WindowVisibility.restore(stage));
                    socket.getOutputStream().write(ANSWER);
                }
            } catch (IOException e) {
                System.err.println("Instance unique : appel ignoré : " + e.getMessage());
            }
        }
    }
}
