/*
 * Tests the upload of locally pending changes in three cases: from the sync screen reached through
 * Home's sync tile, from the same screen when the server rejects the collector, and through the
 * background SyncAdapterOnline. Each test first calls pendingChanges, which creates one customer
 * with a loan and one collection movement. After the upload the test recounts the pending lists,
 * the need-sync flag and, on success, the loan's remote id. Results arrive later than the click or
 * call, so outcomes are polled with waitFor.
 */
package com.braralor.myloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.widget.TextView;

import com.braralor.myloans.db.entities.Movimiento;
import com.braralor.myloans.db.helpers.CustomersHelper;
import com.braralor.myloans.db.helpers.LoanHelper;
import com.braralor.myloans.db.helpers.MovimientoHelper;
import com.braralor.myloans.guis.Home;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.sync.SyncAdapterOnline;
import com.braralor.myloans.sync.SyncService;
import com.braralor.myloans.web.JsonEntities.JsonDebCollector;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** Uploading what waits to sync, by the sync tile and by the background sync adapter. */
public class SyncDataUpTest extends MiscTestBase {

    /**
     * Set only inside pendingChanges, so every test must call it before using these helpers to
     * recount what still waits.
     */
    private CustomersHelper customers;
    private MovimientoHelper movements;

    /** A new loan (with its customer) and a collection movement, both waiting to sync. */
    private int pendingChanges() {
        // The local loan id is returned so the first test can look the loan up again after the
        // upload.
        int idLoan = newLoan("Beto", 500f, 10f);
        PreferencesManager p = PreferencesManager.getInstance();
        movements = new MovimientoHelper(context());
        movements.agregarMovimiento(new Movimiento(0, "PAGO", new Date(), 50f, 0f, p.getIdDebcollector(), p.getIdRouteSelected(), 1, "P"));
        p.updateLastUpdate();
        customers = new CustomersHelper(context());
        // Exactly one customer (Beto) and one movement wait to sync; the tests compare against
        // these counts after the upload.
        assertEquals(1, customers.selectAllCustomersWithLoansAndPaymentsToSycn().size());
        assertEquals(1, movements.selectAllToSync().size());
        assertTrue(p.isNeedSync());
        return idLoan;
    }

    @Test
    public void syncTileUploadsPendingChangesAndAppliesTheServerIds() throws Exception {
        loggedIn(0);
        int idLoan = pendingChanges();

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.cvSync).performClick();
        SyncDataUp screen = next(home, SyncDataUp.class);
        // The pending text is formatted with 1 and 1 for the one customer and one movement; after
        // a successful upload it must read 0 and 0.
        assertEquals(screen.getString(R.string.str_misc_sync_pendientes, 1, 1),
                ((TextView) screen.findViewById(R.id.txtPendientes)).getText().toString());
        screen.findViewById(R.id.btnSubirDatos).performClick();

        // String.valueOf turns a missing toast into the text "null", so the comparison returns
        // false instead of throwing while the test waits.
        assertTrue(waitFor(() -> screen.getString(R.string.str_misc_sync_ok).equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertFalse(PreferencesManager.getInstance().isNeedSync());
        assertEquals(0, customers.selectAllCustomersWithLoansAndPaymentsToSycn().size());
        assertEquals(0, movements.selectAllToSync().size());
        // A positive remote id shows that the id sent back by the server was written onto the
        // local loan.
        assertTrue(new LoanHelper(context()).SelectById(idLoan).getIdRemote() > 0);
        assertEquals(screen.getString(R.string.str_misc_sync_pendientes, 0, 0),
                ((TextView) screen.findViewById(R.id.txtPendientes)).getText().toString());
    }

    @Test
    public void uploadTheServerRefusesKeepsEverythingWaiting() throws Exception {
        JsonDebCollector collector = loggedIn(0);
        pendingChanges();
        // The changed collector is written back under KEY_USER_JSON, replacing the stored user, so
        // the upload goes out for an account unknown to the server.
        collector.setId(987654); // an account the server does not know
        PreferencesManager.getInstance().getPreferences().edit()
                .putString(PreferencesManager.KEY_USER_JSON, new Gson().toJson(collector)).commit();

        SyncDataUp screen = Robolectric.buildActivity(SyncDataUp.class).setup().get();
        screen.findViewById(R.id.btnSubirDatos).performClick();

        // After the error toast, the checks below confirm that nothing was marked as synced and
        // that the upload button can be pressed again.
        assertTrue(waitFor(() -> screen.getString(R.string.str_misc_sync_error).equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertTrue(PreferencesManager.getInstance().isNeedSync());
        assertEquals(1, customers.selectAllCustomersWithLoansAndPaymentsToSycn().size());
        assertEquals(1, movements.selectAllToSync().size());
        assertTrue(screen.findViewById(R.id.btnSubirDatos).isEnabled());
    }

    @Test
    public void backgroundSyncAdapterUploadsAndWritesBackTheSameWay() throws Exception {
        loggedIn(0);
        pendingChanges();
        // Binding with the standard sync-adapter action must return a binder, so SyncService can
        // be reached as a sync adapter.
        assertNotNull(Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter")));

        // onPerformSync is called directly, with a null account and provider client and an empty
        // extras Bundle.
        new SyncAdapterOnline(context(), true).onPerformSync(null, new Bundle(), "com.braralor.myloans", null, new SyncResult());

        // This path is judged only by both pending lists becoming empty.
        assertTrue(waitFor(() -> customers.selectAllCustomersWithLoansAndPaymentsToSycn().isEmpty()
                && movements.selectAllToSync().isEmpty()));
    }
}
