package lgf.shell.boot;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import lgf.shell.fs.AppLayout;
import lgf.shell.fs.AppPaths;
import lgf.shell.trust.Manifest;
import lgf.shell.trust.ManifestKeys;

/**
 * Point d'entrée du shell : résout le payload à lancer (rollback, seed), puis le lance
 * via un child classloader dans la même JVM.
 */
public final class Bootstrap {

    /** Délai du watchdog avant l'arrêt brutal de la JVM. */
    private static final long WATCHDOG_TIMEOUT_MILLIS = 60_000;

    private static final int WATCHDOG_EXIT_CODE = 70;

    private static final String PAYLOAD_MAIN = "lgf.launcher.Main";

    /** Dev-time : dossier unique à la place du modèle disque. */
    private static final String DEV_PAYLOAD_PROPERTY = "lgf.dev.payload";

    /** Propriété surchargeant l'endpoint de mises à jour. */
    private static final String UPDATE_URL_PROPERTY = "lgf.update.url";

    /** Endpoint de mises à jour par défaut. */
    private static final String DEFAULT_UPDATE_URL = "https://downloads.example/launcher/";

    /** Budget dur de la mise à jour au boot : au-delà, le lancement continue sur l'existant. */
    private static final long UPDATE_BUDGET_MILLIS = 120_000;

    /** Écran terminal lorsque le lancement est structurellement bloqué. */
    private static final String BLOCKED_MESSAGE =
        "LGF-Launcher n'a pas pu démarrer après plusieurs tentatives.\n"
            + "Un problème lié à votre environnement (carte graphique, antivirus...) empêche le lancement.\n"
            + "Réinstallez la dernière version pour réparer le launcher.";

    /** Écran terminal lorsqu'aucune révision bootable n'existe (ni seed, ni payload sur disque). */
    private static final String NO_PAYLOAD_MESSAGE =
        "LGF-Launcher ne trouve aucune version exécutable à lancer.\n"
            + "Réinstallez la dernière version pour réparer le launcher.";

    private Bootstrap() {}

    static void main(String[] args) throws Exception {
        SelfTest.run();
        AppPaths.migrateLegacyRoot(); // avant toute résolution

        String devPayload = System.getProperty(DEV_PAYLOAD_PROPERTY);
        if (devPayload != null && !devPayload.isBlank()) {
            invokePayloadMain(List.of(Path.of(devPayload)), args); // chemin de dev : modèle disque sauté
            return;
        }
        launchManaged(AppLayout.resolve(), args);
    }

    /**
     * Chemin de production. Le verrou de mise à jour est pris <em>avant</em> toute résolution.
     * Sans verrou, le boot est dégradé : pas de reconcile, pas de mise à jour, pas de GC ni
     * d'écriture d'état. Le payload s'exécute dans le {@code try} du verrou.
     */
    private static void launchManaged(AppLayout appLayout, String[] args) throws Exception {
        long shellProtocolVersion = ShellVersion.current();
        ShellCapabilities capabilities = ShellCapabilities.detect();
        try (UpdateLock lock = UpdateLock.tryAcquire(appLayout).orElse(null)) {
            boolean managed = lock != null;
            State state = StateStore.load(appLayout);
            ResolvedPayload seed = SeedSource.locate()
                .flatMap(dir -> SeedSource.resolve(dir, shellProtocolVersion))
                .orElse(null);
            if (managed) {
                state = reconcile(appLayout, state, shellProtocolVersion);
                if (RollbackPolicy.isEnvironmentallyBlocked(state, shellProtocolVersion)) {
                    // Échecs répétés attribués à l'environnement : on explique et on s'arrête.
                    TerminalErrorScreen.show(BLOCKED_MESSAGE);
                    throw new IllegalStateException(
                        "Lancement bloqu\u00e9 : \u00e9checs structurels r\u00e9p\u00e9t\u00e9s (environnement)");
                }
                RemoteUpdater.purgeStaging(appLayout); // orphelins d'un update interrompu, sous verrou
                UpdateOutcome outcome = boundedUpdate(
                    remoteUpdater(capabilities), appLayout, state, seedRevision(seed));
                if (outcome.committedRevision().isPresent()) {
                    state = StateStore.load(appLayout);
                }
                var manifest = outcome.manifest();
                if (manifest.isPresent()) {
                    var decision = decideShellUpdate(appLayout, state, manifest.get(), shellProtocolVersion);
                    state = decision.state();
                    if (decision.pending().isPresent()) {
                        maybeUpdateShell(appLayout, state, decision.pending().get());
                    }
                }
            }
            ResolvedPayload resolved = BootResolver
                .resolve(appLayout, state, ManifestKeys.PUBKEYS, shellProtocolVersion, seed,
                    capabilities.gate())
                .orElse(null);
            if (resolved == null) {
                TerminalErrorScreen.show(NO_PAYLOAD_MESSAGE);
                throw new IllegalStateException("Aucun payload bootable (r\u00e9vision disque ou seed)");
            }
            if (managed) {
                // Tentative persistée avant le lancement : un échec avant la porte de santé
                // n'est pas perdu.
                state = RollbackPolicy.markLaunching(
                    state, shellProtocolVersion, resolved.revision(), RollbackPolicy.shaSet(resolved.manifest()));
                StateStore.commit(appLayout, state);
                scheduleGc(appLayout, state, resolved.revision(), seedRevision(seed));
            }
            runPayload(resolved, args, appLayout, shellProtocolVersion, managed, state);
        }
    }

