/*
 * Exercises the loan detail, payment entry, payment history, installment table, PDF receipt and
 * Bluetooth printing screens against a database seeded before each test. The @Before method logs
 * in and inserts one customer; loan() then adds a four-installment daily loan placed around today,
 * and the helpers read back installment payments (abonos) or a single SQL value (number). Popup
 * menus are found by walking the window manager's root views. pay() fills PaymentsAddGui and
 * passes its result back to the caller with receiveResult. The printing tests pair one device
 * whose socket output is captured in a PrinterStream, and a fresh capture socket is registered
 * before each print.
 */
package com.braralor.myloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.braralor.myloans.db.KoalaDataBase;
import com.braralor.myloans.db.entities.Customers;
import com.braralor.myloans.db.entities.Loan;
import com.braralor.myloans.db.entities.LoanDairy;
import com.braralor.myloans.db.entities.Payments;
import com.braralor.myloans.db.helpers.CustomersHelper;
import com.braralor.myloans.db.helpers.LoanHelper;
import com.braralor.myloans.db.helpers.PaymentHelper;
import com.braralor.myloans.guis.BillingCreatorPDFActivity;
import com.braralor.myloans.guis.LoanGUI;
import com.braralor.myloans.guis.LoanAmortizacionViewGUI;
import com.braralor.myloans.guis.LoanViewGUI;
import com.braralor.myloans.guis.PaymentListViewGUI;
import com.braralor.myloans.guis.PaymentsAddGui;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.bluetooth.DeviceListActivity;
import com.braralor.myloans.utils.bluetooth.PrinterCommands;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Loan detail, receive a payment, payment history, installment table, receipt PDF
 * and printing, with the payment rules they rest on.
 */
public class PaymentsJobsTest extends AppTestBase {

    /**
     * The one Bluetooth address used for the paired device, for every capture socket and for the
     * stored printer choice.
     */
    private static final String PRINTER = "00:11:22:33:44:55";

    private Application app;
    private LoanHelper loans;
    private PaymentHelper cuotas;
    /**
     * Id of the customer inserted before each test; every loan() belongs to this customer.
     */
    private int ana;

    @Before
    public void loggedIn() {
        app = RuntimeEnvironment.getApplication();
        // cancelAndDeleteNeedTheLoanPermission passes 0 as the first argument and loses the cancel
        // and delete items, so 1 here keeps them.
        loggedInAs(1, 1);
        loans = new LoanHelper(app);
        cuotas = new PaymentHelper(app);
        Customers c = new Customers(0, "Ana Pérez", "V-123");
        c.setNumero("101");
        c.setAddress("Calle 1");
        c.setTlf("555");
        c.setRouteID(3);
        c.setCreated(new Date());
        c.setLastUpdated(1);
        c.setLatitud(0d);
        c.setLongitud(0d);
        // Insert returns the new customer's id, which loan() uses.
        ana = new CustomersHelper(app).Insert(c);
    }


    // ------------------------------------------------------------------ data

