/*
 * Drives the app's screens under Robolectric through sign-up, login, route download, password
 * reset, Home's account checks and log-out, checking each step against the test server's records,
 * the local database helpers and PreferencesManager. The private helpers at the end chain the
 * screens: fillRegister types the form, register submits it and returns the LoginActivity it
 * opens, and downloadRoute logs in, taps the first route and returns the SyncronizerActivity once
 * that screen has started its next one. Most tests build on this chain, so the order of calls
 * matters. An account must be registered before the server can report its id or a route can be
 * uploaded for it.
 */
package com.braralor.myloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.braralor.myloans.db.entities.Customers;
import com.braralor.myloans.db.entities.Loan;
import com.braralor.myloans.db.entities.Payments;
import com.braralor.myloans.db.helpers.CustomersHelper;
import com.braralor.myloans.db.helpers.LoanHelper;
import com.braralor.myloans.db.helpers.PaymentHelper;
import com.braralor.myloans.guis.CustomerGUI;
import com.braralor.myloans.guis.ActivityJournalSwitch;
import com.braralor.myloans.guis.Home;
import com.braralor.myloans.guis.LoginActivity;
import com.braralor.myloans.guis.RegisterActivity;
import com.braralor.myloans.guis.ResetPasswordActivity;
import com.braralor.myloans.guis.SuspendedServiceActivity;
import com.braralor.myloans.guis.SyncronizerActivity;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;
import com.braralor.myloans.web.JsonEntities.JsonDebCollector;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

/**
 * Register, log in and download a route, reset the password, Home's account jobs
 * and log out, through the app's screens against the stand-in server.
 */
public class SessionJobsTest extends AppTestBase {

    /**
     * JUnit builds a new instance for each test method, so each test registers its own name: "cob"
     * plus the first eight characters of a random UUID, for example "cob3f2a9c1e". Names from
     * earlier runs are therefore unlikely to clash with it on the server.
     */
    private final String user = "cob" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * The email is built from the same name, so it is as unique as the username. A test can reuse
     * one of them while changing the other.
     */
    private final String email = user + "@correo.example";

    @Test
    public void registerOpensLoginFilledIn() {
        LoginActivity login = register(user, email);

        assertEquals(user, text(login, R.id.etLoginUsername));
        // "clave123" is the password that fillRegister always types, so the login form arrives
        // with both fields copied from the registration.
        assertEquals("clave123", text(login, R.id.etLoginPassword));
        // A positive id shows the server stored the account, not just that the screen moved on.
        assertTrue(server.accountId(user) > 0);
    }

