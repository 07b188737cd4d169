/*
 * The start page. On the left the selected game, a home VersionBanner that unfolds the list of
 * the other games (GameChoices.othersThan) so one can be picked; on the right the account
 * switcher, a trigger showing the current account that unfolds an AccountDropdown. Both follow
 * Catalog.GAMES and the session as they change, since the page is built before the session
 * bootstrap and the catalog refresh end. Heads come from HeadCache, refreshed once per account and
 * per run from its active skin, and are cropped as SkinCard crops them.
 */
package lgf.launcher.ui.pages.home;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import lgf.launcher.core.UserErrors;
import lgf.launcher.core.auth.MicrosoftAccount;
import lgf.launcher.core.auth.SessionManager;
import lgf.launcher.core.catalog.ModCatalog;
import lgf.launcher.core.install.Catalog;
import lgf.launcher.core.install.DevChannel;
import lgf.launcher.core.install.GameChoices;
import lgf.launcher.core.install.GameInstaller;
import lgf.launcher.core.install.GameProfile;
import lgf.launcher.core.install.ProgressCallback;
import lgf.launcher.core.install.ProgressFormat;
import lgf.launcher.core.launch.Account;
import lgf.launcher.core.launch.GameLauncher;
import lgf.launcher.core.launch.InstanceRef;
import lgf.launcher.core.launch.MinecraftPaths;
import lgf.launcher.core.settings.SettingsManager;
import lgf.launcher.core.skin.HeadCache;
import lgf.launcher.core.skin.SkinService;
import lgf.launcher.ui.FolderOpener;
import lgf.launcher.ui.components.KeyboardActivation;
import lgf.launcher.ui.components.LgfButton;
import lgf.launcher.ui.pages.home.components.AccountDropdown;
import lgf.launcher.ui.pages.home.components.VersionBanner;

/**
 * Page « Accueil » : le jeu sélectionné (avec la liste dépliable des autres jeux) et le
 * sélecteur de compte (« Gérer les comptes » mène à la page Comptes).
 */
public class HomePage extends BorderPane {

    private static final double HEAD_SIZE = 32;
    /** Tête de repli : celle du skin par défaut Steve. */
    private static final String DEFAULT_SKIN = "/skins/default/steve.png";

    private final SessionManager session = SessionManager.get();
    private final Consumer<String> navigate;

    private final VersionBanner selected = new VersionBanner(null, true);
    private final VBox others = new VBox(6);

    private final ImageView triggerHead = new ImageView();
    private final Label triggerName = new Label();
    private final AccountDropdown dropdown = new AccountDropdown();
    private final Button play = LgfButton.primary("Jouer");
    private final Label playStatus = new Label();
    private final ProgressBar playProgress = new ProgressBar(0);
    /** Comptes dont la tête a déjà été demandée, pour ne la télécharger qu'une fois par lancement. */
    private final Set<String> headsRequested = new HashSet<>();

    public HomePage(Consumer<String> navigate) {
        this.navigate = navigate;
        getStyleClass().add("page");
        setPadding(new Insets(32));

        // Jeu sélectionné ; l'activer déplie ou replie la liste des autres jeux.
        others.setVisible(false);
        others.managedProperty().bind(others.visibleProperty());
        selected.onActivate(() -> showOthers(!others.isVisible()));
        VBox games = new VBox(6, selected, others);
        games.setAlignment(Pos.TOP_LEFT);
        setCenter(games);

        // Sélecteur de compte : le déclencheur montre le compte actif et ouvre le menu.
        triggerHead.setFitWidth(HEAD_SIZE);
        triggerHead.setFitHeight(HEAD_SIZE);
        triggerName.getStyleClass().add("home-account-row-label");
        HBox trigger = new HBox(10, triggerHead, triggerName);
        trigger.setAlignment(Pos.CENTER_LEFT);
        trigger.getStyleClass().add("home-account-row");
        Runnable toggleDropdown = () -> dropdown.setVisible(!dropdown.isVisible());
        trigger.setOnMouseClicked(e -> toggleDropdown.run());
        KeyboardActivation.bind(trigger, toggleDropdown);
        VBox accounts = new VBox(6, trigger, dropdown);
        accounts.setAlignment(Pos.TOP_RIGHT);
        setRight(accounts);
        // En bas, « Jouer » : l'installation avec sa progression, puis le lancement.
        playStatus.setWrapText(true);
        playProgress.setMaxWidth(Double.MAX_VALUE);
        playProgress.setVisible(false);
        play.setOnAction(e -> play());
        VBox playBox = new VBox(8, playStatus, playProgress, play);
        playBox.setAlignment(Pos.BOTTOM_RIGHT);
        setBottom(playBox);

        Catalog.GAMES.addListener((InvalidationListener) o -> refreshGames());
        session.accounts().addListener((InvalidationListener) o -> refreshAccounts());
        session.currentAccountProperty().addListener((v, was, is) -> refreshAccounts());
        refreshGames();
        refreshAccounts();
    }

    /** Garde le jeu sélectionné s'il reste accessible, sinon prend le premier du catalogue. */
    private void refreshGames() {
        GameProfile current = selected.getLinkGameProfile();
        GameProfile kept = current == null ? null : Catalog.GAMES.stream()
                .filter(g -> g.id().equals(current.id())).findFirst().orElse(null);
        select(kept != null ? kept : Catalog.GAMES.isEmpty() ? null : Catalog.GAMES.getFirst());
    }

    private void select(GameProfile game) {
        selected.setLinkGameProfile(game);
        selected.refresh();
        selected.setVisible(game != null);
        List<GameProfile> rest = GameChoices.othersThan(Catalog.GAMES, game);
        others.getChildren().setAll(rest.stream().map(p -> {
            VersionBanner banner = new VersionBanner(p, false);
            banner.onActivate(() -> select(p));
            return banner;
        }).toList());
        selected.setExpandable(!rest.isEmpty());
        showOthers(false);
    }

