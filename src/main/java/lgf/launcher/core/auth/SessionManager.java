/*
 * The accounts and the current choice, saved in accounts.json under AppPaths.root(). The
 * observable state (accounts, current account, last error, bootstrapping) only changes on the
 * JavaFX thread; network work runs on virtual threads. addAccount turns a Microsoft token into a
 * game account through Xbox Live, XSTS, the game services' login and the profile; an account
 * whose game token has expired is renewed the same way from its refresh token when it is selected
 * or restored at start.
 */
package lgf.launcher.core.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lgf.launcher.core.UserErrors;
import lgf.launcher.core.auth.dto.MicrosoftTokenResponse;
import lgf.launcher.core.io.CorruptFileBackup;
import lgf.launcher.core.io.JsonFiles;
import lgf.launcher.core.launch.Account;
import lgf.shell.fs.AppPaths;

/** Session du launcher : comptes Microsoft connus et compte actif. */
public final class SessionManager {

    private static final String XBL = "https://user.auth.xboxlive.com/user/authenticate";
    private static final String XSTS = "https://xsts.auth.xboxlive.com/xsts/authorize";
    private static final String LOGIN = "https://api.minecraftservices.com/authentication/login_with_xbox";
    private static final String PROFILE = "https://api.minecraftservices.com/minecraft/profile";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final ExecutorService IO = Executors.newVirtualThreadPerTaskExecutor();

    /** Contenu de {@code accounts.json}. */
    private record Stored(String current, List<MicrosoftAccount> accounts) {}

    private static final class Holder {
        private static final SessionManager INSTANCE = new SessionManager(AppPaths.root().resolve("accounts.json"));
    }

    /** Session partagée du processus. */
    public static SessionManager get() {
        return Holder.INSTANCE;
    }

    private final Path file;
    private final ObservableList<MicrosoftAccount> accounts = FXCollections.observableArrayList();
    private final ReadOnlyObjectWrapper<Account> current = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyStringWrapper lastError = new ReadOnlyStringWrapper();
    private final ReadOnlyBooleanWrapper bootstrapping = new ReadOnlyBooleanWrapper();

    SessionManager(Path file) {
        this.file = file;
    }

    /**
     * Recharge les comptes enregistrés sans bloquer l'appelant. {@link #bootstrappingProperty()}
     * passe à vrai tout de suite et revient à faux (thread UI) à la fin, même en cas d'échec.
     */
    public void bootstrap() {
        bootstrapping.set(true);
        CompletableFuture.supplyAsync(this::load, IO).whenComplete((stored, err) -> Platform.runLater(() -> {
            if (stored != null) {
                accounts.setAll(stored.accounts());
                current.set(find(stored.current()));
            }
            if (err != null) lastError.set(UserErrors.describe(err).message());
            bootstrapping.set(false);
            // Un jeton de jeu expiré est renouvelé en arrière-plan ; l'échec reste affiché.
            if (current.get() instanceof MicrosoftAccount account && expired(account)) {
                selectAccount(account.uuid()).exceptionally(e -> {
                    Platform.runLater(() -> lastError.set(UserErrors.describe(e).message()));
                    return null;
                });
            }
        }));
    }

    public ReadOnlyBooleanProperty bootstrappingProperty() {
        return bootstrapping.getReadOnlyProperty();
    }

    /** Comptes connus, modifiés sur le thread UI. */
    public ObservableList<MicrosoftAccount> accounts() {
        return accounts;
    }

    public ReadOnlyObjectProperty<Account> currentAccountProperty() {
        return current.getReadOnlyProperty();
    }

    /** UUID du compte actif, {@code null} sans compte. */
    public String currentUuid() {
        Account account = current.get();
        return account != null ? account.uuid() : null;
    }

    /** Dernière erreur de session, en texte pour l'utilisateur. */
    public ReadOnlyStringProperty lastErrorProperty() {
        return lastError.getReadOnlyProperty();
    }

    /** Transforme un jeton Microsoft en compte de jeu, l'enregistre et le rend actif. */
    public CompletableFuture<MicrosoftAccount> addAccount(MicrosoftTokenResponse token) {
        return CompletableFuture.supplyAsync(() -> signIn(token), IO).thenCompose(this::makeCurrent);
    }

    /** Rend actif un compte connu, après renouvellement de son jeton s'il a expiré. */
    public CompletableFuture<MicrosoftAccount> selectAccount(String uuid) {
        return onFx(() -> accounts.stream().filter(a -> a.uuid().equals(uuid)).findFirst()
                        .orElseThrow(() -> new AuthException("Ce compte n'est plus enregistré.")))
                .thenApplyAsync(a -> expired(a) ? signIn(DeviceCodeFlow.refresh(a.refreshToken())) : a, IO)
                .thenCompose(this::makeCurrent);
    }

