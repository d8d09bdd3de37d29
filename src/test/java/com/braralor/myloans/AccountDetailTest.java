/*
 * Robolectric test that logs a collector in, opens Home, and reaches the My Account and About
 * screens through Home's options menu. It compares their text views against fixed expected strings
 * and the collector's username.
 */
package com.braralor.myloans;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.braralor.myloans.guis.AboutGUI;
import com.braralor.myloans.guis.AccountDetail;
import com.braralor.myloans.guis.Home;
import com.braralor.myloans.web.JsonEntities.JsonDebCollector;

import org.junit.Test;
import org.robolectric.Robolectric;

/** My account and about, from the Home menu. */
public class AccountDetailTest extends MiscTestBase {

    /**
     * Reads a TextView's current text by id; a missing id gives a NullPointerException, and a view
     * of another type fails the cast.
     */
    private static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void menuShowsTheStoredAccountAndTheAppVersion() throws Exception {
        JsonDebCollector collector = loggedIn(0);
        Home home = Robolectric.buildActivity(Home.class).setup().get();

        shadowOf(home).clickMenuItem(R.id.main_my_account);
        AccountDetail account = next(home, AccountDetail.class);
        assertEquals("Ana Cobradora", shown(account, R.id.txtCuentaNombre));
        assertEquals(collector.getUsername(), shown(account, R.id.txtCuentaUsuario));
        assertEquals("Gratis", shown(account, R.id.txtCuentaPlan));
        assertEquals("Activa", shown(account, R.id.txtCuentaEstado));
        assertEquals("25", shown(account, R.id.txtCuentaLimite));
        assertEquals("Ruta principal", shown(account, R.id.txtCuentaRuta));

        // The menu is clicked on home again, not on the account screen, so both screens are opened
        // from the same Home instance.
        shadowOf(home).clickMenuItem(R.id.main_about);
        AboutGUI about = next(home, AboutGUI.class);
        assertEquals("Mis Préstamos", shown(about, R.id.txtAppName));
        assertEquals("Versión 1.0", shown(about, R.id.txtAppVersion));
    }
}
