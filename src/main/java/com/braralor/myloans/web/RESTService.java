/*
 * Sends JSON requests through Volley. get and post each build a JsonObjectRequest with the
 * caller's headers and listeners and put it on the shared queue from VolleySingleton. The
 * response, parsed as a JSONObject, or any error is delivered to the listeners asynchronously.
 */
package com.braralor.myloans.web;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RESTService {
    private static final String TAG = "RESTService";

    private final Context contexto;

    public RESTService(Context context) {
        this.contexto = context;
    }

    public void get(String url,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener,
                             final HashMap<String, String> cabeceras) {

        // Passing a null request body makes this constructor choose GET.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return cabeceras;
            }
        };

        VolleySingleton.getInstance(contexto).addToRequestQueue(jsonObjectRequest);
    }

    public void post(String UrlActual,
                     String objeto,
                     final Response.Listener<JSONObject> buenRespose,
                     final Response.ErrorListener malRes,
                     final HashMap<String, String> cabeceras) {

        // The body object passed to the constructor is null, so the getBody override supplies the
        // raw string instead. It is encoded with the platform default charset, and a null string
        // sends no body.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, UrlActual, null, buenRespose, malRes) {
            @Override
            public byte[] getBody() {
                return objeto == null ? null : objeto.getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return cabeceras;
            }
        };

        VolleySingleton.getInstance(contexto).addToRequestQueue(jsObjRequest);

    }
}
