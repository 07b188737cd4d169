/*
 * Builds the mods page of one game instance as a JavaFX VBox. The constructor reads the instance
 * ref, the saved selections and the installed manifests, lays out the nav bar and scroll area,
 * then calls load, which picks the dev path or the catalog path. On the dev path, DevGateTask runs
 * on a virtual thread and, on Ready, hands its game to loadMods. loadMods builds banners from
 * cached Modrinth metadata, renders, then refreshes them through ModrinthProjectsTask. Every
 * toggle updates states and the store, then calls render, which recomputes dependency resolution
 * and rebuilds the section containers around the reused banners.
 */
package lgf.launcher.ui.pages.versions.view;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lgf.launcher.core.auth.MicrosoftAccount;
import lgf.launcher.core.auth.SessionManager;
import lgf.launcher.core.catalog.ModCatalog;
import lgf.launcher.core.install.Catalog;
import lgf.launcher.core.install.DevChannel;
import lgf.launcher.core.install.DevModsGate;
import lgf.launcher.core.install.GameProfile;
import lgf.launcher.core.install.ModInstaller;
import lgf.launcher.core.install.ModSelectionStore;
import lgf.launcher.core.install.PackInstaller;
import lgf.launcher.core.launch.InstanceRef;
import lgf.launcher.core.launch.MinecraftPaths;
import lgf.launcher.core.mods.modrinth.ModrinthCache;
import lgf.launcher.core.mods.modrinth.ModrinthClient;
import lgf.launcher.core.mods.modrinth.dto.ModrinthProject;
import lgf.launcher.ui.components.LgfButton;
import lgf.launcher.ui.components.LgfScrollPane;
import lgf.launcher.ui.pages.versions.components.CollapsibleSection;
import lgf.launcher.ui.pages.versions.components.ModBanner;

/**
 * Vue "Mods" d'une instance : la liste des mods proposés, regroupés par politique.
 *
 * Le chargement des métadonnées publiques (nom, illustration, version) se fait en tâche de fond et
 * retombe sur le nom du catalogue si l'API n'est pas joignable.
 *
 * L'état des toggles est résolu par {@link ModInstaller#resolve} : une dépendance tirée par un mod
 * coché est verrouillée et porte le badge « Dépendance » tant que ce mod est coché.
 *
 * La vue porte aussi les packs de ressources et shaders : un pack se coche comme un mod (c'est
 * {@link ModSelectionStore} qui les mémorise), mais il n'est dû à aucun autre — rien ne se résout.
 */
public class ModsView extends VBox {

    /**
     * Package-private so DevGateTask reads it when the task runs.
     */
    final String gameId;
    /**
     * May be null when there is no current session uuid; in that case both installed manifests
     * stay empty.
     */
    private final InstanceRef ref;
    private final boolean isDev;
    /**
     * Stays null on a dev instance until the gate returns Ready; render does nothing while it is
     * null.
     */
    private ModCatalog.Game game;
    /**
     * Rebuilt whenever game changes; onToggle looks mods up here, and duplicate slugs keep the
     * first catalog entry.
     */
    private Map<String, ModCatalog.Mod> bySlug;
    /**
     * Holds only selections that differ from the default: ENABLED or DISABLED for mods, ENABLED
     * for packs. Keys are mod slugs or the pack keys from kind.key.
     */
    private final Map<String, ModSelectionStore.Selection> states;
    /**
     * Installed mod manifest keyed by slug; versionText prefers its version over the catalog's.
     */
    private final Map<String, ModInstaller.Entry> installed;
    /**
     * Installed pack manifest keyed by the same pack keys as packBanners.
     */
    private final Map<String, PackInstaller.Entry> installedPacks;
    private final VBox sections = new VBox();
    private final Label status = new Label();
    private final Label loadingStatus = new Label("Chargement du catalogue…");
    /**
     * Shown only while the selection store reports broken persistence; see
     * updatePersistenceWarning.
     */
    private final Label readOnlyWarning = new Label();

