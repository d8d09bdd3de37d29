/*
 * Registers a device's push-notification token with the server. actualizarToken queues one Volley
 * form POST with the collector id and the token on the shared VolleySingleton queue and returns at
 * once. The reply is only logged: the body on success, the error message (or "error") on failure.
 * Nothing is returned to the caller.
 */
package com.braralor.myloans.web;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Hashtable;
import java.util.Map;

public class FirebaseWS{

    /**
     * Used only to reach the VolleySingleton queue when the request is sent.
     */
    Context context;

    public FirebaseWS(Context context){
        this.context = context;
    }

    public void actualizarToken(final int idDebcollector, final String token){

        StringRequest stringRequest = new StringRequest(Request.Method.POST, ContractSW.POST_UPDATE_TOKEN_FCM,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("Registro de token Exitoso", response);

                        return;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        String rpta = "error";
                        if(error != null)
                            if(error.getMessage() != null) {
                                rpta = error.getMessage();
                                error.getStackTrace();

                            }
                        Log.e("VOLLLEY ERROR", rpta);

                    }
                }){
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                // Hashtable rejects null values, so a null token makes put throw when Volley
                // builds the body instead of sending an empty field.
                Map<String,String> params = new Hashtable<String, String>();

                params.put("debtcollector_id",String.valueOf(idDebcollector));
                params.put("token",token);

                return params;
            }
        };

        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
        return;
    }
}
