package lgf.launcher.ui.pages.skin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import lgf.launcher.core.UserErrors;
import lgf.launcher.core.auth.AccountRevalidation;
import lgf.launcher.core.auth.MicrosoftAccount;
import lgf.launcher.core.auth.SessionManager;
import lgf.launcher.core.launch.MinecraftPaths;
import lgf.launcher.core.skin.Cape;
import lgf.launcher.core.skin.DefaultSkin;
import lgf.launcher.core.skin.MojangSkin;
import lgf.launcher.core.skin.RateLimitException;
import lgf.launcher.core.skin.SavedSkin;
import lgf.launcher.core.skin.SkinCooldownStore;
import lgf.launcher.core.skin.SkinException;
import lgf.launcher.core.skin.SkinLibrary;
import lgf.launcher.core.skin.SkinModels;
import lgf.launcher.core.skin.SkinService;
import lgf.launcher.ui.pages.skin.components.SkinPreviewPanel;
import lgf.launcher.ui.pages.skin.view.EditOrAddSkinView;
import lgf.launcher.ui.pages.skin.view.SelectSkinView;
import lgf.launcher.ui.shell.Refreshable;

/**
 * Manage skins: preview, pick a built-in default, import a PNG, save it to the
 * local library, and apply the skin and cape to the Mojang account.
 */
public class SkinPage extends StackPane implements Refreshable {

    private final SessionManager session = SessionManager.get();
    private final SkinLibrary library = new SkinLibrary(MinecraftPaths.defaultPaths().root().resolve("skins"));
    private final SkinService service = new SkinService();
    /**
     * A single daemon thread runs the network calls one after another, in submission order, and
     * does not keep the JVM alive on exit.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "lgf-skin-io");
        t.setDaemon(true);
        return t;
    });

    /**
     * The preview panel's edit and apply actions call back into this page.
     */
    private final SkinPreviewPanel previewPanel = new SkinPreviewPanel(this::showEditSkinView, this::applyPending);
    private final Label statusLabel = new Label();

    /** Skin currently active on Mojang's servers (loaded from the API). */
    private MojangSkin activeSkin;

    /** Pending skin awaiting apply — set by preview* / modifySkin. */
    private byte[] pendingBytes;
    private String pendingVariant;
    private String pendingLabel;
    private String pendingCapeId;
    /** Skin bytes known to match what's applied on Mojang's servers. */
    private byte[] appliedBytes;
    private String appliedCapeId;
    /** Capes owned by the account (from the last profile fetch). */
    private List<Cape> ownedCapes = List.of();
    private long cooldown;
    private Timeline cooldownTimeline;

    /** True while an upload is in flight. */
    private boolean uploading;

    /**
     * UUID → local expiry instant of Mojang's rate-limit cooldown, persisted to
     * disk so a cooldown survives relaunching the launcher. Only ever touched on
     * the FX thread.
     */
    private final Map<String, Instant> cooldownUntil =
        new HashMap<>(SkinCooldownStore.load());

    public SkinPage() {
        getStyleClass().add("skin-page");
        statusLabel.getStyleClass().add("skin-status-label");

        session.currentAccountProperty().addListener(
            (observable, oldAccount, newAccount) -> onAccountChanged());
    }

    /**
     * Reset the active account's skin/cape state and reload from Mojang.
     */
    private void onAccountChanged() {
        // Clears everything tied to the previous account before reloading, including a running
        // countdown, which belongs to the old uuid.
        appliedBytes = null;
        pendingBytes = null;
        appliedCapeId = null;
        pendingCapeId = null;
        ownedCapes = List.of();
        activeSkin = null;
        previewPanel.clear();
        uploading = false;
        if (cooldownTimeline != null) {
            cooldownTimeline.stop();
        }
        cooldownTimeline = null;
        cooldown = 0;
        // Re-arms a stored cooldown for the new account, if one has not yet expired.
        resumeCooldownFor(session.currentUuid());
        loadActiveSkin();
    }