    /**
     * Used when the store is read-only; otherwise the write message below is used.
     */
    private static final String AVERTISSEMENT_LECTURE =
            "Vos choix de mods ne seront pas conservés : le fichier de sélection n'a pas pu être lu. "
                    + "Il est peut-être verrouillé par un antivirus ou par une autre instance du launcher "
                    + "— dans ce cas, fermez-la puis redémarrez le launcher. Si cet avertissement revient, "
                    + "fermez le launcher et supprimez mod-selection.json dans son dossier : votre "
                    + "sélection repartira de zéro.";

    private static final String AVERTISSEMENT_ECRITURE =
            "Vos choix de mods ne sont plus enregistrés : le fichier de sélection n'a pas pu être écrit. "
                    + "Vérifiez l'espace disque disponible et qu'aucun antivirus ne verrouille le dossier "
                    + "du launcher. Sans cela, votre sélection repartira de zéro au prochain démarrage.";

    /**
     * Start empty, so a render before loadMods finishes skips every mod and shows the no-match
     * status.
     */
    private Map<String, ModBanner> banners = Map.of();
    private Map<String, ModBanner> packBanners = Map.of();
    /**
     * Ids of expanded sections, kept across renders so rebuilding the containers does not collapse
     * them.
     */
    private final Set<String> opened = new HashSet<>();
    /**
     * Stripped, lower-cased search text; an empty string means no filtering.
     */
    private String query = "";

    public ModsView(GameProfile profile, Runnable onBack) {
        this.gameId = profile.id();
        this.ref = InstanceRef.orNull(gameId, SessionManager.get().currentUuid());
        this.isDev = DevChannel.isDev(gameId);
        // A dev instance starts without a game; loadDev fills it in later.
        this.game = isDev ? null : Catalog.catalog().game(gameId).orElse(null);
        this.bySlug = indexBySlug(game);
        // Mutable copy, so toggles can edit it locally while each change is also sent to the
        // store.
        this.states = new LinkedHashMap<>(ModSelectionStore.get().states(ref));
        this.installed = ref == null
                ? Map.of()
                : ModInstaller.readManifest(MinecraftPaths.defaultPaths(), ref);
        this.installedPacks = ref == null
                ? Map.of()
                : PackInstaller.readManifest(MinecraftPaths.defaultPaths(), ref);

        readOnlyWarning.getStyleClass().add("mod-readonly-warning");
        readOnlyWarning.setWrapText(true);
        // Run once at build time, so a store that failed while loading is flagged before any
        // toggle.
        updatePersistenceWarning();

        LgfButton backButton = LgfButton.secondary("⇚ Retour");
        backButton.getStyleClass().add("mod-back-button");
        backButton.setOnAction(e -> onBack.run());

        TextField searchBar = new TextField();
        searchBar.setPromptText("Rechercher...");
        searchBar.getStyleClass().add("mod-search-bar");
        HBox.setHgrow(searchBar, Priority.ALWAYS);
        searchBar.textProperty().addListener((observable, oldValue, newValue) -> {
            // A null text becomes the empty query. Each keystroke re-renders, and a non-empty
            // query forces every section open.
            query = newValue == null ? "" : newValue.strip().toLowerCase();
            render();
        });

        HBox navBar = new HBox(10, backButton, searchBar);
        navBar.setAlignment(Pos.CENTER_LEFT);

        sections.setAlignment(Pos.TOP_LEFT);
        sections.getStyleClass().addAll("content-area", "mod-list");
        status.getStyleClass().add("mod-status");
        loadingStatus.getStyleClass().add("catalog-loading-status");
        // Visible while the catalog is loading; binding managed to visible keeps the hidden label
        // from taking space.
        loadingStatus.visibleProperty().bind(Catalog.loading);
        loadingStatus.managedProperty().bind(loadingStatus.visibleProperty());

        LgfScrollPane scroll = new LgfScrollPane(new VBox(loadingStatus, status, sections));
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(true);

        this.setAlignment(Pos.TOP_LEFT);
        this.getChildren().addAll(navBar, readOnlyWarning, scroll);
        // Called last, so the status label and sections exist before load writes to them.
        load(profile);
    }

