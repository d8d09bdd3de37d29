/*
 * Shows the home dashboard, whose tiles open the other screens, and reroutes to the welcome screen
 * or the journal screen when the stored session or today's journal requires it. Nearly all state
 * is read from and written to PreferencesManager, which is initialized before anything reads it.
 * On each start it posts the stored collector id to the account-status endpoint, merges the reply
 * into the cached collector JSON and opens the suspended-service screen when the status is 3; tile
 * clicks repeat that check, and the new-customer and new-loan tiles also enforce the plan's record
 * limit and expiry. For free users it shows an adaptive banner sized to the screen width and loads
 * an interstitial that onPostResume shows on every eighth counted visit.
 */
package com.braralor.myloans.guis;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.braralor.myloans.Premium;
import com.braralor.myloans.R;
import com.braralor.myloans.SettingsActivity;
import com.braralor.myloans.SyncDataUp;
import com.braralor.myloans.WellcomeActivity;
import com.braralor.myloans.db.entities.Movimiento;
import com.braralor.myloans.db.helpers.CustomersHelper;
import com.braralor.myloans.db.helpers.LoanHelper;
import com.braralor.myloans.db.helpers.MovimientoHelper;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.web.ContractSW;
import com.braralor.myloans.web.FirebaseWS;
import com.braralor.myloans.web.JsonEntities.JsonDebCollector;
import com.braralor.myloans.web.JsonEntities.JsonJornada;
import com.braralor.myloans.web.VolleySingleton;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.GsonBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Activity behind the home layout; every tile listener, menu action and ad callback runs on its
 * main thread.
 */
public class Home extends AppCompatActivity {

    /**
     * Used only for the active-loan count in the new-loan limit check.
     */
    LoanHelper loanHelper;
    /**
     * Used only to record the opening-cash movement when the base amount is changed.
     */
    private MovimientoHelper movimientoHelper;
    /**
     * Used only for the active-customer count in the new-customer limit check.
     */
    private CustomersHelper customersHelper;
    TextView tv1, tv2, tv3, tv4, tv5, tv6, tv7, tv8, tv9;
    /**
     * Extra key under which a tile's non-zero query type is passed to the opened screen.
     */
    public static String KEY_TIPO_CONSULTA = "TIPO_CONSULTA";
    /**
     * Request code passed when validUserJournal opens the journal screen.
     */
    public static int REQ_CODE_LOG_JOURNAL = 10002;
    private final String TAG = "HOME";

    /**
     * Stays null until onCreate assigns it; changeBaseAmount builds its inflater and dialog from
     * it.
     */
    Context context = null;
    /**
     * Interstitial unit id used by every loadAd call; the banner reads its unit id from a string
     * resource instead.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Holds a loaded interstitial that has not yet been shown. It is null before the first load
     * completes and after a failed load, a dismissal or a failed show, so showInterstitial can
     * only show an ad that is still unused.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onPostResume() {
        super.onPostResume();
        try{
            // The counter is advanced only for free users, so paid users never move it. With the
            // modulo below, the ad is requested on counts 8, 16, 24 and so on; if none is loaded
            // yet, showInterstitial does nothing.
            if(PreferencesManager.getInstance().isFreeUser()) {
                int countInterstitial = PreferencesManager.getInstance().actualizarCantidadVistasHome();
                if (countInterstitial % 8 == 0) {
                    showInterstitial();
                }
            }
        }catch (Exception e){
            Log.d("ADVIEW", "The interstitial wasn't loaded yet.");
        }
    }

    /**
     * Created only for free users; for others it stays null and its container is hidden.
     */
    AdView mAdView=null;
    private FrameLayout adContainerView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The default locale is set to Spanish before anything is inflated or formatted.
        Locale.setDefault(new Locale("es"));
        // The preferences singleton must exist before the helpers, the session and journal checks
        // and the ad checks below read it, which is why this runs even before super.onCreate.
        PreferencesManager.initializeInstance(this.getApplication());
        super.onCreate(savedInstanceState);
        loanHelper              = new LoanHelper(this);
        movimientoHelper        = new MovimientoHelper(this);
        customersHelper         = new CustomersHelper(this);

