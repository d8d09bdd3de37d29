/*
 * Robolectric tests that drive the customer and loan screens against the app's local database.
 * Each test starts logged in with both permissions, seeds customers and loans through the database
 * helpers, then taps views and checks both what the screens show and what ended up in the tables.
 * The customer and loan helpers write rows directly, count reads one number with raw SQL, and
 * names and tapRow idle the main looper first so adapters filled by posted work are current.
 * Screens are chained through next, which builds the activity the previous one started, and picked
 * results travel back with receiveResult.
 */
package com.braralor.myloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.braralor.myloans.adapters.CustomerAdapter;
import com.braralor.myloans.db.KoalaDataBase;
import com.braralor.myloans.db.entities.Customers;
import com.braralor.myloans.db.entities.Loan;
import com.braralor.myloans.db.entities.Payments;
import com.braralor.myloans.db.helpers.CustomersHelper;
import com.braralor.myloans.db.helpers.LoanHelper;
import com.braralor.myloans.db.helpers.PaymentHelper;
import com.braralor.myloans.guis.CustomerGUI;
import com.braralor.myloans.guis.CustomerListGUI;
import com.braralor.myloans.guis.Home;
import com.braralor.myloans.guis.LoanGUI;
import com.braralor.myloans.guis.LoanViewGUI;
import com.braralor.myloans.guis.main;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.HtmlTextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Customer list and search, customer form, new loan, the three loan lists.
 */
public class CustomersLoansTest extends AppTestBase {

    /**
     * Rebuilt before every test on the application context, after the login preferences have been
     * written.
     */
    private Context context;
    private CustomersHelper customers;
    private LoanHelper loans;
    private PaymentHelper payments;

    /**
     * JUnit runs the base class's singleton reset before this method, so loggedInAs initializes a
     * new preferences instance before the helpers below are made.
     */
    @Before
    public void loggedIn() {
        context = RuntimeEnvironment.getApplication();
        loggedInAs(1, 1);
        customers = new CustomersHelper(context);
        loans = new LoanHelper(context);
        payments = new PaymentHelper(context);
    }

    // ------------------------------------------------------------------ data

    private int customer(String name, String numero, String address) {
        // The id text is "ID-" plus the name length, so "Bruno Díaz" (10 characters) gets "ID-10".
        // Route 3 is the route loggedInAs stores, and the value Insert returns is used as the
        // customer id.
        Customers c = new Customers(0, name, "ID-" + name.length());
        c.setNumero(numero);
        c.setAddress(address);
        c.setTlf("555");
        c.setRouteID(3);
        c.setCreated(new Date());
        c.setLastUpdated(1);
        c.setLatitud(0d);
        c.setLongitud(0d);
        return customers.Insert(c);
    }

    /** A loan of 100 whose installments fall on the given days from today (0 today, -1 yesterday). */
    private int loan(int idCustomer, int... days) {
        // The total due is 120, split evenly over the given days, which matches 100 at 20 percent
        // interest. Two days give installments of 60 each. The loan row is inserted first because
        // each installment needs its id.
        Loan l = new Loan();
        l.setId_customer(idCustomer);
        l.setCustomer_name(customers.SelectById(idCustomer).getName());
        l.setDate_sale(new Date());
        l.setDue_date(new Date());
        l.setAmount(100);
        l.setTasa_interes(20);
        l.setCantidad_cuotas(days.length);
        int id = loans.InsertNewLoan(l);
        for (int d : days) {
            // A new calendar per installment starts from now, so only the day moves by the offset
            // and the hour is pinned to 10.
            Calendar c = new GregorianCalendar();
            c.set(Calendar.HOUR_OF_DAY, 10);
            c.add(Calendar.DAY_OF_YEAR, d);
            payments.InsertNewPayment(new Payments(id, c.getTime(), 120f / days.length));
        }
        return id;
    }

