package lgf.shell.boot;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import lgf.shell.fs.AppLayout;
import lgf.shell.io.DurableFiles;
import lgf.shell.io.Hashing;
import lgf.shell.trust.Manifest;

/**
 * Bascule shell : télécharge l'installeur d'une nouvelle version du shell
 * ({@code LGF-Launcher-Setup.exe}), le stage, puis le lance détaché.
 * L'intégrité repose sur l'allowlist url + le sha256 du manifeste signé.
 */
public final class ShellUpdater {

    private static final String URL_PREFIX = "https://downloads.launcher.example/";
    private static final long SPACE_MARGIN_BYTES = 64L * 1024 * 1024;
    // Garde-fou sur la taille annoncée du setup.
    private static final long MAX_SETUP_BYTES = 512L * 1024 * 1024;
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);
    private static final int BUFFER = 64 * 1024;
    private static final String SETUP_NAME = "LGF-Launcher-Setup.exe";

    private final HttpClient http;
    private final ShellInstaller installer;
    private final Function<String, URI> urlResolver;

    public ShellUpdater(HttpClient http, ShellInstaller installer) {
        this(http, installer, URI::create);
    }

    ShellUpdater(HttpClient http, ShellInstaller installer, Function<String, URI> urlResolver) {
        this.http = http;
        this.installer = installer;
        this.urlResolver = urlResolver;
    }

    /**
     * Télécharge et vérifie l'installeur de la release shell. Retourne le chemin du
     * setup prêt à lancer, ou vide si l'un des contrôles de garde a échoué — typiquement
     * refus d'URL hors allowlist, taille invalide, espace disque insuffisant, échec réseau
     * ou non-concordance sha256.
     */
    public Optional<Path> download(AppLayout layout, Manifest.LatestShell shell) {
        if (shell.url() == null || !shell.url().startsWith(URL_PREFIX)) {
            System.err.println("MAJ shell refusée : url hors allowlist " + URL_PREFIX);
            return Optional.empty();
        }
        if (shell.size() <= 0 || shell.size() > MAX_SETUP_BYTES) {
            System.err.println("MAJ shell refusée : taille annoncée invalide (" + shell.size() + " o)");
            return Optional.empty();
        }
        // Dossier de staging unique par (version, processus) : un staging laissé par une
        // MAJ shell antérieure (orphelin) n'a alors aucune chance de collision et son
        // nom n'empêche pas ce lancement de progresser.
        var staging = layout.stagingRoot().resolve(
            "shell-" + shell.version() + "-" + ProcessHandle.current().pid() + "-" + UUID.randomUUID());
        var setup = staging.resolve(SETUP_NAME);
        try {
            if (DurableFiles.usableSpace(layout.stagingRoot()) < shell.size() + SPACE_MARGIN_BYTES) {
                System.err.println("MAJ shell refusée : espace disque insuffisant pour " + shell.size() + " o");
                return Optional.empty();
            }
            Files.createDirectories(staging);
            fetch(urlResolver.apply(shell.url()), setup, shell.size());
            if (!Hashing.matchesSha256(setup, shell.sha256())) {
                System.err.println("MAJ shell refusée : sha256 du setup ne correspond pas au manifeste signé");
                DurableFiles.deleteTree(staging); // an orphan staging must not accumulate
                return Optional.empty();
            }
            return Optional.of(setup);
        } catch (InterruptedException e) {
            // Arrêt coopératif du process : replace le flag et nettoie le staging.
            Thread.currentThread().interrupt();
            DurableFiles.deleteTree(staging);
            return Optional.empty();
        } catch (IOException | RuntimeException e) {
            System.err.println("Téléchargement de la MAJ shell " + shell.version() + " échoué : " + e.getMessage());
            DurableFiles.deleteTree(staging);
            return Optional.empty();
        }
    }

    /**
     * Applique une MAJ shell téléchargée + vérifiée : marque inflight dans state.json,
     * puis lance l'installeur détaché. En cas d'échec au lancement, l'état précédent
     * est recommis pour ne pas consommer de tentative, puis l'exception est propagée.
     */
    public void apply(AppLayout layout, State state, Manifest.LatestShell shell, Path setup) throws IOException {
        var marked = ShellUpdatePolicy.markLaunching(state, shell.version());
        StateStore.commit(layout, marked);
        try {
            installer.launchDetached(setup, ProcessHandle.current().info().command().orElse(""), ProcessHandle.current().pid());
        } catch (IOException | RuntimeException e) {
            StateStore.commit(layout, state);
            throw e;
        }
        System.err.println("MAJ shell " + shell.version() + " : installeur lancé, redémarrage imminent");
    }

    private void fetch(URI uri, Path target, long expectedSize) throws IOException, InterruptedException {
        var req = HttpRequest.newBuilder(uri)
            .timeout(REQUEST_TIMEOUT)
            .header("User-Agent", UserAgent.VALUE)
            .GET()
            .build();
        var resp = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
        try (var in = resp.body()) {
            if (resp.statusCode() != 200) {
                throw new IOException("HTTP " + resp.statusCode() + " sur " + uri);
            }
            try (var out = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                byte[] buf = new byte[BUFFER];
                long total = 0L;
                int n;
                while ((n = in.read(buf)) != -1) {
                    total += n;
                    if (total > expectedSize) {
                        throw new IOException("setup dépasse la taille annoncée (" + expectedSize + " o)");
                    }
                    out.write(buf, 0, n);
                }
                if (total != expectedSize) {
                    throw new IOException("setup incomplet : " + total + "/" + expectedSize + " o");
                }
            }
            // Force les octets sur disque (FileChannel.force(true) = fsync) avant que
            // l'installeur ne les lise.
            try (var ch = FileChannel.open(target, StandardOpenOption.WRITE)) {
                ch.force(true);
            }
        }
    }
}
