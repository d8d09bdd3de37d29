/*
 * Gives the misc screens' tests a logged-in collector and stored loans, reached over HTTP through
 * the `server` that AppTestBase provides. loggedIn registers a user with a unique name, logs in,
 * fetches that collector's routes and commits the login answer, the first route and the SYNC_DOWN
 * status into PreferencesManager's preferences. newLoan reads the route and collector id back
 * through PreferencesManager, so it must run after loggedIn has initialized that instance. post
 * and get share read, which returns the whole response body as UTF-8 text.
 */
package com.braralor.myloans;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.braralor.myloans.db.entities.Customers;
import com.braralor.myloans.db.entities.Loan;
import com.braralor.myloans.db.helpers.CustomersHelper;
import com.braralor.myloans.db.helpers.LoanHelper;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.web.JsonEntities.JsonDebCollector;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Logged-in state for the misc screens' tests: an account registered and logged in on the stand-in
 * server, its login answer stored under KEY_USER_JSON, its first route under KEY_ROUTE_ID.
 */
public abstract class MiscTestBase extends AppTestBase {

    /**
     * Counts registrations in this JVM; together with System.nanoTime it keeps each generated
     * username distinct, so repeated logins across tests do not register the same account twice.
     */
    private static final AtomicInteger users = new AtomicInteger();

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers and logs in a new collector; re_log_horario as given (the server always sends 1). */
    protected static JsonDebCollector loggedIn(int reLogHorario) throws Exception {
        // For example, the third call yields "cobrador3_" followed by the nanosecond clock; that
        // one string serves as username, email prefix and device id.
        String user = "cobrador" + users.incrementAndGet() + "_" + System.nanoTime();
        post("users/register", "first_name=Ana&last_name=Cobradora&username=" + user + "&email=" + user
                + "@example.com&password=clave1&device_id=" + user);
        // The register response is discarded, but post still throws if registration answered with
        // an HTTP error, because getInputStream throws IOException for 4xx and 5xx statuses.
        JsonDebCollector collector = new Gson().fromJson(post("login", "username=" + user + "&password=clave1"), JsonDebCollector.class);
        // The caller's value replaces whatever login returned before the collector is stored.
        collector.setRe_log_horario(reLogHorario);
        // routes.get(0) needs at least one route; an empty array throws IndexOutOfBoundsException.
        // toString gives the element's JSON form, so a numeric id is stored as its digits.
        JsonArray routes = JsonParser.parseString(get("rutasxcobrador/" + collector.getId())).getAsJsonArray();
        PreferencesManager.initializeInstance(context());
        // commit writes synchronously, so activities built right after this call read the new
        // values.
        PreferencesManager.getInstance().getPreferences().edit()
                .putString(PreferencesManager.KEY_USER_JSON, new Gson().toJson(collector))
                .putString(PreferencesManager.KEY_ROUTE_ID, routes.get(0).toString())
                .putString(PreferencesManager.KEY_STATUS, PreferencesManager.SYNC_DOWN)
                .commit();
        return collector;
    }

    /** A customer and its one-payment loan of the given amount and rate (%), sold today, stored as a new loan. */
    protected static int newLoan(String customer, float amount, float rate) {
        Customers c = new Customers();
        c.setName(customer);
        c.setIdentification("V-" + customer);
        c.setAddress("Calle 1");
        c.setTlf("555");
        c.setCreated(new Date());
        c.setLastUpdated(1);
        c.setStatus(1);
        // The route comes from the preferences loggedIn just committed.
        c.setRouteID(PreferencesManager.getInstance().getIdRouteSelected());
        int idCustomer = new CustomersHelper(context()).Insert(c);
        Loan loan = new Loan();
        loan.setId_customer(idCustomer);
        loan.setCustomer_name(customer);
        loan.setDate_sale(new Date());
        // Thirty days ahead: 30 × 86,400,000 ms = 2,592,000,000, which needs the L suffixes
        // because it exceeds the int range.
        loan.setDue_date(new Date(System.currentTimeMillis() + 30L * 86400000L));
        loan.setAmount(amount);
        loan.setTasa_interes(rate);
        // Interest is amount × rate / 100; for example, an amount of 200 at rate 15 gives 30.
        loan.setInterested(amount * rate / 100);
        loan.setCantidad_cuotas(1);
        loan.setTipo_prestamo(4);
        loan.setId_debcollector(PreferencesManager.getInstance().getIdDebcollector());
        // The id returned by InsertNewLoan is handed back to the test.
        return new LoanHelper(context()).InsertNewLoan(loan);
    }

    private static String post(String path, String form) throws Exception {
        // baseUrl and path are joined with nothing in between, so paths are written without a
        // leading slash.
        HttpURLConnection con = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Closing the request body with try-with-resources sends it before read asks for the
        // response.
        try (OutputStream out = con.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return read(con);
    }

    private static String get(String path) throws Exception {
        return read((HttpURLConnection) new URL(server.baseUrl() + path).openConnection());
    }

    /**
     * getInputStream throws IOException on a 4xx or 5xx status, so any failing server call fails
     * the calling test; transferTo copies until the end of the stream.
     */
    private static String read(HttpURLConnection con) throws Exception {
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString(StandardCharsets.UTF_8.name());
        }
    }
}