    /** Fetch profile and load the server-side `ACTIVE` skin. */
    private void loadActiveSkin() {
        if (!(session.currentAccountProperty().get() instanceof MicrosoftAccount account)) {
            setStatus("Connexion requise (onglet Comptes)");
            return;
        }
        /*
         * Reopening the Skin view after a relaunch must re-arm an active Mojang
         * cooldown from disk and must not show stale idle text before the reload
         * is answered.
         */
        String capturedUuid = account.uuid();
        // Only arm from disk when no countdown is running, so an already ticking timeline is not
        // restarted.
        if (cooldown <= 0 && isUnderCooldown(capturedUuid)) {
            resumeCooldownFor(capturedUuid);
        }
        // During a cooldown the status line keeps showing the countdown instead of a loading
        // message.
        if (cooldown <= 0) {
            setStatus("Chargement…");
        }
        CompletableFuture.supplyAsync(() -> service.getProfile(account.accessToken()), io)
            .whenComplete((profile, err) -> Platform.runLater(() -> {
                if (err != null) {
                    Throwable cause = rootCause(err);
                    if (cause instanceof RateLimitException rl) {
                        rememberCooldown(capturedUuid, rl.retryAfterSeconds());
                        // The cooldown is always stored for the captured account, but the
                        // countdown is only shown if that account is still selected.
                        if (AccountRevalidation.stillValid(capturedUuid, session.currentUuid())) {
                            resumeCooldownFor(capturedUuid);
                        }
                    } else if (AccountRevalidation.stillValid(capturedUuid, session.currentUuid())) {
                        setStatus(UserErrors.describe(err).message());
                    }
                    return;
                }
                // A profile of an account the user has since left is dropped, as in applyPending.
                if (!AccountRevalidation.stillValid(capturedUuid, session.currentUuid())) {
                    return;
                }
                // A missing capes list is treated as owning none, so later stream lookups never
                // see null.
                ownedCapes = profile.capes() != null ? profile.capes() : List.of();
                Cape activeCape = ownedCapes.stream()
                    .filter(c -> "ACTIVE".equals(c.state()))
                    .findFirst().orElse(null);
                appliedCapeId = activeCape != null ? activeCape.id() : null;
                // Starting pending equal to applied means no cape change is detected until the
                // user picks one.
                pendingCapeId = appliedCapeId;
                activeSkin = profile.skins().stream()
                    .filter(s -> "ACTIVE".equals(s.state()))
                    .findFirst().orElse(null);
                // A reload discards any unapplied skin preview, and its name with it.
                pendingBytes = null;
                pendingLabel = null;
                if (activeSkin == null) {
                    setStatus("Aucun skin actif");
                } else {
                    previewPanel.clear();
                    previewPanel.showSkin(activeSkin,
                        () -> setStatus("Impossible de charger l'aperçu du skin"));
                    if (activeCape != null) {
                        previewPanel.showCape(activeCape.url());
                    } else {
                        previewPanel.clearCape();
                    }
                    // Clear the loading text only when no countdown owns the status line.
                    if (cooldown <= 0) {
                        setStatus("");
                    }
                }
                updateApplyState();
            }));
    }

    /** Preview from freshly-loaded bytes; called by the selector callbacks. */
    private void preview(byte[] bytes, String variant, String label, String capeId) {
        pendingBytes = bytes;
        pendingVariant = variant;
        pendingLabel = label;
        pendingCapeId = capeId;
        previewPanel.showSkinBytes(bytes, variant, label);
        showCapePreview(capeId);
        if (cooldown <= 0) {
            setStatus("");
        }
        updateApplyState();
    }

    /** Look up the cape texture URL for an owned cape id and show it. */
    private void showCapePreview(String capeId) {
        // A null id or an id not among the owned capes both clear the cape preview.
        String url = capeId == null ? null
            : ownedCapes.stream().filter(c -> c.id().equals(capeId))
                .map(Cape::url).findFirst().orElse(null);
        if (url != null) {
            previewPanel.showCape(url);
        } else {
            previewPanel.clearCape();
        }
    }

    private void previewDefault(DefaultSkin skin) {
        try (InputStream is = SkinPage.class.getResourceAsStream(skin.resourcePath())) {
            if (is == null) {
                setStatus("Erreur : ressource manquante : " + skin.resourcePath());
                return;
            }
            preview(is.readAllBytes(), skin.variant(), skin.name(), null);
        } catch (IOException e) {
            setStatus(UserErrors.describe(e).message());
        }
    }

    private void previewSaved(SavedSkin skin) {
        try {
            preview(library.readBytes(skin), skin.variant(), skin.name(), skin.capeId());
        } catch (SkinException e) {
            setStatus(UserErrors.describe(e).message());
        }
    }

