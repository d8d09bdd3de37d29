/*
 * Shows the chosen plan, payment method and amount, and on a button tap sends the subscription
 * request through LoanWS with the collector id from PreferencesManager. The activity passes itself
 * to aplicarSuscripcion. userSuscriptionFailed, noAccessNetwork and successSuscribe each end the
 * wait: they hide the progress bar, re-enable the button and show a message both on screen and in
 * a toast.
 */
package com.braralor.myloans.guis.payments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.R;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.web.LoanWS;

/**
 * Confirmacion de la suscripcion elegida en PaymentMethod (extras monto, concepto, metodo, idPlan):
 * la envia al servidor con LoanWS.aplicarSuscripcion y muestra su respuesta.
 */
public class PaymentsConfirmation extends AppCompatActivity {

    TextView txtPlanElegido, txtMetodoPago, txtMontoPago, txtRespuestaPago;
    ProgressBar progressPago;
    Button btnConfirmarPago;

    /**
     * Kept as received and sent unchanged; it is only prefixed with "US$" for display.
     */
    private String monto;
    private int metodo;
    private int idPlan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialized before the click handler reads getIdDebcollector from the shared instance.
        PreferencesManager.initializeInstance(getApplicationContext());
        setContentView(R.layout.payments_confirmation);

        txtPlanElegido   = findViewById(R.id.txtPlanElegido);
        txtMetodoPago    = findViewById(R.id.txtMetodoPago);
        txtMontoPago     = findViewById(R.id.txtMontoPago);
        txtRespuestaPago = findViewById(R.id.txtRespuestaPago);
        progressPago     = findViewById(R.id.progressPago);
        btnConfirmarPago = findViewById(R.id.btnConfirmarPago);

        Intent intent = getIntent();
        monto  = intent.getStringExtra("monto");
        // Without extras, the method defaults to 3 (shown as deposit) and the plan to 1.
        metodo = intent.getIntExtra("metodo", 3);
        idPlan = intent.getIntExtra("idPlan", 1);

        txtPlanElegido.setText(intent.getStringExtra("concepto"));
        txtMetodoPago.setText(getNombreMetodo(metodo));
        txtMontoPago.setText("US$ " + monto);

        btnConfirmarPago.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button while the request runs keeps a second tap from sending the
                // subscription twice.
                mostrarProgreso(true);
                new LoanWS(getApplicationContext()).aplicarSuscripcion(PaymentsConfirmation.this,
                        PreferencesManager.getInstance().getIdDebcollector(), idPlan, metodo, monto, null, null);
            }
        });
    }

    /** Codes as in PaymentMethod.setActionTouchPlan: 1 PayPal, 2 Google Play, 3 deposit, 4 Western Union, 5 other. */
    private String getNombreMetodo(int codigo) {
        switch (codigo) {
            case 1: return getString(R.string.str_misc_metodo_paypal);
            case 2: return getString(R.string.str_misc_metodo_google);
            case 3: return getString(R.string.str_misc_metodo_deposito);
            case 4: return getString(R.string.str_misc_metodo_western);
            // Codes outside 1-4 show the generic "other" label.
            default: return getString(R.string.str_misc_metodo_otro);
        }
    }

    private void mostrarProgreso(boolean mostrar) {
        progressPago.setVisibility(mostrar ? View.VISIBLE : View.GONE);
        btnConfirmarPago.setEnabled(!mostrar);
    }

    /**
     * Shows the failure message both in the response field, where it stays, and in a toast.
     */
    public void userSuscriptionFailed(String message) {
        mostrarProgreso(false);
        txtRespuestaPago.setText(message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void noAccessNetwork() {
        mostrarProgreso(false);
        txtRespuestaPago.setText(getString(R.string.str_no_data_connection));
        Toast.makeText(this, getString(R.string.str_no_data_connection), Toast.LENGTH_LONG).show();
    }

    /**
     * The context parameter is not used; the server's response text stays in the response field
     * while the toast shows a fixed confirmation.
     */
    public void successSuscribe(Context context, String response) {
        mostrarProgreso(false);
        txtRespuestaPago.setText(response);
        Toast.makeText(this, getString(R.string.str_misc_pago_enviado), Toast.LENGTH_LONG).show();
    }
}
