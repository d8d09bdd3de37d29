/*
 * Shows every cash movement returned for today plus the current cash base, both read again in
 * onResume so they refresh whenever the screen comes back.
 */
package com.braralor.myloans.guis;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.R;
import com.braralor.myloans.adapters.MovimientosAdapter;
import com.braralor.myloans.db.entities.Movimiento;
import com.braralor.myloans.db.helpers.MovimientoHelper;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;

import java.util.ArrayList;
import java.util.Date;

/**
 * Movimientos de caja del dia (todas las clases de destino) y la base de caja actual.
 */
public class MovimientoViewList extends AppCompatActivity {

    ListView lvMovimientos;
    TextView txtBaseCaja;
    MovimientoHelper movimientoHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onResume reads the currency symbol and the base value.
        PreferencesManager.initializeInstance(getApplicationContext());
        setContentView(R.layout.movimiento_list);

        lvMovimientos = findViewById(R.id.lvMovimientos);
        lvMovimientos.setEmptyView(findViewById(R.id.txtMovimientosVacio));
        txtBaseCaja = findViewById(R.id.txtBaseCaja);
        movimientoHelper = new MovimientoHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One Date instance serves as both the start and the end bound.
        Date hoy = new Date();
        // The destination is passed as null, whereas GastosList passes "G" to get only expenses.
        ArrayList<Movimiento> movimientos = movimientoHelper.selectAlltoDay(hoy, hoy, null);
        lvMovimientos.setAdapter(new MovimientosAdapter(this, movimientos));
        // The base comes from preferences, not from summing the listed movements.
        txtBaseCaja.setText(PreferencesManager.getInstance().getSymbolCurrency()
                + Functions.GetFloatValueWithTwoDecimals(PreferencesManager.getInstance().getBaseValue()));
    }
}
