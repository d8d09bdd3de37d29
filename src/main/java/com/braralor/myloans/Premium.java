/*
 * Lets the user pick one of four subscription plans and buy it through Google Play Billing, then
 * records the result in the stored account. onCreate binds the views and reads the saved account
 * status to choose the button text. It opens a billing connection that, once ready, loads product
 * details for four subscription IDs into mProductDetailsList. Tapping a plan card sets the shared
 * idPlan, planElegido and nombrePlan; the subscribe button looks up the product for idPlan and
 * launches the billing flow. A completed purchase goes to handlePurchase, which passes it to
 * LoanWS; the public methods successSuscribe, userSuscriptionFailed and noAccessNetwork restore
 * the form afterwards.
 */
package com.braralor.myloans;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.braralor.myloans.guis.CurrentPlan;
import com.braralor.myloans.guis.payments.PaymentMethod;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.web.JsonEntities.JsonDebCollector;
import com.braralor.myloans.web.LoanWS;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Premium extends AppCompatActivity {
    private BillingClient billingClient;
    private TextView tvPlan12;
    private TextView tvPlan6;
    private TextView tvPlan3;
    private TextView tvPlanMes;
    private TextView txtStatusAccount;
    private TextView tvAhorro12;
    private TextView tvAhorro6;
    private TextView tvAhorro3;
    private TextView tvSelecionaPlan;
    private LinearLayout divPlan12;
    private LinearLayout divPlan6;
    private LinearLayout divPlan3;
    private LinearLayout divPlanMes;
    private View mFormView;
    private View mProgressView;
    private Button btnSuscribirsePayoPro;
    /**
     * Set asynchronously by the product details query and stays null until that callback runs, so
     * a tap on the subscribe button before then only shows an error toast.
     */
    private List<ProductDetails> mProductDetailsList;

    LoanWS ws = null;
    /**
     * Price of the selected plan; the default of 15 equals the monthly price set for plan 1 in
     * setActionTouchPlan.
     */
    BigDecimal planElegido = new BigDecimal(15);
    String nombrePlan = "";
    /**
     * Internal plan code: 1 monthly, 2 three months, 3 six months, 4 twelve months. It is 0 until
     * setActionTouchPlan runs, which onCreate does at its end.
     */
    int idPlan = 0;
    private String TAG = "Premium Activity";
    /**
     * Set in onCreate to true only when neither the cancelled nor the expired flag holds,
     * including when the stored status could not be read.
     */
    private boolean isUserValidFreeTrial = false;
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            // Each purchase in a successful update is handled in list order. A user cancel and any
            // other error code show the same toast.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                // Procesa las compras
                for (Purchase purchase : purchases) {
                    // Maneja la compra aquí
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Toast.makeText(getApplicationContext(), "No se ha podido completar el pago.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "No se ha podido completar el pago.", Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Uses idPlan and planElegido as they are when the purchase arrives, so they reflect the last
     * plan the user tapped. Only the first product ID of the purchase is sent, with its token and
     * the price as text, for example "90" for the yearly plan. The progress view stays visible
     * until one of the result callbacks hides it.
     */
    private void handlePurchase(Purchase purchase) {
        showProgress(true);
        int idDebcollector = PreferencesManager.getInstance().getIdDebcollector();
        ws.aplicarSuscripcionGooglePlay(this, idDebcollector, idPlan, purchase.getProducts().get(0), purchase.getPurchaseToken(), planElegido.toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        tvPlan12 = findViewById(R.id.tvPlan12);
        tvPlan6 = findViewById(R.id.tvPlan6);
        tvPlan3 = findViewById(R.id.tvPlan3);
        tvPlanMes = findViewById(R.id.tvPlanMes);
        txtStatusAccount = findViewById(R.id.txtStatusAccount);
        tvSelecionaPlan = findViewById(R.id.tvSelecionaPlan);
        setHtmlText(tvPlan12, R.string.plan_12meses);
        setHtmlText(tvPlan6, R.string.plan_6meses);
        setHtmlText(tvPlan3, R.string.plan_3meses);
        setHtmlText(tvPlanMes, R.string.plan_mes);

        divPlan12 = findViewById(R.id.divPlan12);
        divPlan6 = findViewById(R.id.divPlan6);
        divPlan3 = findViewById(R.id.divPlan3);
        divPlanMes = findViewById(R.id.divPlanMes);
        tvAhorro12 = findViewById(R.id.tvAhorro12);
        tvAhorro6 = findViewById(R.id.tvAhorro6);
        tvAhorro3 = findViewById(R.id.tvAhorro3);

        divPlan12.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setActionTouchPlan(12);
            }
        });
        divPlan6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setActionTouchPlan(6);
            }
        });
        divPlan3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setActionTouchPlan(3);
            }
        });
        divPlanMes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setActionTouchPlan(1);
            }
        });

        mFormView = findViewById(R.id.mFormView);
        mProgressView = findViewById(R.id.mProgressView);
        btnSuscribirsePayoPro = findViewById(R.id.btnSuscribirsePayoPro);
        // Must run before any PreferencesManager.getInstance() call below.
        PreferencesManager.initializeInstance(this);
        ws = new LoanWS(getApplicationContext());
        String msg = getString(R.string.suscribete_a_payo_pro);
        boolean isCancelAccount= false, isExpiredAccount= false;
        try {
            // Any non-zero stored plan counts as cancelled. The expired flag also requires a
            // non-zero plan and a due date before now. For example, plan 2 with a past due date
            // sets both flags. A plan of 0 sets neither.
            isCancelAccount = PreferencesManager.getInstance().getDebcollector().getStatus_account().getPlan() != 0;
            isExpiredAccount = PreferencesManager.getInstance().getDebcollector().getStatus_account().getPlan() != 0 &&
                    PreferencesManager.getInstance().getDebcollector().getStatus_account().getVencimiento().before(new Date());
        } catch (NullPointerException e) {
            // A missing debcollector or status leaves both flags false, which the rest of onCreate
            // treats as a new user.
            Log.e(TAG, "NO SE ENCONTRO DATOS DEL ESTATUS, EL OBJETO ES NULO.");
        }
        isUserValidFreeTrial = !isCancelAccount && !isExpiredAccount;
        // Both the resubscribe text and the "select a plan" heading depend on the same condition.
        if(isCancelAccount || isExpiredAccount)
            msg = getString(R.string.str_resuscribir);
        tvSelecionaPlan.setVisibility(isCancelAccount || isExpiredAccount?View.VISIBLE: View.GONE);
        txtStatusAccount.setVisibility(View.GONE);
        btnSuscribirsePayoPro.setText(msg);
        // Initialize BillingClient
        billingClient = BillingClient.newBuilder(getApplicationContext())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        // Product details are requested only after a successful setup. No reconnection is
        // attempted on disconnect, so the product list keeps whatever was last loaded.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    getSKUDetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        btnSuscribirsePayoPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventGooglePlayPayment();//PAGO CON GOOGLE PLAY
            }
        });
        // Preselects the twelve-month plan so idPlan, price and highlight are valid before the
        // first button tap.
        setActionTouchPlan(12);
    }
    private void eventGooglePlayPayment()
    {
        String productId = "";
        // These IDs are matched case-insensitively against the IDs returned by getSKUDetails. An
        // idPlan outside 1 to 4 leaves productId empty, so nothing matches.
        switch (idPlan) {
            case 1:
                productId = "com.payosotf.mensual";
                break;
            case 2:
                productId = "com.payosoft.trimstral";
                break;
            case 3:
                productId = "com.payosoft.semestral";
                break;
            case 4:
                productId = "com.payosoft.anual";
                break;
        }
        ProductDetails productDetails = null;
        String offerToken = null;
        if(mProductDetailsList != null && mProductDetailsList.size() > 0)
        {
            // If several entries match, the last one wins. The first subscription offer's token is
            // used for the purchase.
            for (ProductDetails details : mProductDetailsList) {
                if(details.getProductId().equalsIgnoreCase(productId))
                {
                    offerToken = details.getSubscriptionOfferDetails().get(0).getOfferToken();
                    productDetails = details;
                }
            }
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(offerToken).build());
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
            // Only the immediate launch code is logged. The purchase outcome arrives later through
            // purchasesUpdatedListener.
            BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
            Log.i("BILLING", String.valueOf(billingResult.getResponseCode()));
        }else{
            Toast.makeText(getApplicationContext(), "No se ha podido completar la solicitud. Por favor contactanos", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Opens PaymentMethod with the selected price as text, the plan's display name and the plan
     * code as extras named monto, concepto and idPlan.
     */
    private void eventManualPayment(boolean isCancelAccount)
    {
        Intent iPayment = new Intent(this, PaymentMethod.class );
        iPayment.putExtra("monto", planElegido.toString());
        iPayment.putExtra("concepto", nombrePlan);
        iPayment.putExtra("idPlan", idPlan);
        startActivity(iPayment);
    }
    /**
     * Requests details for all four subscription products in one query. The order here has no
     * effect on lookup, since eventGooglePlayPayment searches by ID.
     */
    private void getSKUDetails()
    {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("com.payosotf.mensual")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("com.payosoft.trimstral")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("com.payosoft.semestral")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("com.payosoft.anual")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());

        // Build the query to get product details
        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
        builder.setProductList(productList).build();

        // Call the API to fetch the product details
        billingClient.queryProductDetailsAsync(builder.build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                for (ProductDetails details : list) {
                    Log.i("PLANES: ", details.getProductId() + " " + details.getTitle());
                }
                mProductDetailsList = list;
            }
        });
    }
    /**
     * Accepts the month counts 1, 3, 6 and 12 and maps them to plan codes 1 to 4 with prices 15,
     * 36, 60 and 90. The chosen card gets the active border and the others the disabled one.
     * Savings badges exist only for the 3, 6 and 12 month cards, so choosing the monthly plan
     * disables all three. Any other value leaves both the views and the selection unchanged.
     */
    private void setActionTouchPlan(int appliedPlan) {

        switch (appliedPlan) {
            case 1:
                divPlan12.setBackground(getDrawable(R.drawable.customborder_disabled));
                divPlan6.setBackground(getDrawable(R.drawable.customborder_disabled));
                divPlan3.setBackground(getDrawable(R.drawable.customborder_disabled));
                divPlanMes.setBackground(getDrawable(R.drawable.customborder));
                tvAhorro12.setBackground(getDrawable(R.drawable.customborder_descuento_disabled));
                tvAhorro6.setBackground(getDrawable(R.drawable.customborder_descuento_disabled));
                tvAhorro3.setBackground(getDrawable(R.drawable.customborder_descuento_disabled));
                planElegido = new BigDecimal(15);
                nombrePlan = getString(R.string.plan_mes_concepto);
                idPlan = 1;
                break;
            case 3:
                divPlan12.setBackground(getDrawable(R.drawable.customborder_disabled));
                divPlan6.setBackground(getDrawable(R.drawable.customborder_disabled));
                divPlan3.setBackground(getDrawable(R.drawable.customborder));
                divPlanMes.setBackground(getDrawable(R.drawable.customborder_disabled));
                tvAhorro12.setBackground(getDrawable(R.drawable.customborder_descuento_disabled));
                tvAhorro6.setBackground(getDrawable(R.drawable.customborder_descuento_disabled));
                tvAhorro3.setBackground(getDrawable(R.drawable.customborder_descuento));
                planElegido = new BigDecimal(36);
                nombrePlan = getString(R.string.plan_3meses_concepto);
                idPlan = 2;
                break;
            case 6:
                divPlan12.setBackground(getDrawable(R.drawable.customborder_disabled));
                divPlan6.setBackground(getDrawable(R.drawable.customborder));
                divPlan3.setBackground(getDrawable(R.drawable.customborder_disabled));
                divPlanMes.setBackground(getDrawable(R.drawable.customborder_disabled));
                tvAhorro12.setBackground(getDrawable(R.drawable.customborder_descuento_disabled));
                tvAhorro6.setBackground(getDrawable(R.drawable.customborder_descuento));
                tvAhorro3.setBackground(getDrawable(R.drawable.customborder_descuento_disabled));
                planElegido = new BigDecimal(60);
                nombrePlan = getString(R.string.plan_6meses_concepto);
                idPlan = 3;
                break;
            case 12:
                divPlan12.setBackground(getDrawable(R.drawable.customborder));
                divPlan6.setBackground(getDrawable(R.drawable.customborder_disabled));
                divPlan3.setBackground(getDrawable(R.drawable.customborder_disabled));
                divPlanMes.setBackground(getDrawable(R.drawable.customborder_disabled));
                tvAhorro12.setBackground(getDrawable(R.drawable.customborder_descuento));
                tvAhorro6.setBackground(getDrawable(R.drawable.customborder_descuento_disabled));
                tvAhorro3.setBackground(getDrawable(R.drawable.customborder_descuento_disabled));
                planElegido = new BigDecimal(90);
                nombrePlan = getString(R.string.plan_12meses_concepto);
                idPlan = 4;
                break;
        }
    }

    private void setHtmlText(TextView tv, int idString)
    {
        // Renders the string resource as HTML in compact mode, so markup in the plan strings shows
        // as formatting.
        tv.setText(Html.fromHtml(getString(idString), Html.FROM_HTML_MODE_COMPACT));
    }

    /**
     * Hides the progress view and makes the form visible again, so the user can retry after a
     * network failure.
     */
    public void noAccessNetwork() {
        Toast.makeText(this, getString(R.string.str_no_data_connection), Toast.LENGTH_LONG).show();
        showProgress(false);
        mFormView.setVisibility(View.VISIBLE);
    }
    /**
     * Shows the progress UI and hides the form.
     */
    private void showProgress(final boolean show)
    {
        // Visibility is set at once and again when each fade ends, so each view ends in the right
        // state once its alpha animation finishes. The form and the progress view always move in
        // opposite directions.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(
                new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        mFormView.setVisibility(show ? View.GONE
                                : View.VISIBLE);
                    }
                });

        mProgressView.setVisibility(show ? View.VISIBLE
                : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(
                new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        mProgressView.setVisibility(show ? View.VISIBLE
                                : View.GONE);
                    }
                });
    }
    /**
     * The JSON is parsed with dates in yyyy-MM-dd form. Only due date, plan, limit and status are
     * copied into the stored debcollector, and only when it already has a status. The whole object
     * is then written back under KEY_USER_JSON with commit, which writes before continuing, so
     * CurrentPlan reads the new plan. Any exception during parsing or copying, such as a response
     * without a status, skips the save and navigation and shows a generic toast.
     */
    public void successSuscribe(Context context, String json)
    {
        try
        {
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
            JsonDebCollector d = gson.fromJson(json.toString().trim(), JsonDebCollector.class);
            JsonDebCollector dTmp = PreferencesManager.getInstance().getDebcollector();
            if(dTmp.getStatus_account() != null)
            {
                dTmp.getStatus_account().setVencimiento(d.getStatus_account().getVencimiento());
                dTmp.getStatus_account().setPlan(d.getStatus_account().getPlan());
                dTmp.getStatus_account().setLimite(d.getStatus_account().getLimite());
                dTmp.getStatus_account().setStatus(d.getStatus_account().getStatus());
            }
            SharedPreferences.Editor editor = PreferencesManager.getInstance().getPreferences().edit();
            editor.putString("KEY_USER_JSON", new GsonBuilder().create().toJson(dTmp)).commit();
            showProgress(false);
            Toast.makeText(this, "Se ha activado tu suscripcion correctamente.", Toast.LENGTH_LONG).show();
            Intent i = new Intent(getApplicationContext(), CurrentPlan.class);
            // CLEAR_TOP brings up an existing CurrentPlan if there is one and finishes the
            // activities stacked above it, this one included.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }catch (Exception e){
            Log.e("SYNC", e.getMessage());
            e.printStackTrace();
            Toast.makeText(this, "Ha ocurrido un problema.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Shows the given error text as it is and returns the user to the form.
     */
    public void userSuscriptionFailed(String error)
    {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        showProgress(false);
    }


}
