package lgf.launcher.ui.pages.home;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lgf.launcher.core.auth.MicrosoftAccount;

/**
 * Logique pure du menu déroulant des comptes — aucune dépendance JavaFX. Sépare le « quoi afficher »
 * du « comment le peindre » : {@link lgf.launcher.ui.pages.home.components.AccountDropdown}
 * appelle {@link #entries} puis match sur le type sealed pour construire les nœuds.
 */
public final class AccountMenu {

    private AccountMenu() {}

    /** Une ligne du menu déroulant — soit un compte (éventuellement actif), soit l'entrée « Gérer ». */
    public sealed interface Entry {
        /** {@code active} : ce compte est déjà le compte actif ({@code currentUuid}). */
        record AccountEntry(MicrosoftAccount account, boolean active) implements Entry {}

        record ManageEntry() implements Entry {}
    }

    /**
     * Construit la liste ordonnée des lignes du menu : un {@link Entry.AccountEntry} par compte (dans l'ordre de
     * {@code accounts}, jamais réordonné ici), puis un seul {@link Entry.ManageEntry} final.
     *
     * @param accounts    comptes enregistrés
     * @param currentUuid UUID du compte actif courant, ou {@code null} si aucun (aucune ligne n'est alors marquée
     *                    {@link Entry.AccountEntry#active() active})
     */
    public static List<Entry> entries(List<MicrosoftAccount> accounts, String currentUuid) {
        // Sized for every account plus the trailing manage entry, e.g. 3 accounts give 4 rows.
        List<Entry> result = new ArrayList<>(accounts.size() + 1);
        for (MicrosoftAccount account : accounts) {
            // The explicit null check means an account whose UUID is null is never marked active
            // when there is no current account.
            boolean active = currentUuid != null && Objects.equals(account.uuid(), currentUuid);
            result.add(new Entry.AccountEntry(account, active));
        }
        // Always added, so an empty account list still yields one row.
        result.add(new Entry.ManageEntry());
        return result;
    }
}