    /** Réconcilie l'état (rollback puis shell) et le persiste s'il a changé. */
    private static State reconcile(AppLayout appLayout, State state, long shellProtocolVersion) throws IOException {
        State reconciled = ShellUpdatePolicy.reconcile(RollbackPolicy.reconcile(state), shellProtocolVersion);
        if (!reconciled.equals(state)) {
            StateStore.commit(appLayout, reconciled);
        }
        return reconciled;
    }

    /** Décision de mise à jour du shell à partir du manifeste et du plancher miroir, puis relève du miroir. */
    private static ShellUpdatePolicy.ShellDecision decideShellUpdate(
        AppLayout appLayout, State state, Manifest manifest, long shellProtocolVersion) throws IOException {
        var mirror = new PreferencesFloorMirror(Preferences.userRoot().node(PreferencesFloorMirror.NODE_PATH));
        var decision = ShellUpdatePolicy.decide(
            state, manifest.minShellVersion(), manifest.latestShell().orElse(null),
            shellProtocolVersion, mirror.readShellFloor());
        if (!decision.state().equals(state)) {
            StateStore.commit(appLayout, decision.state());
        }
        mirror.bumpShellTo(decision.state().shell().floor()); // avant téléchargement
        return decision;
    }

    /** Télécharge le setup du shell, l'applique puis quitte le lanceur. */
    private static void maybeUpdateShell(AppLayout appLayout, State state, Manifest.LatestShell pending) {
        System.err.println("Mise \u00e0 jour du shell disponible : version "
            + pending.version() + " (" + pending.url() + ")");
        ShellUpdater updater = new ShellUpdater(
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build(),
            new WindowsShellInstaller());
        ShellUpdateProgress progress = new ShellUpdateProgress();
        progress.show(); // feedback immédiat
        try {
            if (runShellUpdate(updater, appLayout, state, pending, UPDATE_BUDGET_MILLIS)) {
                System.exit(0); // l'installeur prend le relais
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Application de la MAJ shell échouée, démarrage normal : " + e.getMessage());
        } finally {
            progress.close();
        }
    }

    /**
     * Téléchargement borné puis application du setup. Renvoie {@code false} si le
     * téléchargement n'a rien produit dans le budget. Package-private pour les tests.
     */
    static boolean runShellUpdate(
        ShellUpdater updater, AppLayout appLayout, State state, Manifest.LatestShell pending, long budgetMillis)
        throws IOException {
        Path setup = boundedShellDownload(updater, appLayout, pending, budgetMillis);
        if (setup == null) {
            return false;
        }
        updater.apply(appLayout, state, pending, setup);
        return true;
    }

    private static Path boundedShellDownload(
        ShellUpdater updater, AppLayout appLayout, Manifest.LatestShell pending, long budgetMillis) {
        var result = new AtomicReference<Path>();
        Thread worker = new Thread(
            () -> result.set(updater.download(appLayout, pending).orElse(null)), "lgf-shell-update");
        worker.setDaemon(true);
        worker.start();
        try {
            worker.join(budgetMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (worker.isAlive()) {
            worker.interrupt();
            System.err.println("Téléchargement de la MAJ shell interrompu : budget de "
                + budgetMillis + " ms dépassé");
            return null;
        }
        return result.get();
    }

    private static long seedRevision(ResolvedPayload seed) {
        return seed == null ? 0 : seed.revision();
    }

    /** GC hors chemin critique : thread daemon, lancé uniquement par le porteur du verrou. */
    private static void scheduleGc(AppLayout appLayout, State state, long resolvedRevision, long seedRevision) {
        Thread gc = new Thread(() -> {
            List<Long> purged = PayloadGc.sweep(appLayout, state, resolvedRevision, seedRevision);
            if (!purged.isEmpty()) {
                System.err.println("Payloads obsol\u00e8tes purg\u00e9s : " + purged);
            }
        }, "lgf-payload-gc");
        gc.setDaemon(true);
        gc.start();
    }

    /** Updater câblé sur l'endpoint, les clés de confiance, les capacités et le miroir. */
    private static RemoteUpdater remoteUpdater(ShellCapabilities capabilities) {
        HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        URI base = URI.create(System.getProperty(UPDATE_URL_PROPERTY, DEFAULT_UPDATE_URL));
        var mirror = new PreferencesFloorMirror(Preferences.userRoot().node(PreferencesFloorMirror.NODE_PATH));
        return new RemoteUpdater(
            new RemoteManifestFetcher(http, base),
            new JarStager(http),
            ManifestKeys.PUBKEYS,
            ShellVersion.current(),
            capabilities.gate(),
            mirror);
    }

    /** Thread daemon sous budget dur : hors budget = résultat vide. */
    private static UpdateOutcome boundedUpdate(
        RemoteUpdater updater, AppLayout appLayout, State state, long seedRevision) {
        var result = new AtomicReference<UpdateOutcome>(UpdateOutcome.EMPTY);
        Thread worker = new Thread(
            () -> result.set(updater.tryUpdate(appLayout, state, seedRevision)), "lgf-update");
        worker.setDaemon(true);
        worker.start();
        try {
            worker.join(UPDATE_BUDGET_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (worker.isAlive()) {
            worker.interrupt(); // pas de téléchargement orphelin
            System.err.println("Mise \u00e0 jour interrompue : budget de " + UPDATE_BUDGET_MILLIS + " ms d\u00e9pass\u00e9");
            return UpdateOutcome.EMPTY;
        }
        return result.get();
    }

    /**
     * Arme la porte de santé et le watchdog, lance le payload, et sur échec de chargement
     * en consigne la classe dans l'état.
     */
    private static void runPayload(
        ResolvedPayload resolved, String[] args, AppLayout appLayout,
        long shellProtocolVersion, boolean managed, State launching) throws Exception {
        Watchdog watchdog = Watchdog.halting(WATCHDOG_TIMEOUT_MILLIS, WATCHDOG_EXIT_CODE);
        HealthBeacon.set(() ->
            onHealthy(appLayout, watchdog, launching, shellProtocolVersion, resolved.revision(), managed));
        watchdog.arm();
        try {
            invokePayloadMain(resolved.classpath(), args);
        } catch (ReflectiveOperationException | LinkageError e) {
            watchdog.disarm(); // l'échec est déjà constaté, plus rien à surveiller
            if (managed) {
                recordFailure(appLayout, shellProtocolVersion, resolved, rootCause(e));
            }
            throw e;
        }
    }

    /**
     * Porte de santé atteinte : désarme le watchdog sur le fil appelant, puis persiste
     * l'état sain sur un thread séparé pour ne pas bloquer l'appelant.
     */
    private static void onHealthy(
        AppLayout appLayout, Watchdog watchdog, State launching,
        long shellProtocolVersion, long resolvedRevision, boolean managed) {
        watchdog.disarm();
        if (!managed) {
            return;
        }
        State healthy = RollbackPolicy.recordHealthy(launching, shellProtocolVersion, resolvedRevision);
        Thread persister = new Thread(
            () -> persistHealthy(appLayout, healthy, resolvedRevision), "lgf-shell-healthy");
        persister.setDaemon(true);
        persister.start();
    }

    /** Persiste l'état sain, puis relève le plancher du miroir. */
    private static void persistHealthy(AppLayout appLayout, State healthy, long resolvedRevision) {
        try {
            StateStore.commit(appLayout, healthy);
            new PreferencesFloorMirror(Preferences.userRoot().node(PreferencesFloorMirror.NODE_PATH)).bumpTo(resolvedRevision);
        } catch (IOException e) {
            System.err.println("État sain non persisté : " + e.getMessage());
        }
    }

    private static void recordFailure(
        AppLayout appLayout, long shellProtocolVersion, ResolvedPayload resolved, Throwable failure) {
        try {
            State state = StateStore.load(appLayout);
            State updated = RollbackPolicy.recordFailure(
                state, FailureClass.classify(failure), shellProtocolVersion,
                resolved.revision(), RollbackPolicy.shaSet(resolved.manifest()));
            if (!updated.equals(state)) {
                StateStore.commit(appLayout, updated);
            }
        } catch (IOException e) {
            System.err.println("Échec de lancement non persisté : " + e.getMessage());
        }
    }

    private static void invokePayloadMain(List<Path> classpath, String[] args) throws Exception {
        URLClassLoader loader = newChildLoader(classpath);
        // Le TCCL doit voir les classes du payload.
        Thread.currentThread().setContextClassLoader(loader);
        Class.forName(PAYLOAD_MAIN, true, loader).getMethod("main", String[].class)
            .invoke(null, (Object) args);
    }

    /** Chargeur du payload : délègue d'abord au parent (shell), puis au payload. */
    static URLClassLoader newChildLoader(List<Path> classpath) {
        return new URLClassLoader("lgf-payload",
            classpath.stream().map(Bootstrap::toUrl).toArray(URL[]::new),
            Bootstrap.class.getClassLoader());
    }

    private static URL toUrl(Path path) {
        try {
            return path.toUri().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException("URL de payload invalide : " + path, e);
        }
    }

    /**
     * Démonte l'{@link InvocationTargetException} de la reflection pour retrouver la
     * classe de panne.
     */
    private static Throwable rootCause(Throwable failure) {
        return failure instanceof InvocationTargetException invocation && invocation.getCause() != null
            ? invocation.getCause() : failure;
    }
}
