/*
 * Shows how many customers (with their loans and payments) and movements wait to sync, plus the
 * time of the last sync, and uploads both lists on request. subirDatos serializes the two lists
 * into one JSON array and hands it to LoanWS.subirDataLog together with this activity, whose
 * public onSuccessSync and onFailureSync take the server's answer. On success the answer goes to
 * SyncAdapterOnline.applyServerData, and the stored last-sync time moves only when that returns
 * true. The button stays disabled from upload until either handler runs, and mostrarEstado
 * recounts after every success.
 */
package com.braralor.myloans;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.db.helpers.CustomersHelper;
import com.braralor.myloans.db.helpers.MovimientoHelper;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.sync.SyncAdapterOnline;
import com.braralor.myloans.utils.Functions;
import com.braralor.myloans.web.LoanWS;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;

/**
 * Sube lo que espera sincronizarse (la misma lista que SyncAdapterOnline.onPerformSync) y aplica
 * la respuesta del servidor con SyncAdapterOnline.applyServerData.
 */
public class SyncDataUp extends AppCompatActivity {

    TextView txtPendientes, txtUltimaSync;
    ProgressBar progressSync;
    Button btnSubirDatos;
    CustomersHelper customersHelper;
    MovimientoHelper movimientoHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PreferencesManager.getInstance is used by every later step, so the instance is set up
        // before anything else.
        PreferencesManager.initializeInstance(getApplicationContext());
        setContentView(R.layout.sync_data_up);

        txtPendientes = findViewById(R.id.txtPendientes);
        txtUltimaSync = findViewById(R.id.txtUltimaSync);
        progressSync  = findViewById(R.id.progressSync);
        btnSubirDatos = findViewById(R.id.btnSubirDatos);

        customersHelper  = new CustomersHelper(this);
        movimientoHelper = new MovimientoHelper(this);

        btnSubirDatos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subirDatos();
            }
        });

        mostrarEstado();
    }

    private void mostrarEstado() {
        txtPendientes.setText(getString(R.string.str_misc_sync_pendientes,
                customersHelper.selectAllCustomersWithLoansAndPaymentsToSycn().size(),
                movimientoHelper.selectAllToSync().size()));
        // The stored value is epoch milliseconds; the default 0 means no sync yet, so the "never"
        // text is shown instead of a date such as 05-03-2024 14:30.
        long ultima = PreferencesManager.getInstance().getPreferences().getLong(PreferencesManager.KEY_LAST_SYNC_UPDATE, 0);
        txtUltimaSync.setText(getString(R.string.str_misc_sync_ultima,
                ultima > 0 ? Functions.GetDate(new Date(ultima), "dd-MM-yyyy HH:mm") : getString(R.string.str_misc_sync_nunca)));
    }

    /**
     * While the upload runs the spinner shows and the button is disabled, so the same data cannot
     * be sent twice before an answer arrives.
     */
    private void mostrarProgreso(boolean mostrar) {
        progressSync.setVisibility(mostrar ? View.VISIBLE : View.GONE);
        btnSubirDatos.setEnabled(!mostrar);
    }

    private void subirDatos() {
        // Element 0: customers with their loans and payments; element 1: movements.
        ArrayList<Object> list = new ArrayList<Object>();
        // These are the same queries that mostrarEstado counts, so what is sent matches the
        // numbers on screen at the moment of the tap.
        list.add(customersHelper.selectAllCustomersWithLoansAndPaymentsToSycn());
        list.add(movimientoHelper.selectAllToSync());
        // Dates are written as yyyy-MM-dd only, so their time of day is not sent.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd")
                .create();
        String data = gson.toJson(list);

        mostrarProgreso(true);
        new LoanWS(this).subirDataLog(data, PreferencesManager.getInstance().getIdDebcollector(), this);
    }

    public void onSuccessSync(String response) {
        mostrarProgreso(false);
        // A fresh SyncAdapterOnline applies the answer; when it returns false the last-sync time
        // is left unchanged, so the screen still shows the previous sync.
        if (new SyncAdapterOnline(getApplicationContext(), false).applyServerData(response)) {
            PreferencesManager.getInstance().updateLastSync();
            Toast.makeText(this, getString(R.string.str_misc_sync_ok), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.str_misc_sync_respuesta_invalida), Toast.LENGTH_LONG).show();
        }
        // Recounting after applying the answer shows whatever is still pending once the server
        // data has been written.
        mostrarEstado();
    }

    /**
     * Status code, body and exception are ignored; nothing is marked as synced, so the next tap
     * resends the same lists.
     */
    public void onFailureSync(int statusCode, String response, Throwable throwable) {
        mostrarProgreso(false);
        Toast.makeText(this, getString(R.string.str_misc_sync_error), Toast.LENGTH_LONG).show();
    }
}
