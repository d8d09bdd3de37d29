/*
 * Robolectric tests for the work journal screen that Home opens. One test walks a full check in
 * and check out and checks the stored times and the button states. The other stores journals dated
 * on earlier days and checks that the screen treats them as not started. Stored journals are read
 * back through the PreferencesManager singleton.
 */
package com.braralor.myloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.braralor.myloans.guis.ActivityJournalSwitch;
import com.braralor.myloans.guis.Home;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.Date;

/** The work journal asked for on start, check in and check out. */
public class ActivityJournalSwitchTest extends MiscTestBase {

    /**
     * Text of the journal state label, which the tests compare against the screen's own string
     * resources.
     */
    private static String state(ActivityJournalSwitch screen) {
        return ((TextView) screen.findViewById(R.id.txtEstadoJornada)).getText().toString();
    }

    @Test
    public void homeAsksForTheJournalThenCheckInAndOutAreStored() throws Exception {
        loggedIn(1);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ActivityJournalSwitch screen = next(home, ActivityJournalSwitch.class);
        assertEquals(screen.getString(R.string.str_misc_jornada_fuera), state(screen));
        assertFalse(screen.findViewById(R.id.btnFinalizarJornada).isEnabled());

        screen.findViewById(R.id.btnIniciarJornada).performClick();
        // The label is polled with waitFor rather than read once, since it may change only after
        // the click's work completes.
        assertTrue(waitFor(() -> screen.getString(R.string.str_misc_jornada_activa).equals(state(screen))));
        assertNotNull(PreferencesManager.getInstance().getJornada().getHora_ingreso());
        // Once checked in, starting again is disabled.
        assertFalse(screen.findViewById(R.id.btnIniciarJornada).isEnabled());

        screen.findViewById(R.id.btnFinalizarJornada).performClick();
        assertTrue(waitFor(() -> screen.getString(R.string.str_misc_jornada_finalizada).equals(state(screen))));
        assertNotNull(PreferencesManager.getInstance().getJornada().getHora_salida());

        // With today's journal stored, the next start goes straight to Home.
        Home again = Robolectric.buildActivity(Home.class).setup().get();
        Intent started = shadowOf(again).getNextStartedActivity();
        // Passes when Home started nothing or started some other screen; started.getComponent() is
        // dereferenced only when an intent was recorded.
        assertTrue(started == null || !ActivityJournalSwitch.class.getName().equals(started.getComponent().getClassName()));
    }

    @Test
    public void journalOfAnotherDayCountsAsOutOfJournal() throws Exception {
        loggedIn(1);
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // Yesterday, and this very day of last year.
        for (Date day : new Date[]{new Date(System.currentTimeMillis() - 86400000L), lastYear.getTime()}) {
            PreferencesManager.getInstance().getPreferences().edit().putString(PreferencesManager.KEY_USER_JORNADA,
                    "{\"id\":1,\"fecha\":\"" + Functions.GetDate(day, "yyyy-MM-dd") + "\",\"hora_ingreso\":\"08:00:00\",\"hora_salida\":\"17:00:00\"}").commit();

            Home home = Robolectric.buildActivity(Home.class).setup().get();
            ActivityJournalSwitch screen = next(home, ActivityJournalSwitch.class);

            assertEquals(screen.getString(R.string.str_misc_jornada_fuera), state(screen));
            assertTrue(screen.findViewById(R.id.btnIniciarJornada).isEnabled());
            assertFalse(screen.findViewById(R.id.btnFinalizarJornada).isEnabled());
        }
    }
}
