/*
 * Builds the list rows for Pagos records, using the movement row layout and MovimientosAdapter's
 * ViewHolder. Each row shows the payment date, its total with the currency symbol, and a label
 * chosen by payment status. The amount is colored primary when the status equals
 * Pagos.STATUS_ACTIVO and accent otherwise. The currency symbol is read from PreferencesManager on
 * every call, with "$" used if the preferences cannot be read.
 */
package com.braralor.myloans.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.braralor.myloans.R;
import com.braralor.myloans.db.entities.Pagos;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;

import java.util.ArrayList;

public class PagosAdapter extends ArrayAdapter<Pagos> {

    private Activity context;
    String colorAccent = "#fbbc0f";
    String colorPrimary = "#007A39";
    private String TAG = "PagosAdapter";

    public  PagosAdapter(Activity context, ArrayList<Pagos> list){
        // Shares R.layout.movimiento_item with MovimientosAdapter, which is why getView looks up
        // the mov_ view ids.
        super(context, R.layout.movimiento_item, list);
        this.context = context;
    }

    public View getView(int position, View view, ViewGroup parent){
        Pagos pago = getItem(position);

        // If getInstance throws IllegalStateException even after initialization, the "$" default
        // is kept and the error is only logged.
        PreferencesManager.initializeInstance(getContext());
        String simbolo = "$";
        try{
            simbolo = PreferencesManager.getInstance().getSymbolCurrency();
        }catch (IllegalStateException e){
            Log.e(TAG, "NO SE PUDO INICIALIZAR LAS PREFERENCIAS");
        }

        // The holder type matches the one MovimientosAdapter stores, since both adapters inflate
        // the same layout.
        MovimientosAdapter.ViewHolder holder;

        if(view == null){
            LayoutInflater li = context.getLayoutInflater();
            view = li.inflate(R.layout.movimiento_item, null);

            holder = new MovimientosAdapter.ViewHolder();
            holder.fecha = view.findViewById(R.id.mov_fecha);
            holder.monto = view.findViewById(R.id.mov_monto);
            holder.etiqueta = view.findViewById(R.id.mov_etiqueta);

            view.setTag(holder);

        }else{
            holder = (MovimientosAdapter.ViewHolder)view.getTag();
        }

        String etiqueta = "";
        String monto = simbolo + Functions.GetFloatValueWithTwoDecimals(pago.getTotal());
        // Status 0 and 1 map to the cancelled and processed texts; any other value leaves the
        // label empty.
        switch (getItem(position).getStatus_pago()){
            case 0:
                etiqueta = getContext().getString(R.string.str_pago_status_cancelado);
                break;
            case 1:
                etiqueta = getContext().getString(R.string.str_pago_status_procesado);
                break;
        }

        holder.monto.setText(monto);
        holder.etiqueta.setText(etiqueta);
        holder.fecha.setText(Functions.GetDate(pago.getDate(), "dd-MM-yyyy"));

        // The color follows a separate comparison with Pagos.STATUS_ACTIVO, not the switch above,
        // so label and color are chosen independently.
        if(getItem(position).getStatus_pago() == Pagos.STATUS_ACTIVO)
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
