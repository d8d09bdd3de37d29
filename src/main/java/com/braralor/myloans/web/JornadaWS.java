/*
 * Reads and records a debt collector's work day on a journal service. Its base address is the
 * myloans.server property, or a built-in default, with journal/ appended. Each call builds one
 * Volley StringRequest, queues it on the shared VolleySingleton queue and returns at once. The
 * ActivityJournalSwitch passed in gets the result later, through getDataSuccessfull with the raw
 * body or getDataError with no detail. The start and end calls also show a blocking progress
 * dialog that only their callbacks dismiss. getStringImage is a separate helper that turns a
 * bitmap into Base64 JPEG text.
 */
package com.braralor.myloans.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.braralor.myloans.guis.ActivityJournalSwitch;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Map;

public class JornadaWS {
    /**
     * For a server base ending in /, the addresses below become that base plus journal/checking,
     * journal/checkout and journal/getjournal/. Without the trailing slash the segments run into
     * the last part of the base.
     */
    private static final String HOST_IP = (ContractSW.SERVER != null ? ContractSW.SERVER : "https://dapi.lender.example/") + "journal/";
    private static final String POST_JOURNAL_CHECKING = HOST_IP+"checking";
    private static final String POST_JOURNAL_CHECKOUT = HOST_IP+"checkout";
    private static final String GET_JOURNAL = HOST_IP+"getjournal/";

    Context context;

    public JornadaWS(Context context){
        this.context = context;
    }


    //Convierte un Bitmap a String
    public String getStringImage(Bitmap bmp){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Rescales to exactly 640x480 without filtering, whatever the source shape, so a portrait
        // image is stretched. The caller's bitmap is not modified.
        bmp = Bitmap.createScaledBitmap(bmp, 640, 480, false);
        bmp.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        byte[] imageBytes = baos.toByteArray();
        // Base64.DEFAULT inserts line breaks into the encoded text.
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }


    //obtiene la jornada del cobrador establecida
    public void obtenerJornada(final int id, final String fecha, final ActivityJournalSwitch actividad){

        // The id and date travel in the path: id 12 with fecha "hoy" requests getjournal/12/hoy,
        // with fecha appended unencoded. Volley sends no body for a GET, so the map built below
        // does not reach the server.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, GET_JOURNAL + id + "/" + fecha,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //Disparando la funcion del padre
                        Log.e("SUCCESS", response);

                        actividad.getDataSuccessfull(response);

                        return;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The activity learns only that the call failed; the message goes to the
                        // log.
                        Log.e("VOLLLEY ERROR", error.getMessage() != null ? error.getMessage() : "error");

                        actividad.getDataError();

                        return;
                    }
                }){
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> params = new Hashtable<String, String>();

                params.put("id",String.valueOf(id));
                // String.valueOf turns a null fecha into the text "null", so put does not throw
                // here.
                params.put("fecha",String.valueOf(fecha));

                return params;
            }
        };

        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
        return;
    }


    //iniciar la jornada laboral del cobrador
    public void iniciarJornada(final int idDebcollector, final String fecha, final String hora, final String ubicacion, final ActivityJournalSwitch actividad){


        // This dialog cannot be cancelled and is shown before the request is queued. Both
        // callbacks dismiss it before notifying the activity, so it stays up until the server
        // answers or Volley gives up. The context must be able to host a dialog, such as an
        // Activity.
        final ProgressDialog loading = ProgressDialog.show(context,"Registrando...","Por favor espere...",false,false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, POST_JOURNAL_CHECKING,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        loading.dismiss();
                        //Disparando la funcion del padre
                        Log.e("Registro Exitoso", response);

                        actividad.getDataSuccessfull(response);

                        return;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading.dismiss();
                        String rpta = "error";
                        if(error != null)
                            if(error.getMessage() != null) {
                                rpta = error.getMessage();
                                error.getStackTrace();

                            }

                        actividad.getDataError();

                        return;
                    }
                }){
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> params = new Hashtable<String, String>();

                // These are the server's field names for a start-of-day record. hora and ubicacion
                // go into a Hashtable, so null values throw when the body is built.
                params.put("debtcollector_id",String.valueOf(idDebcollector));
                params.put("fecha",fecha);
                params.put("hora_ingreso",hora);
                params.put("gps_ingreso",ubicacion);

                return params;
            }
        };

        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
        return;
    }


    //Finalizar la jornada laboral del cobrador
    public void finalizarJornada(final int idDebcollector, final String fecha, final String hora, final String ubicacion, final ActivityJournalSwitch actividad){

        // Same flow as iniciarJornada, sent to the checkout address with hora_salida and
        // gps_salida in place of the entry fields. The same two callbacks report the result, so
        // they alone do not tell the activity which call answered.
        final ProgressDialog loading = ProgressDialog.show(context,"Registrando...","Por favor espere...",false,false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, POST_JOURNAL_CHECKOUT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        loading.dismiss();
                        //Disparando la funcion del padre
                        Log.e("Registro Exitoso", response);

                        actividad.getDataSuccessfull(response);

                        return;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading.dismiss();
                        String rpta = "error";
                        if(error != null)
                            if(error.getMessage() != null) {
                                rpta = error.getMessage();
                                error.getStackTrace();

                            }

                        actividad.getDataError();

                        return;
                    }
                }){
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> params = new Hashtable<String, String>();

                params.put("debtcollector_id",String.valueOf(idDebcollector));
                params.put("fecha",fecha);
                params.put("hora_salida",hora);
                params.put("gps_salida",ubicacion);

                return params;
            }
        };

        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
        return;
    }

}