    /**
     * Charge les mods à afficher : ceux du canal de développement, passés par {@link DevModsGate},
     * pour une instance dev ; sinon ceux du catalogue déjà résolu.
     */
    private void load(GameProfile profile) {
        if (isDev) {
            loadDev(profile);
            return;
        }
        loadMods(profile);
    }

    private void loadDev(GameProfile profile) {
        showStatus("Chargement des mods de développement…");
        ModCatalog prod = Catalog.catalog();
        // Only a Microsoft account yields a uuid; any other account passes null to the gate.
        String uuid = SessionManager.get().currentAccountProperty().get()
                instanceof MicrosoftAccount ms ? ms.uuid() : null;
        var task = new DevGateTask(this, prod, uuid);
        // Task handlers run on the JavaFX application thread, so applyDevResult can update nodes
        // directly.
        task.setOnSucceeded(event -> applyDevResult(task.getValue(), profile));
        task.setOnFailed(event -> {
            // La cause ne part que dans la console ; la page affiche un message générique.
            System.err.println("Canal dev indisponible : " + task.getException());
            showStatus("Le canal de développement n'a pas pu être lu.");
        });
        Thread.ofVirtual().name("dev-mods-gate").start(task);
    }

    // Volontairement exhaustif : un motif ajouté à DevModsGate ne compile plus tant qu'on n'a pas
    // décidé quoi en faire ici.
    private void applyDevResult(DevModsGate.Result result, GameProfile profile) {
        switch (result) {
            // Ready swaps in the dev game and its slug index, then continues exactly as the
            // catalog path does.
            case DevModsGate.Ready ready -> {
                game = ready.game();
                bySlug = indexBySlug(game);
                loadMods(profile);
            }
            case DevModsGate.NotEligible __ -> showStatus(
                    "Vous n'avez pas accès au canal de développement avec ce compte.");
            case DevModsGate.InvalidSignature __ -> showStatus(
                    "La signature du manifeste de développement est invalide : aucun mod n'a été "
                            + "chargé.");
            case DevModsGate.Unreachable __ -> showStatus(
                    "Le canal de développement n'a pas répondu. Vérifiez votre connexion, puis "
                            + "revenez sur cette page.");
            case DevModsGate.Invalid __ ->
                    showStatus("Le manifeste de développement est illisible : republiez-le.");
        }
    }

    private void loadMods(GameProfile profile) {
        // Mods go through isDisplayed; packs are listed for every Kind in enum order without
        // filtering.
        List<ModCatalog.Mod> mods = game == null ? List.of()
                : game.mods().stream().filter(m -> isDisplayed(m, isDev)).toList();
        List<ModCatalog.Pack> packs = game == null ? List.of()
                : Stream.of(PackInstaller.Kind.values())
                        .flatMap(k -> k.of(game).stream())
                        .toList();

        // Nothing to show, so the status message stays and no metadata is fetched.
        if (mods.isEmpty() && packs.isEmpty()) {
            showStatus(isDev
                    ? "Aucun mod n'est publié sur le canal de développement."
                    : "Aucun mod pour " + profile.displayName() + ".");
            return;
        }

        // Les métadonnées déjà en cache servent dès le premier rendu.
        LinkedHashMap<String, ModrinthProject> known = new LinkedHashMap<>(ModrinthCache.load());
        // Banners are built from the cache before the first render, so known names and icons
        // appear at once.
        banners = buildBanners(mods, known);
        packBanners = buildPackBanners(known);
        hideStatus();
        render();

        // Asks only for Modrinth mods that have a project id, plus every pack's project id.
        List<String> ids = Stream.concat(
                mods.stream()
                        .filter(m -> m.source() == ModCatalog.Source.MODRINTH && m.projectId() != null)
                        .map(ModCatalog.Mod::projectId),
                packs.stream().map(ModCatalog.Pack::projectId))
                .toList();
        if (ids.isEmpty()) {
            return;
        }
        var task = new ModrinthProjectsTask(this, ids);
        task.setOnSucceeded(event -> {
            List<ModrinthProject> fresh = task.getValue();
            // A null or empty answer keeps the banners built from the cache.
            if (fresh == null || fresh.isEmpty()) {
                return;
            }
            // Fresh projects are persisted to the cache, then merged into known, skipping null
            // entries and entries without an id. The banners are then rebuilt, and render
            // reapplies their state.
            ModrinthCache.merge(fresh);
            fresh.stream().filter(p -> p != null && p.id() != null).forEach(p -> known.put(p.id(), p));
            banners = buildBanners(mods, known);
            packBanners = buildPackBanners(known);
            render();
        });
        // On failure the reason is only logged, and the cached banners stay on screen.
        task.setOnFailed(event -> System.err.println("Métadonnées Modrinth indisponibles : " + task.getException()));
        Thread.ofVirtual().name("modrinth-projects").start(task);
    }

