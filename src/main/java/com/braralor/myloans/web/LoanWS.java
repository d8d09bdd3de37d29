/*
 * Talks to the loan server for login, registration, password recovery, route and customer
 * downloads, log upload and subscriptions. Every method builds its own AsyncHttpClient and copies
 * a WebView's user-agent string into the User-Agent header. It then sends either a GET with ids in
 * the path or a form-encoded POST to a ContractSW address, and returns before the server answers.
 * The TextHttpResponseHandler later parses the body with Gson into JsonEntities types, or scans it
 * for numeric codes, and then calls back into the activity that was passed in.
 */
package com.braralor.myloans.web;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.braralor.myloans.Premium;
import com.braralor.myloans.SyncDataUp;
import com.braralor.myloans.guis.LoginActivity;
import com.braralor.myloans.guis.RegisterActivity;
import com.braralor.myloans.guis.ResetPasswordActivity;
import com.braralor.myloans.guis.SyncronizerActivity;
import com.braralor.myloans.guis.payments.PaymentsConfirmation;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.web.JsonEntities.JsonCustomer;
import com.braralor.myloans.web.JsonEntities.JsonDataRoute;
import com.braralor.myloans.web.JsonEntities.JsonDebCollector;
import com.braralor.myloans.web.JsonEntities.JsonRoutes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class LoanWS {

    /**
     * Set to "Inicio" in the constructor and returned by registro, loginCobrador and subirDataLog.
     * Those return values do not carry the server's answer, which reaches only the callbacks.
     */
    String cobrador;
    private RESTService restService = null;
    private Context context;

    public LoanWS(Context context){

        cobrador = "Inicio";
        // This context is reused for post calls, as a callback argument and to start
        // LoginActivity. When it is not an Activity, that start depends on the NEW_TASK flag set
        // in registro.
        this.context = context;
        restService = new RESTService(this.context);

    }

    public void obtenerRutasPorCobrador(int id, final LoginActivity actividad){
        final AsyncHttpClient client = new AsyncHttpClient();
        // A WebView is built only to read the platform's browser user-agent string. Every method
        // here repeats this, so each needs an activity that can create a WebView.
        WebView webView = new WebView(actividad);
        String userAgent = webView.getSettings().getUserAgentString();
        final RequestParams params = new RequestParams();
        client.addHeader("User-Agent",userAgent);
        // For id 4 the address ends in rutasxcobrador/4; the empty RequestParams adds no query
        // string.
        client.get(ContractSW.GET_ROUTES_BY_DEBCOLLECTOR+id,params,new TextHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // When no body came back, the log falls back to the numeric status, e.g.
                // "statusCode> 404". Either way the activity is told the network is unavailable.
                String message = responseString==null ? "statusCode> "+statusCode : responseString;
                Log.e("onFailure", message);
                actividad.noAccessNetwork();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e("onSuccess", responseString);
                Gson gson = new GsonBuilder().create();
                // The body must be a JSON array. trim drops surrounding whitespace, such as a
                // trailing newline, before Gson parses it.
                JsonRoutes[] jsonRoutes = gson.fromJson(responseString.trim(), JsonRoutes[].class);

                actividad.getRutasSuccessfull(jsonRoutes);
            }
        });

    }

    /**
     * Registers a new user and, on success, restarts at the login screen with the new credentials
     * as extras. Returns the cobrador field at once, not the server's result.
     */
    public String registro(String first_name, String last_name, String username, String email, String password, String device_id, final RegisterActivity actividad) {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("first_name", first_name);
        params.put("last_name", last_name);
        params.put("username", username);
        params.put("email", email);
        params.put("password", password);
        params.put("device_id", device_id);

        WebView webView = new WebView(actividad);
        String userAgent = webView.getSettings().getUserAgentString();
        client.addHeader("User-Agent",userAgent);

        // With a null entity, the client encodes params as the form body under the given content
        // type.
        client.post(context,ContractSW.POST_REGISTER,null ,params, "application/x-www-form-urlencoded", new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                actividad.noAccessNetwork();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e("onSuccess", responseString);

                // The reply is matched by substring, checked in this order: 1001 means the user or
                // email is taken, 1000 a server-side failure, 1002 a device already tied to
                // another user. A body with none of them, e.g. {"id":55}, counts as success.
                if(responseString.contains("1001")) {
                    actividad.registerFailed("Lo sentimos, el nombre de usuario o correo electrónico ya estan registrados. ");
                }else if(responseString.contains("1000")) {
                    actividad.registerFailed("Se ha producido un error mientras se procesaba el reigstro. Intente nuevamente. ");
                }else if(responseString.contains("1002")) {
                    actividad.registerFailed("Lo sentimos, este dispositivo ya está registrado con otro usuario. ");
                }else{
                    // CLEAR_TASK takes effect only together with NEW_TASK, so this pair empties
                    // the back stack and the register screen cannot be returned to. The extras
                    // carry the trimmed username and password under those key names.
                    Intent intent = new Intent(context,LoginActivity.class);
                    intent.putExtra("username",username.trim());
                    intent.putExtra("password",password.trim());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });

        return cobrador;
    }

    /**
     * Posts username and password. Returns the cobrador field at once; the outcome arrives only
     * through loginCorrect or loginIncorrect.
     */
    public String loginCobrador(String username, String password, final LoginActivity actividad) {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("password", password);

        WebView webView = new WebView(actividad);
        String userAgent = webView.getSettings().getUserAgentString();
        client.addHeader("User-Agent",userAgent);

        client.post(context,ContractSW.POST_LOGIN,null ,params, "application/x-www-form-urlencoded", new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                actividad.noAccessNetwork();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e("onSuccess", responseString);
                Gson gson = new GsonBuilder().create();
                JsonDebCollector jsonDebCollector = gson.fromJson(responseString.trim(), JsonDebCollector.class);
                // A 2xx reply is a valid login only if the parsed JsonDebCollector has a username.
                // Any other JSON object, such as an error payload without that field, leads to
                // loginIncorrect.
                if(jsonDebCollector.getUsername() != null)
                    actividad.loginCorrect(context,jsonDebCollector);
                else
                    actividad.loginIncorrect();
            }
        });

        return cobrador;
    }

    /**
     * Requests the customers of one route, e.g. clientesxruta/5 for id 5. A failure is only logged
     * and the activity is not told.
     */
    public void clientesPorRuta(int id, final SyncronizerActivity actividad){

        final AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        WebView webView = new WebView(actividad);
        String userAgent = webView.getSettings().getUserAgentString();
        client.addHeader("User-Agent",userAgent);
        client.get(ContractSW.GET_CUSTOMERS_BY_ROUTES+id,params,new TextHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                String message = responseString==null ? "statusCode> "+statusCode : responseString;
                Log.e("onFailure", message);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e("onSuccess", responseString);
                // Dates in the customer JSON must be in year-month-day form for this Gson instance
                // to map them onto Date fields.
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd")
                        .create();
                JsonCustomer[] jsonCustomers = gson.fromJson(responseString.trim(),JsonCustomer[].class);
            }
        });

    }

    public void datosPorRuta(int id, int debcollector_id,final SyncronizerActivity actividad){

        final AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        WebView webView = new WebView(actividad);
        String userAgent = webView.getSettings().getUserAgentString();
        client.addHeader("User-Agent",userAgent);
        // The response wait is raised to 120000 ms (two minutes) for this download only; the other
        // GET calls keep the client's default.
        client.setResponseTimeout(120000);
        // Both ids go in the path: route 3 for collector 7 requests datosxrutav2/3/7.
        client.get(ContractSW.GET_DATA_BY_ROUTE+id+"/"+debcollector_id,params,new TextHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                String message = responseString==null ? "statusCode> "+statusCode : responseString;
                Log.e("onFailure", message);
                actividad.noAccessNetwork();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e("onSuccess", responseString);
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd")
                        .create();
                // The whole route payload is parsed into one JsonDataRoute, with year-month-day
                // dates, and handed to the sync activity in a single call.
                JsonDataRoute jsonDataRoute = gson.fromJson(responseString.trim(),JsonDataRoute.class);
                actividad.onSuccessSync(jsonDataRoute);

            }
        });

    }

    /**
     * Uploads log data to the version 3 log address as the form field data, along with the
     * collector id. Returns the cobrador field at once. SyncDataUp receives either the raw reply
     * body or the failure's status, body and throwable.
     */
    public String subirDataLog(String dataLog, int idDebCollector, final SyncDataUp actividad){

        final AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("data",dataLog);
        params.put("debcollector_id",idDebCollector);
        WebView webView = new WebView(actividad);
        String userAgent = webView.getSettings().getUserAgentString();
        client.addHeader("User-Agent",userAgent);
        // Uploads get a 60000 ms (one-minute) response timeout, half of the route download's.
        client.setResponseTimeout(60000);
        client.post(context, ContractSW.POST_DATA_LOG_v3,null ,params, "application/x-www-form-urlencoded", new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Same fallback as the GET calls with the test inverted: the body when present,
                // otherwise the status text.
                String message = responseString!=null ? responseString : "statusCode> "+statusCode;
                Log.e("onFailure", message);
                actividad.onFailureSync(statusCode,responseString,throwable);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e("onSuccess", responseString);

                actividad.onSuccessSync(responseString);
            }
        });

        return cobrador;
    }

    /**
     * Asks for recovery of the account registered to email. Code 2001 means no account has that
     * address, 2000 a server-side failure, and any other body success.
     */
    public void recuperarUsuario(String email, final ResetPasswordActivity actividad){

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("email",email);
        WebView webView = new WebView(actividad);
        String userAgent = webView.getSettings().getUserAgentString();
        client.addHeader("User-Agent",userAgent);
        client.post(context, ContractSW.POST_RECOVERY_USER,null ,params, "application/x-www-form-urlencoded", new TextHttpResponseHandler(){

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Any transport or HTTP failure, including a 500, is reported here as no network,
                // unlike in restablecerClave.
                actividad.noAccessNetwork();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e("onSuccess", responseString);

                if(responseString.contains("2001")){
                    actividad.userRecoveryFailed("Lo sentimos, no se ha encontrado registros con el correo indicado. ");
                }else if(responseString.contains("2000")){
                    actividad.userRecoveryFailed("Se ha producido un error mientras se procesaba tu solicitud. Intente nuevamente. ");
                }else {
                    actividad.userRecoverySuccessfull(context);
                }
            }
        });
    }

    /**
     * Requests a reset token for email. Codes are checked in the order 2001, 2000, 2002, and any
     * other reply body is passed whole to userTokenSendedSuccessfull.
     */
    public void enviarToken(String email, final ResetPasswordActivity actividad){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("email",email);
        WebView webView = new WebView(actividad);
        String userAgent = webView.getSettings().getUserAgentString();
        client.addHeader("User-Agent",userAgent);
        client.post(context, ContractSW.POST_TOKEN_RECOVERY,null ,params, "application/x-www-form-urlencoded", new TextHttpResponseHandler(){

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                actividad.noAccessNetwork();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e("onSuccess", responseString);

                if(responseString.contains("2001")){
                    actividad.userRecoveryFailed("Lo sentimos, el nombre de usuario o correo electrónico ya estan registrados. ");
                }else if(responseString.contains("2000")){
                    actividad.userRecoveryFailed("Se ha producido un error mientras se procesaba el reigstro. Intente nuevamente. ");
                }else if(responseString.contains("2002")){
                    actividad.userRecoveryFailed("Lo sentimos, este dispositivo ya está registrado con otro usuario. ");
                }else{

                    actividad.userTokenSendedSuccessfull(context,responseString);
                }
            }
        });
    }

    /**
     * Posts email, new password and token to the password reset address. Reply codes are read as
     * in enviarToken, and any other body leads to passwordResetSuccessfull.
     */
    public void restablecerClave(String email, String password, String token, final ResetPasswordActivity actividad){

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("email",email);
        params.put("password",password);
        params.put("token",token);
        WebView webView = new WebView(actividad);
        String userAgent = webView.getSettings().getUserAgentString();
        client.addHeader("User-Agent",userAgent);
        client.post(context, ContractSW.POST_PASSWORD_RESET,null ,params, "application/x-www-form-urlencoded", new TextHttpResponseHandler(){

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A 500 from the server gets a technical-problems message; every other failure is
                // shown as lack of network.
                if(statusCode == 500){
                    actividad.userRecoveryFailed("En estos momentos estamos teniendo problemas tecnicos. ");
                }else{
                    actividad.noAccessNetwork();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e("onSuccess", responseString);

                if(responseString.contains("2001")){
                    actividad.userRecoveryFailed("Lo sentimos, el nombre de usuario o correo electrónico ya estan registrados. ");
                }else if(responseString.contains("2000")){
                    actividad.userRecoveryFailed("Se ha producido un error mientras se procesaba el reigstro. Intente nuevamente. ");
                }else if(responseString.contains("2002")){
                    actividad.userRecoveryFailed("Lo sentimos, este dispositivo ya está registrado con otro usuario. ");
                }else{

                    actividad.passwordResetSuccessfull(context);
                }
            }
        });
    }

    //Aplica un mes gratis
    public void aplicarMesGratis(Premium actividad, int idDebcollector){

        //Preparacion de la peticion WS
        AsyncHttpClient client = new AsyncHttpClient();
        // Claims the free month for a collector; only debcollector_id is posted.
        // PreferencesManager is initialised from the application context before the request goes
        // out.
        RequestParams params = new RequestParams();
        PreferencesManager.initializeInstance(actividad.getApplicationContext());
        params.put("debcollector_id",idDebcollector);

        WebView webView = new WebView(actividad);
        String userAgent = webView.getSettings().getUserAgentString();
        client.addHeader("User-Agent",userAgent);

        // This overload posts the params as a form body without a Context. On success the unparsed
        // body goes to successSuscribe together with the constructor's context.
        client.post(ContractSW.POST_SUSCRIPCION_ACCOUNT,params,new TextHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                String message = responseString==null ? "Error de conexion" : responseString;
                Log.e("onFailure", message);

                // Status 500 is shown as a technical problem on the Premium screen; other
                // failures, such as a timeout, call noAccessNetwork.
                if(statusCode == 500){
                    actividad.userSuscriptionFailed("En estos momentos estamos teniendo problemas tecnicos. ");
                }else{
                    actividad.noAccessNetwork();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e("onSuccess", responseString);
                actividad.successSuscribe(context,responseString);
            }
        });
    }

    //Aplica la suscripcion temporal a la cuenta al suscribirse con PayPal
    public void aplicarSuscripcion(final PaymentsConfirmation actividad, int idDebcollector, int plan, int metodo_pago, String monto, String refPayPal, String status){
        //Preparacion de la peticion WS
        AsyncHttpClient client = new AsyncHttpClient();
        // Records a PayPal-backed temporary subscription. Collector id, plan, payment method and
        // amount are put unconditionally. The PayPal reference and status are sent only when
        // non-null, so otherwise those fields are absent rather than empty.
        RequestParams params = new RequestParams();

        PreferencesManager.initializeInstance(actividad.getApplicationContext());
        params.put("debcollector_id",idDebcollector);
        params.put("plan",plan);
        params.put("metodo_pago",metodo_pago);
        params.put("monto",monto);
        if(refPayPal != null)
            params.put("refPayPal",refPayPal);
        if(status != null)
            params.put("status",status);


        WebView webView = new WebView(actividad);
        String userAgent = webView.getSettings().getUserAgentString();
        client.addHeader("User-Agent",userAgent);

        // Replies go to PaymentsConfirmation, with the same split between 500 and other failures
        // as the free month.
        client.post(ContractSW.POST_SUSCRIPCION_TEMP_ACCOUNT,params,new TextHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                String message = responseString==null ? "Error de conexion" : responseString;
                Log.e("onFailure", message);

                if(statusCode == 500){
                    actividad.userSuscriptionFailed("En estos momentos estamos teniendo problemas tecnicos. ");
                }else{
                    actividad.noAccessNetwork();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e("onSuccess", responseString);
                actividad.successSuscribe(context,responseString);
            }
        });
    }


    //Aplica la suscripcion temporal a la cuenta al suscribirse con Google Play
    public void aplicarSuscripcionGooglePlay(final Premium actividad, int idDebcollector, int plan, String sku, String token, String monto){
        //Preparacion de la peticion WS
        AsyncHttpClient client = new AsyncHttpClient();
        // Registers a Google Play purchase by posting collector id, plan, product sku, purchase
        // token and amount. The reply is routed to the Premium screen as for the free month.
        RequestParams params = new RequestParams();

        PreferencesManager.initializeInstance(actividad.getApplicationContext());
        params.put("debcollector_id",idDebcollector);
        params.put("plan",plan);
        params.put("sku",sku);
        params.put("token",token);
        params.put("monto",monto);


        WebView webView = new WebView(actividad);
        String userAgent = webView.getSettings().getUserAgentString();
        client.addHeader("User-Agent",userAgent);

        client.post(ContractSW.POST_SUSCRIPCION_GOOGLE_PLAY,params,new TextHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                String message = responseString==null ? "Error de conexion" : responseString;
                Log.e("onFailure", message);
                // The 500 check is the only status-specific branch; the body logged above is never
                // shown to the user.
                if(statusCode == 500){
                    actividad.userSuscriptionFailed("En estos momentos estamos teniendo problemas tecnicos. ");
                }else{
                    actividad.noAccessNetwork();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e("onSuccess", responseString);
                actividad.successSuscribe(context,responseString);
            }
        });
    }

}