    /**
     * Opens its own database handle on each call and reads the first column of the first row, so
     * the query is expected to return one row, such as a count(*).
     */
    private int count(String sql) {
        KoalaDataBase db = new KoalaDataBase(context);
        Cursor c = db.getReadableDatabase().rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so the adapter reflects work posted by a text change or screen start. Each row
     * is inflated fresh with a null convertView, and the text of the given view id is collected in
     * adapter order.
     */
    private static List<String> names(ListView list, int id) {
        idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return out;
    }

    /**
     * performItemClick needs a view, so a freshly built row for that position is used, and the
     * position also serves as the row id.
     */
    private static void tapRow(ListView list, int position) {
        idle();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }


    @Test
    public void listSearchAndPickACustomerForALoan() {
        customer("Ana Pérez", "101", "Calle 1");
        customer("Bruno Díaz", "202", "Calle 2");

        // LoanGUI starts the customer list on creation with action "getId". Peeking leaves that
        // intent queued so next can still take it, and receiveResult later needs it as the
        // original request.
        LoanGUI loan = Robolectric.buildActivity(LoanGUI.class).setup().get();
        Intent pickIntent = shadowOf(loan).peekNextStartedActivity();
        assertEquals("getId", pickIntent.getStringExtra("action"));
        CustomerListGUI list = next(loan, CustomerListGUI.class);
        ListView lv = list.findViewById(R.id.lvCustomers);
        assertEquals(List.of("Ana Pérez", "Bruno Díaz"), names(lv, R.id.lblCustomerName));

        // The search ignores case here: lowercase "brun" still finds "Bruno Díaz", and the list
        // shrinks to one row, so row 0 is Bruno.
        type(list, R.id.txtBuscarCliente, "brun");
        assertEquals(List.of("Bruno Díaz"), names(lv, R.id.lblCustomerName));
        tapRow(lv, 0);

        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        // The result carries Bruno's id text. Handing it back to the loan screen fills its
        // customer name and address fields.
        assertEquals("ID-10", result.getStringExtra("dni"));
        shadowOf(loan).receiveResult(pickIntent, Activity.RESULT_OK, result);
        assertEquals("Bruno Díaz", ((TextView) loan.findViewById(R.id.txtCustomerId)).getText().toString());
        assertEquals("Calle 2", ((TextView) loan.findViewById(R.id.lblCustomerAddress)).getText().toString());
    }

    @Test
    public void searchFindsByNameOrNumberAndOnlyActiveCustomers() {
        customer("Ana Pérez", "101", "Calle 1");
        customer("Bruno Díaz", "202", "Calle 2");
        int carla = customer("Carla Ruiz", "2020", "Calle 3");
        // Deleting Carla after inserting her lets the number search below show that inactive
        // customers are filtered out.
        customers.deleteCustomers(customers.SelectById(carla));

        CustomerListGUI list = Robolectric.buildActivity(CustomerListGUI.class).setup().get();
        ListView lv = list.findViewById(R.id.lvCustomers);
        // An upper-case query against a mixed-case name.
        type(list, R.id.txtBuscarCliente, "ANA");
        assertEquals(List.of("Ana Pérez"), names(lv, R.id.lblCustomerName));
        // Carla's number matches too, but she was deleted.
        type(list, R.id.txtBuscarCliente, "202");
        assertEquals(List.of("Bruno Díaz"), names(lv, R.id.lblCustomerName));
        // The helper's own name search applies the same rule and returns only Bruno for "202".
        assertEquals(1, customers.SelectByName("202").length);
        type(list, R.id.txtBuscarCliente, "zzz");
        // When nothing matches, the empty-list label becomes visible.
        assertEquals(View.VISIBLE, list.findViewById(R.id.lblSinClientes).getVisibility());
    }


    @Test
    public void createEditAndDeleteACustomer() {
        // Kept as a controller so the list can later be paused and resumed, which is how it shows
        // the customer saved by the form.
        ActivityController<CustomerListGUI> listScreen = Robolectric.buildActivity(CustomerListGUI.class).setup();
        CustomerListGUI list = listScreen.get();
        shadowOf(list).clickMenuItem(R.id.action_nuevo);
        CustomerGUI form = next(list, CustomerGUI.class);
        type(form, R.id.txtNombre, "Diana O'Neil");
        type(form, R.id.txtNumero, "303");
        type(form, R.id.txtDireccion, "Av. Sur 4");
        type(form, R.id.txtRefNombre, "Eva");
        form.findViewById(R.id.btnGuardarCliente).performClick();

        assertTrue(form.isFinishing());
        assertEquals("Cliente guardado", ShadowToast.getTextOfLatestToast());
        assertTrue(PreferencesManager.getInstance().isNeedSync());
        // The only customer in the table is the one just saved. The form sets no route in this
        // test, yet route 3 matches the route stored at login.
        Customers saved = customers.SelectAll()[0];
        assertEquals("Diana O'Neil", saved.getName());
        assertEquals("303", saved.getNumero());
        assertEquals("Eva", saved.getRefName());
        assertEquals(3, saved.getRouteID());
        assertEquals(1, saved.getStatus());
        assertEquals(1, saved.getLastUpdated());

        // Back on the list: the new customer is there, a tap opens it for editing.
        listScreen.pause().resume();
        ListView lv = list.findViewById(R.id.lvCustomers);
        assertEquals(List.of("Diana O'Neil"), names(lv, R.id.lblCustomerName));
        // A tap opens the form with the customer already loaded, and saving updates the same id
        // instead of adding a row.
        tapRow(lv, 0);
        form = next(list, CustomerGUI.class);
        assertEquals("Av. Sur 4", ((EditText) form.findViewById(R.id.txtDireccion)).getText().toString());
        type(form, R.id.txtDireccion, "Av. Norte 9");
        form.findViewById(R.id.btnGuardarCliente).performClick();
        assertEquals("Av. Norte 9", customers.SelectById(saved.getId_customer()).getAddress());

        // An explicit id extra opens the form in edit mode. With customer-edit permission 1, the
        // delete button is shown.
        Intent edit = new Intent(context, CustomerGUI.class).putExtra("id", saved.getId_customer());
        form = Robolectric.buildActivity(CustomerGUI.class, edit).setup().get();
        Button delete = form.findViewById(R.id.btnEliminarCliente);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's click handler finish before the form and table are checked.
        idle();
        assertTrue(form.isFinishing());
        // SelectById no longer finds the customer, yet the raw count still sees the row with
        // status 0 and last_update 1, so deleting changes the status instead of removing the row.
        assertNull(customers.SelectById(saved.getId_customer()));
        assertEquals(1, count("SELECT count(*) FROM Customers WHERE status = 0 AND last_update = 1"));
    }

    @Test
    public void customerWithoutNameIsRefused() {
        CustomerGUI form = Robolectric.buildActivity(CustomerGUI.class).setup().get();
        // A name of only spaces counts as empty. The phone is filled, so the name is the only
        // missing field.
        type(form, R.id.txtNombre, "   ");
        type(form, R.id.txtTelefono, "555");
        form.findViewById(R.id.btnGuardarCliente).performClick();

        assertEquals("Este campo es obligatorio", ((EditText) form.findViewById(R.id.txtNombre)).getError().toString());
        assertFalse(form.isFinishing());
        // Nothing reaches the Customers table when validation fails.
        assertEquals(0, count("SELECT count(*) FROM Customers"));
    }

    @Test
    public void deleteIsNotOfferedWithoutTheEditPermission() {
        // Logs in again with customer-edit permission 0 before any screen is built, replacing the
        // login done in set-up.
        loggedInAs(1, 0);
        int id = customer("Ana Pérez", "101", "Calle 1");
        Intent edit = new Intent(context, CustomerGUI.class).putExtra("id", id);
        CustomerGUI form = Robolectric.buildActivity(CustomerGUI.class, edit).setup().get();
        assertEquals(View.GONE, form.findViewById(R.id.btnEliminarCliente).getVisibility());
    }


    @Test
    public void newWeeklyLoanIsSavedWithItsInstallments() {
        int ana = customer("Ana Pérez", "101", "Calle 1");
        // Ana is the only customer, so row 0 of the list is hers.
        LoanGUI loan = loanWithCustomerPicked(0);

        ((Spinner) loan.findViewById(R.id.spnTipoCobro)).setSelection(LoanGUI.TIPO_SEMANAL);
        idle();
        // The pay-days button opens a dialog, and confirming it writes the chosen day's name into
        // txtDiasDePago.
        loan.findViewById(R.id.btnDiasDePagos).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spnDayOfWeek)).setSelection(1); // Lunes
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Lunes", ((EditText) loan.findViewById(R.id.txtDiasDePago)).getText().toString());

