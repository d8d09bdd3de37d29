/*
 * Builds the list rows for Payments installments, each showing the date, the amount and a status
 * text. A row can also show a partial amount already paid. Rows alternate between the list
 * background color and white. The currency symbol comes from PreferencesManager on every call,
 * with "$" used if it cannot be read.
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
import com.braralor.myloans.db.entities.Payments;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;

import java.util.ArrayList;

public class PaymentsAdapter extends ArrayAdapter<Payments> {

    Activity context;
    private String TAG = "PaymentAdapter";

    public PaymentsAdapter(Activity context, Payments[] datos) {
        super(context, R.layout.payments_list_item, datos);
        this.context = context;
    }

    public PaymentsAdapter(Activity context, ArrayList<Payments> datos) {
        super(context, R.layout.payments_list_item, datos);
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Initialization runs before every lookup. An IllegalStateException from getInstance keeps
        // the "$" default and only logs an error.
        PreferencesManager.initializeInstance(getContext());
        String simbolo = "$";
        try{

            simbolo = PreferencesManager.getInstance().getSymbolCurrency();
        }catch (IllegalStateException e){
            Log.e(TAG, "NO SE PUDO INICIALIZAR LAS PREFERENCIAS");
        }

        View item = convertView;
        PaymentsAdapterHolder holder;

        if (item == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            item = inflater.inflate(R.layout.payments_list_item, null);

            holder = new PaymentsAdapterHolder();
            holder.lblDate = item.findViewById(R.id.lblDate);
            holder.lblAmount = item.findViewById(R.id.lblAmount);
            holder.lblStatus = item.findViewById(R.id.lblStatus);

            item.setTag(holder);
        } else {
            holder = (PaymentsAdapterHolder) item.getTag();
        }

        String status = "";
        // Status values -1, 0, 1 and 2 map to the overdue, pending, paid and partial texts; any
        // other value leaves the status label empty.
        switch (getItem(position).getStatus_pago()){
            case -1:
                status = getContext().getString(R.string.str_status_prestamo_cuota_vencido);
                break;
            case 0:
                status = getContext().getString(R.string.str_status_prestamo_cuota_pendiente);
                break;
            case 1:
                status = getContext().getString(R.string.str_status_prestamo_pagado);
                break;
            case 2:
                status = getContext().getString(R.string.str_status_prestamo_cuota_parcial);
                break;
        }

        holder.lblDate.setText(Functions.GetDate(getItem(position).getDate(), "dd-MM-yyyy"));
        String monto = simbolo + Functions.GetFloatValueWithTwoDecimals(getItem(position).getAmount());
        // For an installment not marked STATUS_PAGADO, a partial payment is shown in parentheses
        // before the full amount. Example: abono 40 on amount 100 shows "(" plus the symbol and
        // 40, then ") " plus the symbol and 100. Abono 0, or abono equal to or above the amount,
        // shows the amount alone.
        if(getItem(position).getStatus_pago() != Payments.STATUS_PAGADO){
            float abono = getItem(position).getAbono();
            if(abono > 0 && abono < getItem(position).getAmount()){
                monto = "(" + simbolo+ Functions.GetFloatValueWithTwoDecimals(abono) + ") " + simbolo + Functions.GetFloatValueWithTwoDecimals(getItem(position).getAmount());
            }
        }

        holder.lblAmount.setText(monto);


        holder.lblStatus.setText(status);


        // even rows use the list background color, odd rows are white
        int back = context.getResources().getColor(R.color.colorBackList);

        // The color is set on every call, not only for new rows, so recycled views moved to
        // another position get the right stripe.
        if (position % 2 == 1) back = Color.WHITE;

        item.setBackgroundColor(back);


        return item;
    }

    static class PaymentsAdapterHolder {
        TextView lblDate;
        TextView lblAmount;
        TextView lblStatus;
    }
}