    private void showOthers(boolean show) {
        // Sans autre jeu, il n'y a rien à déplier.
        boolean open = show && !others.getChildren().isEmpty();
        others.setVisible(open);
        selected.setExpanded(open);
    }

    /**
     * Installe ce que le jeu sélectionné demande pour le compte actif ({@link GameInstaller#ensure}),
     * puis le lance ; un arrêt précoce est signalé et ouvre le dossier des journaux.
     */
    private void play() {
        GameProfile profile = selected.getLinkGameProfile();
        Account account = session.currentAccountProperty().get();
        if (profile == null || account == null) {
            playStatus.setText("Connectez-vous à un compte pour jouer.");
            return;
        }
        ModCatalog prod = Catalog.catalog();
        MinecraftPaths paths = MinecraftPaths.defaultPaths();
        play.setDisable(true);
        playProgress.setVisible(true);
        ProgressCallback progress = new ProgressCallback() {
            @Override
            public void update(String step, double fraction) {
                Platform.runLater(() -> showProgress(step, fraction));
            }

            @Override
            public void update(String step, double fraction, long bytesDone, long bytesTotal) {
                update(step + " — " + ProgressFormat.megabytes(bytesDone, bytesTotal), fraction);
            }
        };
        // Un jeu du canal dev s'installe et se lance avec les mods de son manifeste dev.
        CompletableFuture.supplyAsync(() -> DevChannel.resolve(prod, profile.id(), account.uuid()))
                .thenCompose(catalog -> new GameInstaller().ensure(profile, account.uuid(), paths, catalog, progress)
                        .thenApply(target -> launch(account, catalog.game(profile.id()).orElseThrow(), target, paths)))
                .whenComplete((notices, error) -> Platform.runLater(() -> {
                    play.setDisable(false);
                    playProgress.setVisible(false);
                    if (error != null) {
                        System.err.println(UserErrors.describe(error).details());
                        playStatus.setText(UserErrors.describe(error).message());
                    } else {
                        playStatus.setText(profile.displayName() + " est lancé."
                                + notices.stream().map(n -> "\n" + n).collect(Collectors.joining()));
                    }
                }));
    }

    /** Lance le jeu installé ; un arrêt précoce est signalé et ouvre le dossier des journaux. */
    private List<String> launch(Account account, ModCatalog.Game game, GameInstaller.LaunchTarget target,
                                MinecraftPaths paths) {
        try {
            GameLauncher.Launched launched = GameLauncher.launch(account, game, target, paths,
                    SettingsManager.get().settings());
            launched.earlyExit().thenAccept(exit -> {
                if (exit == null) return;
                Platform.runLater(() -> playStatus.setText(GameLauncher.earlyExitMessage(exit)));
                FolderOpener.openLogs(new InstanceRef(game.id(), account.uuid()));
            });
            return target.notices();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void showProgress(String step, double fraction) {
        playStatus.setText(step);
        playProgress.setProgress(fraction);
    }

    private void refreshAccounts() {
        MicrosoftAccount current = session.currentAccountProperty().get() instanceof MicrosoftAccount ma ? ma : null;
        triggerName.setText(current != null ? current.username() : "Aucun compte");
        triggerHead.setImage(current != null ? head(current) : null);
        dropdown.rebuild(session.accounts(), session.currentUuid(), this::head,
                uuid -> {
                    dropdown.setVisible(false);
                    session.selectAccount(uuid);
                },
                () -> {
                    dropdown.setVisible(false);
                    navigate.accept("profile");
                });
    }

    /**
     * Tête du compte depuis {@link HeadCache} (face puis calque, comme {@code SkinCard}), à défaut
     * celle de Steve, le temps que {@link #fetchHead} remplisse ou rafraîchisse le cache.
     */
    private Image head(MicrosoftAccount account) {
        Path cached = HeadCache.cachedFile(account.uuid());
        Image skin = cached != null ? new Image(cached.toUri().toString()) : null;
        fetchHead(account);
        if (skin == null || skin.isError() || skin.getWidth() < 64) {
            skin = new Image(Objects.requireNonNull(getClass().getResourceAsStream(DEFAULT_SKIN)));
        }
        Canvas canvas = new Canvas(64, 64);
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setImageSmoothing(false);
        gc.drawImage(skin, 8, 8, 8, 8, 3, 3, 58, 58);
        gc.drawImage(skin, 40, 8, 8, 8, 0, 0, 64, 64);
        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.TRANSPARENT);
        return canvas.snapshot(params, null);
    }

    /** Télécharge une fois par lancement le skin actif du compte dans {@link HeadCache}, puis redessine. */
    private void fetchHead(MicrosoftAccount account) {
        if (!headsRequested.add(account.uuid())) return;
        Thread.ofVirtual().name("lgf-head").start(() -> {
            try {
                String url = new SkinService().getProfile(account.accessToken()).skins().stream()
                        .filter(s -> "ACTIVE".equals(s.state())).map(s -> s.url())
                        .findFirst().orElse(null);
                if (url == null) return;
                HttpResponse<byte[]> png = HttpClient.newHttpClient().send(
                        HttpRequest.newBuilder(URI.create(url)).build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                if (png.statusCode() != 200) return;
                HeadCache.save(account.uuid(), png.body());
                Platform.runLater(this::refreshAccounts);
            } catch (Exception e) {
                System.err.println("Tête du compte indisponible (" + account.uuid() + ") : " + e.getMessage());
            }
        });
    }
}