        type(loan, R.id.txtAmount, "500");
        type(loan, R.id.txtIntereses, "20");
        type(loan, R.id.txtCuotas, "4");
        loan.findViewById(R.id.btnCalcLoan).performClick();
        // Calculating uses the typed values: 500 plus 20 percent is 600, formatted with two
        // decimals in the default locale.
        assertEquals(String.format("%.2f", 600f), ((TextView) loan.findViewById(R.id.txtTotalLoan)).getText().toString());
        // The amount changed after calculating is the one stored.
        type(loan, R.id.txtAmount, "1000");
        loan.findViewById(R.id.btnSaveSale).performClick();

        assertEquals("Se ha creado correctamente", ShadowToast.getTextOfLatestToast());
        assertTrue(loan.isFinishing());
        // The stored amount is 1000, so at 20 percent the balance is 1200, split into four
        // installments of 300, each on a Monday. Collector id 7 comes from loggedInAs.
        Loan saved = loans.SelectAllByCustomerId(ana).get(0);
        assertEquals(1000f, saved.getAmount(), 0.001);
        assertEquals(1200f, saved.getBalance(), 0.001);
        assertEquals(2, saved.getTipo_prestamo());
        assertEquals(7, saved.getId_debcollector());
        Payments[] cuotas = payments.selectByIdLoan(saved.getId_loan());
        assertEquals(4, cuotas.length);
        Calendar c = new GregorianCalendar();
        for (Payments cuota : cuotas) {
            assertEquals(300f, cuota.getAmount(), 0.001);
            c.setTime(cuota.getDate());
            assertEquals(Calendar.MONDAY, c.get(Calendar.DAY_OF_WEEK));
        }
        // Handing out the loan records a movement of 1000 out for route 3 and leaves the base
        // value at -1000.
        assertEquals(1, count("SELECT count(*) FROM Movimientos WHERE destino = 'PR' AND salida = 1000 AND route_id = 3"));
        assertEquals(-1000f, PreferencesManager.getInstance().getBaseValue(), 0.001);
    }

    @Test
    public void automaticFirstPaymentIsRecordedWithTheLoan() {
        // Set after loggedInAs has created the preferences instance, so the value lands in the
        // same shared preferences.
        PreferencesManager.getInstance().getPreferences().edit().putBoolean("pref_primer_pago_automatico", true).commit();
        int ana = customer("Ana Pérez", "101", "Calle 1");
        LoanGUI loan = loanWithCustomerPicked(0); // daily by default
        type(loan, R.id.txtAmount, "1000");
        type(loan, R.id.txtIntereses, "20");
        // 1000 at 20 percent over 10 daily installments gives 120 each. The first one is paid on
        // save, so 1080 remains, one installment has status 1, and a movement of 120 in is logged
        // against the loan id.
        type(loan, R.id.txtCuotas, "10");
        loan.findViewById(R.id.btnSaveSale).performClick();

        assertTrue(loan.isFinishing());
        Loan saved = loans.SelectAllByCustomerId(ana).get(0);
        assertEquals(1080f, saved.getBalance(), 0.001);
        Payments primera = payments.selectByIdLoan(saved.getId_loan())[0];
        assertEquals(120f, primera.getAbono(), 0.001);
        assertEquals(1, count("SELECT count(*) FROM Payments WHERE status_pago = 1"));
        assertEquals(1, count("SELECT count(*) FROM Movimientos WHERE destino = 'P' AND entrada = 120 AND id_entity = " + saved.getId_loan()));
    }

    @Test
    public void loanWithoutAmountOrLateFeeIsRefusedWithItsMessage() throws Exception {
        customer("Ana Pérez", "101", "Calle 1");
        // Printing is switched on so the test can check that a refused save does not start it.
        PreferencesManager.getInstance().getPreferences().edit().putBoolean("pref_printer_is_enabled", true).commit();
        LoanGUI loan = loanWithCustomerPicked(0);
        type(loan, R.id.txtAmount, "");
        type(loan, R.id.txtCuotas, "10");
        loan.findViewById(R.id.btnSaveSale).performClick();
        // The short sleep and the idle give any background printing work time to post a dialog
        // before the test asserts that none appeared.
        Thread.sleep(300);
        idle();

        // With printing on, no printing starts either.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Este campo es obligatorio", ((TextView) loan.findViewById(R.id.txtAmount)).getError().toString());
        assertFalse(loan.isFinishing());

        ((Switch) loan.findViewById(R.id.swtImprimirComprobante)).setChecked(false);
        // On the second attempt the amount is filled, printing is off and the late-fee field is
        // empty. The late fee is then the flagged field, and still no loan row exists.
        type(loan, R.id.txtAmount, "1000");
        type(loan, R.id.txtInteresesMora, "");
        loan.findViewById(R.id.btnSaveSale).performClick();
        assertEquals("Este campo es obligatorio", ((TextView) loan.findViewById(R.id.txtInteresesMora)).getError().toString());
        assertFalse(loan.isFinishing());
        assertEquals(0, count("SELECT count(*) FROM Loan"));
    }

    @Test
    public void aRecycledCustomerRowDropsThePreviousPicture() throws Exception {
        // An 8 by 8 PNG in a temp file gives Ana a picture that the adapter can load.
        File picture = File.createTempFile("cliente", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Customers ana = customers.SelectById(customer("Ana Pérez", "101", "Calle 1"));
        // The path is set only on the in-memory Ana passed to the adapter, not saved to the table.
        ana.setImg_path(picture.getPath());
        Customers bruno = customers.SelectById(customer("Bruno Díaz", "202", "Calle 2"));
        CustomerListGUI list = Robolectric.buildActivity(CustomerListGUI.class).setup().get();
        CustomerAdapter adapter = new CustomerAdapter(list, new Customers[]{ana, bruno});
        ListView parent = list.findViewById(R.id.lvCustomers);

        View row = adapter.getView(0, null, parent);
        assertNotNull(((ImageView) row.findViewById(R.id.imgCustomer)).getDrawable());
        // Passing row back as convertView makes the adapter reuse it for Bruno, who has no
        // picture, so the earlier image must be cleared.
        row = adapter.getView(1, row, parent);
        assertNull(((ImageView) row.findViewById(R.id.imgCustomer)).getDrawable());
    }

    @Test
    public void htmlTextViewRendersTextSetAfterItIsCreated() {
        // The text is set after construction, and the assertion checks that the tags are rendered
        // and only plain text is left.
        HtmlTextView view = new HtmlTextView(context);
        view.setText("<b>Cobro</b> del día");
        assertEquals("Cobro del día", view.getText().toString());
    }

    @Test
    public void dailyLoanWithEveryWeekdayIgnoredIsRefused() {
        // All seven weekday keys are stored as ignored, so a daily schedule has no day left to
        // fall on.
        PreferencesManager.getInstance().getPreferences().edit()
                .putStringSet(SettingsActivity.LoanPreferenceFragment.PREF_KEY_WEEKDAYS,
                        new java.util.HashSet<>(List.of("1", "2", "3", "4", "5", "6", "7")))
                .commit();
        customer("Ana Pérez", "101", "Calle 1");
        LoanGUI loan = loanWithCustomerPicked(0);
        type(loan, R.id.txtAmount, "500");
        type(loan, R.id.txtCuotas, "10");
        loan.findViewById(R.id.btnSaveSale).performClick();

        assertEquals(context.getString(R.string.days_ignored_alert), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("SELECT count(*) FROM Loan"));
    }


    /**
     * Opens the loans screen with the given query type. The tests below show 1 listing loans with
     * an installment due today, 2 listing those with an overdue one, and 3 listing every loan.
     */
    private main list(int tipo) {
        Intent intent = new Intent(context, main.class).putExtra(Home.KEY_TIPO_CONSULTA, tipo);
        return Robolectric.buildActivity(main.class, intent).setup().get();
    }

    @Test
    public void eachListShowsItsLoansAndATapOpensTheLoan() {
        // Ana owes today and in a week, Bruno owed yesterday and owes again in six days, and Carla
        // owes only in 3 and 10 days, so each customer lands in a different list.
        int hoy = loan(customer("Ana Hoy", "1", "Calle 1"), 0, 7);
        loan(customer("Bruno Atrasado", "2", "Calle 2"), -1, 6);
        loan(customer("Carla Futuro", "3", "Calle 3"), 3, 10);

        main cobros = list(1);
        ListView lv = cobros.findViewById(R.id.lvLoans);
        assertEquals(List.of("Ana Hoy"), names(lv, R.id.lblCustomer));
        assertEquals("Pendiente", names(lv, R.id.lblStatus).get(0));
        assertEquals(List.of("Bruno Atrasado"), names(list(2).findViewById(R.id.lvLoans), R.id.lblCustomer));
        assertEquals(List.of("Ana Hoy", "Bruno Atrasado", "Carla Futuro"),
                names(list(3).findViewById(R.id.lvLoans), R.id.lblCustomer));

        // Tapping the row for today opens LoanViewGUI with that loan's id as an int extra.
        tapRow(lv, 0);
        Intent open = shadowOf(cobros).getNextStartedActivity();
        assertEquals(LoanViewGUI.class.getName(), open.getComponent().getClassName());
        assertEquals(hoy, open.getIntExtra("id", -1));
    }

    @Test
    public void listsLeaveOutCancelledDeletedAndPaidLoans() {
        // Both of the first two loans have an installment today and an overdue one yesterday, so
        // only their status keeps them out of the today and overdue queries.
        int cancelado = loan(customer("Ana", "1", "C1"), 0, -1);
        loans.updateStatus(cancelado, Loan.STATUS_CANCELADO);
        int eliminado = loan(customer("Bruno", "2", "C2"), 0, -1);
        loans.updateStatus(eliminado, Loan.STATUS_ELIMINADO);
        // Yesterday's installment paid: not overdue.
        int alDia = loan(customer("Carla", "3", "C3"), -1, 5);
        // Paying Carla's installment from yesterday in full through abonarACuota removes her only
        // overdue entry.
        Payments ayer = payments.selectByIdLoan(alDia)[0];
        ayer.setAbono(ayer.getAmount());
        ayer.setStatus_pago(Payments.STATUS_PAGADO);
        ayer.setDate_pago(new Date());
        payments.abonarACuota(ayer);

        assertEquals(0, loans.selectAllWithPaymentsForCurrentDay(0, 20).size());
        assertEquals(0, loans.selectAllWithPaymentsDelayeds(0, 20).size());
        // The all-loans list still shows Ana's cancelled loan but not Bruno's deleted one, and it
        // shows Carla's loan.
        assertEquals(List.of("Ana", "Carla"), names(list(3).findViewById(R.id.lvLoans), R.id.lblCustomer));
    }

    @Test
    public void allLoansListLoadsTheNextPageAtTheEnd() {
        int ana = customer("Ana", "1", "C1");
        // Twenty-five loans for one customer, each with a single installment due tomorrow.
        for (int i = 0; i < 25; i++) loan(ana, 1);
        main all = list(3);
        ListView lv = all.findViewById(R.id.lvLoans);
        idle();
        // The first page holds 20 rows. Selecting the last row and idling makes the list fetch the
        // remaining 5.
        assertEquals(20, lv.getAdapter().getCount());
        lv.setSelection(19);
        idle();
        assertEquals(25, lv.getAdapter().getCount());
    }
}