    private Map<String, ModBanner> buildBanners(List<ModCatalog.Mod> mods, Map<String, ModrinthProject> byId) {
        // Duplicate slugs keep the first banner, and the LinkedHashMap keeps catalog order.
        return mods.stream().collect(Collectors.toMap(
                ModCatalog.Mod::slug, m -> banner(m, m.projectId() == null ? null : byId.get(m.projectId())),
                (a, b) -> a, LinkedHashMap::new));
    }

    private ModBanner banner(ModCatalog.Mod mod, ModrinthProject project) {
        // With Modrinth data, the banner shows the project's name, summary, icon and a
        // modrinth.com/mod link. Without it, the banner falls back to the catalog name, an empty
        // summary and no icon or link.
        return project != null
                ? new ModBanner(mod.slug(), project.name(), project.summary(),
                        project.iconUrl(), "https://modrinth.com/mod/" + project.slug(),
                        versionText(mod), this::onToggle)
                : new ModBanner(mod.slug(), mod.name(), "", null, null, versionText(mod), this::onToggle);
    }

    /**
     * Keyed by kind.key(pack), the same key used in states and installedPacks. The version shown
     * comes only from the installed manifest, so it is null for a pack that is not installed.
     */
    private Map<String, ModBanner> buildPackBanners(Map<String, ModrinthProject> byId) {
        LinkedHashMap<String, ModBanner> built = new LinkedHashMap<>();
        if (game == null) {
            return built;
        }
        for (PackInstaller.Kind kind : PackInstaller.Kind.values()) {
            for (ModCatalog.Pack pack : kind.of(game)) {
                String key = kind.key(pack);
                ModrinthProject project = byId.get(pack.projectId());
                PackInstaller.Entry entry = installedPacks.get(key);
                String version = entry == null ? null : entry.version();
                // The link path depends on the pack kind through modrinthPath.
                built.put(key, project != null
                        ? new ModBanner(key, project.name(), project.summary(), project.iconUrl(),
                                "https://modrinth.com/" + kind.modrinthPath() + "/" + project.slug(),
                                version, this::onPackToggle)
                        : new ModBanner(key, pack.name(), "", null, null, version, this::onPackToggle));
            }
        }
        return built;
    }

    /**
     * Un pack n'est jamais activé par défaut : le cocher le mémorise comme activé, le décocher
     * le ramène à l'état par défaut.
     */
    private void onPackToggle(String key, boolean on) {
        ModSelectionStore.Selection desired = on ? ModSelectionStore.Selection.ENABLED
                : ModSelectionStore.Selection.DEFAULT;
        // Removing the key on uncheck matches the store's DEFAULT, so absence from states means
        // off.
        if (on) {
            states.put(key, desired);
        } else {
            states.remove(key);
        }
        ModSelectionStore.get().setState(ref, key, desired);
        // Rechecked after every write, because a failed save flips the store into broken
        // persistence.
        updatePersistenceWarning();
        render();
    }

