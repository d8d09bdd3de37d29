/*
 * Gson target for one loan installment, filled by reflection from the keys in @SerializedName and
 * read through getters only. It links to its loan through loanId and to the collector through
 * debtcollectorId.
 */
package com.braralor.myloans.web.JsonEntities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An installment of a loan as the server sends it. Amounts and dates stay as received Strings.
 */
public class Payement {
    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("id_remote")
    @Expose
    private int id_remote;

    /**
     * The JSON keys use snake case while these two fields are camel case, so renaming a field must
     * keep its annotation value.
     */
    @SerializedName("loan_id")
    @Expose
    private int loanId;

    @SerializedName("debtcollector_id")
    @Expose
    private int debtcollectorId;

    @SerializedName("amount")
    @Expose
    private String amount;

    @SerializedName("date")
    @Expose
    private String date;

    @SerializedName("date_pago")
    @Expose
    private String date_pago;

    /**
     * An int field; it is 0 when the key is missing from the JSON.
     */
    @SerializedName("status_pago")
    @Expose
    private int status_pago;

    /**
     * abono, intereses, capital and otros arrive as text like amount, so any sum needs each value
     * parsed first.
     */
    @SerializedName("abono")
    @Expose
    private String abono;

    @SerializedName("intereses")
    @Expose
    private String intereses;

    @SerializedName("capital")
    @Expose
    private String capital;

    @SerializedName("otros")
    @Expose
    private String otros;

    public int getId() {
        return id;
    }

    public int getId_remote() {
        return id_remote;
    }

    public int getLoanId() {
        return loanId;
    }

    public int getDebtcollectorId() {
        return debtcollectorId;
    }

    public String getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }

    public String getDate_pago() {
        return date_pago;
    }

    public int getStatus_pago() {
        return status_pago;
    }

    public String getAbono() {
        return abono;
    }

    public String getIntereses() {
        return intereses;
    }

    public String getCapital() {
        return capital;
    }

    public String getOtros() {
        return otros;
    }
}
