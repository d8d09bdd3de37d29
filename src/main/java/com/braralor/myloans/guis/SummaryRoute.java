/*
 * Fills ten labels: the selected route's name, the overall and today's loan totals from
 * LoanHelper, today's expenses from GastosHelper and the cash base from preferences. Each amount
 * passes through monto, so every figure carries the currency symbol and two decimals.
 */
package com.braralor.myloans.guis;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.R;
import com.braralor.myloans.db.helpers.GastosHelper;
import com.braralor.myloans.db.helpers.LoanHelper;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;

/**
 * Estadisticas de la ruta: los totales de LoanHelper y GastosHelper y la base de caja, leidos de
 * nuevo cada vez que la pantalla vuelve al frente.
 */
public class SummaryRoute extends AppCompatActivity {

    TextView txtResumenRuta, txtTotalPrestado, txtTotalIntereses, txtTotalPorCobrar, txtPrestadoHoy,
            txtInteresesHoy, txtPorCobrarHoy, txtCobradoHoy, txtGastosHoy, txtBase;
    LoanHelper loanHelper;
    GastosHelper gastosHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required before mostrarTotales and monto call PreferencesManager.getInstance.
        PreferencesManager.initializeInstance(getApplicationContext());
        setContentView(R.layout.summary_route);

        txtResumenRuta      = findViewById(R.id.txtResumenRuta);
        txtTotalPrestado    = findViewById(R.id.txtTotalPrestado);
        txtTotalIntereses   = findViewById(R.id.txtTotalIntereses);
        txtTotalPorCobrar   = findViewById(R.id.txtTotalPorCobrar);
        txtPrestadoHoy      = findViewById(R.id.txtPrestadoHoy);
        txtInteresesHoy     = findViewById(R.id.txtInteresesHoy);
        txtPorCobrarHoy     = findViewById(R.id.txtPorCobrarHoy);
        txtCobradoHoy       = findViewById(R.id.txtCobradoHoy);
        txtGastosHoy        = findViewById(R.id.txtGastosHoy);
        txtBase             = findViewById(R.id.txtBase);

        loanHelper   = new LoanHelper(this);
        gastosHelper = new GastosHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mostrarTotales();
    }

    private void mostrarTotales() {
        // Any exception while reading the route name shows "-" instead; the amount lookups below
        // have no such guard, so their failures propagate.
        try {
            txtResumenRuta.setText(PreferencesManager.getInstance().getNameRouteSelected());
        } catch (Exception e) {
            txtResumenRuta.setText("-");
        }
        // Seven LoanHelper calls and one GastosHelper call run on every resume.
        txtTotalPrestado.setText(monto(loanHelper.getTotalPrestado()));
        txtTotalIntereses.setText(monto(loanHelper.getTotalIntereses()));
        txtTotalPorCobrar.setText(monto(loanHelper.getTotalPorCobrar()));
        txtPrestadoHoy.setText(monto(loanHelper.getTotalPrestadoHoy()));
        txtInteresesHoy.setText(monto(loanHelper.getTotalInteresesHoy()));
        txtPorCobrarHoy.setText(monto(loanHelper.getTotalPorCobrarHoy()));
        txtCobradoHoy.setText(monto(loanHelper.getTotalCobradoHoy()));
        txtGastosHoy.setText(monto(gastosHelper.getTotalGastosHoy()));
        // The base is read from preferences rather than computed from the totals above.
        txtBase.setText(monto(PreferencesManager.getInstance().getBaseValue()));
    }

    /**
     * The double is narrowed to float before Functions formats it with two decimals, and the
     * currency symbol is prefixed as text.
     */
    private String monto(double valor) {
        return PreferencesManager.getInstance().getSymbolCurrency() + Functions.GetFloatValueWithTwoDecimals((float) valor);
    }
}
