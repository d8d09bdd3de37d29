package com.braralor.myloans;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.braralor.myloans.guis.CustomerListGUI;
import com.braralor.myloans.guis.LoanGUI;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.web.VolleySingleton;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stubserver.StandInServer;

/**
 * Shared test set-up: one stand-in server for the JVM (the app reaches it through the
 * myloans.server setting), fresh app singletons for every test, and waiting for network callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StandInServer server;

    static {
        server = StandInServer.start(0);
        System.setProperty("myloans.server", server.baseUrl());
    }

    @Before
    public void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{PreferencesManager.class, VolleySingleton.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Collector (with the given permissions), route and status as the login and route screens store them. */
    protected static void loggedInAs(int pePrestamo, int peClienteEditar) {
        String collector = "{\"id\":7,\"name\":\"Cobrador Uno\",\"username\":\"cobrador\",\"created\":\"2026-01-01 10:00:00\","
                + "\"modified\":\"2026-01-01 10:00:00\",\"pe_prestamo\":" + pePrestamo + ",\"pe_cliente\":1,\"pe_pago\":1,\"pe_caja\":1,"
                + "\"pe_movimientos\":1,\"pe_ver_saldos\":1,\"pe_cliente_editar\":" + peClienteEditar + ",\"re_log_horario\":0,"
                + "\"status_account\":{\"plan\":0,\"limite\":25,\"status\":0,\"clientes\":0,\"prestamos\":0}}";
        PreferencesManager.initializeInstance(org.robolectric.RuntimeEnvironment.getApplication());
        PreferencesManager.getInstance().getPreferences().edit()
                .putString(PreferencesManager.KEY_USER_JSON, collector)
                .putString(PreferencesManager.KEY_ROUTE_ID, "{\"id\":3,\"name\":\"Ruta Centro\"}")
                .putString(PreferencesManager.KEY_STATUS, PreferencesManager.SYNC_DOWN)
                .commit();
    }

    /** Runs the main looper until the condition holds or 10 s pass; returns the condition. */
    protected static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** Builds and resumes the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Starts LoanGUI, which opens the customer list at once, and picks the row at position. */
    protected static LoanGUI loanWithCustomerPicked(int position) {
        LoanGUI loan = Robolectric.buildActivity(LoanGUI.class).setup().get();
        Intent pickIntent = shadowOf(loan).peekNextStartedActivity();
        CustomerListGUI list = next(loan, CustomerListGUI.class);
        ListView rows = list.findViewById(R.id.lvCustomers);
        shadowOf(Looper.getMainLooper()).idle();
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        org.junit.Assert.assertTrue(list.isFinishing());
        shadowOf(loan).receiveResult(pickIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return loan;
    }
}
