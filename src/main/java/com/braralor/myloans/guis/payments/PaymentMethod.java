/*
 * Lets the user pick how to pay for a subscription plan and then starts that payment. onCreate
 * wires five option rows and their radio buttons to setActionTouchPlan, which stores the choice in
 * metodo. It also hides the methods the stored account has not enabled and connects a Google Play
 * BillingClient that loads subscription product details into mSkuDetailsList in the background.
 * The continue button runs payStep3: choice 2 launches the Play billing flow for the product
 * matching idPlan, and any other choice forwards amount, concept, method and plan to
 * PaymentsConfirmation. Purchase results come back through purchasesUpdatedListener,
 * successSuscribe merges a JSON account status into the cached account and opens CurrentPlan, and
 * showProgress swaps the form and the progress view throughout.
 */
package com.braralor.myloans.guis.payments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.braralor.myloans.R;
import com.braralor.myloans.guis.CurrentPlan;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.web.JsonEntities.JsonDebCollector;
import com.braralor.myloans.web.LoanWS;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PaymentMethod extends AppCompatActivity {
    /**
     * Amount and concept text from the launching intent, passed on unchanged to
     * PaymentsConfirmation.
     */
    private String monto;
    private String descripcion;


    /**
     * Clickable rows, one per payment method; the selected row gets the customborder background
     * and the others get customborder_disabled.
     */
    private LinearLayout type_paypal, type_tdc, type_deposito, type_western, typeOtroMetodo;
    private RadioButton rbPaypal, rbTdc, rbDeposito, rbWestern, rbOtroMetodo;
    Button btnContinuar;
    private View mProgressView;
    private View mFormView;

    /**
     * Selected method code, using the codes listed on setActionTouchPlan; onCreate overwrites the
     * initial 1 from the account's enabled methods, and payStep3 branches on it.
     */
    private int metodo             = 1;
    /**
     * Plan number from the intent; eventGooglePlayPayment maps 1 to 4 onto subscription product
     * ids, and payStep3 forwards it to PaymentsConfirmation.
     */
    private int idPlan             = 0;
    private BillingClient billingClient;

    private final String TAG       = "PAYMENT_PROCESS";
    LoanWS ws                      = null;

    //load event for google play
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Only an OK result with a non-null list processes purchases, with one handlePurchase
            // call for each; cancellation and every other code show the same toast and leave the
            // form as it is.
            if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK /* success */ && purchases != null ){
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED /* Cancelado */) {
                Toast.makeText(getApplicationContext(), "No se ha podido completar el pago.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "No se ha podido completar el pago.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Filled asynchronously by getSKUDetails once billing setup succeeds; it is null until then,
     * and eventGooglePlayPayment treats null or empty as not ready.
     */
    private List<SkuDetails> mSkuDetailsList;
    /**
     * Set in onCreate; true only when no plan is found on the stored account status, which
     * includes the case where that status is null.
     */
    private boolean isUserValidFreeTrial = false;


    /**
     * Called from the purchase listener for each purchase; it replaces the form with the progress
     * view and reads the stored collector id.
     */
    private void handlePurchase(Purchase purchase) {
        showProgress(true);
        PreferencesManager.getInstance().getIdDebcollector();
    }

    /**
     * Activa o Desactiva los elementos graficos de la forma.
     * @param show true para mostrar el progreso y ocultar la forma
     */
    private void showProgress(boolean show){
        // The platform's short animation duration is used for both fades, so the form and the
        // progress view change together.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set before the fade starts and set again when it ends; with show true the
        // form is GONE at once, so only the progress view's fade-in is seen.
        mFormView.setVisibility(show ? View.GONE : View.VISIBLE);

        mFormView.animate().setDuration(shortAnimTime).alpha( show ? 0 : 1 ).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        // With show true the progress view is made visible first so its fade to alpha 1 can be
        // seen; with show false it is hidden at once and its fade-out runs unseen.
        mProgressView.setVisibility( show ? View.VISIBLE : View.GONE );
        mProgressView.animate().setDuration(shortAnimTime).alpha( show ? 1 : 0 ).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);

        type_paypal     = findViewById(R.id.type_paypal);
        type_tdc        = findViewById(R.id.type_tdc);
        type_deposito   = findViewById(R.id.type_deposito);
        type_western    = findViewById(R.id.type_western);
        typeOtroMetodo  = findViewById(R.id.typeOtroMetodo);

        rbOtroMetodo    = findViewById(R.id.rbOtroMetodo);
        rbWestern       = findViewById(R.id.rbWestern);
        rbDeposito      = findViewById(R.id.rbDeposito);
        rbTdc           = findViewById(R.id.rbTdc);
        rbPaypal        = findViewById(R.id.rbPaypal);
        btnContinuar    = findViewById(R.id.btnPayContinuar);

        // Continue always goes through payStep3, which reads metodo at click time rather than when
        // the screen was built.
        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payStep3();
            }
        });

        mFormView       = findViewById(R.id.mFormView);
        mProgressView   = findViewById(R.id.mProgressView);

        // Each row and its radio button call setActionTouchPlan with the same code, so tapping
        // either one selects the same method.
        type_paypal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActionTouchPlan(1);
            }
        });
        type_tdc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActionTouchPlan(2);
            }
        });
        type_deposito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActionTouchPlan(3);
            }
        });
        type_western.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               setActionTouchPlan(4);
           }
        });
        typeOtroMetodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActionTouchPlan(5);
            }
        });

        //Item del plan
        rbPaypal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActionTouchPlan(1);
            }
        });

        rbTdc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActionTouchPlan(2);
            }
        });

        rbDeposito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActionTouchPlan(3);
            }
        });

        rbWestern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActionTouchPlan(4);
            }
        });

        rbOtroMetodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActionTouchPlan(5);
            }
        });

        //Obtenemos los datos del intent.
        Intent intent = getIntent();

        // Missing "monto" or "concepto" extras leave these null, and they are forwarded as null.
        monto       = intent.getStringExtra("monto");
        descripcion = intent.getStringExtra("concepto");
        // A missing idPlan extra becomes 1.
        idPlan      = intent.getIntExtra("idPlan", 1);

        PreferencesManager.initializeInstance(this);
        //Desactivamos cualquer medio de pago que no este activo en la cuenta actual.
        if( PreferencesManager.getInstance().getDebcollector().getStatus_account().getPaypal_active() != 1 ){
            type_paypal.setVisibility(View.GONE);
            setActionTouchPlan(3);
        } else {
            type_paypal.setVisibility(View.VISIBLE);
            setActionTouchPlan(1);
        }

        if( PreferencesManager.getInstance().getDebcollector().getStatus_account().getGoogle_billing_active() != 1 ){
            type_tdc.setVisibility(View.GONE);
            setActionTouchPlan(3);
        } else {
            type_tdc.setVisibility(View.VISIBLE);
            setActionTouchPlan(2);
        }

        //verificamos si tiene una prueba aplicable para este usuario.
        int plan = 0;
        // plan becomes 1 whenever the stored plan is non-zero, whether expired or not. A null
        // status, or a non-zero plan with a null vencimiento, throws NullPointerException, and the
        // catch keeps whatever value plan had reached at that point.
        try {
            if( PreferencesManager.getInstance().getDebcollector().getStatus_account().getPlan() != 0 ){
                plan = 1;
            }
            boolean isPlanVencido = PreferencesManager.getInstance().getDebcollector().getStatus_account().getPlan() != 0 && PreferencesManager.getInstance().getDebcollector().getStatus_account().getVencimiento().before(new Date());
            if( isPlanVencido ){
                plan = 1;
            }
        } catch (NullPointerException e){
            Log.e(TAG, "NO SE ENCONTRO DATOS DEL ESTATUS, EL OBJETO ES NULO.");
        }
        // Tracing the cases: a stored plan of 0 gives true; a null status throws at the first
        // check, leaving plan 0 and giving true; a plan of 2 gives false whether or not
        // vencimiento has passed.
        isUserValidFreeTrial = plan != 0 ? false : true;

        //preparamos elementos para los planes de prueba
        billingClient = BillingClient.newBuilder(getApplicationContext()).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        // The connection is asynchronous and products are queried only when setup reports OK; with
        // any other result mSkuDetailsList stays null and a Google Play attempt shows the failure
        // toast.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    //obtenemos los productos disponibles.
                    getSKUDetails();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        ws = new LoanWS(getApplicationContext());
   }

    /**
     * Google Play (2) is handled inside this activity; every other code, PayPal included, is
     * forwarded to PaymentsConfirmation with the four extras.
     */
    private void payStep3(){
        if( metodo == 2 ){
            eventGooglePlayPayment();
        } else {
            Intent intent = new Intent(PaymentMethod.this, PaymentsConfirmation.class);
            intent.putExtra("monto", monto);
            intent.putExtra("concepto",descripcion);
            intent.putExtra("metodo",metodo);
            intent.putExtra("idPlan",idPlan);
            startActivity(intent);
        }
    }

    /**
     * Marca el medio de pago seleccionado.
     * 1 PayPal, 2 Google Play, 3 Deposito, 4 Western Union, 5 Otro metodo.
     */
    private void setActionTouchPlan( int codeItem ){
        // metodo is stored before the switch, so a code outside 1 to 5 is kept but changes no
        // background and no radio button.
        metodo = codeItem;

        switch ( codeItem ){
            case 1:
                // Each case gives exactly one row the customborder background and checks only its
                // radio button, so the five separately wired radios behave as one group.
                type_paypal.setBackground(getDrawable(R.drawable.customborder));
                type_tdc.setBackground(getDrawable(R.drawable.customborder_disabled));
                type_deposito.setBackground(getDrawable(R.drawable.customborder_disabled));
                type_western.setBackground(getDrawable(R.drawable.customborder_disabled));
                typeOtroMetodo.setBackground(getDrawable(R.drawable.customborder_disabled));

                //seleccion de radiobutton
                rbPaypal.setChecked(true);
                rbTdc.setChecked(false);
                rbDeposito.setChecked(false);
                rbWestern.setChecked(false);
                rbOtroMetodo.setChecked(false);
                break;
            case 2:
                type_paypal.setBackground(getDrawable(R.drawable.customborder_disabled));
                type_tdc.setBackground(getDrawable(R.drawable.customborder));
                type_deposito.setBackground(getDrawable(R.drawable.customborder_disabled));
                type_western.setBackground(getDrawable(R.drawable.customborder_disabled));
                typeOtroMetodo.setBackground(getDrawable(R.drawable.customborder_disabled));

                //seleccion de radiobutton
                rbPaypal.setChecked(false);
                rbTdc.setChecked(true);
                rbDeposito.setChecked(false);
                rbWestern.setChecked(false);
                rbOtroMetodo.setChecked(false);
                break;
            case 3:
                type_paypal.setBackground(getDrawable(R.drawable.customborder_disabled));
                type_tdc.setBackground(getDrawable(R.drawable.customborder_disabled));
                type_deposito.setBackground(getDrawable(R.drawable.customborder));
                type_western.setBackground(getDrawable(R.drawable.customborder_disabled));
                typeOtroMetodo.setBackground(getDrawable(R.drawable.customborder_disabled));

                //seleccion de radiobutton
                rbPaypal.setChecked(false);
                rbTdc.setChecked(false);
                rbDeposito.setChecked(true);
                rbWestern.setChecked(false);
                rbOtroMetodo.setChecked(false);
                break;
            case 4:
                type_paypal.setBackground(getDrawable(R.drawable.customborder_disabled));
                type_tdc.setBackground(getDrawable(R.drawable.customborder_disabled));
                type_deposito.setBackground(getDrawable(R.drawable.customborder_disabled));
                type_western.setBackground(getDrawable(R.drawable.customborder));
                typeOtroMetodo.setBackground(getDrawable(R.drawable.customborder_disabled));

                //seleccion de radiobutton
                rbPaypal.setChecked(false);
                rbTdc.setChecked(false);
                rbDeposito.setChecked(false);
                rbWestern.setChecked(true);
                rbOtroMetodo.setChecked(false);
                break;
            case 5:
                type_paypal.setBackground(getDrawable(R.drawable.customborder_disabled));
                type_tdc.setBackground(getDrawable(R.drawable.customborder_disabled));
                type_deposito.setBackground(getDrawable(R.drawable.customborder_disabled));
                type_western.setBackground(getDrawable(R.drawable.customborder_disabled));
                typeOtroMetodo.setBackground(getDrawable(R.drawable.customborder));

                //seleccion de radiobutton
                rbPaypal.setChecked(false);
                rbTdc.setChecked(false);
                rbDeposito.setChecked(false);
                rbWestern.setChecked(false);
                rbOtroMetodo.setChecked(true);
                break;
        }
    }

    /**
     * Metodo que dispara el evento de google play para realizar un pago.
     */
    private void eventGooglePlayPayment(){
        /**
         * Mensual         com.payosotf.mensual
         * Trimestral      com.payosoft.trimstral
         * Semestral       com.payosoft.semestral
         * Anual           com.payosoft.anual
         */
        String planId = "";
        // Plan numbers 1 to 4 map to the monthly, quarterly, semiannual and annual ids listed
        // above; any other idPlan leaves the id empty.
        switch ( idPlan ){
            case 1:
                planId = "com.payosotf.mensual";
                break;
            case 2:
                planId = "com.payosoft.trimstral";
                break;
            case 3:
                planId = "com.payosoft.semestral";
                break;
            case 4:
                planId = "com.payosoft.anual";
                break;
            default:
                planId = "";
        }

        // A null or empty list means the product query has not completed or returned no products,
        // so the user gets a toast instead of the billing flow.
        if( mSkuDetailsList != null && mSkuDetailsList.size() > 0) {
            //Obtengo el plan que requerimos.
            SkuDetails skuDetailsObject = null;
            // Ids are compared ignoring case and the loop does not stop at a match, so the last
            // matching entry is used; only the four plain ids are looked up here, never the
            // free-trial variants.
            for (SkuDetails mSku : mSkuDetailsList) {
                if (mSku.getSku().toString().equalsIgnoreCase(planId)) {
                    skuDetailsObject = mSku;
                }
            }

            //Disparamos el evento para realizar el pago.
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsObject)
                    .build();
            //Notificamos el evento para realizar el pago.
           Log.i("BILLING", String.valueOf(billingClient.launchBillingFlow(PaymentMethod.this, flowParams).getResponseCode()));
        } else {
            Toast.makeText(getApplicationContext(), "No se ha podido completar la solicitud.", Toast.LENGTH_LONG).show();
        }
    }


    //Obtenemos los detalles del SKU indicado.
    private void getSKUDetails(){

        //En esta variable sera doble identificador tanto para planes de prueba y para los normales.
        List<String> skuList    = new ArrayList<>();
        // Eight subscription ids are requested: the four plan ids and, for each of them, a variant
        // with a free-trial suffix; the result holds whichever of these the store returns.
        skuList.add("com.payosotf.mensual");
        skuList.add("com.payosoft.trimstral");
        skuList.add("com.payosoft.semestral");
        skuList.add("com.payosoft.anual");
        skuList.add("com.payosotf.mensual.con.prueba.gratuita");
        skuList.add("com.payosoft.trimstral.con.prueba.gratuita");
        skuList.add("com.payosoft.semestral.con.prueba.gratuita");
        skuList.add("com.payosoft.anual.con.prueba.gratuita");

        SkuDetailsParams.Builder querySkuDetailsParams  = SkuDetailsParams.newBuilder();

        // SUBS makes the query look up subscription products.
        querySkuDetailsParams.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        // The callback can arrive after the screen is already in use, and until it does
        // mSkuDetailsList keeps its previous value.
        billingClient.querySkuDetailsAsync(querySkuDetailsParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // Each returned product is logged with its id and title; the list is then stored
                // as received, even when billingResult is not OK, so a failed query that returns
                // null or an empty list leads eventGooglePlayPayment to its toast.
                if (skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {

                        Log.i("PLANES: ", skuDetails.getSku()+" " +skuDetails.getTitle());
                    }
                }
                mSkuDetailsList = skuDetailsList;
            }
        });

    }

    //////////////////////////////////////////////////////////////////////
    // Notificaciones para google play una vez finalizada una transaccion
    //////////////////////////////////////////////////////////////////////

    /**
     * Evento cuando la suscripcion del usuario fallo.
     * @param message mensaje a mostrar al usuario
     */

    public void userSuscriptionFailed(String message) {
        // Shows the given message and brings the form back so the user can choose again.
        Toast.makeText(PaymentMethod.this, message, Toast.LENGTH_LONG).show();
        showProgress(false);
    }


    /**
     * Shows the no-connection string and brings the form back in place of the progress view.
     */
    public void noAccessNetwork(){
        Toast.makeText(PaymentMethod.this, getString(R.string.str_no_data_connection), Toast.LENGTH_LONG).show();
        showProgress(false);
        mFormView.setVisibility(View.VISIBLE);
    }

    /**
     * Evento cuando la suscripcion de un usuario obtuvo exito.
     *
     * @param context contexto de la llamada
     * @param response JSON con el estatus de la cuenta
     */

    public void successSuscribe(Context context, String response) {
        // Any failure here, from a malformed response to a missing stored account, lands in the
        // catch, which restores the form instead of opening CurrentPlan.
        try {

            GsonBuilder gsonb = new GsonBuilder();
            // Dates in the response must use the yyyy-MM-dd pattern, or parsing fails and the
            // catch runs.
            Gson gson = gsonb.setDateFormat("yyyy-MM-dd").create();

            JsonDebCollector mDebCollector = gson.fromJson(response.toString().trim(), JsonDebCollector.class);

            // ACTUALIZAMOS LAS SHARED PREFERENCES DEL USUARIOS
            JsonDebCollector debcollector   = PreferencesManager.getInstance().getDebcollector();

            // Only expiry, plan and status are copied into the cached account; the other fields of
            // the response are ignored. If the cached status is null nothing is copied, but the
            // account is still saved.
            if( debcollector.getStatus_account() != null ){
                debcollector.getStatus_account().setVencimiento( mDebCollector.getStatus_account().getVencimiento() );
                debcollector.getStatus_account().setPlan( mDebCollector.getStatus_account().getPlan() );
                debcollector.getStatus_account().setStatus( mDebCollector.getStatus_account().getStatus() );
            }

            SharedPreferences.Editor editor = PreferencesManager.getInstance().getPreferences().edit();
            gsonb = new GsonBuilder();
            // A fresh default Gson writes the cache, so dates are stored in Gson's default format
            // rather than yyyy-MM-dd.
            gson = gsonb.create();

            String wrapperJSON = gson.toJson(debcollector);
            editor.putString("KEY_USER_JSON", wrapperJSON);
            // commit writes synchronously, so the updated account is stored before CurrentPlan is
            // started.
            editor.commit();

            showProgress(false);
            Toast.makeText(PaymentMethod.this, "Se ha activado tu suscripcion correctamente.", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(getApplicationContext(),CurrentPlan.class);
            // If CurrentPlan is already in the task, every activity above it, this one included,
            // is closed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        } catch ( Exception e ){
            Log.e("SYNC", e.getMessage());
            e.printStackTrace();
            Toast.makeText(PaymentMethod.this, "Ha ocurrido un problema.", Toast.LENGTH_LONG).show();
            showProgress(false);
            mFormView.setVisibility(View.VISIBLE);
        }
    }

}
