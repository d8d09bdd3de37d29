/*
 * Shows the expense movements with today's expense total under them. onCreate only binds the views
 * and helpers, and onResume reads both figures, so nothing is filled in before the first resume.
 */
package com.braralor.myloans.guis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.R;
import com.braralor.myloans.adapters.MovimientosAdapter;
import com.braralor.myloans.db.entities.Movimiento;
import com.braralor.myloans.db.helpers.GastosHelper;
import com.braralor.myloans.db.helpers.MovimientoHelper;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;

import java.util.ArrayList;

/**
 * Lista de gastos: los movimientos con destino "G" que GastosAddActivity registra. La lista se
 * vuelve a leer al volver a la pantalla.
 */
public class GastosList extends AppCompatActivity {

    ListView lvGastos;
    TextView txtTotalGastosHoy;
    MovimientoHelper movimientoHelper;
    GastosHelper gastosHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onResume calls PreferencesManager.getInstance for the currency symbol.
        PreferencesManager.initializeInstance(getApplicationContext());
        setContentView(R.layout.gastos_list);

        lvGastos = findViewById(R.id.lvGastos);
        // txtGastosVacio replaces the list whenever the adapter holds no rows.
        lvGastos.setEmptyView(findViewById(R.id.txtGastosVacio));
        txtTotalGastosHoy = findViewById(R.id.txtTotalGastosHoy);
        movimientoHelper = new MovimientoHelper(this);
        gastosHelper = new GastosHelper(this);

        Button btnNuevoGasto = findViewById(R.id.btnNuevoGasto);
        btnNuevoGasto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GastosList.this, GastosAddActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both date bounds are null and the destination is "G", unlike MovimientoViewList, which
        // passes today twice and no destination.
        ArrayList<Movimiento> gastos = movimientoHelper.selectAlltoDay(null, null, "G");
        lvGastos.setAdapter(new MovimientosAdapter(this, gastos));
        // The total comes back as a double and is narrowed to float before formatting; the
        // currency symbol is prefixed as plain text.
        txtTotalGastosHoy.setText(PreferencesManager.getInstance().getSymbolCurrency()
                + Functions.GetFloatValueWithTwoDecimals((float) gastosHelper.getTotalGastosHoy()));
    }
}