    /** Oublie un compte ; s'il était actif, le premier compte restant le remplace. */
    public CompletableFuture<Void> removeAccount(String uuid) {
        return onFx(() -> {
            accounts.removeIf(a -> a.uuid().equals(uuid));
            if (uuid.equals(currentUuid())) current.set(accounts.isEmpty() ? null : accounts.getFirst());
            save();
            return null;
        });
    }

    private CompletableFuture<MicrosoftAccount> makeCurrent(MicrosoftAccount account) {
        return onFx(() -> {
            int index = accounts.indexOf(find(account.uuid()));
            if (index >= 0) accounts.set(index, account); else accounts.add(account);
            current.set(account);
            save();
            return account;
        });
    }

    private MicrosoftAccount find(String uuid) {
        return accounts.stream().filter(a -> a.uuid().equals(uuid)).findFirst().orElse(null);
    }

    private static boolean expired(MicrosoftAccount account) {
        return account.expiresAt() <= Instant.now().getEpochSecond() + 60;
    }

    private Stored load() {
        if (!Files.isRegularFile(file)) return new Stored(null, List.of());
        try {
            Stored stored = GSON.fromJson(Files.readString(file), Stored.class);
            return stored != null && stored.accounts() != null ? stored : new Stored(null, List.of());
        } catch (IOException | RuntimeException e) {
            CorruptFileBackup.backup(file);
            throw new AuthException("Comptes enregistrés illisibles — reconnectez-vous.", e);
        }
    }

    private void save() {
        try {
            JsonFiles.writeAtomic(file, GSON.toJson(new Stored(currentUuid(), List.copyOf(accounts))));
        } catch (IOException e) {
            lastError.set(UserErrors.describe(e).message());
        }
    }

    private static <T> CompletableFuture<T> onFx(Supplier<T> action) {
        var done = new CompletableFuture<T>();
        Platform.runLater(() -> {
            try {
                done.complete(action.get());
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        return done;
    }

    /** Xbox Live, XSTS, connexion aux services de jeu puis profil (bloquant). */
    private static MicrosoftAccount signIn(MicrosoftTokenResponse token) {
        var xbl = AuthHttp.send(AuthHttp.postJson(XBL, Map.of(
                "Properties", Map.of("AuthMethod", "RPS", "SiteName", "user.auth.xboxlive.com",
                        "RpsTicket", "d=" + token.accessToken()),
                "RelyingParty", "http://auth.xboxlive.com", "TokenType", "JWT")));
        if (xbl.status() != 200) {
            throw new AuthException("Xbox Live a refusé la connexion (HTTP " + xbl.status() + ").");
        }
        var xsts = AuthHttp.send(AuthHttp.postJson(XSTS, Map.of(
                "Properties", Map.of("SandboxId", "RETAIL", "UserTokens", List.of(xbl.string("Token"))),
                "RelyingParty", "rp://api.minecraftservices.com/", "TokenType", "JWT")));
        if (xsts.status() != 200) {
            throw new AuthException(switch (String.valueOf(xsts.string("XErr"))) {
                case "2148916233" -> "Ce compte Microsoft n'a pas de profil Xbox — créez-le sur xbox.com, puis réessayez.";
                case "2148916235" -> "Xbox Live n'est pas disponible dans votre pays.";
                case "2148916238" -> "Compte mineur : un adulte doit l'ajouter à une famille Microsoft, puis réessayez.";
                default -> "Xbox Live a refusé l'autorisation (HTTP " + xsts.status() + ").";
            });
        }
        String userHash = xsts.body().getAsJsonObject("DisplayClaims").getAsJsonArray("xui")
                .get(0).getAsJsonObject().get("uhs").getAsString();
        var login = AuthHttp.send(AuthHttp.postJson(LOGIN,
                Map.of("identityToken", "XBL3.0 x=" + userHash + ";" + xsts.string("Token"))));
        if (login.status() != 200) {
            throw new AuthException("Mojang a refusé la connexion (HTTP " + login.status() + ").");
        }
        String gameToken = login.string("access_token");
        var profile = AuthHttp.send(AuthHttp.request(PROFILE).header("Authorization", "Bearer " + gameToken));
        if (profile.status() == 404) {
            throw new AuthException("Ce compte n'a pas de profil de jeu — créez-le sur le site de Mojang, puis réessayez.");
        }
        if (profile.status() != 200) {
            throw new AuthException("Profil Mojang illisible (HTTP " + profile.status() + ").");
        }
        return new MicrosoftAccount(profile.string("id"), profile.string("name"), gameToken,
                token.refreshToken(), Instant.now().getEpochSecond() + login.body().get("expires_in").getAsLong());
    }
}