    private static Date day(int offset) {
        // Midnight of today moved by offset days; for example, day(-2) is midnight two days ago.
        // Zeroing the time lets installment dates compare with today as whole days.
        Calendar c = new GregorianCalendar();
        c.add(Calendar.DAY_OF_YEAR, offset);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * A daily loan of 100 at 20% (total 120) in four installments of 30, saved as LoanGUI saves
     * one: two overdue (2 days and 1 day ago), one today, one tomorrow; late fee as given, no
     * grace days.
     */
    private int loan(float interesMora) {
        LoanDairy l = new LoanDairy();
        l.setId_customer(ana);
        l.setCustomer_name("Ana Pérez");
        l.setDate_sale(day(-3));
        l.setDue_date(day(1));
        l.setAmount(100);
        l.setTasa_interes(20);
        l.setCantidad_cuotas(4);
        l.setTipo_prestamo(1);
        l.setId_debcollector(7);
        l.setInteres_mora(interesMora);
        l.setDias_gracia(0);
        // Installments at days -2, -1, 0 and +1, 30 each, add up to the loan's total of 120.
        int id = loans.InsertNewLoan(l);
        for (int d = -2; d <= 1; d++) {
            cuotas.InsertNewPayment(new Payments(id, day(d), 30f));
        }
        return id;
    }

    private List<Float> abonos(int idLoan) {
        List<Float> out = new ArrayList<>();
        // The expected lists in the tests take these values in installment order, earliest due
        // first.
        for (Payments p : cuotas.selectByIdLoan(idLoan)) out.add(p.getAbono());
        return out;
    }

    private float number(String sql) {
        KoalaDataBase db = new KoalaDataBase(app);
        Cursor c = db.getReadableDatabase().rawQuery(sql, null);
        // NaN when the query returns no row, which makes any numeric assertEquals fail. Each call
        // opens and closes its own database helper.
        float n = c.moveToFirst() ? c.getFloat(0) : Float.NaN;
        c.close();
        db.close();
        return n;
    }

    private static void idle() {
        // Runs everything queued on the main looper, so posted UI work and dialogs are in place
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void yes() {
        // Idles first so the confirmation dialog exists, clicks its positive button, then idles
        // again so the confirmed action runs.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private LoanViewGUI detail(int idLoan) {
        // The loan id goes in the "id" extra.
        return Robolectric.buildActivity(LoanViewGUI.class, new Intent(app, LoanViewGUI.class).putExtra("id", idLoan)).setup().get();
    }

    // ------------------------------------------------------------------ popup menus

    @SuppressWarnings("unchecked")
    private static List<View> rootViews() {
        // Popup menus open in their own windows, outside the activity's view tree, so their roots
        // are read by reflection from WindowManagerGlobal's private mViews list. Any reflection
        // failure becomes an AssertionError that fails the test.
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            // The list is copied, so reversing it later leaves the window manager's own list
            // untouched.
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The list of the popup menu showing now (the last window holding menu items). */
    private static ListView popupList() {
        idle();
        List<View> roots = rootViews();
        // Newest windows are searched first, so the popup just opened wins over older windows.
        Collections.reverse(roots);
        for (View root : roots) {
            ListView list = findMenuList(root);
            if (list != null) return list;
        }
        fail("no popup menu showing");
        // fail always throws; this return only satisfies the compiler.
        return null;
    }

    private static ListView findMenuList(View v) {
        if (v instanceof ListView) {
            ListAdapter a = ((ListView) v).getAdapter();
            // A ListView counts as a menu only if it has at least one row and its first row is a
            // MenuItem, which skips the screens' own data lists.
            if (a != null && a.getCount() > 0 && a.getItem(0) instanceof MenuItem) return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Depth-first search; the first matching list found is returned.
                ListView found = findMenuList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> popupTitles(Activity a, int button) {
        a.findViewById(button).performClick();
        ListView list = popupList();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Titles come back in display order, and the menu is left open.
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Opens the popup menu of the button and taps the item with this title. */
    private static void popup(Activity a, int button, String title) {
        a.findViewById(button).performClick();
        ListView list = popupList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                // Taps the row through performItemClick with a row view freshly built by the
                // adapter, then idles so the item's handler finishes.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // Reached when no row has this exact title, for example an item hidden for lack of
        // permission.
        fail("no popup item " + title);
    }

    /** Fills the payment screen the caller started, taps OK and hands its result back. */
    private PaymentsAddGui pay(Activity caller, int radio, String amount) {
        // peek rather than get keeps the start request queued, so next() can still launch it; the
        // same intent is needed later by receiveResult.
        Intent request = shadowOf(caller).peekNextStartedActivity();
        PaymentsAddGui pay = next(caller, PaymentsAddGui.class);
        // A radio of 0 keeps the preselected payment type, and a null amount keeps the prefilled
        // amount.
        if (radio != 0) pay.findViewById(radio).performClick();
        if (amount != null) ((EditText) pay.findViewById(R.id.amountPay)).setText(amount);
        pay.findViewById(R.id.btnPayOk).performClick();
        // The result is passed back only when the screen finished; a refused amount leaves it open
        // with the caller unchanged, so the test can inspect the error.
        if (pay.isFinishing()) {
            shadowOf(caller).receiveResult(request, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
            idle();
        }
        return pay;
    }

    // ------------------------------------------------------------------ printer

    /** Stands in for the printer's socket stream: keeps every byte written to it. */
    static class PrinterStream extends PipedOutputStream {
        /**
         * Everything written is kept in memory. The stream is never connected to a pipe and
         * extends PipedOutputStream only so that newPrinterSocket accepts it.
         */
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        /**
         * Synchronized because the app may write from a printing thread while the test reads
         * through bytes().
         */
        @Override public synchronized void write(int b) { bytes.write(b); }
        @Override public synchronized void write(byte[] b, int off, int len) { bytes.write(b, off, len); }
        /**
         * flush and close do nothing, so the app closing its socket keeps the captured bytes
         * readable.
         */
        @Override public void flush() { }
        @Override public void close() { }

        synchronized byte[] bytes() { return bytes.toByteArray(); }

        /**
         * Printer command bytes come through as stray characters, but the receipt's words are
         * still searchable.
         */
        String text() { return new String(bytes(), StandardCharsets.UTF_8); }
    }

    /** A paired, switched-on printer with Bluetooth permission granted; its socket writes here. */
    private PrinterStream pairedPrinter() throws Exception {
        // Grants the permission, switches the adapter on, bonds one named device and turns
        // printing on in the preferences.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(PRINTER);
        shadowOf(device).setName("Impresora POS");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        PreferencesManager.getInstance().getPreferences().edit().putBoolean("pref_printer_is_enabled", true).commit();
        // No printer address is stored here, so a test that does not set one goes through the
        // prompt to choose a printer.
        return newPrinterSocket();
    }

    /** The next socket the app opens to the printer (one per print, as the app closes it). */
    private static PrinterStream newPrinterSocket() throws Exception {
        return newPrinterSocket(new PrinterStream());
    }

    private static <T extends PipedOutputStream> T newPrinterSocket(T stream) throws Exception {
        // The shadow devices are reset first, so the socket registered below for PRINTER replaces
        // the capture from any earlier call.
        ShadowBluetoothDevice.reset();
        ShadowBluetoothSocket socket = Shadow.extract(ShadowBluetoothDevice.newInstance(PRINTER)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        // Any PipedOutputStream is accepted; an unconnected plain one makes every write throw
        // IOException, which the failure test uses.
        socket.setOutputStream(stream);
        return stream;
    }

    private static boolean contains(byte[] all, byte[] part) {
        // A naive subarray search; for example, all {1,2,3} and part {2,3} fail at i = 0 and match
        // at i = 1. An empty part returns true at once.
        outer:
        for (int i = 0; i + part.length <= all.length; i++) {
            for (int j = 0; j < part.length; j++) if (all[i + j] != part[j]) continue outer;
            return true;
        }
        return false;
    }


    @Test
    public void loanDetailChangesOrderCancelsAndDeletes() {
        // Two loans for the same customer give the reorder step something to swap.
        int first = loan(0);
        int second = loan(0);
        LoanViewGUI view = detail(second);
        assertEquals("Ana Pérez", ((TextView) view.findViewById(R.id.lblCustomer)).getText().toString());

        popup(view, R.id.btnLoanOptions, "Cambiar orden en la ruta");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText("1");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Moving the second loan to position 1 pushes the first to 2; waitFor polls because the
        // change is not read back synchronously.
        assertTrue(waitFor(() -> loans.SelectById(first).getOrder() == 2));
        assertEquals(1, loans.SelectById(second).getOrder());

        popup(view, R.id.btnLoanOptions, "Cancelar préstamo");
        yes();
        // Cancelling sets status -1.
        assertEquals(-1f, number("SELECT status FROM Loan WHERE id_loan = " + second), 0);

        popup(view, R.id.btnLoanOptions, "Eliminar préstamo");
        yes();
        // Deleting sets status -2 and closes the detail screen.
        assertEquals(-2f, number("SELECT status FROM Loan WHERE id_loan = " + second), 0);
        assertTrue(view.isFinishing());
    }

    @Test
    public void cancelAndDeleteNeedTheLoanPermission() {
        loggedInAs(0, 1);
        // With the permission flag at 0, reordering stays in the menu while cancel and delete are
        // gone.
        List<String> titles = popupTitles(detail(loan(0)), R.id.btnLoanOptions);
        assertTrue(titles.contains("Cambiar orden en la ruta"));
        assertFalse(titles.contains("Cancelar préstamo"));
        assertFalse(titles.contains("Eliminar préstamo"));
    }


    @Test
    public void paymentWithLateFeeIsStoredAndOpensItsReceipt() {
        int id = loan(10); // 10% a day: 30 * 10% * 2 days + 30 * 10% * 1 day = 9
        LoanViewGUI view = detail(id);
        popup(view, R.id.btnLoanOptions, "Recibir pago");
        Intent request = shadowOf(view).peekNextStartedActivity();
        PaymentsAddGui pay = next(view, PaymentsAddGui.class);
        // Overdue 60 + today's 30: the total due is chosen first.
        assertEquals("90.00", ((EditText) pay.findViewById(R.id.amountPay)).getText().toString());
        // The late fee is shown apart from the amount: 30 × 10% × 2 days plus 30 × 10% × 1 day,
        // which gives 9.
        assertEquals("9.00", ((TextView) pay.findViewById(R.id.txtAmountMora)).getText().toString());
        pay.findViewById(R.id.btnPayOk).performClick();
        // A valid payment finishes the screen, which is the precondition for handing its result
        // back.
        assertTrue(pay.isFinishing());
        shadowOf(view).receiveResult(request, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        idle();

        // The 90 fills the first three installments in order; tomorrow's is untouched.
        assertEquals(List.of(30f, 30f, 30f, 0f), abonos(id));
        // Balance is 120 − 90 = 30; the late fee does not lower it.
        assertEquals(30f, loans.SelectById(id).getBalance(), 0.001);
        // This loan has exactly one Pagos row, so the query finds it.
        int idPago = (int) number("SELECT id FROM Pagos WHERE id_loan = " + id);
        // The row keeps capital 90 and late fee 9 in otro, and total 99 is their sum.
        assertEquals(90f, number("SELECT capital FROM Pagos WHERE id = " + idPago), 0.001);
        assertEquals(9f, number("SELECT otro FROM Pagos WHERE id = " + idPago), 0.001);
        assertEquals(99f, number("SELECT total FROM Pagos WHERE id = " + idPago), 0.001);
        // The cash movement records the full 99, late fee included.
        assertEquals(99f, number("SELECT entrada FROM Movimientos WHERE destino = 'P' AND id_entity = " + id), 0.001);
        assertEquals("Préstamo actualizado", ShadowToast.getTextOfLatestToast());

        // After the result is handled, the detail screen opens the receipt for the new payment's
        // id.
        BillingCreatorPDFActivity receipt = next(view, BillingCreatorPDFActivity.class);
        assertEquals(idPago, receipt.getIntent().getIntExtra("id", -1));
    }

    @Test
    public void eachPaymentTypeSpreadsOverTheInstallments() {
        // The two arrays run in parallel; only the free amount needs a value.
        int[] radios = {R.id.rbSaldoVencido, R.id.rbSaldoVigente, R.id.rbDeudaTotal, R.id.rbOtro};
        String[] amounts = {null, null, null, "45"};
        List<List<Float>> expected = List.of(
                List.of(30f, 30f, 0f, 0f),   // overdue: the installments due before today
                List.of(30f, 0f, 0f, 0f),    // current installment: 30 onto the first unpaid one
                List.of(30f, 30f, 30f, 30f), // whole debt
                List.of(30f, 15f, 0f, 0f));  // other amount: in order, the rest as a partial
        for (int i = 0; i < radios.length; i++) {
            // Each type gets a fresh loan, so earlier payments do not shift the expected spread.
            int id = loan(0);
            pay(detailPaymentCaller(id), radios[i], amounts[i]);
            assertEquals("type " + i, expected.get(i), abonos(id));
        }
    }

    /** Opens the loan's detail and its "Recibir pago" option; returns the detail screen. */
    private LoanViewGUI detailPaymentCaller(int id) {
        LoanViewGUI view = detail(id);
        popup(view, R.id.btnLoanOptions, "Recibir pago");
        return view;
    }

    @Test
    public void emptyOrWrongAmountIsRefused() {
        int id = loan(0);
        // A blank amount is refused with the required-field error, and pay() hands nothing back
        // because the screen stays open.
        PaymentsAddGui pay = pay(detailPaymentCaller(id), 0, "");
        assertEquals("Este campo es obligatorio", ((EditText) pay.findViewById(R.id.amountPay)).getError().toString());
        assertFalse(pay.isFinishing());
        ((EditText) pay.findViewById(R.id.amountPay)).setText(".");
        // A lone "." is not a number either and gets the same error.
        pay.findViewById(R.id.btnPayOk).performClick();
        assertEquals("Este campo es obligatorio", ((EditText) pay.findViewById(R.id.amountPay)).getError().toString());
        assertFalse(pay.isFinishing());

        // The free amount's "0.00" is read back under Home's Spanish locale, and refused as zero.
        Locale.setDefault(new Locale("es"));
        // Choosing the free amount resets the field to "0.00", which is then refused.
        pay.findViewById(R.id.rbOtro).performClick();
        pay.findViewById(R.id.btnPayOk).performClick();
        // A zero amount gives "Error" rather than the required-field message.
        assertEquals("Error", ((EditText) pay.findViewById(R.id.amountPay)).getError().toString());
        assertFalse(pay.isFinishing());

        // The overdue type must pay exactly the overdue balance.
        pay.findViewById(R.id.rbSaldoVencido).performClick();
        ((EditText) pay.findViewById(R.id.amountPay)).setText("50");
        pay.findViewById(R.id.btnPayOk).performClick();
        assertEquals("Error", ((EditText) pay.findViewById(R.id.amountPay)).getError().toString());
        assertFalse(pay.isFinishing());
        // None of the refused attempts stored a payment.
        assertEquals(0f, number("SELECT count(*) FROM Pagos"), 0);
    }


    @Test
    public void historyListsPaymentsAndCancelsTheLastOne() {
        int id = loan(0);
        pay(detailPaymentCaller(id), R.id.rbOtro, "45");
        // 120 − 45 = 75.
        assertEquals(75f, loans.SelectById(id).getBalance(), 0.001);

        PaymentListViewGUI list = Robolectric.buildActivity(PaymentListViewGUI.class,
                new Intent(app, PaymentListViewGUI.class).putExtra("id", id)).setup().get();
        ListView lv = list.findViewById(R.id.lstPaymentsList);
        // Idling lets the list's adapter load its rows.
        idle();
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Pago procesado", ((TextView) row.findViewById(R.id.mov_etiqueta)).getText().toString());

        popup(list, R.id.btnPaymentOptions, "Anular último pago");
        yes();
        assertEquals("Se anuló el último pago.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(0f, 0f, 0f, 0f), abonos(id));
        assertEquals(120f, loans.SelectById(id).getBalance(), 0.001);
        // Cancelling keeps the payment row with status_pago 0 and adds an outgoing movement of 45
        // with entrada 0, rather than deleting the earlier entries.
        assertEquals(0f, number("SELECT status_pago FROM Pagos WHERE id_loan = " + id), 0);
        assertEquals(45f, number("SELECT salida FROM Movimientos WHERE destino = 'P' AND entrada = 0 AND id_entity = " + id), 0.001);
        // The row is rebuilt because the adapter now reflects the cancellation.
        row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Pago anulado", ((TextView) row.findViewById(R.id.mov_etiqueta)).getText().toString());

        // A cancelled payment still opens its receipt; the only Pagos row gives the id.
        lv.performItemClick(row, 0, 0);
        BillingCreatorPDFActivity receipt = next(list, BillingCreatorPDFActivity.class);
        assertEquals((int) number("SELECT id FROM Pagos"), receipt.getIntent().getIntExtra("id", -1));
    }

    @Test
    public void cancellingAPaymentWithLateFeeRestoresTheBalanceNotMore() {
        int id = loan(10);
        pay(detailPaymentCaller(id), R.id.rbOtro, "40"); // 40 + late fee 9
        pay(detailPaymentCaller(id), R.id.rbOtro, "20"); // 20 + late fee 2 (20 overdue one day)
        // The 40 covers the first installment and 10 of the second; the 20 brings the second to
        // 30.
        assertEquals(List.of(30f, 30f, 0f, 0f), abonos(id));

        PaymentListViewGUI list = Robolectric.buildActivity(PaymentListViewGUI.class,
                new Intent(app, PaymentListViewGUI.class).putExtra("id", id)).setup().get();
        popup(list, R.id.btnPaymentOptions, "Anular último pago");
        yes();
        // Only the 20 paid on the installments is undone; the second one keeps 10.
        assertEquals(List.of(30f, 10f, 0f, 0f), abonos(id));
        // 120 − 40 = 80: the late fees paid were never part of the balance, so undoing returns
        // only what the installments received.
        assertEquals(80f, loans.SelectById(id).getBalance(), 0.001);
        popup(list, R.id.btnPaymentOptions, "Anular último pago");
        yes();
        assertEquals(List.of(0f, 0f, 0f, 0f), abonos(id));
        assertEquals(120f, loans.SelectById(id).getBalance(), 0.001);
    }


    @Test
    public void installmentTableShowsEachInstallmentAndItsState() {
        int id = loan(0);
        pay(detailPaymentCaller(id), R.id.rbOtro, "45");

        LoanAmortizacionViewGUI table = Robolectric.buildActivity(LoanAmortizacionViewGUI.class,
                new Intent(app, LoanAmortizacionViewGUI.class).putExtra("id", id)).setup().get();
        ListView lv = table.findViewById(R.id.lstPaymentsList);
        idle();
        List<String> states = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Collects the status label of every row.
            states.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.lblStatus)).getText().toString());
        }
        // After paying 45, the first installment is paid, the second is partly paid and overdue,
        // and today's and tomorrow's show as pending, so an installment due today is not yet
        // overdue.
        assertEquals(List.of(app.getString(R.string.str_status_prestamo_pagado),
                app.getString(R.string.str_status_prestamo_cuota_vencido),
                app.getString(R.string.str_status_prestamo_cuota_pendiente),
                app.getString(R.string.str_status_prestamo_cuota_pendiente)), states);

        // Cancelling here undoes the payment as well.
        popup(table, R.id.btnPaymentOptions, "Anular último pago");
        yes();
        assertEquals(List.of(0f, 0f, 0f, 0f), abonos(id));
    }


    @Test
    public void receiptIsWrittenAsPdfAndShared() throws Exception {
        // With defaults kept, the payment is the 90 due plus the late fee of 9.
        int id = loan(10);
        LoanViewGUI view = detailPaymentCaller(id);
        pay(view, 0, null);
        BillingCreatorPDFActivity receipt = next(view, BillingCreatorPDFActivity.class);

        // The receipt is written as Recibo.pdf in the app's files directory.
        File pdf = new File(receipt.getFilesDir(), "Recibo.pdf");
        assertTrue(pdf.exists());
        String text;
        // PDFBox loads the file and extracts its text for the checks below.
        try (PDDocument doc = org.apache.pdfbox.Loader.loadPDF(pdf)) {
            text = new PDFTextStripper().getText(doc);
        }
        assertTrue(text, text.contains("RECIBO DE PAGO"));
        assertTrue(text, text.contains("Sr(a) Ana Pérez"));
        assertTrue(text, text.contains("Abonado: $90.00"));
        assertTrue(text, text.contains("9.00"));
        assertTrue(text, text.contains("99.00"));
        assertTrue(text, text.contains("30.00"));
        // Three of four installments are paid, printed as floats.
        assertTrue(text, text.contains("3.0 de 4.0"));

        // The share button is found by its text in the decor view.
        Button nextButton = findButton(receipt.getWindow().getDecorView(), "Next");
        nextButton.performClick();
        Intent chooser = shadowOf(receipt).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through the content provider's authority under the files path.
        assertEquals("content://com.braralor.myloans.provider/files/Recibo.pdf", uri.toString());
        assertEquals("application/pdf", send.getType());
    }

    private static Button findButton(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }


    @Test
    public void choosePrinterAndPrintThePaymentReceipt() throws Exception {
        // The printer is paired, but no address is chosen yet.
        PrinterStream printer = pairedPrinter();
        int id = loan(0);
        LoanViewGUI view = detailPaymentCaller(id);
        pay(view, R.id.rbOtro, "45"); // the print switch follows pref_printer_is_enabled
        next(view, BillingCreatorPDFActivity.class);

        // No printer chosen yet: the app offers to pick one from the paired devices.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        // Accepts the offer to pick a printer.
        yes();
        // The picker's request intent is kept so its result can be passed back below.
        Intent pick = shadowOf(view).peekNextStartedActivity();
        DeviceListActivity devices = next(view, DeviceListActivity.class);
        ListView lv = devices.findViewById(R.id.bt_device_list);
        idle();
        // Taps the only paired device; the address and name are stored at once.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        assertEquals(PRINTER, PreferencesManager.getInstance().getPrinterDeviceAddress());
        assertEquals("Impresora POS", PreferencesManager.getInstance().getPrinterDeviceName());
        // Passing the picker's result back lets the pending print continue.
        shadowOf(view).receiveResult(pick, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());

        // Printing runs asynchronously, and "Impreso" marks the end of the output.
        assertTrue(waitFor(() -> printer.text().contains("Impreso")));
        String text = printer.text();
        assertTrue(text, text.contains("RECIBO DE PAGO"));
        assertTrue(text, text.contains("Sr(a) Ana Pérez"));
        assertTrue(text, text.contains("Abono: $45.00"));
        // The balance after paying 45 is 75.
        assertTrue(text, text.contains("$75.00"));
        // Alignment commands are binary, so they are checked as raw bytes.
        assertTrue(contains(printer.bytes(), PrinterCommands.ESC_ALIGN_CENTER));
        assertTrue(contains(printer.bytes(), PrinterCommands.ESC_ALIGN_LEFT));
    }

    @Test
    public void theOtherReceiptScreensPrintToTheChosenPrinter() throws Exception {
        pairedPrinter();
        // With an address stored, printing starts without the picker prompt.
        PreferencesManager.getInstance().setPrinterDeviceAddress(PRINTER);
        int id = loan(0);

        // Each print needs its own capture socket.
        PrinterStream printer = newPrinterSocket();
        PaymentListViewGUI history = Robolectric.buildActivity(PaymentListViewGUI.class,
                new Intent(app, PaymentListViewGUI.class).putExtra("id", id)).setup().get();
        // The history screen has its own payment option.
        popup(history, R.id.btnPaymentOptions, "Recibir pago");
        pay(history, R.id.rbOtro, "45");
        assertTrue(waitFor(() -> printer.text().contains("Impreso")));
        assertTrue(printer.text().contains("Abono: $45.00"));

        PrinterStream printer2 = newPrinterSocket();
        LoanAmortizacionViewGUI table = Robolectric.buildActivity(LoanAmortizacionViewGUI.class,
                new Intent(app, LoanAmortizacionViewGUI.class).putExtra("id", id)).setup().get();
        popup(table, R.id.btnPaymentOptions, "Recibir pago");
        pay(table, R.id.rbOtro, "15");
        assertTrue(waitFor(() -> printer2.text().contains("Impreso")));
        assertTrue(printer2.text().contains("Abono: $15.00"));
        // The balance is 120 − 45 − 15 = 60.
        assertTrue(printer2.text().contains("$60.00"));

        // A new loan with the print switch on is printed, then saved.
        PrinterStream printer3 = newPrinterSocket();
        LoanGUI form = loanWithCustomerPicked(0);
        ((EditText) form.findViewById(R.id.txtAmount)).setText("1000");
        ((EditText) form.findViewById(R.id.txtIntereses)).setText("20");
        ((EditText) form.findViewById(R.id.txtCuotas)).setText("10");
        // Saving prints the new loan's receipt first; the form finishes once the loan is saved.
        form.findViewById(R.id.btnSaveSale).performClick();
        assertTrue(waitFor(() -> form.isFinishing()));
        assertTrue(printer3.text().contains(app.getString(R.string.str_btn_comprobante_nuevo_prestamo)));
        assertTrue(contains(printer3.bytes(), PrinterCommands.ESC_ALIGN_CENTER));
        // The customer now has two loans, the one from loan(0) and this one.
        assertEquals(2, loans.SelectAllByCustomerId(ana).size());
    }

    /** True once the printing dialog is gone and the prompt to pick a printer shows instead. */
    private static boolean printerPromptInsteadOfPrinting() {
        // Any visible ProgressDialog means printing is still running.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return false;
        Dialog latest = ShadowDialog.getLatestDialog();
        // The latest dialog must be a visible dialog of another kind, meaning the prompt.
        return latest != null && !(latest instanceof ProgressDialog) && latest.isShowing();
    }

    @Test
    public void aFailedPrintClosesThePrintingDialogAndSavesNoLoan() throws Exception {
        pairedPrinter();
        PreferencesManager.getInstance().setPrinterDeviceAddress(PRINTER);
        int id = loan(0);
        LoanViewGUI view = detailPaymentCaller(id);
        // A printer that fails while writing the payment receipt, on the detail and the table.
        newPrinterSocket(new PipedOutputStream()); // not connected: every write fails
        // The payment is kept, but its print fails and the progress dialog gives way to the
        // prompt.
        pay(view, R.id.rbOtro, "5");
        assertTrue(waitFor(PaymentsJobsTest::printerPromptInsteadOfPrinting));

        // Clearing the recorded dialogs stops the previous prompt from satisfying the next check.
        ShadowDialog.reset();
        newPrinterSocket(new PipedOutputStream());
        LoanAmortizacionViewGUI table = Robolectric.buildActivity(LoanAmortizacionViewGUI.class,
                new Intent(app, LoanAmortizacionViewGUI.class).putExtra("id", id)).setup().get();
        popup(table, R.id.btnPaymentOptions, "Recibir pago");
        pay(table, R.id.rbOtro, "5");
        assertTrue(waitFor(PaymentsJobsTest::printerPromptInsteadOfPrinting));

        // A new loan without the Bluetooth permission.
        ShadowDialog.reset();
        // Without the Bluetooth permission the new loan cannot be printed.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        LoanGUI form = loanWithCustomerPicked(0);
        ((EditText) form.findViewById(R.id.txtAmount)).setText("1000");
        ((EditText) form.findViewById(R.id.txtCuotas)).setText("10");
        form.findViewById(R.id.btnSaveSale).performClick();
        // The form stays open and the customer still has only the loan from loan(0), so nothing
        // was saved.
        assertTrue(waitFor(PaymentsJobsTest::printerPromptInsteadOfPrinting));
        assertFalse(form.isFinishing());
        assertEquals(1, loans.SelectAllByCustomerId(ana).size());
    }

    @Test
    public void aSinglePaymentLoanPrintsItsOwnReceiptAndKeepsThePickedDueDate() throws Exception {
        pairedPrinter();
        PreferencesManager.getInstance().setPrinterDeviceAddress(PRINTER);
        PrinterStream printer = newPrinterSocket();
        LoanGUI form = loanWithCustomerPicked(0);
        ((Spinner) form.findViewById(R.id.spnTipoCobro)).setSelection(LoanGUI.TIPO_UNICO);
        // Idling lets the spinner's selection listener run before the due date is picked.
        idle();
        form.findViewById(R.id.btnSelectFechaVencimiento).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date chosen here must come back unchanged from the saved loan.
        picker.updateDate(2027, Calendar.JANUARY, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) form.findViewById(R.id.txtAmount)).setText("500");
        ((EditText) form.findViewById(R.id.txtIntereses)).setText("20");
        form.findViewById(R.id.btnSaveSale).performClick();

        assertTrue(waitFor(() -> form.isFinishing()));
        String text = printer.text();
        // A single payment of 500 at 20% is one installment of 600, printed with the customer's
        // name in upper case.
        for (String line : new String[]{"ANA PÉREZ", "V-123", "$500.00", "Pago único", "cuota: $600.00", "cuotas: 1"}) {
            assertTrue(text, text.contains(line));
        }
        Loan saved = loans.SelectAllByCustomerId(ana).get(0);
        // Balance is 500 + 20% interest = 600.
        assertEquals(600f, saved.getBalance(), 0.001);
        // The saved due date is the picked one, not one computed by the form.
        assertEquals("2027-01-20", new SimpleDateFormat("yyyy-MM-dd").format(saved.getDue_date()));
    }
}