    /**
     * A non-blank installed version wins over the catalog version, and tracked mods get " ·
     * suivi". For example, installed "1.2" on a tracked mod gives "1.2 · suivi"; no version and
     * not tracked gives null, so no version is shown.
     */
    private String versionText(ModCatalog.Mod mod) {
        ModInstaller.Entry entry = installed.get(mod.slug());
        String version = entry != null && entry.version() != null && !entry.version().isBlank()
                ? entry.version() : mod.version();
        if (version != null && !version.isBlank()) {
            return mod.tracked() ? version + " · suivi" : version;
        }
        return mod.tracked() ? "suivi" : null;
    }

    private void onToggle(String slug, boolean on) {
        ModCatalog.Mod mod = bySlug.get(slug);
        // Forced mods and unknown slugs ignore toggles.
        if (mod == null || mod.policy() == ModCatalog.Policy.FORCED) {
            return;
        }

        boolean defaultOn = mod.policy() == ModCatalog.Policy.RECOMMENDED;
        // A choice equal to the policy default is stored as DEFAULT. For example, unchecking a
        // RECOMMENDED mod gives DISABLED, checking an ALLOWED mod gives ENABLED, and unchecking
        // that ALLOWED mod again gives DEFAULT.
        ModSelectionStore.Selection desired = on == defaultOn ? ModSelectionStore.Selection.DEFAULT
                : on ? ModSelectionStore.Selection.ENABLED
                : ModSelectionStore.Selection.DISABLED;

        // states keeps only deviations, mirroring what the store holds.
        if (desired == ModSelectionStore.Selection.DEFAULT) {
            states.remove(slug);
        } else {
            states.put(slug, desired);
        }
        ModSelectionStore.get().setState(ref, slug, desired);
        updatePersistenceWarning();
        render();
    }

    /**
     * Broken persistence decides visibility; isReadOnly picks which message explains it.
     */
    private void updatePersistenceWarning() {
        ModSelectionStore store = ModSelectionStore.get();
        boolean broken = store.isPersistenceBroken();
        if (broken) {
            readOnlyWarning.setText(store.isReadOnly() ? AVERTISSEMENT_LECTURE : AVERTISSEMENT_ECRITURE);
        }
        readOnlyWarning.setVisible(broken);
        readOnlyWarning.setManaged(broken);
    }

