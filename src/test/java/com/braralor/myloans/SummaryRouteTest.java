/*
 * Checks the amounts on the route summary screen. The first test opens the screen from Home's
 * statistics tile and checks every total after one loan, one collection, one expense and a base
 * value. The second test opens the screen directly and checks only today's collected and spent
 * amounts. Those two sums must leave out movements from other days, subtract cancelled collections
 * and ignore cash-base entries. Expected amounts are built with the same formatting helper the
 * labels hold, so each comparison is an exact string match.
 */
package com.braralor.myloans;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.braralor.myloans.db.entities.Movimiento;
import com.braralor.myloans.db.helpers.MovimientoHelper;
import com.braralor.myloans.guis.Home;
import com.braralor.myloans.guis.SummaryRoute;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

/** The statistics tile and the day's totals it shows. */
public class SummaryRouteTest extends MiscTestBase {

    /**
     * Stores a movement for the collector and route currently held in PreferencesManager. Destino
     * is passed both as the movement type and as the prefix of its description, for example "P
     * prueba". These tests use P with entrada for a collection, P with salida for a cancelled
     * collection, G with salida for an expense, and C for a cash base.
     */
    private static void movement(String destino, Date fecha, float entrada, float salida) {
        PreferencesManager p = PreferencesManager.getInstance();
        new MovimientoHelper(context()).agregarMovimiento(new Movimiento(0, destino + " prueba", fecha, entrada, salida,
                p.getIdDebcollector(), p.getIdRouteSelected(), 1, destino));
    }

    private static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds the expected text with Functions.GetFloatValueWithTwoDecimals and a dollar sign, so
     * the assertions follow whatever rounding that helper applies.
     */
    private static String money(float value) {
        return "$" + Functions.GetFloatValueWithTwoDecimals(value);
    }

    @Test
    public void statisticsTileShowsTheRouteTotals() throws Exception {
        loggedIn(0);
        newLoan("Ana", 1000f, 20f);
        movement("P", new Date(), 150f, 0f);
        movement("G", new Date(), 0f, 40f);
        // Set before Home is built, so that 500 is already stored when the summary screen opens.
        PreferencesManager.getInstance().setBaseValue(500f);

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.cvEstadisticas).performClick();
        SummaryRoute summary = next(home, SummaryRoute.class);

        assertEquals("Ruta principal", shown(summary, R.id.txtResumenRuta));
        assertEquals(money(1000f), shown(summary, R.id.txtTotalPrestado));
        // A loan of 1000 at 20 gives 200 of interest, so 1000 + 200 = 1200 is due in total.
        assertEquals(money(200f), shown(summary, R.id.txtTotalIntereses));
        assertEquals(money(1200f), shown(summary, R.id.txtTotalPorCobrar));
        // The loan was made today, so it also counts as lent today.
        assertEquals(money(1000f), shown(summary, R.id.txtPrestadoHoy));
        // Collected today holds only the 150; the 40 expense appears under txtGastosHoy instead.
        assertEquals(money(150f), shown(summary, R.id.txtCobradoHoy));
        assertEquals(money(40f), shown(summary, R.id.txtGastosHoy));
        assertEquals(money(500f), shown(summary, R.id.txtBase));
    }

    @Test
    public void todaysTotalsLeaveOutOtherDaysAndSubtractCancelledCollections() throws Exception {
        loggedIn(0);
        // One day earlier in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), so the movements
        // dated with it fall outside today's totals.
        Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
        movement("P", new Date(), 150f, 0f);
        movement("P", new Date(), 0f, 50f);      // a collection cancelled today
        movement("P", yesterday, 70f, 0f);
        movement("G", yesterday, 0f, 40f);
        movement("G", new Date(), 0f, 10f);
        movement("C", new Date(), 300f, 0f);     // a cash base is neither collected nor spent

        SummaryRoute summary = Robolectric.buildActivity(SummaryRoute.class).setup().get();

        // Today's collections are 150 minus the 50 cancelled, which gives 100; yesterday's 70 and
        // the 300 cash base are left out.
        assertEquals(money(100f), shown(summary, R.id.txtCobradoHoy));
        // Only today's 10 counts; yesterday's 40 is left out.
        assertEquals(money(10f), shown(summary, R.id.txtGastosHoy));
    }
}
