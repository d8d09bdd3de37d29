/*
 * Drives the expense flow from the home menu to the expenses list and then to the add form. An
 * expense saved there shows up in the list after it resumes and can be read back through the
 * ContractParaGastos content provider. A second test uses the same provider directly: it reads one
 * customer by its item URI, checks the single-row MIME type, and checks that deleting expenses
 * notifies a registered observer. viewWithText finds buttons by their label where the form gives
 * them no id the test uses.
 */
package com.braralor.myloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braralor.myloans.db.KoalaDataBase;
import com.braralor.myloans.db.entities.Movimiento;
import com.braralor.myloans.guis.GastosAddActivity;
import com.braralor.myloans.guis.GastosList;
import com.braralor.myloans.guis.Home;
import com.braralor.myloans.providers.ContractParaGastos;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The expenses list and adding an expense from it. */
public class GastosListTest extends MiscTestBase {

    /**
     * Depth-first search of the view tree that returns the first TextView, buttons included, whose
     * text equals the given label, or null if none matches.
     */
    private static View viewWithText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void expenseAddedFromTheListIsShownWhenTheListComesBack() throws Exception {
        loggedIn(0);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The expenses menu item starts GastosList, which the controller then builds from the
        // started intent and which is empty at first.
        shadowOf(home).clickMenuItem(R.id.main_gastos);
        ActivityController<GastosList> controller =
                Robolectric.buildActivity(GastosList.class, shadowOf(home).getNextStartedActivity()).setup();
        GastosList listScreen = controller.get();
        ListView list = listScreen.findViewById(R.id.lvGastos);
        assertEquals(0, list.getAdapter().getCount());

        listScreen.findViewById(R.id.btnNuevoGasto).performClick();
        GastosAddActivity add = next(listScreen, GastosAddActivity.class);
        // An empty amount is refused before anything is stored.
        ((Button) viewWithText(add.getWindow().getDecorView(), "Guardar gasto")).performClick();
        // An empty amount is refused: the error is set on the amount field and the form stays
        // open.
        assertEquals(add.getString(R.string.str_btn_es_requerido), ((EditText) add.findViewById(R.id.monto)).getError().toString());
        assertFalse(add.isFinishing());
        ((EditText) add.findViewById(R.id.monto)).setText("45.5");
        add.onDateSet(null, 2026, 2, 5); // 5 March 2026 picked in DateDialog (months count from 0)
        assertEquals("2026-03-05", ((TextView) add.findViewById(R.id.fecha)).getText().toString());
        ((Button) viewWithText(add.getWindow().getDecorView(), "Guardar gasto")).performClick();
        assertTrue(add.isFinishing());

        // Pausing and resuming the list makes it show the new expense as a Movimiento with the
        // saved amount as its salida.
        controller.pause().resume(); // back on the list
        assertEquals(1, list.getAdapter().getCount());
        Movimiento gasto = (Movimiento) list.getAdapter().getItem(0);
        assertEquals("GASTO - Transporte", gasto.getDescripcion());
        assertEquals(45.5f, gasto.getSalida(), 0.001f);
        // The provider row keeps the picked date in yyyy-MM-dd form and the amount as typed.
        try (Cursor c = context().getContentResolver().query(ContractParaGastos.CONTENT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("2026-03-05", c.getString(c.getColumnIndexOrThrow("fecha")));
            assertEquals(45.5, c.getDouble(c.getColumnIndexOrThrow("monto")), 0.001);
        }
    }

    @Test
    public void providerReadsOneCustomerByItsUriAndTellsObserversOfDeletedExpenses() throws Exception {
        ContentResolver resolver = context().getContentResolver();
        // The customer row is written with raw SQL, so the provider is read without going through
        // any screen.
        new KoalaDataBase(context()).ExecuteNonQuery("INSERT INTO Customers (id_customer, name, status) VALUES (5, 'Luis Gil', 1)");
        try (Cursor c = resolver.query(ContractParaGastos.Customers.crearUriCustomer("5"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Luis Gil", c.getString(c.getColumnIndexOrThrow("name")));
        }
        // An id from the contract's own generator makes a single-row URI too.
        assertEquals("vnd.android.cursor.item/vnd.myloans.Customers",
                resolver.getType(ContractParaGastos.Customers.crearUriCustomer(ContractParaGastos.Customers.generarIdCustomer())));

        ContentValues gasto = new ContentValues();
        gasto.put("monto", 12.5);
        resolver.insert(ContractParaGastos.CONTENT_URI, gasto);
        // The observer is registered after the insert, so only the delete can set the flag. A null
        // Handler makes onChange run on the notifying thread, so no looper has to run.
        boolean[] told = {false};
        resolver.registerContentObserver(ContractParaGastos.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) { told[0] = true; }
        });
        // The one inserted expense is the only row, so a delete with no selection removes exactly
        // one.
        assertEquals(1, resolver.delete(ContractParaGastos.CONTENT_URI, null, null));
        assertTrue(told[0]);
    }
}