    /**
     * Open a file chooser and show the "Ajouter un skin" view for the chosen
     * PNG, named after its file, with the variant detected from the image.
     */
    private void importSkinFromDisk() {
        if (!(session.currentAccountProperty().get() instanceof MicrosoftAccount)) return;
        FileChooser fc = new FileChooser();
        fc.setTitle("Choisir un skin PNG");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Skin PNG", "*.png"));
        File file = fc.showOpenDialog(getScene() != null ? getScene().getWindow() : null);
        if (file == null) return;
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // The name is the file name minus a trailing ".png"; the match is case-sensitive, so
            // "Steve.PNG" keeps its extension.
            showAddSkinView(bytes, SkinModels.detect(bytes),
                file.getName().replaceFirst("\\.png$", ""));
        } catch (IOException e) {
            setStatus(UserErrors.describe(e).message());
        }
    }

    private void registerSkin(byte[] bytes, String name, String variant, String capeId) {
        if (!(session.currentAccountProperty().get() instanceof MicrosoftAccount)) {
            return;
        }
        try {
            // A library failure stops here, so a skin that was not saved is never previewed.
            library.add(bytes, name, variant, capeId);
        } catch (SkinException e) {
            setStatus(UserErrors.describe(e).message());
            return;
        }
        preview(bytes, variant, name, capeId);
    }

    /**
     * Update the pending preview state after the edit view changes
     * the bytes/variant/capeId. Called via the callback registered in
     * {@link EditOrAddSkinView#editView}.
     */
    private void modifySkin(byte[] bytes, String name, String variant, String capeId) {
        if (!(session.currentAccountProperty().get() instanceof MicrosoftAccount)) {
            return;
        }
        // Null bytes means only the cape was edited; the pending skin is kept as it is.
        if (bytes != null) {
            preview(bytes, variant, name, capeId);
        } else {
            pendingCapeId = capeId;
            showCapePreview(capeId);
            if (cooldown <= 0) {
                setStatus("");
            }
            updateApplyState();
        }
    }

    /**
     * Apply the previewed skin and/or cape to Mojang: upload the skin bytes
     * when the skin changed, then activate or hide the cape to match the
     * pending selection.
     */
    private void applyPending() {
        if (!(session.currentAccountProperty().get() instanceof MicrosoftAccount account)) {
            return;
        }
        // Nothing to upload when no skin is pending; a pending skin identical to the applied one
        // is also no change, so a cape-only edit never re-uploads the skin.
        boolean skinChanged = pendingBytes != null && !Arrays.equals(pendingBytes, appliedBytes);
        boolean capeChanged = !Objects.equals(pendingCapeId, appliedCapeId);
        if (!skinChanged && !capeChanged) {
            return;
        }

        // Snapshot the pending state before going async, because later preview or edit calls on
        // the FX thread can overwrite the fields while the upload runs.
        byte[] bytes = pendingBytes;
        String variant = pendingVariant;
        // A cape-only edit previews no skin and leaves pendingLabel unset: the status names the
        // current skin instead of showing "null".
        String label = Objects.requireNonNullElse(pendingLabel, "actuel");
        String capeId = pendingCapeId;
        String capturedUuid = account.uuid();
        uploading = true;
        previewPanel.getApplyBtn().setDisable(true);
        setStatus("Application de " + label + "…");
        // The skin upload runs before the cape change; if the upload throws, the cape step is
        // skipped and the whole apply counts as failed.
        CompletableFuture.runAsync(() -> {
            if (skinChanged) {
                service.uploadSkinBytes(account.accessToken(), bytes, variant);
            }
            if (capeChanged) {
                if (capeId != null) {
                    service.setActiveCape(account.accessToken(), capeId);
                } else {
                    service.hideCape(account.accessToken());
                }
            }
        }, io).whenComplete((v, err) -> Platform.runLater(() -> {
            // The cooldown is recorded under the captured uuid before the account check below, so
            // a rate limit hit on an account the user has since switched away from is still
            // persisted for it.
            if (err != null) {
                Throwable cause = rootCause(err);
                if (cause instanceof RateLimitException rl) {
                    rememberCooldown(capturedUuid, rl.retryAfterSeconds());
                }
            }
            // If the account changed mid-flight, leave all state alone: onAccountChanged has
            // already reset it for the new account, and writing this result would mix two
            // accounts.
            if (!AccountRevalidation.stillValid(capturedUuid, session.currentUuid())) {
                return;
            }
            uploading = false;
            if (err == null) {
                if (skinChanged) {
                    // Only a skin that was actually uploaded becomes the applied skin; a cape-only
                    // apply keeps the previous appliedBytes.
                    appliedBytes = bytes;
                }
                appliedCapeId = capeId;
                setStatus("Skin " + label + " appliqué");
                updateApplyState();
                // Re-fetch the profile so activeSkin and ownedCapes reflect the server, since the
                // edit view reads them.
                refreshActiveSkin(account);
            } else if (rootCause(err) instanceof RateLimitException) {
                // Unlike other failures, a rate limit leaves the apply button disabled;
                // armCooldown re-enables it when the countdown ends.
                resumeCooldownFor(capturedUuid);
            } else {
                setStatus(UserErrors.describe(err).message());
                updateApplyState();
            }
        }));
    }

    private void refreshActiveSkin(MicrosoftAccount account) {
        /*
         * Follow-up refresh of the account that just under-went the apply. A
         * rate-limit response here must persist under that same captured uuid —
         * not whatever account happens to be current by the time the async
         * result lands, which would file the cooldown under the wrong account
         * after a quick account switch.
         */
        String capturedUuid = account.uuid();
        CompletableFuture.supplyAsync(() -> service.getProfile(account.accessToken()), io)
            .whenComplete((profile, err) -> Platform.runLater(() -> {
                if (err != null) {
                    Throwable cause = rootCause(err);
                    if (cause instanceof RateLimitException rl) {
                        rememberCooldown(capturedUuid, rl.retryAfterSeconds());
                        if (AccountRevalidation.stillValid(capturedUuid, session.currentUuid())) {
                            resumeCooldownFor(capturedUuid);
                        }
                    }
                    return;
                }
                if (!AccountRevalidation.stillValid(capturedUuid, session.currentUuid())) {
                    return;
                }
                // Keeps the previous activeSkin when the refreshed profile has no ACTIVE skin,
                // instead of blanking it.
                activeSkin = profile.skins().stream()
                    .filter(s -> "ACTIVE".equals(s.state()))
                    .findFirst().orElse(activeSkin);
                // A null capes list keeps the previously known capes rather than clearing them.
                if (profile.capes() != null) {
                    ownedCapes = profile.capes();
                }
            }));
    }

    /**
     * Remember Mojang's requested wait window for {@code uuid}. Keyed by the
     * account captured at request time so an in-flight response attributes its
     * cooldown to the right account even if the selection changed meanwhile.
     */
    private void rememberCooldown(String uuid, long seconds) {
        if (uuid == null) {
            return;
        }
        // At least one second, so a zero or negative retry value still blocks briefly; e.g. 0
        // gives now plus 1 s.
        cooldownUntil.put(uuid, Instant.now().plusSeconds(Math.max(seconds, 1)));
        persistCooldowns();
    }

    private void persistCooldowns() {
        // Passes a snapshot so the background save never reads the map while the FX thread mutates
        // it.
        SkinCooldownStore.saveAsync(Map.copyOf(cooldownUntil));
    }

    private boolean isUnderCooldown(String uuid) {
        if (uuid == null) {
            return false;
        }
        Instant until = cooldownUntil.get(uuid);
        return until != null && until.isAfter(Instant.now());
    }

    /**
     * Resume the countdown for {@code uuid} if Mojang is still recorded as
     * throttling that account, deriving the remaining seconds from the persisted
     * expiry instant. An already-expired entry is dropped instead. Only acts for
     * the account the caller captured; never reaches for another account's state.
     */
    private void resumeCooldownFor(String uuid) {
        if (uuid == null) {
            return;
        }
        Instant until = cooldownUntil.get(uuid);
        if (until == null) {
            return;
        }
        // Whole-second difference; e.g. expiry at 100.9 s and now at 40.2 s gives 60 s remaining.
        long remaining = until.getEpochSecond() - Instant.now().getEpochSecond();
        // Expired entries are pruned and the store rewritten, so stale cooldowns do not build up
        // on disk.
        if (remaining <= 0) {
            cooldownUntil.remove(uuid);
            persistCooldowns();
            return;
        }
        armCooldown(uuid, remaining);
    }

    /** Start the seconds countdown for a just-reported rate-limit expiry. */
    private void armCooldown(String uuid, long seconds) {
        // Only one countdown at a time; a new rate limit replaces the running timeline.
        if (cooldownTimeline != null) {
            cooldownTimeline.stop();
        }
        cooldown = Math.max(seconds, 1);
        previewPanel.getApplyBtn().setDisable(true);
        setStatus("Limite Mojang atteinte — réessayez dans " + cooldown + " s");
        cooldownTimeline = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
            cooldown--;
            if (cooldown > 0) {
                setStatus("Limite Mojang atteinte — réessayez dans " + cooldown + " s");
            } else {
                // Removes the entry under the uuid the countdown was armed for, even if the user
                // switched accounts meanwhile.
                cooldownUntil.remove(uuid);
                persistCooldowns();
                setStatus("Vous pouvez réessayer.");
                updateApplyState();
            }
        }));
        // One tick per second for the whole wait, so the last tick lands at zero and runs the
        // expiry branch; e.g. 60 s gives 60 cycles.
        cooldownTimeline.setCycleCount((int) cooldown);
        cooldownTimeline.play();
    }

    private void updateApplyState() {
        boolean skinChanged = pendingBytes != null && !Arrays.equals(pendingBytes, appliedBytes);
        boolean capeChanged = !Objects.equals(pendingCapeId, appliedCapeId);
        // Enabled only when something differs from what was applied, no upload is running, and no
        // cooldown is active.
        previewPanel.getApplyBtn().setDisable(
            (!skinChanged && !capeChanged) || uploading || cooldown > 0);
    }

    private void deleteSaved(String skinId) {
        library.remove(skinId);
    }

    private void setStatus(String message) {
        statusLabel.setText(message);
    }

    private static Throwable rootCause(Throwable t) {
        // Unwraps only one level, enough for the CompletionException that wraps exceptions thrown
        // in the async tasks.
        return t.getCause() != null ? t.getCause() : t;
    }

    @Override
    public void onShow() {
        showApplyView();
    }

    private void showEditSkinView() {
        // Editing starts from the server's active skin, so there is nothing to edit without one.
        if (activeSkin == null) return;
        previewPanel.clear();
        previewPanel.getApplyBtn().setVisible(false);
        previewPanel.getPropertiesBtn().setVisible(false);
        EditOrAddSkinView view = EditOrAddSkinView.editView(session, previewPanel,
            this::modifySkin, this::showApplyView,
            activeSkin.url(), activeSkin.variant(), ownedCapes, appliedCapeId);
        HBox.setHgrow(view, Priority.ALWAYS);
        getChildren().setAll(new HBox(8, previewPanel, view));
    }

    /**
     * Switch to the "Ajouter un skin" view with a freshly imported skin,
     * its proposed name, and detected variant.
     */
    private void showAddSkinView(byte[] bytes, String variant, String name) {
        previewPanel.clear();
        previewPanel.getApplyBtn().setVisible(false);
        previewPanel.getPropertiesBtn().setVisible(false);
        EditOrAddSkinView view = EditOrAddSkinView.addView(session, previewPanel,
            this::registerSkin, this::showApplyView,
            bytes, name, variant, ownedCapes);
        HBox.setHgrow(view, Priority.ALWAYS);
        getChildren().setAll(new HBox(8, previewPanel, view));
    }

    private void showApplyView() {
        if (!(session.currentAccountProperty().get() instanceof MicrosoftAccount)) {
            getChildren().setAll(statusLabel);
            setStatus("Connexion requise (onglet Comptes)");
            return;
        }

        previewPanel.getApplyBtn().setVisible(true);
        previewPanel.getPropertiesBtn().setVisible(true);

        SelectSkinView view = new SelectSkinView(statusLabel,
            library,
            this::importSkinFromDisk,
            this::previewSaved,
            this::deleteSaved,
            this::previewDefault);
        HBox.setHgrow(view, Priority.ALWAYS);
        getChildren().setAll(new HBox(8, previewPanel, view));
        // Returning from another view restores an unapplied skin preview instead of reloading,
        // which would drop it.
        if (pendingBytes != null) {
            previewPanel.showSkinBytes(pendingBytes, pendingVariant, pendingLabel);
            showCapePreview(pendingCapeId);
            updateApplyState();
        } else if (!Objects.equals(pendingCapeId, appliedCapeId) && activeSkin != null) {
            previewPanel.clear();
            previewPanel.showSkin(activeSkin,
                () -> setStatus("Impossible de charger l'aperçu du skin"));
            showCapePreview(pendingCapeId);
            updateApplyState();
        } else {
            // With nothing pending, reload from the server to show the current state.
            loadActiveSkin();
        }
    }
}