    private void render() {
        if (game == null) {
            return;
        }
        // Roots are the mods the policies and states turn on; selected is everything the resolver
        // returns from those roots.
        Set<String> roots = ModInstaller.activeRoots(game, states);
        Set<String> selected = resolveSlugs(roots);

        // Les bandeaux sont réutilisés d'un rendu à l'autre ; seuls leurs conteneurs sont recréés.
        VBox forced = new VBox();
        VBox recommended = new VBox();
        VBox allowed = new VBox();
        for (ModCatalog.Mod mod : game.mods()) {
            ModBanner banner = banners.get(mod.slug());
            if (banner == null) {
                continue;
            }
            boolean isSelected = selected.contains(mod.slug());
            // "Tiré par un autre" : retirée des racines, l'entrée est-elle encore reprise par le
            // résolveur ? C'est aussi ce qui verrouille le toggle.
            boolean pulled = isSelected
                    && mod.policy() != ModCatalog.Policy.FORCED
                    && resolveSlugs(minus(roots, mod.slug())).contains(mod.slug());
            boolean locked = mod.policy() == ModCatalog.Policy.FORCED || pulled;
            // State is applied before the query filter, so hidden banners are already current when
            // the search is cleared.
            banner.applyState(isSelected, locked,
                    badgeText(mod, pulled, selected), badgeStyle(mod, pulled));
            if (!banner.matches(query)) {
                continue;
            }
            // Policies other than these three are left out of every section.
            switch (mod.policy()) {
                case FORCED -> forced.getChildren().add(banner);
                case RECOMMENDED -> recommended.getChildren().add(banner);
                case ALLOWED -> allowed.getChildren().add(banner);
                default -> {
                }
            }
        }

        VBox mods = new VBox();
        // Counts only banners that passed the query, so the total follows the search.
        int modCount = forced.getChildren().size() + recommended.getChildren().size() + allowed.getChildren().size();
        // The forced count is a plain total; the other two show selected over shown through
        // selectedOver.
        addSection(mods, "mods/forced", "🔒 Obligatoires",
                String.valueOf(forced.getChildren().size()),
                "Installés d'office — la connexion au serveur est refusée sans eux",
                forced);
        addSection(mods, "mods/recommended", "⭐ Recommandés",
                selectedOver(recommended),
                "Installés par défaut, désactivables d'un clic",
                recommended);
        addSection(mods, "mods/allowed", "➕ Autorisés",
                selectedOver(allowed),
                "Pas installés — à activer si vous les voulez",
                allowed);

        // Cleared before rebuilding; the nested mods box is added only if one of its subsections
        // has banners.
        sections.getChildren().clear();
        addSection(sections, "mods", "Mods", String.valueOf(modCount),
                null, mods);

        VBox packs = packSection(PackInstaller.Kind.RESOURCE_PACK);
        addSection(sections, "packs", "Packs de ressources",
                selectedOver(packs), "Au choix — installés par le Launcher, à activer ensuite dans les "
                        + "options du jeu", packs);
        VBox shaders = packSection(PackInstaller.Kind.SHADER);
        addSection(sections, "shaders", "Shaders",
                selectedOver(shaders), "Au choix — installés par le Launcher, à activer ensuite dans le "
                        + "menu d'Iris", shaders);

        // Empty when no banner matched the query in any section.
        if (sections.getChildren().isEmpty()) {
            showStatus("Aucun mod correspondant.");
        } else {
            hideStatus();
        }
    }

    private VBox packSection(PackInstaller.Kind kind) {
        VBox body = new VBox();
        for (ModCatalog.Pack pack : kind.of(game)) {
            ModBanner banner = packBanners.get(kind.key(pack));
            if (banner == null) {
                continue;
            }
            // Packs are never locked, since nothing depends on them; the badge notes when an older
            // version is allowed.
            banner.applyState(PackInstaller.selected(states, kind, pack), false,
                    pack.allowOlderVersion() ? "Optionnel · version antérieure" : "Optionnel", null);
            if (banner.matches(query)) {
                body.getChildren().add(banner);
            }
        }
        return body;
    }

    /**
     * Precedence is forced, then pulled dependency, then the policy's own text.
     */
    private String badgeText(ModCatalog.Mod mod, boolean pulled, Set<String> selected) {
        if (mod.policy() == ModCatalog.Policy.FORCED) {
            return "Obligatoire";
        }
        if (pulled) {
            return "Dépendance";
        }
        return mod.policy().toString();
    }

    private static String badgeStyle(ModCatalog.Mod mod, boolean pulled) {
        if (mod.policy() == ModCatalog.Policy.FORCED) {
            return "mod-policy-forced";
        }
        if (pulled) {
            return "mod-policy-required";
        }
        return mod.policy() == ModCatalog.Policy.RECOMMENDED ? "mod-policy-recommended" : null;
    }

    // Nom du premier mod sélectionné qui dépend de celui-ci.
    private String parentName(ModCatalog.Mod mod, Set<String> selected) {
        return game.mods().stream()
                .filter(p -> selected.contains(p.slug()) && !p.slug().equals(mod.slug())
                        && p.dependencies().contains(mod.slug()))
                .map(ModCatalog.Mod::name)
                .findFirst()
                .orElse("une dépendance");
    }

