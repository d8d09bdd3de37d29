/*
 * Drives Home's menu to set a cash base and checks that it lands both in the preferences and as
 * the only movement listed by MovimientoViewList. A second test seeds two movements directly and
 * checks that the movement list and the expense list each keep only one of them. Each test first
 * logs a fresh collector in through MiscTestBase, so every screen has a collector and a route to
 * read.
 */
package com.braralor.myloans;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.braralor.myloans.db.entities.Movimiento;
import com.braralor.myloans.db.helpers.MovimientoHelper;
import com.braralor.myloans.guis.GastosList;
import com.braralor.myloans.guis.Home;
import com.braralor.myloans.guis.MovimientoViewList;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** Changing the cash base and the cash movements list. */
public class MovimientoViewListTest extends MiscTestBase {

    @Test
    public void newCashBaseIsRecordedAndListedAsTodaysMovement() throws Exception {
        // Zero is passed as re_log_horario.
        loggedIn(0);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.main_change_base);
        // The dialog opened by the menu item is the most recent one Robolectric recorded.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText("500");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted to the main looper, so the base is stored
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500f, PreferencesManager.getInstance().getBaseValue(), 0.001f);

        shadowOf(home).clickMenuItem(R.id.main_movimiento);
        MovimientoViewList screen = next(home, MovimientoViewList.class);
        ListView list = screen.findViewById(R.id.lvMovimientos);
        // The collector is new, so the opening-of-cash entry is the only movement and the count is
        // exactly 1.
        assertEquals(1, list.getAdapter().getCount());
        Movimiento base = (Movimiento) list.getAdapter().getItem(0);
        // The description joins the fixed prefix with the first and last name sent at
        // registration.
        assertEquals("INICIO DE CAJA - Ana Cobradora", base.getDescripcion());
        assertEquals("C", base.getDestino());
        // The expected header is built with the app's own Functions formatter, so it does not
        // hard-code the two-decimal rendering.
        assertEquals("$" + Functions.GetFloatValueWithTwoDecimals(500f),
                ((TextView) screen.findViewById(R.id.txtBaseCaja)).getText().toString());
    }

    @Test
    public void movementListKeepsTodayOnlyAndExpenseListKeepsExpensesOnly() throws Exception {
        loggedIn(0);
        PreferencesManager p = PreferencesManager.getInstance();
        MovimientoHelper helper = new MovimientoHelper(context());
        Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
        // A movement dated now with destination P; it should be the movement list's only row.
        helper.agregarMovimiento(new Movimiento(0, "PAGO", new Date(), 80f, 0f, p.getIdDebcollector(), p.getIdRouteSelected(), 1, "P"));
        // A movement dated one day back with destination G; it should be left out of today's list
        // but be the expense list's only row.
        helper.agregarMovimiento(new Movimiento(0, "GASTO - Combustible", yesterday, 0f, 20f, p.getIdDebcollector(), p.getIdRouteSelected(), 1, "G"));

        MovimientoViewList movements = Robolectric.buildActivity(MovimientoViewList.class).setup().get();
        ListView today = movements.findViewById(R.id.lvMovimientos);
        assertEquals(1, today.getAdapter().getCount());
        assertEquals("PAGO", ((Movimiento) today.getAdapter().getItem(0)).getDescripcion());

        // The expense list still shows yesterday's G entry, so it filters by destination rather
        // than by today's date.
        GastosList expenses = Robolectric.buildActivity(GastosList.class).setup().get();
        ListView gastos = expenses.findViewById(R.id.lvGastos);
        assertEquals(1, gastos.getAdapter().getCount());
        assertEquals("GASTO - Combustible", ((Movimiento) gastos.getAdapter().getItem(0)).getDescripcion());
    }
}