        setContentView(R.layout.home);

        // Events looks up the tile views, so it has to run after setContentView.
        Events();

        // Both checks can start another activity, but onCreate keeps running afterwards, so the
        // ads, the token upload and the styling still happen.
        validUserSession();
        validUserJournal();


        PreferencesManager.getInstance().getDebcollector();

        try{
            if(PreferencesManager.getInstance().isFreeUser()) {

                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {}
                });

                // The interstitial starts loading here so that it may be ready by the eighth
                // counted visit.
                loadAd();
            }
        }catch (Exception e){Log.e("ADVIEW", "ERROR AL CARGAR LA PUBLICIDAD");}

        // Token retrieval is asynchronous, and a failure to start it is logged without stopping
        // the screen from loading.
        try{inicialiceFirebaseGetToken();}catch (Exception e){Log.e("FIREBASE", "ERROR AL OBTENER EL TOKEN");}


        // Assigned before any menu action can open the base-amount dialog, which depends on it.
        context = this;
        setStyles();


        adContainerView = findViewById(R.id.ad_view_container);


        // The banner view is added to its container before loadBanner so that the adaptive size is
        // set on a view that is already attached to the layout.
        if(PreferencesManager.getInstance().isFreeUser()){
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            mAdView = new AdView(this);
            mAdView.setAdUnitId(getString(R.string.adaptive_banner_ad_unit_id));
            adContainerView.addView(mAdView);
            loadBanner();
        }else{
            adContainerView.setVisibility(View.GONE);
        }

    }


    @Override
    protected void onStart() {
        // The status check runs on every start, not only on creation, so returning to this screen
        // refreshes the account state.
        super.onStart();

        try{

            PreferencesManager.initializeInstance(getApplicationContext());
            // Without a cached collector there is no id to send, so no request is made.
            if(PreferencesManager.getInstance().getDebcollector()!=null) {
                VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(new StringRequest(
                        Request.Method.POST,
                        ContractSW.POST_CHECK_STATUS_ACCOUNT,
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(final String jsonResponse) {

                                try {
                                    // The reply is parsed with the server's date pattern so that
                                    // the expiry date becomes a Date object.
                                    JsonDebCollector debCollector_post =
                                            new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
                                                    .create().fromJson(jsonResponse.trim(), JsonDebCollector.class);



                                    JsonDebCollector debcollector = PreferencesManager.getInstance().getDebcollector();


                                    // Only the six account fields are copied into the cached
                                    // collector. If the cached collector has no account object, it
                                    // is saved back unchanged.
                                    if(debcollector.getStatus_account()!=null){
                                        debcollector.getStatus_account().setVencimiento(debCollector_post.getStatus_account().getVencimiento());
                                        debcollector.getStatus_account().setPlan(debCollector_post.getStatus_account().getPlan());
                                        debcollector.getStatus_account().setLimite(debCollector_post.getStatus_account().getLimite());
                                        debcollector.getStatus_account().setStatus(debCollector_post.getStatus_account().getStatus());
                                        debcollector.getStatus_account().setPaypal_active(debCollector_post.getStatus_account().getPaypal_active());
                                        debcollector.getStatus_account().setGoogle_billing_active(debCollector_post.getStatus_account().getGoogle_billing_active());
                                    }

                                    // The write uses commit, which is synchronous, so the merged
                                    // account state is stored before checkStatusAccount reads the
                                    // collector again.
                                    PreferencesManager.getInstance().getPreferences().edit()
                                            .putString("KEY_USER_JSON",  new GsonBuilder().create().toJson(debcollector))
                                            .commit();
                                    checkStatusAccount();

                                } catch (Exception e) {
                                    Log.e("SYNC", e.getMessage());
                                    e.printStackTrace();

                                }
                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d("VOLLEY", "Error Volley: " + error.getMessage());
                            }
                        }

                ) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();

                        // The parameters from getParams are sent as a form-encoded body.
                        params.put("Content-Type", "application/x-www-form-urlencoded");
                        return params;
                    }

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<>();

                        params.put("debcollector_id", String.valueOf(PreferencesManager.getInstance().getIdDebcollector()));

                        return params;
                    }

                    @Override
                    public RetryPolicy getRetryPolicy() {
                        // The request uses a 30-second timeout with zero retries, so it is
                        // attempted only once.
                        return new DefaultRetryPolicy(
                                30000,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                    }

                });
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Only status 3 triggers the redirect. Clearing the top of the stack together with request
     * code 1 brings up the suspended-service screen from the currently cached account state.
     */
    private void checkStatusAccount() {
        if(PreferencesManager.getInstance().getDebcollector().getStatus_account().getStatus() == 3){
            Intent intent = new Intent(getApplicationContext(), SuspendedServiceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Looks up nine labels and gives them all the same green colour; this must run after
     * setContentView, or findViewById returns null.
     */
    private void setStyles() {
        tv1         =   findViewById(R.id.tv1);
        tv2         =   findViewById(R.id.tv2);
        tv3         =   findViewById(R.id.tv3);
        tv4         =   findViewById(R.id.tv4);
        tv5         =   findViewById(R.id.tv5);
        tv6         =   findViewById(R.id.tv6);
        tv7         =   findViewById(R.id.tv7);
        tv8         =   findViewById(R.id.tv8);
        tv9         =   findViewById(R.id.tv9);

        tv1.setTextColor(Color.parseColor("#007A39"));
        tv2.setTextColor(Color.parseColor("#007A39"));
        tv3.setTextColor(Color.parseColor("#007A39"));
        tv4.setTextColor(Color.parseColor("#007A39"));
        tv5.setTextColor(Color.parseColor("#007A39"));
        tv6.setTextColor(Color.parseColor("#007A39"));
        tv7.setTextColor(Color.parseColor("#007A39"));
        tv8.setTextColor(Color.parseColor("#007A39"));
        tv9.setTextColor(Color.parseColor("#007A39"));
    }

    /**
     * Uses the stored sync status as the login marker.
     */
    private void validUserSession() {
        final SharedPreferences preferences = PreferencesManager.getInstance().getPreferences();

        String status = preferences.getString("KEY_STATUS", null);

        // A missing status means no data has been stored, for example after closeSession clears
        // all preferences. In that case, or when the status is SYNC_NO, the user is sent to the
        // welcome screen in a new task that clears the back stack, removing this activity.
        if(status == null || status.equals("SYNC_NO")){
            Intent intent = new Intent(this, WellcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private void validUserJournal() {
        boolean journal_interruption = false;
        ActivityJournalSwitch.EstatusJornada estatusJornada = ActivityJournalSwitch.EstatusJornada.FUERA_DE_JORNADA;

        JsonDebCollector debCollector = PreferencesManager.getInstance().getDebcollector();
        if (debCollector!=null){
            // The journal is checked only when re_log_horario is 1. The year and the day of year
            // are compared.
            if(PreferencesManager.getInstance().getDebcollector().getRe_log_horario() == 1){
                JsonJornada jornadaToday = PreferencesManager.getInstance().getJornada();
                if(jornadaToday!=null){

                    Calendar calendar_today = new GregorianCalendar();
                    // The key year*1000 plus day of year keeps calendar order. For example, year y
                    // and day 45 give y*1000+45, and any later year compares greater because a day
                    // of year is at most 366.
                    int today = calendar_today.get(GregorianCalendar.YEAR) * 1000 + calendar_today.get(GregorianCalendar.DAY_OF_YEAR);
                    Date now = calendar_today.getTime();

                    Calendar calendar_jornada = new GregorianCalendar();
                    calendar_jornada.setTime(jornadaToday.getFecha());

                    int jornada = calendar_jornada.get(GregorianCalendar.YEAR) * 1000 + calendar_jornada.get(GregorianCalendar.DAY_OF_YEAR);

                    // A journal dated today or later does not interrupt the user. A journal from
                    // an earlier day counts as an interruption and the journal screen is opened.
                    if (today <= jornada) {

                        if(today == jornada){
                            if(jornadaToday.getHora_ingreso() != null) {
                                estatusJornada = ActivityJournalSwitch.EstatusJornada.JORNADA_ACTIVA;
                            }

                            if(jornadaToday.getHora_salida() != null) {
                                estatusJornada = ActivityJournalSwitch.EstatusJornada.JORNADA_FINALIZADA;
                            }
                        }
                    } else {
                        journal_interruption = true;
                    }

                } else {
                    // When clock-in logging is enabled but no journal is stored at all, the
                    // journal screen is also opened.
                    journal_interruption = true;
                }
            }
        }

        if (journal_interruption){
            Intent intencion = new Intent(this, ActivityJournalSwitch.class);
            startActivityForResult(intencion, REQ_CODE_LOG_JOURNAL, null);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The movement, expenses and change-base items are always hidden. The time-log item is
        // hidden only when a cached collector has re_log_horario other than 1, so it stays visible
        // when no collector is cached.
        getMenuInflater().inflate(R.menu.home, menu);

        menu.findItem(R.id.main_movimiento).setVisible(false);
        menu.findItem(R.id.main_gastos).setVisible(false);
        menu.findItem(R.id.main_change_base).setVisible(false);

        if(PreferencesManager.getInstance().getDebcollector() != null) {
            if (PreferencesManager.getInstance().getDebcollector().getRe_log_horario() != 1) {
                menu.findItem(R.id.main_registro_hora).setVisible(false);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.main_singout) {

            closeSession();

        } else if (item.getItemId() == R.id.main_change_base) {

            changeBaseAmount();

        } else if (item.getItemId() == R.id.main_about) {

            showAboutVersion();

        } else if (item.getItemId() == R.id.main_settings) {

            startActivity(new Intent(this, SettingsActivity.class));

        } else if (item.getItemId() == R.id.main_gastos) {

            startActivity(new Intent(this, GastosList.class));

        }else if (item.getItemId() == R.id.main_movimiento) {

            startActivity(new Intent(this, MovimientoViewList.class));

        }else if (item.getItemId() == R.id.main_registro_hora) {

            startActivity(new Intent(this, ActivityJournalSwitch.class));

        } else if (item.getItemId() == R.id.main_premium) {

            boolean valid = false;
            // The current-plan screen opens only for a non-zero plan whose status is 0; every
            // other combination goes to the premium screen.
            if(PreferencesManager.getInstance().getDebcollector().getStatus_account().getPlan() != 0 && PreferencesManager.getInstance().getDebcollector().getStatus_account().getStatus() == 0){
                valid = true;
            }

            if (valid){
                startActivity(new Intent(this, CurrentPlan.class));
            }else {
                startActivity(new Intent(this, Premium.class));
            }

        } else if (item.getItemId() == R.id.main_my_account) {

            startActivity(new Intent(this, AccountDetail.class));

        }

        return super.onOptionsItemSelected(item);
    }

    private void showAboutVersion() {
        startActivity(new Intent(this, AboutGUI.class));
    }

    private void closeSession() {

        // Logging out is refused while unsynced data remains, so local changes are not lost when
        // the preferences are cleared.
        if (PreferencesManager.getInstance().isNeedSync()) {

            Toast.makeText(this, getString(R.string.str_es_necesaria_sincronizar), Toast.LENGTH_SHORT).show();

        }else {

            // Clearing every preference also removes the stored sync status, so validUserSession
            // redirects the next time Home is created.
            PreferencesManager.getInstance().getPreferences()
                    .edit().clear().commit();

            Intent intent = new Intent(this, WellcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }


    /**
     * Wires every dashboard tile to its target screen; the three loan tiles open the same screen
     * with different query types.
     */
    void Events() {

        StartActivity(findViewById(R.id.cvListaClientes),    CustomerListGUI.class);
        // The CONSULTA_ value chooses which list main shows. The two-argument overload passes 0,
        // which adds no extra.
        StartActivity(findViewById(R.id.cvListaPrestamos),   main.class, main.CONSULTA_TODOS);
        StartActivity(findViewById(R.id.cvCobrosAtrasados),  main.class, main.CONSULTA_ATRASADOS);
        StartActivity(findViewById(R.id.cvCobrosDia),        main.class, main.CONSULTA_COBROS_DIA);
        StartActivity(findViewById(R.id.cvConfiguracion),    SettingsActivity.class);
        StartActivity(findViewById(R.id.cvSync),             SyncDataUp.class);
        StartActivity(findViewById(R.id.cvNuevoCliente),     CustomerGUI.class);
        StartActivity(findViewById(R.id.cvNuevoPrestamos),   LoanGUI.class);
        StartActivity(findViewById(R.id.cvEstadisticas),     SummaryRoute.class);
    }

    private void changeBaseAmount() {

        // Reached only from the change-base menu item.
        LayoutInflater li;
        View view;
        li = LayoutInflater.from(context);

        view = li.inflate(R.layout.promts_base, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(view);

        final EditText userInput = view.findViewById(R.id.editTextDialogUserInput);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String valor = userInput.getText().toString();
                                try {
                                    // An input such as "12.5" is stored as 12.5. Empty or
                                    // non-numeric text throws NumberFormatException, which shows
                                    // the failure toast and stores nothing, not even the movement.
                                    float cantidad = Float.parseFloat(valor);
                                    PreferencesManager.getInstance().setBaseValue(cantidad);
                                    Toast.makeText(getApplicationContext(), "Se ha actualizado la base", Toast.LENGTH_SHORT).show();


                                    // The new base is also recorded as a movement labelled with
                                    // the collector's name, the current time and the amount, tied
                                    // to the collector and the selected route.
                                    Movimiento movimiento = new Movimiento(0, "INICIO DE CAJA - "+PreferencesManager.getInstance().getDebcollector().getName(), new Date(), cantidad, 0, PreferencesManager.getInstance().getIdDebcollector(), PreferencesManager.getInstance().getIdRouteSelected(),1, "C");
                                    movimientoHelper.agregarMovimiento(movimiento);

                                } catch (NumberFormatException e) {
                                    Toast.makeText(getApplicationContext(), "No se ha podido actualizar", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    void StartActivity(View view, final Class<?> clase) {
        StartActivity(view, clase, 0);
    }

    /**
     * The listener reads the account state when the tile is tapped rather than when it is wired,
     * so a status refreshed by onStart takes effect without rebuilding the tiles.
     */
    void StartActivity(View view, final Class<?> clase, final int tipo_consulta) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A status of 3 blocks every tile and opens the suspended-service screen instead
                // of the target.
                if(PreferencesManager.getInstance().getDebcollector().getStatus_account().getStatus() == 3){
                    Intent intent = new Intent(getApplicationContext(), SuspendedServiceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 1);
                }else{
                    Intent intent = new Intent(Home.this, clase);

                    // The extra is added only for non-zero types, so targets wired through the
                    // two-argument overload get no query type.
                    if (tipo_consulta != 0) intent.putExtra(KEY_TIPO_CONSULTA, tipo_consulta);

                    try {
                        // Only the new-customer and new-loan screens are subject to the record
                        // limit; the other targets open directly.
                        if ((clase.getName().equalsIgnoreCase(CustomerGUI.class.getName())
                                || clase.getName().equalsIgnoreCase(LoanGUI.class.getName()))) {

                            // Both counts are queried even though only one is used for the chosen
                            // target.
                            int countLoan = loanHelper.getCountRecordsAcitve();
                            int countCustomer = customersHelper.getCountRecordsActive();

                            int countRecords;

                            if (clase.getName().equalsIgnoreCase(CustomerGUI.class.getName())) {
                                countRecords = countCustomer;
                            }else{
                                countRecords = countLoan;
                            }

                            int limite = PreferencesManager.getInstance().getDebcollector().getStatus_account().getLimite();
                            int plan = PreferencesManager.getInstance().getDebcollector().getStatus_account().getPlan();

                            boolean VENCIMIENTO = false;

                            // Expiry is checked only for paid plans, where plan is non-zero. The
                            // free plan, plan 0, has no expiry and is governed only by the record
                            // limit.
                            if (PreferencesManager.getInstance().getDebcollector().getStatus_account().getPlan()!=0) {
                                VENCIMIENTO = PreferencesManager.getInstance().getDebcollector().getStatus_account().getVencimiento().before(new Date());
                            }

                            // On the free plan with a limit of 50, a 50th active record blocks
                            // creation while 49 still allows it. On a paid plan the limit is
                            // ignored, and only an expiry date before now blocks creation.
                            if ((plan == 0 && countRecords >= limite) || VENCIMIENTO) {
                                Intent intent2 = new Intent(getApplicationContext(), SuspendedServiceActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivityForResult(intent2, 1);
                            } else {
                                startActivity(intent);
                            }
                        } else {
                            startActivity(intent);
                        }
                    } catch (NullPointerException ex) {
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Fetches the messaging token asynchronously and sends it with the cached collector's id so
     * the server can address notifications to this device.
     */
    private void inicialiceFirebaseGetToken() {

        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    // When the fetch fails, nothing is sent, and no retry happens until the next
                    // onCreate.
                    return;
                }

                String token = task.getResult();

                Log.d(TAG, "Enviar al servidor");

                // The callback may run later, so the preferences singleton is initialized again
                // before it is read.
                PreferencesManager.initializeInstance(getApplicationContext());

                try{
                    JsonDebCollector debCollector = PreferencesManager.getInstance().getDebcollector();
                    // Without a cached collector there is no id to pair the token with, so nothing
                    // is sent.
                    if(debCollector != null){
                        FirebaseWS firebaseWS = new FirebaseWS(getApplicationContext());
                        firebaseWS.actualizarToken(debCollector.getId(), token);
                    }
                }catch(Exception e){Log.e(TAG, e.getMessage());}

            }
        });

    }


    /**
     * Loading is asynchronous, and the result arrives only through the callbacks below.
     */
    public void loadAd() {

        InterstitialAd.load(this, AD_UNIT_ID, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The ad is kept until it is shown. The content callback is attached here,
                        // before any show, so that dismissal and failure always reset the
                        // reference.
                        mInterstitialAd = interstitialAd;

                        Log.i(TAG, "onAdLoaded");

                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // The reference is cleared after dismissal or a failed show, so
                                // showInterstitial never reuses a spent ad; a dismissed one is
                                // replaced by a new load for the later visits.
                                mInterstitialAd = null;
                                loadAd();
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // A failed show clears the reference but does not start a new
                                // load, so no interstitial is available until the next loadAd
                                // call.
                                mInterstitialAd = null;
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i(TAG, loadAdError.getMessage());
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Does nothing when no ad is loaded, which keeps onPostResume from failing when a show is
     * attempted too early.
     */
    private void showInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
        }
    }

    /**
     * The adaptive size must be set on the view before loadAd.
     */
    private void loadBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();

        AdSize adSize = getAdSize();

        mAdView.setAdSize(adSize);

        mAdView.loadAd(adRequest);

    }

    /**
     * Converts the screen width from pixels to density-independent units for the anchored adaptive
     * banner. For example, 1080 px at density 2.625 gives 411.43, which the cast truncates to 411.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


}
