/*
 * Requests the selected route's data from LoanWS.datosPorRuta as soon as the screen opens, and
 * onSuccessSync or noAccessNetwork answers. guardarDatos empties five local tables and rebuilds
 * them from the response. It walks the customers, then each customer's loans, then each loan's
 * installments and pagos, then the movements. Only afterwards does it save the collector profile,
 * plan limits, sync time and SYNC_DOWN status. Each child row is linked through the local id that
 * its parent's Insert returned, while the server's id is kept as the remote id. If saving throws,
 * the screen stays open with an error instead of moving on to Home.
 */
package com.braralor.myloans.guis;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.R;
import com.braralor.myloans.db.KoalaDataBase;
import com.braralor.myloans.db.entities.Customers;
import com.braralor.myloans.db.entities.Movimiento;
import com.braralor.myloans.db.entities.Pagos;
import com.braralor.myloans.db.entities.Payments;
import com.braralor.myloans.db.helpers.CustomersHelper;
import com.braralor.myloans.db.helpers.LoanHelper;
import com.braralor.myloans.db.helpers.MovimientoHelper;
import com.braralor.myloans.db.helpers.PagosHelper;
import com.braralor.myloans.db.helpers.PaymentHelper;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;
import com.braralor.myloans.web.JsonEntities.JsonCustomer;
import com.braralor.myloans.web.JsonEntities.JsonDataRoute;
import com.braralor.myloans.web.JsonEntities.JsonDebCollector;
import com.braralor.myloans.web.JsonEntities.Loan;
import com.braralor.myloans.web.JsonEntities.Payement;
import com.braralor.myloans.web.LoanWS;
import com.google.gson.Gson;

import java.util.Date;

/**
 * Downloads the selected route (customers, loans, installments, payments and movements) into the
 * local database, then opens Home. Rows are stored as synced (last_update / last_sync 0) with the
 * server's id as id_remote, so later uploads update the server's rows.
 */
public class SyncronizerActivity extends AppCompatActivity {

    /**
     * Tag for the error logged when saving the download fails.
     */
    private static final String TAG = "SYNC_DOWN";

