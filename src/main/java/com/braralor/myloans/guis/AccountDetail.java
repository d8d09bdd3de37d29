/*
 * Shows the account of the debt collector stored in preferences: name, user, plan, status, expiry
 * date, limits and selected route. With no stored collector it shows a short message and closes.
 * The plan and status numbers are turned into text by the two switch methods at the end.
 */
package com.braralor.myloans.guis;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.R;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;
import com.braralor.myloans.web.JsonEntities.JsonDebCollector;
import com.braralor.myloans.web.JsonEntities.JsonStatus;

/**
 * Mi cuenta: el cobrador guardado en las preferencias, con su plan, estado, vencimiento y limites.
 */
public class AccountDetail extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before getInstance, which every read below goes through.
        PreferencesManager.initializeInstance(getApplicationContext());
        setContentView(R.layout.account_detail);

        JsonDebCollector debCollector = PreferencesManager.getInstance().getDebcollector();
        if (debCollector == null) {
            Toast.makeText(this, getString(R.string.str_misc_cuenta_sin_sesion), Toast.LENGTH_SHORT).show();
            finish();
            // finish does not stop onCreate, so this return keeps the views from being filled from
            // a null collector.
            return;
        }
        JsonStatus status = debCollector.getStatus_account();

        ((TextView) findViewById(R.id.txtCuentaNombre)).setText(debCollector.getName());
        ((TextView) findViewById(R.id.txtCuentaUsuario)).setText(debCollector.getUsername());
        ((TextView) findViewById(R.id.txtCuentaPlan)).setText(getNombrePlan(status.getPlan()));
        ((TextView) findViewById(R.id.txtCuentaEstado)).setText(getNombreEstado(status.getStatus()));
        ((TextView) findViewById(R.id.txtCuentaVencimiento)).setText(
                status.getVencimiento() != null ? Functions.GetDate(status.getVencimiento(), "dd/MM/yyyy") : "-");
        ((TextView) findViewById(R.id.txtCuentaLimite)).setText(String.valueOf(status.getLimite()));
        ((TextView) findViewById(R.id.txtCuentaLimiteClientes)).setText(String.valueOf(status.getClientes()));
        ((TextView) findViewById(R.id.txtCuentaLimitePrestamos)).setText(String.valueOf(status.getPrestamos()));
        // Any exception while reading the selected route name leaves "-" on screen instead of
        // closing the screen.
        String ruta;
        try {
            ruta = PreferencesManager.getInstance().getNameRouteSelected();
        } catch (Exception e) {
            ruta = "-";
        }
        ((TextView) findViewById(R.id.txtCuentaRuta)).setText(ruta);
    }

    /** Same names as CurrentPlan: 0 free, 1 monthly, 2 quarterly, 3 half-yearly, 4 yearly. */
    private String getNombrePlan(int plan) {
        // Values outside 1 to 4 fall to the free plan: 2 gives the quarterly text, while 0 or 7
        // both give the free one.
        switch (plan) {
            case 1: return getString(R.string.str_misc_plan_mensual);
            case 2: return getString(R.string.str_misc_plan_trimestral);
            case 3: return getString(R.string.str_misc_plan_semestral);
            case 4: return getString(R.string.str_misc_plan_anual);
            default: return getString(R.string.str_misc_plan_gratis);
        }
    }

    /** Same names as CurrentPlan: 1 limited, 2 and 3 temporary, anything else active. */
    private String getNombreEstado(int estado) {
        // Example: 3 shows the temporary text like 2, and 0 or 5 show active.
        switch (estado) {
            case 1: return getString(R.string.str_misc_estado_limitada);
            case 2:
            case 3: return getString(R.string.str_misc_estado_temporal);
            default: return getString(R.string.str_misc_estado_activa);
        }
    }
}
