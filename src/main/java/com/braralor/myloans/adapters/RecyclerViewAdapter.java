package com.braralor.myloans.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralor.myloans.R;
import com.braralor.myloans.db.entities.Loan;
import com.braralor.myloans.db.entities.Payments;
import com.braralor.myloans.guis.main;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;

import java.util.ArrayList;

/**
 * Shows each Loan in a loan_list_item row. The type field decides which amount and status text
 * each row shows.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The {@link Context} this adapter was created with.
     */
    private final Context mContext;

    private static final int MENU_ITEM_VIEW_TYPE = 0;
    private static final int NATIVE_EXPRESS_AD_VIEW_TYPE = 1;
    /**
     * Bind mode: 1 shows today's installment, 2 shows the overdue balance, and any other value
     * shows the loan status and balance. The two-argument constructor leaves this at 0.
     */
    private  int type=0;
    String colorPrimaryDark="#004621";
    String colorAccent="#fbbc0f";
    String colorPrimary="#007A39";
    /**
     * Set only by the three-argument constructor. That is the only way to get type 1, which reads
     * its status strings through this field.
     */
    Activity context;

    /**
     * An ArrayList of {@link Loan} objects.
     */
    private final ArrayList<Loan> mRecyclerViewItems;

    /**
     * Initialize the adapter.
     */
    public RecyclerViewAdapter(Context context, ArrayList<Loan> recyclerViewitems) {

        mContext = context;
        // The caller's list is stored by reference, so clear and addAll change the caller's list
        // too.
        mRecyclerViewItems = recyclerViewitems;
    }
    public RecyclerViewAdapter(Activity context, ArrayList<Loan> recyclerViewitems,int type) {
        this.context=context;
        this.type=type;
        mContext = context;
        mRecyclerViewItems = recyclerViewitems;
    }

    /**
     * Clear the list adapter of all items.
     */
    public void clear() {
        // This does not notify the RecyclerView, so the caller must signal the change before the
        // next layout.
        mRecyclerViewItems.clear();
    }

    /**
     * Get the {@link Loan} object at the given position in the list adapter.
     *
     * @param position The position in the list adapter to return the {@link Loan} from.
     *
     * @return The {@link Loan} object at the given position in the list adapter.
     */
    public Loan getItem(int position) {
        return mRecyclerViewItems.get(position);
    }


    /**
     * Get the size of the list adapter.
     *
     * @return The size of the list adapter.
     */
    @Override
    public int getItemCount() {
        return mRecyclerViewItems.size();
    }

    /**
     * Add a list of {@link Loan} objects in the list adapter.
     *
     * @param newLoans The list of newLoans to be added at the end of the list adapter.
     */
    public void addAll(ArrayList<Loan> newLoans) {
        // Like clear, this does not notify the RecyclerView of the inserted range.
        mRecyclerViewItems.addAll(newLoans);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.loan_list_item, parent, false);

        return new LoanViewHolder(view);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        getItemViewType(position);

                LoanViewHolder loanViewHolder = (LoanViewHolder) holder;

                Loan loanItem = mRecyclerViewItems.get(position);
        // This is the status color used when no branch below changes it, including unmatched
        // status codes.
        String color=colorPrimaryDark;
        // lblDate shows the customer's address in every mode.
        loanViewHolder.lblDate.setText(loanItem.getCustomers().getAddress());
        if(type==main.CONSULTA_COBROS_DIA){
            loanViewHolder.lblSaleTotal.setText(PreferencesManager.getInstance().getSymbolCurrency()+" "+Functions.GetFloatValueWithTwoDecimals(loanItem.getCuotaDelDia().getAmount()));
            if(loanItem.getCuotaDelDia().getStatus_pago()==Payments.STATUS_PENDIENTE){
                color=colorAccent;
                loanViewHolder.lblStatus.setText(context.getString(R.string.str_status_prestamo_cuota_pendiente));
            }else if(loanItem.getCuotaDelDia().getStatus_pago()==Payments.STATUS_PAGADO){
                loanViewHolder.lblStatus.setText(context.getString(R.string.str_status_prestamo_cancelado));
                color=colorPrimaryDark;
            }else if(loanItem.getCuotaDelDia().getStatus_pago()==Payments.STATUS_PARCIAL){
                // A partial payment shows the remaining balance in place of the full installment
                // amount, which is overwritten below.
                loanViewHolder.lblStatus.setText(context.getString(R.string.str_status_prestamo_cuota_parcial));
                color=colorPrimaryDark;
                loanViewHolder.lblSaleTotal.setText(PreferencesManager.getInstance().getSymbolCurrency()+" "+Functions.GetFloatValueWithTwoDecimals(loanItem.getCuotaDelDia().getBalance()));

            }
        }else  if(type==main.CONSULTA_ATRASADOS){
            // INVISIBLE keeps the status view's space in the row, so the other labels stay aligned
            // across modes.
            loanViewHolder.lblStatus.setVisibility(View.INVISIBLE);
            loanViewHolder.lblSaleTotal.setText(PreferencesManager.getInstance().getSymbolCurrency()+" "+Functions.GetFloatValueWithTwoDecimals(loanItem.getSaldoVencido()));
        }else {
            // An unknown status code leaves the label empty and the color dark.
            String status="";

            // -1 cancelled, 0 current, 1 paid
            switch (loanItem.getStatus_prestamo()){
                case Loan.STATUS_CANCELADO:
                    color=colorAccent;
                    status=mContext.getString(R.string.str_status_prestamo_cancelado);
                    break;
                case Loan.STATUS_VIGENTE:
                    color=colorPrimary;
                    status=mContext.getString(R.string.str_status_prestamo_vigente);
                    break;
                case Loan.STATUS_PAGADO:
                    color=colorPrimaryDark;
                    status=mContext.getString(R.string.str_status_prestamo_pagado);
                    break;
            }
            loanViewHolder.lblStatus.setText(status);
            loanViewHolder.lblSaleTotal.setText(PreferencesManager.getInstance().getSymbolCurrency()+" "+Functions.GetFloatValueWithTwoDecimals(loanItem.getSaldo()));
        }

        loanViewHolder.lblCustomer.setText(loanItem.getCustomers().getName());
        // The customer name always uses the dark color, whatever the status.
        loanViewHolder.lblCustomer.setTextColor(Color.parseColor(colorPrimaryDark));
        loanViewHolder.lblStatus.setTextColor(Color.parseColor(color));
        loanViewHolder.lblOrder.setText(String.valueOf(loanItem.getOrder()));


    }


    /**
     * The {@link LoanViewHolder} class used to hold the UI elements for each loan item.
     */
    public class LoanViewHolder extends RecyclerView.ViewHolder {
        TextView lblDate ,lblSaleTotal,lblCustomer,lblOrder,lblStatus;

        LoanViewHolder(View itemView) {
            super(itemView);
            lblDate = itemView.findViewById(R.id.lblDate);
            lblSaleTotal = itemView.findViewById(R.id.lblSaleTotal);
            lblCustomer=itemView.findViewById(R.id.lblCustomer);
            lblOrder=itemView.findViewById(R.id.lblOrder);
            lblStatus =itemView.findViewById(R.id.lblStatus);
        }
    }

    /**
     * The {@link NativeExpressAdViewHolder} class.
     */
    public class NativeExpressAdViewHolder extends RecyclerView.ViewHolder {

        NativeExpressAdViewHolder(View view) {
            super(view);
        }
    }
}