    @Test
    public void takenUsernameIsRefusedWithItsMessage() {
        register(user, email);

        // Only the username repeats here, because the email gets an "otro" prefix. The refusal
        // therefore comes from the taken name alone.
        RegisterActivity again = fillRegister(user, "otro" + email);
        again.findViewById(R.id.btnRegister).performClick();

        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Lo sentimos, el nombre de usuario o correo electrónico ya estan registrados. ",
                ShadowToast.getTextOfLatestToast().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.tvRegMessage).getVisibility());
        // No started activity means the refused registration stays on its own screen instead of
        // opening the login.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void loginPickRouteDownloadsItsCustomersAndOpensHome() throws Exception {
        LoginActivity login = register(user, email);
        // The route is uploaded before logging in, so the route list that downloadRoute waits for
        // has data to show and download.
        uploadRouteFromAnotherDevice(server.accountId(user));

        Home home = next(downloadRoute(login), Home.class);

        Customers[] customers = new CustomersHelper(home).SelectAll();
        assertEquals(1, customers.length);
        assertEquals("Ana Pérez", customers[0].getName());
        assertTrue(customers[0].getIdRemote() > 0);
        ArrayList<Loan> loans = new LoanHelper(home).SelectAllByCustomerId(customers[0].getId_customer());
        assertEquals(1, loans.size());
        assertTrue(loans.get(0).getIdRemote() > 0);
        Payments[] payments = new PaymentHelper(home).selectByIdLoan(loans.get(0).getId_loan());
        // The two installments come back in the order uploaded. Only the paid one carries a
        // payment date, and the pending one keeps a null date.
        assertEquals(2, payments.length);
        assertEquals("2026-01-10", Functions.GetDate(payments[0].getDate_pago(), "yyyy-MM-dd"));
        assertNull(payments[1].getDate_pago());
        // Nothing downloaded waits to be uploaded.
        assertEquals(0, new CustomersHelper(home).selectAllCustomersWithLoansAndPaymentsToSycn().size());
        // After a download the stored status is SYNC_DOWN, and the logged-in collector and chosen
        // route are saved for Home.
        assertEquals(PreferencesManager.SYNC_DOWN, PreferencesManager.getInstance().getPreferences()
                .getString(PreferencesManager.KEY_STATUS, null));
        assertEquals(user, PreferencesManager.getInstance().getDebcollector().getUsername());
        assertTrue(PreferencesManager.getInstance().getIdRouteSelected() > 0);
    }

    @Test
    public void failedRouteDownloadIsShown() {
        loggedInAs(1, 1);
        // A route the server does not have: the download is refused.
        PreferencesManager.getInstance().getPreferences().edit()
                .putString(PreferencesManager.KEY_ROUTE_ID, "{\"id\":0,\"name\":\"Sin ruta\"}").commit();
        // setup() runs the screen's start, which begins the download at once. The toast is
        // therefore waited for rather than read straight away.
        SyncronizerActivity sync = Robolectric.buildActivity(SyncronizerActivity.class).setup().get();

        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(sync.getString(R.string.str_no_data_connection), ShadowToast.getTextOfLatestToast().toString());
        // The progress bar is hidden again after a failed download, so the screen does not appear
        // to keep working.
        assertEquals(View.GONE, sync.findViewById(R.id.pbSync).getVisibility());
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginActivity login = register(user, email);
        ((EditText) login.findViewById(R.id.etLoginPassword)).setText("otra");
        login.findViewById(R.id.btnLogin).performClick();

        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(login.getString(R.string.str_ses_login_incorrect), ShadowToast.getTextOfLatestToast().toString());
        // A refused login saves no collector, and the route list stays hidden because no routes
        // were fetched.
        assertNull(PreferencesManager.getInstance().getDebcollector());
        assertEquals(View.GONE, login.findViewById(R.id.lvRoutes).getVisibility());
    }

    @Test
    public void resetPasswordWithTheMailedCode() {
        LoginActivity login = register(user, email);
        login.findViewById(R.id.tvForgotPassword).performClick();
        ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);

        type(reset, R.id.etResetEmail, email);
        reset.findViewById(R.id.btnSendCode).performClick();
        // The token fields appear only after the send-code request completes, so the test waits
        // for them before typing.
        assertTrue(waitFor(() -> reset.findViewById(R.id.layoutResetToken).getVisibility() == View.VISIBLE));

        // A code other than the mailed one is refused on the device.
        type(reset, R.id.etResetToken, "XXXXXX");
        type(reset, R.id.etResetPassword, "nueva456");
        reset.findViewById(R.id.btnResetPassword).performClick();
        // This check is read without waiting, because the wrong code is rejected before any
        // request is made.
        assertEquals(reset.getString(R.string.str_ses_code_incorrect), ShadowToast.getTextOfLatestToast().toString());

        // The server exposes the code it mailed for this email. Typing it lets the reset go
        // through and return to the login screen.
        type(reset, R.id.etResetToken, server.lastResetToken(email));
        reset.findViewById(R.id.btnResetPassword).performClick();
        assertTrue(waitFor(() -> shadowOf(reset).peekNextStartedActivity() != null));
        LoginActivity again = next(reset, LoginActivity.class);

        type(again, R.id.etLoginUsername, user);
        type(again, R.id.etLoginPassword, "nueva456");
        again.findViewById(R.id.btnLogin).performClick();
        // A saved collector shows the login succeeded with the new password.
        assertTrue(waitFor(() -> PreferencesManager.getInstance().getDebcollector() != null));
    }

    @Test
    public void homeRefreshesAccountStatusAndSendsDeviceToken() {
        SyncronizerActivity sync = downloadRoute(register(user, email));
        // An out-of-date local copy of the account status.
        JsonDebCollector stored = PreferencesManager.getInstance().getDebcollector();
        // The stored limit is lowered to 3 and written back as JSON. Reading 25 afterwards can
        // only come from Home fetching the account status again.
        stored.getStatus_account().setLimite(3);
        PreferencesManager.getInstance().getPreferences().edit()
                .putString(PreferencesManager.KEY_USER_JSON, new Gson().toJson(stored)).commit();

        next(sync, Home.class);

        assertTrue(waitFor(() -> PreferencesManager.getInstance().getDebcollector().getStatus_account().getLimite() == 25));
        // The token comes from FirebaseMessaging as the device sees it. The server must end up
        // holding the same value for this account.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(waitFor(() -> token.equals(server.deviceToken(server.accountId(user)))));
    }

    @Test
    public void freePlanLimitOpensSuspendedServiceWhichOffersThePlans() {
        Home home = next(downloadRoute(register(user, email)), Home.class);

        home.findViewById(R.id.cvNuevoCliente).performClick();
        // With an empty route, the new-customer tile opens CustomerGUI directly.
        assertEquals(CustomerGUI.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        CustomersHelper customersHelper = new CustomersHelper(home);
        // Twenty-five customers are inserted straight into the local database, the same count as
        // the account limit checked in the status test. The next tap on the tile then leads to
        // SuspendedServiceActivity instead of CustomerGUI.
        for (int i = 0; i < 25; i++) {
            Customers c = new Customers(0, "Cliente " + i);
            c.setCreated(new Date());
            customersHelper.Insert(c);
        }
        home.findViewById(R.id.cvNuevoCliente).performClick();
        SuspendedServiceActivity suspended = next(home, SuspendedServiceActivity.class);

        suspended.findViewById(R.id.btnSuspendedPlans).performClick();
        assertEquals(Premium.class.getName(), shadowOf(suspended).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutIsRefusedWhileChangesWaitThenReturnsToWellcome() {
        Home home = next(downloadRoute(register(user, email)), Home.class);
        // A collector without today's journal is asked for it first.
        next(home, ActivityJournalSwitch.class);

        // updateLastUpdate records a local change after the last sync, so sign-out is refused with
        // the must-sync message and starts no screen.
        PreferencesManager.getInstance().updateLastUpdate();
        shadowOf(home).clickMenuItem(R.id.main_singout);
        assertEquals(home.getString(R.string.str_es_necesaria_sincronizar), ShadowToast.getTextOfLatestToast().toString());
        assertNull(shadowOf(home).getNextStartedActivity());

        // A sync recorded after that change lets sign-out go ahead. Sign-out clears the saved
        // collector and opens WellcomeActivity.
        PreferencesManager.getInstance().updateLastSync();
        shadowOf(home).clickMenuItem(R.id.main_singout);
        next(home, WellcomeActivity.class);
        assertNull(PreferencesManager.getInstance().getDebcollector());
    }

    // ------------------------------------------------------------------ steps through the screens

    private RegisterActivity fillRegister(String username, String mail) {
        // Each call builds a fresh RegisterActivity with fixed names and the fixed password.
        // Callers vary only the username and email.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.etRegFirstName, "Carlos");
        type(register, R.id.etRegLastName, "Rojas");
        type(register, R.id.etRegUsername, username);
        type(register, R.id.etRegEmail, mail);
        type(register, R.id.etRegPassword, "clave123");
        return register;
    }

    /** Signs up through RegisterActivity; returns the LoginActivity it opens. */
    private LoginActivity register(String username, String mail) {
        RegisterActivity register = fillRegister(username, mail);
        register.findViewById(R.id.btnRegister).performClick();
        // Registration waits on the server. peekNextStartedActivity does not consume the started
        // intent, so next() can still read it afterwards.
        assertTrue(waitFor(() -> shadowOf(register).peekNextStartedActivity() != null));
        return next(register, LoginActivity.class);
    }

    /** Logs in, taps the first route and waits for the download; Home is started next. */
    private SyncronizerActivity downloadRoute(LoginActivity login) {
        login.findViewById(R.id.btnLogin).performClick();
        ListView routes = login.findViewById(R.id.lvRoutes);
        // Routes are listed only once the login reply arrives. The test waits for a non-empty
        // adapter before tapping position 0.
        assertTrue(waitFor(() -> routes.getAdapter() != null && routes.getAdapter().getCount() > 0));
        // The row view is taken from the adapter itself, so the click reaches the list's item
        // listener as a real tap would.
        routes.performItemClick(routes.getAdapter().getView(0, null, routes), 0, routes.getItemIdAtPosition(0));

        SyncronizerActivity sync = next(login, SyncronizerActivity.class);
        // The method returns only after the download has started its next screen, so callers can
        // take Home from it at once.
        assertTrue(waitFor(() -> shadowOf(sync).peekNextStartedActivity() != null));
        return sync;
    }

    /** One customer with a two-installment loan (the first paid), uploaded as the app uploads. */
    private void uploadRouteFromAnotherDevice(int debcollectorId) throws Exception {
        Customers customer = new Customers(1, "Ana Pérez", "V-123");
        customer.setCreated(new Date());
        Loan loan = new Loan();
        loan.setId_loan(1);
        loan.setId_customer(1);
        loan.setAmount(1000f);
        loan.setInterested(100f);
        loan.setTotal(1100f);
        loan.setBalance(550f);
        loan.setTasa_interes(10f);
        loan.setCantidad_cuotas(2);
        loan.setDate_sale(Functions.GetDate("2026-01-03", "yyyy-MM-dd"));
        loan.setDue_date(Functions.GetDate("2026-01-17", "yyyy-MM-dd"));
        Payments paid = new Payments(1, 1, Functions.GetDate("2026-01-10", "yyyy-MM-dd"), 550f, 0);
        paid.setStatus_pago(Payments.STATUS_PAGADO);
        paid.setAbono(550f);
        paid.setDate_pago(Functions.GetDate("2026-01-10", "yyyy-MM-dd"));
        Payments pending = new Payments(2, 1, Functions.GetDate("2026-01-17", "yyyy-MM-dd"), 550f, 0);
        loan.addPayments(new Payments[]{paid, pending});
        customer.addPrestamo(loan);

        // The server receives dates as yyyy-MM-dd strings. The payload is a two-element list: the
        // customer list first and an empty second list.
        String data = new GsonBuilder().setDateFormat("yyyy-MM-dd").create()
                .toJson(Arrays.asList(Arrays.asList(customer), new ArrayList<>()));
        // The JSON is URL-encoded into a form field next to the collector's id. The upload is tied
        // to the account whose id was passed in.
        String body = "data=" + URLEncoder.encode(data, StandardCharsets.UTF_8) + "&debcollector_id=" + debcollectorId;
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "logv3").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Asking for the response code sends the request. A status of 200 confirms the server
        // accepted the upload before any login begins.
        assertEquals(200, c.getResponseCode());
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
