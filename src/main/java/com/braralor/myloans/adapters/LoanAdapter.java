/*
 * Builds the list rows for Loan records in one of three modes, chosen by the type given to the
 * constructor. The modes are the day's collections, overdue loans, and a general loan list. Each
 * getView call reads the currency symbol from PreferencesManager, reuses the row's cached holder,
 * fills the amount and status labels for the current mode, and then sets the customer name and
 * order number, which are shared by all modes.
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
import com.braralor.myloans.db.entities.Loan;
import com.braralor.myloans.db.entities.Payments;
import com.braralor.myloans.guis.main;
import com.braralor.myloans.interfaces.OnPaymentTypeChangeListener;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;

import java.util.ArrayList;

public class LoanAdapter extends ArrayAdapter<Loan> {

    Activity context;
    /**
     * Stays 0 unless the three-argument constructor sets it; any value that is not one of the two
     * main constants picks the general loan-list mode.
     */
    private int type = 0;

    // colors
    String colorPrimaryDark = "#004621";
    String colorAccent = "#fbbc0f";
    String colorPrimary = "#007A39";
    /**
     * Not assigned or read by any code in this class.
     */
    private OnPaymentTypeChangeListener onPaymentTypeChangeListener;
    private String TAG = "LoanAdapter";

    public LoanAdapter(Activity context, Loan[] datos) {
        super(context, R.layout.loan_list_item, datos);
        this.context = context;
    }

    public LoanAdapter(Activity context, ArrayList<Loan> datos) {
        super(context, R.layout.loan_list_item, datos);
        this.context = context;
    }

    /**
     * Pass main.CONSULTA_COBROS_DIA or main.CONSULTA_ATRASADOS here to pick a mode; the other
     * constructors keep the general mode.
     */
    public LoanAdapter(Activity context, ArrayList<Loan> datos, int type) {
        super(context, R.layout.loan_list_item, datos);
        this.context = context;
        this.type = type;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Initializes the preferences singleton on every row. If getInstance still throws
        // IllegalStateException, the symbol falls back to "$" and only an error is logged, so the
        // row still draws.
        PreferencesManager.initializeInstance(getContext());
        String simbolo = "$";
        try{

            simbolo = PreferencesManager.getInstance().getSymbolCurrency();
        }catch (IllegalStateException e){
            Log.e(TAG, "NO SE PUDO INICIALIZAR LAS PREFERENCIAS");
        }
        View item = convertView;
        LoanAdapterHolder holder;

        if (item == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            item = inflater.inflate(R.layout.loan_list_item, null);

            holder = new LoanAdapterHolder();
            holder.lblDate = item.findViewById(R.id.lblDate);
            holder.lblSaleTotal = item.findViewById(R.id.lblSaleTotal);
            holder.lblCustomer = item.findViewById(R.id.lblCustomer);
            holder.lblOrder = item.findViewById(R.id.lblOrder);
            holder.lblStatus = item.findViewById(R.id.lblStatus);

            item.setTag(holder);
        } else {
            holder = (LoanAdapterHolder) item.getTag();
        }

        // Default status color; each mode below may replace it before it is applied to lblStatus.
        String statusColor = colorPrimaryDark;

        Loan selectedObject = getItem(position);


        // The label named lblDate shows the customer's address in every mode.
        holder.lblDate.setText(selectedObject.getCustomers().getAddress());
        // Day's collections mode uses the loan's installment due today. The amount shown is that
        // installment's amount, except for a partial payment, which shows the remaining balance
        // instead. Example: an installment with status STATUS_PARCIAL shows its balance, with the
        // partial-payment text in the dark color.
        if(type == main.CONSULTA_COBROS_DIA){ // pagos del dia
            String monto = simbolo + " ";
            monto += Functions.GetFloatValueWithTwoDecimals(selectedObject.getCuotaDelDia().getAmount());
            holder.lblSaleTotal.setText(monto);

            // set status text
            if(selectedObject.getCuotaDelDia().getStatus_pago() == Payments.STATUS_PENDIENTE){
                // A pending installment is shown in the accent color; a paid or partial one keeps
                // the dark color.
                statusColor = colorAccent;
                holder.lblStatus.setText(getContext().getString(R.string.str_status_prestamo_cuota_pendiente));
            }else if(selectedObject.getCuotaDelDia().getStatus_pago()  == Payments.STATUS_PAGADO){
                holder.lblStatus.setText(getContext().getString(R.string.str_status_prestamo_cancelado));
                statusColor = colorPrimaryDark;
            }else if(selectedObject.getCuotaDelDia().getStatus_pago()  == Payments.STATUS_PARCIAL){
                holder.lblStatus.setText(getContext().getString(R.string.str_status_prestamo_cuota_parcial));
                statusColor = colorPrimaryDark;

                monto = simbolo + " ";
                monto += Functions.GetFloatValueWithTwoDecimals(selectedObject.getCuotaDelDia().getBalance());
                holder.lblSaleTotal.setText(monto);

            }
        }else if(type == main.CONSULTA_ATRASADOS){
            // Overdue mode hides the status label and shows only the loan's overdue balance. The
            // label is hidden, not removed, so the row keeps its height.
            holder.lblStatus.setVisibility(View.INVISIBLE);
            holder.lblSaleTotal.setText(simbolo + " " + Functions.GetFloatValueWithTwoDecimals(selectedObject.getSaldoVencido()));
        }else{
            // General mode shows the loan's overall status and its balance. A status other than
            // the three listed cases leaves the text empty and the color dark.
            String status = new String();
            switch (selectedObject.getStatus_prestamo()){
                case Loan.STATUS_CANCELADO:
                    status = getContext().getString(R.string.str_status_prestamo_cancelado);
                    statusColor = colorAccent;
                    break;
                case Loan.STATUS_VIGENTE:
                    status = getContext().getString(R.string.str_status_prestamo_vigente);
                    statusColor = colorPrimary;
                    break;
                case Loan.STATUS_PAGADO:
                    status = getContext().getString(R.string.str_status_prestamo_pagado);
                    statusColor = colorPrimaryDark;
                    break;
            }
            holder.lblStatus.setText(status);
            holder.lblSaleTotal.setText(simbolo + " " +Functions.GetFloatValueWithTwoDecimals(selectedObject.getSaldo()));
        }

        holder.lblCustomer.setText(selectedObject.getCustomers().getName());
        holder.lblCustomer.setTextColor(Color.parseColor(colorPrimaryDark));

        // Applied after all branches, so the color chosen by whichever mode ran takes effect.
        holder.lblStatus.setTextColor(Color.parseColor(statusColor));
        holder.lblOrder.setText(String.valueOf(selectedObject.getOrder()));


        return item;
    }

    static class LoanAdapterHolder {
        TextView lblDate;
        TextView lblSaleTotal;
        TextView lblCustomer;
        TextView lblStatus;
        TextView lblOrder;
    }
}
