/*
 * Builds the list rows for cash movements, each showing the date, a signed amount in the currency
 * symbol and a description. A movement counts as money going out when its outgoing amount is above
 * zero, and as money coming in otherwise. That choice sets the sign, the amount shown and the text
 * color. Its public static ViewHolder is also reused by PagosAdapter for the same row layout.
 */
package com.braralor.myloans.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.braralor.myloans.R;
import com.braralor.myloans.db.entities.Movimiento;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;

import java.util.ArrayList;

public class MovimientosAdapter extends ArrayAdapter<Movimiento> {

    private Activity context;
    // colors
    String colorAccent = "#fbbc0f";
    String colorPrimary = "#007A39";


    public  MovimientosAdapter(Activity context,  ArrayList<Movimiento> list){
        super(context, R.layout.movimiento_item, list);
        this.context = context;
    }

    public View getView(int position, View view, ViewGroup parent){
        Movimiento mov = getItem(position);
        ViewHolder holder;

        // Inflates and caches the three labels only for a brand-new row; recycled rows take the
        // holder back from the view tag.
        if(view == null){
            LayoutInflater li = context.getLayoutInflater();
            view = li.inflate(R.layout.movimiento_item, null);

            holder = new ViewHolder();
            holder.fecha = view.findViewById(R.id.mov_fecha);
            holder.monto = view.findViewById(R.id.mov_monto);
            holder.etiqueta = view.findViewById(R.id.mov_etiqueta);

            view.setTag(holder);

        }else{
            holder = (ViewHolder)view.getTag();
        }

        // aqui vamos a manejar los datos del movimiento y mostrarlos en el listview
        // si salida es mayor a 0 es una salida, si no es una entrada;
        // pondremos mas o menos en color primario si es entrada y en color de acento si es salida
        boolean entrada = true;

        // Any positive outgoing amount wins, even if an incoming amount is also set. Example:
        // outgoing 25 shows "-" plus the symbol and 25 in the accent color. Outgoing 0 shows the
        // incoming amount with "+" in the primary color.
        if(mov.getSalida() > 0){
            entrada = false;
        }

        float monto_final = entrada ? mov.getEntrada() : mov.getSalida();
        String signo = entrada ? "+" : "-";

        // The symbol is read with no initializeInstance call and no "$" fallback, so
        // PreferencesManager must already be initialized when these rows are drawn.
        holder.monto.setText(signo + PreferencesManager.getInstance().getSymbolCurrency() + Functions.GetFloatValueWithTwoDecimals(monto_final));
        holder.etiqueta.setText(mov.getDescripcion());
        // The date is formatted as day-month-year with dashes.
        holder.fecha.setText(Functions.GetDate(mov.getFecha(), "dd-MM-yyyy"));

        if(entrada)
            holder.monto.setTextColor(Color.parseColor(colorPrimary));
        else
            holder.monto.setTextColor(Color.parseColor(colorAccent));

        return view;
    }


    public static class ViewHolder{
        public TextView etiqueta;
        public TextView monto;
        public TextView fecha;
    }
}