    TextView tvMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syncronizer);
        PreferencesManager.initializeInstance(getApplicationContext());

        tvMessage = findViewById(R.id.tvSyncMessage);

        int routeId = PreferencesManager.getInstance().getIdRouteSelected();
        int debcollectorId = PreferencesManager.getInstance().getIdDebcollector();

        new LoanWS(this).datosPorRuta(routeId, debcollectorId, this);
    }

    /**
     * Any exception from guardarDatos is logged and shown on screen; there is no retry, and the
     * activity stays open.
     */
    public void onSuccessSync(JsonDataRoute data) {
        try {
            guardarDatos(data);
        } catch (Exception e) {
            Log.e(TAG, "No se pudieron guardar los datos de la ruta", e);
            findViewById(R.id.pbSync).setVisibility(View.GONE);
            tvMessage.setText(getString(R.string.str_ses_download_failed));
            Toast.makeText(this, getString(R.string.str_ses_download_failed), Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, Home.class);
        // NEW_TASK with CLEAR_TASK leaves Home as the only activity of a fresh task, so going back
        // does not return to this screen or to the login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void noAccessNetwork() {
        // The progress bar is hidden and the message stays; nothing here retries the request.
        findViewById(R.id.pbSync).setVisibility(View.GONE);
        tvMessage.setText(getString(R.string.str_no_data_connection));
        Toast.makeText(this, getString(R.string.str_no_data_connection), Toast.LENGTH_LONG).show();
    }

    /**
     * Throws when the collector is missing and lets any parse or insert failure escape to
     * onSuccessSync.
     */
    private void guardarDatos(JsonDataRoute data) {
        JsonDebCollector debCollector = data.getDebtcollector();
        // Checked before any delete, so a response without the collector leaves the local data
        // untouched.
        if (debCollector == null) throw new IllegalStateException("La respuesta no trae el cobrador");

        CustomersHelper customersHelper = new CustomersHelper(this);
        LoanHelper loanHelper = new LoanHelper(this);
        PaymentHelper paymentHelper = new PaymentHelper(this);
        PagosHelper pagosHelper = new PagosHelper(this);
        MovimientoHelper movimientoHelper = new MovimientoHelper(this);

        // The download is the route's whole state: rows left from an earlier session are dropped
        // (logging out is only allowed once everything is synced).
        KoalaDataBase db = new KoalaDataBase(this);
        // Rows that refer to loans go first, then the loans, then the customers, so no step leaves
        // rows pointing at deleted parents.
        db.ExecuteNonQuery("DELETE FROM Payments");
        db.ExecuteNonQuery("DELETE FROM Pagos");
        db.ExecuteNonQuery("DELETE FROM Loan");
        db.ExecuteNonQuery("DELETE FROM Customers");
        db.ExecuteNonQuery("DELETE FROM Movimientos");

        // A null customer list still leaves the tables emptied; the movements below are handled
        // either way.
        if (data.getClientes() != null) {
            for (JsonCustomer cliente : data.getClientes()) {
                Customers customer = new Customers();
                customer.setName(cliente.getName());
                customer.setIdentification(cliente.getCedula());
                customer.setAddress(cliente.getDireccion());
                customer.setIdRemote(serverId(cliente.getId_remote(), cliente.getId()));
                // A null phone is stored as an empty string; the other optional texts are copied
                // as they come.
                customer.setTlf(cliente.getTelefono() == null ? "" : cliente.getTelefono());
                customer.setRouteID(cliente.getRouteId());
                // A missing creation date becomes the moment of download.
                customer.setCreated(fecha(cliente.getCreated(), new Date()));
                customer.setLastUpdated(0);
                customer.setStatus(cliente.getStatus());
                customer.setOrden(cliente.getListaOrder());
                customer.setEmail(cliente.getEmail());
                // Coordinates are always stored as null, whatever the server holds.
                customer.setLatitud(null);
                customer.setLongitud(null);
                customer.setTlfHome(cliente.getTlf_casa());
                customer.setRefName(cliente.getRef_name());
                customer.setRefTlf(cliente.getRef_tlf());
                customer.setRefAddress(cliente.getRef_address());

                // Insert gives the row a new local id; loans point at that id.
                customer.setId_customer(customersHelper.Insert(customer));

                // A customer without a loan list is kept with no loans.
                if (cliente.getLoans() == null) continue;
                for (Loan prestamo : cliente.getLoans()) {
                    com.braralor.myloans.db.entities.Loan loan = new com.braralor.myloans.db.entities.Loan();
                    loan.setAmount(numero(prestamo.getAmount()));
                    loan.setInterested(numero(prestamo.getInterested()));
                    loan.setTotal(numero(prestamo.getTotal()));
                    loan.setBalance(numero(prestamo.getBalance()));
                    // The loan inherits its customer's list order, not a value of its own.
                    loan.setOrder(cliente.getListaOrder());
                    loan.setCustomer_name(cliente.getName());
                    loan.setCustomers(customer);
                    // This is the local id from the Insert above, not the server's customer id.
                    loan.setId_customer(customer.getId_customer());
                    loan.setId_debcollector(prestamo.getDbcollertorsId());
                    loan.setDate_sale(fecha(prestamo.getCreated(), new Date()));
                    // With no vencimiento the due date equals the sale date, and with neither date
                    // both become the download time.
                    loan.setDue_date(fecha(prestamo.getVencimiento(), loan.getDate_sale()));
                    loan.setIdRemote(serverId(prestamo.getId_remote(), prestamo.getId()));
                    loan.setTasa_interes(prestamo.getTasa_interes());
                    loan.setTipo_prestamo(prestamo.getTipo_prestamo());
                    loan.setCantidad_cuotas(prestamo.getCantidad_cuotas());
                    loan.setStatus_prestamo(prestamo.getStatus_prestamo());
                    loan.setAmortizado(prestamo.isIs_amortizado());
                    loan.setTipo_amortizacion(prestamo.getTipo_amortizacion());
                    loan.setInteres_mora(prestamo.getInteres_mora());
                    loan.setDias_gracia(prestamo.getDias_gracia());
                    loan.setTipo_mora(prestamo.getTipo_mora());
                    loan.setMora_activa(prestamo.getMora_activa());

                    // LoanHelper.Insert writes last_update 0 and keeps id_remote.
                    loan.setId_loan(loanHelper.Insert(loan));

                    if (prestamo.getPayements() != null) {
                        for (Payement payement : prestamo.getPayements()) {
                            // An installment without a date takes its loan's sale date, and
                            // created gets the same value.
                            Date date = fecha(payement.getDate(), loan.getDate_sale());
                            Payments payment = new Payments(loan.getId_loan(), date, numero(payement.getAmount()));
                            payment.setCreated(date);
                            payment.setId_debtcollector(payement.getDebtcollectorId());
                            payment.setIdRemoto(serverId(payement.getId_remote(), payement.getId()));
                            payment.setStatus_pago(payement.getStatus_pago());
                            payment.setAbono(numero(payement.getAbono()));
                            payment.setIntereses(numero(payement.getIntereses()));
                            payment.setCapital(numero(payement.getCapital()));
                            payment.setOtros(numero(payement.getOtros()));
                            // Unlike date, date_pago has no fallback and stays null when absent.
                            payment.setDate_pago(fecha(payement.getDate_pago(), null));
                            paymentHelper.Insert(payment);
                        }
                    }

                    if (prestamo.getPagos() != null) {
                        for (Pagos pago : prestamo.getPagos()) {
                            // Pagos arrive already as entities; only the local loan id, the remote
                            // id and a missing date are filled in before the insert.
                            pago.setId_loan(loan.getId_loan());
                            pago.setIdRemoto(serverId(pago.getId_remote(), pago.getId()));
                            // The date falls back to created, and to the current time when both
                            // are missing.
                            if (pago.getDate() == null) pago.setDate(pago.getCreated() != null ? pago.getCreated() : new Date());
                            // PagosHelper.Insert writes last_sync 0.
                            pagosHelper.Insert(pago);
                        }
                    }
                }
            }
        }

        if (data.getMovimientos() != null) {
            for (Movimiento movimiento : data.getMovimientos()) {
                // Without a date the row cannot be stored (the entity has no date setter).
                if (movimiento.getFecha() == null) continue;
                // Movements are saved on their own, outside the customer loop, with only the
                // remote id filled in.
                movimiento.setId_remote(serverId(movimiento.getId_remote(), movimiento.getId()));
                movimientoHelper.insertMovimiento(movimiento);
            }
        }

        // The collector profile and its limits, as SyncAdapterOnline keeps them.
        PreferencesManager.getInstance().getPreferences().edit()
                .putString(PreferencesManager.KEY_USER_JSON, new Gson().toJson(debCollector))
                .commit();
        // Same limit values that LoginActivity.loginCorrect stores after login.
        PreferencesManager.getInstance().setLimiteClientes(debCollector.getStatus_account().getClientes());
        PreferencesManager.getInstance().setLimitePrestamos(debCollector.getStatus_account().getPrestamos());
        // Recorded before the status below, so the completion marker is the final write.
        PreferencesManager.getInstance().updateLastSync();
        // Set last: SYNC_DOWN marks a complete download.
        PreferencesManager.getInstance().getPreferences().edit()
                .putString(PreferencesManager.KEY_STATUS, PreferencesManager.SYNC_DOWN)
                .commit();
    }

    /** The server's id of a row: id_remote when the server sends one, else its id. */
    private static int serverId(int idRemote, int id) {
        // For example, idRemote 7 with id 42 gives 7, while idRemote 0 or any negative value with
        // id 42 gives 42.
        return idRemote > 0 ? idRemote : id;
    }

    /** A "yyyy-MM-dd..." date from the server, or the fallback when there is none. */
    private static Date fecha(String value, Date fallback) {
        // Null, empty or whitespace-only text returns the fallback, which may itself be null;
        // other text is trimmed and parsed with the yyyy-MM-dd pattern.
        if (value == null || value.trim().isEmpty()) return fallback;
        return Functions.GetDate(value.trim(), "yyyy-MM-dd");
    }

    private static float numero(String value) {
        // Null becomes 0 and "12.5" becomes 12.5f; an empty or non-numeric string throws
        // NumberFormatException, which aborts guardarDatos and lands in onSuccessSync's catch.
        return Float.valueOf(value == null ? "0" : value);
    }
}
