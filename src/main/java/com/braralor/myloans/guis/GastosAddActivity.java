/*
 * Collects one expense through a form: an amount, a category from a spinner, a date chosen in a
 * picker dialog and a description. Tapping fecha opens DateDialog, and onDateSet writes the chosen
 * date back into that field as yyyy-MM-dd. On submit, alClickearBoton checks that the amount
 * parses as a number, inserts the values through the ContractParaGastos content provider, records
 * a matching Movimiento with MovimientoHelper, then closes the activity.
 */
package com.braralor.myloans.guis;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.R;
import com.braralor.myloans.db.entities.Movimiento;
import com.braralor.myloans.db.helpers.MovimientoHelper;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.providers.ContractParaGastos;
import com.braralor.myloans.utils.Utilidades;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GastosAddActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener{
    EditText monto,descripcion;
    Spinner etiqueta;
    TextView fecha;
    MovimientoHelper movimientoHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gastos_insert);

        monto =  findViewById(R.id.monto);
        etiqueta =  findViewById(R.id.categoria);
        fecha =  findViewById(R.id.fecha);
        descripcion =  findViewById(R.id.descripcion);
        fecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDialog newFragment = new DateDialog();
                newFragment.show(getSupportFragmentManager(), "DatePicker");
            }
        });

        movimientoHelper = new MovimientoHelper(this);
    }

    /**
     * The amount is only validated here: the provider row stores it as the text typed, while the
     * movement gets its parsed float value.
     */
    public void alClickearBoton(View view) {
        String monto_send = this.monto.getText().toString();
        try {
            // Float.valueOf also accepts forms such as "1e3" or surrounding spaces, and such text
            // passes unchanged into the row.
            Float.valueOf(monto_send);
        } catch (NumberFormatException e) {
            this.monto.setError(getString(R.string.str_btn_es_requerido));
            return;
        }
        // Requires the spinner to have a selected item, since toString is called on it directly.
        String etiqueta_send = this.etiqueta.getSelectedItem().toString();
        // The date is sent as the label's text, so it is whatever the picker last wrote, or the
        // layout's initial text if no date was chosen.
        String fecha_send =  this.fecha.getText().toString();
        String descripcion_send = this.descripcion.getText().toString();
        ContentValues contentValues = new ContentValues();
        contentValues.put("monto", monto_send);
        contentValues.put("etiqueta", etiqueta_send);
        contentValues.put("fecha", fecha_send);
        contentValues.put("descripcion", descripcion_send);
        contentValues.put("pendiente_insercion", 1);
        getContentResolver().insert(ContractParaGastos.CONTENT_URI, contentValues);

        // Also record the expense as a local movement
        Movimiento mov = new Movimiento(
            0,
            "GASTO - "+etiqueta_send,
            new Date(),
            0,
            Float.valueOf(monto_send),
            PreferencesManager.getInstance().getIdDebcollector(),
            PreferencesManager.getInstance().getIdRouteSelected(),
            1,
            "G"
        );
        // An empty or non-numeric amount was refused above, before the provider insert. The
        // movement is stamped with the current time, not the date shown in fecha.
        movimientoHelper.agregarMovimiento(mov);

        // With material design enabled, the exit waits for transition animations; otherwise the
        // activity simply finishes.
        if(Utilidades.materialDesign()) {
            finishAfterTransition();
        }
        else{
            finish();
        }

    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Parsing and re-formatting pads single-digit parts, so year 2024, month 2 (0-based), day 5 is shown
        // as "2024-03-05".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = dateFormat.parse(year+"-"+(month+1)+"-"+day);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        fecha.setText(dateFormat.format(date));
    }
}