    /**
     * Empty bodies add no header. A section opens while searching or when its id was expanded
     * before, and parent != sections marks nested subsections. The callback records the new state
     * by id and re-renders.
     */
    private void addSection(VBox parent, String id, String title, String count, String note, VBox body) {
        if (body.getChildren().isEmpty()) {
            return;
        }
        body.getStyleClass().add("mod-section");
        boolean open = !query.isEmpty() || opened.contains(id);
        parent.getChildren().add(new CollapsibleSection(title, count, note,
                parent != sections, open, body, nowOpen -> {
                    if (nowOpen) {
                        opened.add(id);
                    } else {
                        opened.remove(id);
                    }
                    render();
                }));
    }

    /**
     * Counts selected ModBanner children against all children; for example, 2 checked out of 5
     * shown gives "2 / 5".
     */
    private static String selectedOver(VBox body) {
        long on = body.getChildren().stream()
                .filter(n -> n instanceof ModBanner b && b.isSelected()).count();
        return on + " / " + body.getChildren().size();
    }

    /**
     * Reduces the resolver's mods to an unmodifiable set of slugs for membership tests.
     */
    private Set<String> resolveSlugs(Set<String> roots) {
        return ModInstaller.resolve(game, roots).stream()
                .map(ModCatalog.Mod::slug)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Works on a copy, so the caller's roots stay intact for the next mod's check.
     */
    private static Set<String> minus(Set<String> set, String slug) {
        HashSet<String> copy = new HashSet<>(set);
        copy.remove(slug);
        return copy;
    }

    /**
     * A null visible flag counts as shown.
     */
    private static boolean isDisplayed(ModCatalog.Mod mod, boolean isDev) {
        // Hors canal dev, les mods LGF obligatoires sont masqués.
        return (mod.visible() == null || mod.visible())
                && (isDev || mod.source() != ModCatalog.Source.LGF || mod.policy() != ModCatalog.Policy.FORCED);
    }

    /**
     * Duplicate slugs keep the first mod; an absent game gives an empty index.
     */
    private static Map<String, ModCatalog.Mod> indexBySlug(ModCatalog.Game game) {
        return game == null ? Map.of()
                : game.mods().stream().collect(Collectors.toMap(
                        ModCatalog.Mod::slug, Function.identity(), (a, b) -> a, LinkedHashMap::new));
    }

    private void showStatus(String text) {
        status.setText(text);
        status.setVisible(true);
        status.setManaged(true);
    }

    /**
     * Unmanaging the label removes its space from the layout, not just its pixels.
     */
    private void hideStatus() {
        status.setVisible(false);
        status.setManaged(false);
    }

    /*
     * Runs DevModsGate.resolve off the JavaFX thread as a Task, for the given catalog, the owning
     * view's game id and the uuid. The view is required non-null and kept, so gameId is read when the
     * task runs rather than when it is built.
     */
    private static class DevGateTask extends Task<DevModsGate.Result> {
        final ModCatalog prod;
        final String uuid;
        final ModsView view;

        DevGateTask(final ModsView view, final ModCatalog prod, final String uuid) {
            this.prod = prod;
            this.uuid = uuid;
            // A null view fails here with a NullPointerException before the Task is built.
            Objects.requireNonNull(view);
            this.view = view;
            super();
        }

        @Override
        protected DevModsGate.Result call() {
            // The Task's value is the gate result, read through the Task's value or success handling.
            return DevModsGate.resolve(prod, this.view.gameId, uuid);
        }
    }

    /*
     * Fetches Modrinth project details for a list of ids as a JavaFX Task, so the network call stays
     * off the UI thread.
     */
    private static class ModrinthProjectsTask extends Task<List<ModrinthProject>> {
        /**
         * Ids are passed unchanged to the client in a single request.
         */
        final List<String> ids;

        ModrinthProjectsTask(final ModsView view, final List<String> ids) {
            this.ids = ids;
            // The view is only checked for null; the task never stores it.
            Objects.requireNonNull(view);
            super();
        }

        @Override
        protected List<ModrinthProject> call() throws Exception {
            // An exception thrown here fails the task, which loadMods only logs.
            return ModrinthClient.getProjects(this.ids);
        }
    }
}
