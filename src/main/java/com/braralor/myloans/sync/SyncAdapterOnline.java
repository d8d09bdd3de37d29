/*
 * Uploads locally pending customers (with their loans and payments) and movements to a web
 * service, then writes the service's reply back into the local tables and preferences.
 * onPerformSync serializes a two-element list to JSON and queues a Volley POST; the reply reaches
 * applyServerData through the response listener. Because the request is only queued, onPerformSync
 * returns before the server answers. The data field carries the payload from onPerformSync to
 * getParams, which Volley calls later when it builds the request body.
 */
package com.braralor.myloans.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.braralor.myloans.db.KoalaDataBase;
import com.braralor.myloans.db.entities.Customers;
import com.braralor.myloans.db.entities.Movimiento;
import com.braralor.myloans.db.entities.Payments;
import com.braralor.myloans.db.helpers.CustomersHelper;
import com.braralor.myloans.db.helpers.LoanHelper;
import com.braralor.myloans.db.helpers.MovimientoHelper;
import com.braralor.myloans.db.helpers.PaymentHelper;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;
import com.braralor.myloans.web.ContractSW;
import com.braralor.myloans.web.JsonEntities.JsonCustomer;
import com.braralor.myloans.web.JsonEntities.JsonDataRoute;
import com.braralor.myloans.web.JsonEntities.Loan;
import com.braralor.myloans.web.JsonEntities.Payement;
import com.braralor.myloans.web.VolleySingleton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SyncAdapterOnline extends AbstractThreadedSyncAdapter {
    private static final String TAG = "SyncAdapter";
    private MovimientoHelper movimientoHelper;
    private CustomersHelper mCustomersControllers;
    LoanHelper loanController = null;
    PaymentHelper paymentHelper = null;
    KoalaDataBase db = null;
    /**
     * Serialized upload payload, set by onPerformSync and read by getParams when the request body
     * is built; a later sync on the same instance overwrites it.
     */
    String data = null;




    /**
     * Both constructors create the same helpers and database, so a helper added to one must be
     * added to the other as well.
     */
    public SyncAdapterOnline(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mCustomersControllers = new CustomersHelper(context);
        this.movimientoHelper = new MovimientoHelper(context);
        loanController = new LoanHelper(context);
        paymentHelper = new PaymentHelper(context);
        db = new KoalaDataBase(context);
    }
    public SyncAdapterOnline(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mCustomersControllers = new CustomersHelper(context);
        movimientoHelper = new MovimientoHelper(context);
        loanController = new LoanHelper(context);
        paymentHelper = new PaymentHelper(context);
        db = new KoalaDataBase(context);
    }
    @Override
    public void onPerformSync(final Account account, final Bundle extras, final String authority, final ContentProviderClient provider, final SyncResult syncResult) {

        // Element order is part of the payload: index 0 holds customers with their loans and
        // payments, index 1 holds movements.
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(mCustomersControllers.selectAllCustomersWithLoansAndPaymentsToSycn());
        list.add(movimientoHelper.selectAllToSync());
        try {
            // With this date format, Date fields serialize as day only, with no time part.
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd")
                    .create();
            data = gson.toJson(list);
            final Map<String, String> paramsJ = new HashMap<String, String>();
            paramsJ.put("data", data);
            paramsJ.put("debcollector_id", "0");
            // The request is queued, not run here; its outcome is handled only by the two
            // listeners below.
            final StringRequest postRequest = new StringRequest(Request.Method.POST, ContractSW.POST_DATA_LOG_v3,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The boolean result is not checked here; a failed apply is only
                            // logged inside applyServerData.
                            applyServerData(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Errors are only logged; syncResult is not updated anywhere in this
                            // method.
                            Log.d(TAG, "Error Volley: " + error.getMessage());
                        }
                    }


            ){
                @Override
                public Map<String, String> getHeaders()  {
                    Map<String, String> headers = new HashMap<>();
                    // This content type matches the body Volley builds from getParams, which it
                    // form-encodes.
                    headers.put("Content-Type","application/x-www-form-urlencoded");
                    return headers;
                }
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    // Volley reads these pairs when it builds the body, so debcollector_id comes
                    // from the preferences at that moment rather than when onPerformSync ran.
                    Map<String, String> params = new HashMap<>();
                    params.put("data", data);
                    params.put("debcollector_id", String.valueOf(PreferencesManager.getInstance().getIdDebcollector()));
                    return params;
                }
                @Override
                public RetryPolicy getRetryPolicy() {
                    // Timeout of 30000 ms with 0 retries and a backoff multiplier of 1.0, so the
                    // POST is attempted exactly once.
                    return new DefaultRetryPolicy(30000, 0, 1.0F);
                }
            };
            // Access the RequestQueue through your singleton class.
            VolleySingleton.getInstance(getContext()).addToRequestQueue(postRequest);
        }catch (Exception e ){
            // Serialization or queuing failures are only printed, and the sync ends without
            // reporting them to the framework.
            e.printStackTrace();
        }
    }

    /**
     * Writes the server's answer to an upload (a JsonDataRoute) back into the local tables and
     * the stored collector. Returns false when the answer could not be applied in full.
     */
    public boolean applyServerData(String response) {
        try {
            Gson gsonE = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd")
                    .create();
            // A null response fails at trim and malformed JSON fails in fromJson; both end in the
            // catch block and return false.
            JsonDataRoute route = gsonE.fromJson(response.trim(), JsonDataRoute.class);
            // Each customer row is updated before its loans and each loan before its payments, and
            // nothing here wraps them in a transaction, so an exception part way through leaves
            // earlier updates in place.
            for(JsonCustomer cliente : route.getClientes()){
                Customers customer = new Customers();
                customer.setName(cliente.getName());
                customer.setIdentification(cliente.getCedula());
                customer.setAddress(cliente.getDireccion());
                customer.setId_customer(cliente.getId());
                customer.setIdRemote(cliente.getId_remote());
                // A missing phone is stored as an empty string instead of null.
                customer.setTlf(cliente.getTelefono()==null?"":cliente.getTelefono());
                customer.setRouteID(cliente.getRouteId());
                customer.setCreated(Functions.GetDate(cliente.getCreated(), "yyyy-MM-dd"));
                customer.setLastUpdated(0);
                customer.setStatus(cliente.getStatus());
                customer.setEmail(cliente.getEmail());

                customer.setTlfHome(cliente.getTlf_casa());
                customer.setRefName(cliente.getRef_name());
                customer.setRefTlf(cliente.getRef_tlf());
                customer.setRefAddress(cliente.getRef_address());

                // The row is matched by the id copied from the reply, so the reply's id field
                // decides which local customer is overwritten.
                mCustomersControllers.UpdateByIdFromSync(customer);
                for (Loan prestamo: cliente.getLoans()){
                    com.braralor.myloans.db.entities.Loan loan = new com.braralor.myloans.db.entities.Loan();
                    loan.setAmount(Float.valueOf(prestamo.getAmount()));
                    loan.setInterested(Float.valueOf(prestamo.getInterested()));
                    loan.setTotal(Float.valueOf(prestamo.getTotal()));
                    loan.setBalance(Float.valueOf(prestamo.getBalance()));
                    // The order comes from the customer, so every loan of one customer gets the
                    // same listaOrder value.
                    loan.setOrder(cliente.getListaOrder());
                    loan.setCustomer_name(cliente.getName());
                    loan.setCustomers(customer);
                    loan.setId_customer(customer.getId_customer());
                    loan.setDate_sale(Functions.GetDate(prestamo.getCreated(), "yyyy-MM-dd"));
                    // The due date is set only when the server sent one; otherwise the entity
                    // keeps its default.
                    if(prestamo.getVencimiento()!= null)
                        loan.setDue_date(Functions.GetDate(prestamo.getVencimiento(), "yyyy-MM-dd"));

                    loan.setIdRemote(prestamo.getId_remote());
                    loan.setId_loan(prestamo.getId());
                    loan.setTasa_interes(prestamo.getTasa_interes());
                    loan.setTipo_prestamo(prestamo.getTipo_prestamo());
                    loan.setCantidad_cuotas(prestamo.getCantidad_cuotas());
                    loan.setStatus_prestamo(prestamo.getStatus_prestamo());
                    loan.setAmortizado(prestamo.isIs_amortizado());
                    loan.setTipo_amortizacion(prestamo.getTipo_amortizacion());
                    // The loan is written before its payments, which take their loan id from
                    // loan.getId_loan(), the server's prestamo.getId().
                    loanController.updateByIdFromSync(loan);
                    for (Payement payement: prestamo.getPayements()){
                        Payments payment = new Payments(loan.getId_loan());
                        payment.setId_loan(loan.getId_loan());
                        payment.setAmount(Float.valueOf(payement.getAmount()));
                        payment.setDate(Functions.GetDate(payement.getDate(), "yyyy-MM-dd"));
                        // Both date and created are parsed from the same server date field.
                        payment.setCreated(Functions.GetDate(payement.getDate(), "yyyy-MM-dd"));
                        payment.setId_debtcollector(payement.getDebtcollectorId());
                        payment.setIdRemoto(payement.getId_remote());
                        payment.setId_payment(payement.getId());
                        payment.setStatus_pago(payement.getStatus_pago());
                        // Missing abono, intereses, capital and otros default to "0", so a payment
                        // without abono stores 0.0f; amount has no such default.
                        payment.setAbono(Float.valueOf(payement.getAbono()==null?"0":payement.getAbono()));
                        payment.setIntereses(Float.valueOf(payement.getIntereses()==null?"0":payement.getIntereses()));
                        payment.setCapital(Float.valueOf(payement.getCapital()==null?"0":payement.getCapital()));
                        payment.setOtros(Float.valueOf(payement.getOtros()==null?"0":payement.getOtros()));
                        if (payement.getDate_pago()!=null)
                            payment.setDate_pago(Functions.GetDate(payement.getDate_pago(), "yyyy-MM-dd"));
                        paymentHelper.updateStatusByIdFromSync(payment);
                    }
                }
            }
            // Movements are passed to the helper exactly as parsed, with no conversion into
            // another entity.
            for (Movimiento movimiento: route.getMovimientos())
            {
                movimientoHelper.updateStatusByIdFromSync(movimiento);
            }
            // guardammos el debcollector en el preferences
            String jsonData = new Gson().toJson(route.getDebtcollector());
            SharedPreferences.Editor editor = PreferencesManager.getInstance().getPreferences().edit();
            // commit writes synchronously, so the value is on disk before the limits are updated.
            editor.putString("KEY_USER_JSON",jsonData).commit();
            PreferencesManager.getInstance().setLimiteClientes(route.getDebtcollector().getStatus_account().getClientes());
            PreferencesManager.getInstance().setLimitePrestamos(route.getDebtcollector().getStatus_account().getPrestamos());
            // KEY_STATUS becomes SYNC_DOWN only after every step above has succeeded.
            PreferencesManager.getInstance().getPreferences().edit().putString("KEY_STATUS","SYNC_DOWN").commit();

            return true;
        }catch (Exception e){
            Log.e("SYNC",e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
}
