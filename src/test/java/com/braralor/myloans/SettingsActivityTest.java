/*
 * Opens SettingsActivity under Robolectric and checks that every key the app reads has a
 * preference on the screen. It also checks that the defaults read back through PreferencesManager
 * hold the expected values, then changes values through the preference dialogs. fragment() finds
 * the PreferenceFragment placed in android.R.id.content. type() finds the preference's row in the
 * fragment's list, clicks it, fills the dialog that opens and confirms it. It idles the main
 * looper before and after, so the list is populated and the stored value has been written before
 * anything is read.
 */
package com.braralor.myloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.braralor.myloans.guis.Home;
import com.braralor.myloans.guis.LoanGUI;
import com.braralor.myloans.preferences.PreferencesManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The settings screen writes the keys the app reads. */
public class SettingsActivityTest extends MiscTestBase {

    /**
     * Keys are matched exactly as written. A key renamed on the settings screen would make the
     * first test's assertNotNull fail for that key.
     */
    private static final String[] KEYS = {"same_day_payment", "dayOfWeek", "firtsFortnigths", "secondFortnigths",
            "dayOfMonth", "pref_dias_al_mes", "pref_dias_quincenas", SettingsActivity.LoanPreferenceFragment.PREF_KEY_WEEKDAYS,
            "pref_simbol_currency", "default_interesting", "interesting_customizable", "loan_type", "loan_type_changed",
            "aplicacion_interes", "aplicacion_interes_changed", "pref_primer_pago_automatico", "pref_redondeo_automatico",
            "KEY_MORA_ACTIVA", "KEY_MORA_DIAS_GRACIA", "KEY_MORA_TASA_INTERES", "pref_printer_is_enabled",
            "pref_company_name", "pref_company_address", "pref_company_tlf", "pref_text_print_contra",
            "pref_text_description_contract", "pref_text_final_ticket"};

    private static PreferenceFragment fragment(SettingsActivity screen) {
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference in the list, types the value in its dialog and presses OK. */
    private static void type(PreferenceFragment f, String key, String value) {
        // Idling first lets the fragment's list get its adapter and rows before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        EditTextPreference pref = (EditTextPreference) f.findPreference(key);
        ListView list = f.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are compared by identity with the preference object. If no row matches, nothing
            // is clicked and getLatestDialog can return an earlier dialog or null.
            if (adapter.getItem(i) == pref) list.performItemClick(null, i, adapter.getItemId(i));
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text goes into the dialog's EditText, because only pressing OK copies it into the
        // stored preference.
        pref.getEditText().setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second idle lets the value be stored, or a refusal toast shown, before the caller
        // reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsTileShowsEveryKeyWithTheReadersDefaultsAndStoresChanges() throws Exception {
        loggedIn(0);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.cvConfiguracion).performClick();
        SettingsActivity screen = next(home, SettingsActivity.class);
        PreferenceFragment f = fragment(screen);
        for (String key : KEYS) assertNotNull(key, f.findPreference(key));

        SharedPreferences prefs = PreferencesManager.getInstance().getPreferences();
        LoanGUI.DayPayments days = PreferencesManager.getInstance().getDayPaymentsSettins();
        // These defaults are read through PreferencesManager, the same reader the app uses, not
        // taken from the screen.
        assertEquals(6, days.getDayOfWeek());
        assertEquals(10, days.getDayFirstFortnight());
        assertEquals(25, days.getDaySecondFortnight());
        assertEquals(30, days.getDayOfMonth());
        assertEquals(30, days.getDiasAlMes());
        assertEquals(15, days.getDiasQuincenales());
        // The weekdays default is a string set holding just "1".
        assertEquals(Collections.singleton("1"), prefs.getStringSet(SettingsActivity.LoanPreferenceFragment.PREF_KEY_WEEKDAYS, null));
        assertEquals("20", prefs.getString("default_interesting", null));
        assertEquals("0", prefs.getString("loan_type", null));

        type(f, "default_interesting", "15");
        assertEquals("15", prefs.getString("default_interesting", null));
        type(f, "dayOfMonth", "5");
        // The stored string "5" is read back as the integer day of month through
        // getDayPaymentsSettins.
        assertEquals(5, PreferencesManager.getInstance().getDayPaymentsSettins().getDayOfMonth());
    }

    @Test
    public void aPaymentDayThatIsNotANumberIsRefused() throws Exception {
        loggedIn(0);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // An empty entry is not a number, so the screen shows the invalid-number toast and leaves
        // the first-fortnight day at its default of 10.
        type(fragment(screen), "firtsFortnigths", "");

        assertEquals(screen.getString(R.string.str_misc_pref_numero_invalido), String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, PreferencesManager.getInstance().getDayPaymentsSettins().getDayFirstFortnight());
    }
}
