/*
 * Signs in two accounts and shows AccountPage. Both cards must be listed, with the account signed
 * in last marked active. The select button on the first card must make it active. Deleting the
 * other card must remove it and leave the first active.
 */
package lgf.launcher.ui.pages.account;

import static lgf.launcher.ui.Ui.click;
import static lgf.launcher.ui.Ui.fx;
import static lgf.launcher.ui.Ui.holding;
import static lgf.launcher.ui.Ui.run;
import static lgf.launcher.ui.Ui.show;
import static lgf.launcher.ui.Ui.signIn;
import static lgf.launcher.ui.Ui.texts;
import static lgf.launcher.ui.Ui.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.Node;

import org.junit.jupiter.api.Test;

class AccountPageTest {

    @Test
    void listsSelectsAndRemovesAccounts() throws Exception {
        signIn("Comptes_A");
        signIn("Comptes_B");
        AccountPage page = fx(() -> show(new AccountPage()));
        assertTrue(fx(() -> texts(page, "account-name")).containsAll(List.of("Comptes_A", "Comptes_B")));
        assertEquals(List.of("Comptes_B"), fx(() -> active(page)));

        // The outer holding finds the card by its name label and the inner one finds the button
        // inside that card, so the click reaches the right account.
        run(() -> click(holding(holding(page, "account-card", "Comptes_A"), "secondary-button", "Sélectionner")));
        until("Comptes_A active", () -> active(page).equals(List.of("Comptes_A")));

        run(() -> click(holding(holding(page, "account-card", "Comptes_B"), "danger-button", "Supprimer")));
        // Removal is awaited because the card list updates asynchronously.
        until("Comptes_B removed", () -> !texts(page, "account-name").contains("Comptes_B"));
        assertEquals(List.of("Comptes_A"), fx(() -> active(page)));
    }

    /** Names on the cards marked active. */
    private static List<String> active(Node page) {
        // The compound selector matches only cards that carry both the account-card and active
        // style classes.
        return page.lookupAll(".account-card.active").stream().flatMap(c -> texts(c, "account-name").stream()).toList();
    }
}
