/*
 * Models one loan as a Gson-mapped bean. Each field carries a @SerializedName giving its JSON key
 * and an @Expose, so it is included even by a Gson built to skip unexposed fields. Money values
 * stay as strings, rates as floats and codes as ints, and the accessors do no parsing or checks.
 * The two lists, one of Payement and one of Pagos, start empty, and Serializable lets a whole
 * loan, lists included, pass through Java serialization.
 */
package com.braralor.myloans.web.JsonEntities;

import com.braralor.myloans.db.entities.Pagos;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Java serialization also writes the list elements, so it succeeds only if every Payement and
 * Pagos object they hold is serializable too.
 */
public class Loan implements Serializable {
    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("customer_id")
    @Expose
    private int customerId;

    /**
     * JSON keys are matched exactly as written, including dbcollertors_id and payements. A Java
     * field can be renamed freely, but changing its key breaks exchange with data that uses the
     * old key.
     */
    @SerializedName("dbcollertors_id")
    @Expose
    private int dbcollertorsId;

    /**
     * amount, interested, total and balance are kept as text exactly as received, so any
     * arithmetic on them needs parsing elsewhere.
     */
    @SerializedName("amount")
    @Expose
    private String amount;

    @SerializedName("interested")
    @Expose
    private String interested;

    @SerializedName("total")
    @Expose
    private String total;

    @SerializedName("balance")
    @Expose
    private String balance;

    @SerializedName("created")
    @Expose
    private String created;

    @SerializedName("modified")
    @Expose
    private String modified;

    /**
     * Starts as an empty list so getPayements returns a usable list on a new loan. The getter
     * hands out this same list, so adding to it changes the loan, and setPayements(null) makes the
     * getter return null.
     */
    @SerializedName("payements")
    @Expose
    private List<Payement> payements = new ArrayList<>();

    /**
     * Follows the same rules as payements: empty by default, shared by reference through the
     * getter, and null only if set so.
     */
    @SerializedName("pagos")
    @Expose
    private List<Pagos> pagos = new ArrayList<>();

    @SerializedName("status_prestamo")
    @Expose
    private int status_prestamo;

    @SerializedName("cantidad_cuotas")
    @Expose
    private int cantidad_cuotas;

    @SerializedName("tasa_interes")
    @Expose
    private float tasa_interes;

    @SerializedName("tipo_prestamo")
    @Expose
    private int tipo_prestamo;

    @SerializedName("vencimiento")
    @Expose
    private String vencimiento;

    /**
     * The default is 0 here and 1 for tipo_amortizacion. Other int and float fields start at 0 and
     * the strings at null unless set.
     */
    @SerializedName("is_amortizado")
    @Expose
    private int is_amortizado = 0;

    @SerializedName("tipo_amortizacion")
    @Expose
    private int tipo_amortizacion = 1;

    /**
     * id_remote is a separate int from id, each with its own JSON key and setter; nothing here
     * links the two.
     */
    @SerializedName("id_remote")
    @Expose
    private int id_remote;

    @SerializedName("interes_mora")
    @Expose
    private float interes_mora;

    @SerializedName("dias_gracia")
    @Expose
    private int dias_gracia;

    @SerializedName("tipo_mora")
    @Expose
    private int tipo_mora;

    @SerializedName("mora_activa")
    @Expose
    private int mora_activa;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getDbcollertorsId() {
        return dbcollertorsId;
    }

    public void setDbcollertorsId(int dbcollertorsId) {
        this.dbcollertorsId = dbcollertorsId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getInterested() {
        return interested;
    }

    public void setInterested(String interested) {
        this.interested = interested;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public List<Payement> getPayements() {
        return payements;
    }

    public void setPayements(List<Payement> payements) {
        this.payements = payements;
    }

    public List<Pagos> getPagos() {
        return pagos;
    }

    public void setPagos(List<Pagos> pagos) {
        this.pagos = pagos;
    }

    public int getStatus_prestamo() {
        return status_prestamo;
    }

    public void setStatus_prestamo(int status_prestamo) {
        this.status_prestamo = status_prestamo;
    }

    public int getCantidad_cuotas() {
        return cantidad_cuotas;
    }

    public void setCantidad_cuotas(int cantidad_cuotas) {
        this.cantidad_cuotas = cantidad_cuotas;
    }

    public float getTasa_interes() {
        return tasa_interes;
    }

    public void setTasa_interes(float tasa_interes) {
        this.tasa_interes = tasa_interes;
    }

    public int getTipo_prestamo() {
        return tipo_prestamo;
    }

    public void setTipo_prestamo(int tipo_prestamo) {
        this.tipo_prestamo = tipo_prestamo;
    }

    public String getVencimiento() {
        return vencimiento;
    }

    public void setVencimiento(String vencimiento) {
        this.vencimiento = vencimiento;
    }

    /**
     * Returns the int field despite the is prefix. It is not a boolean, so callers compare it to a
     * number.
     */
    public int isIs_amortizado() {
        return is_amortizado;
    }

    public void setIs_amortizado(int is_amortizado) {
        this.is_amortizado = is_amortizado;
    }

    public int getTipo_amortizacion() {
        return tipo_amortizacion;
    }

    public void setTipo_amortizacion(int tipo_amortizacion) {
        this.tipo_amortizacion = tipo_amortizacion;
    }

    public int getId_remote() {
        return id_remote;
    }

    public void setId_remote(int id_remote) {
        this.id_remote = id_remote;
    }

    public float getInteres_mora() {
        return interes_mora;
    }

    public void setInteres_mora(float interes_mora) {
        this.interes_mora = interes_mora;
    }

    public int getDias_gracia() {
        return dias_gracia;
    }

    public void setDias_gracia(int dias_gracia) {
        this.dias_gracia = dias_gracia;
    }

    public int getTipo_mora() {
        return tipo_mora;
    }

    public void setTipo_mora(int tipo_mora) {
        this.tipo_mora = tipo_mora;
    }

    public int getMora_activa() {
        return mora_activa;
    }

    public void setMora_activa(int mora_activa) {
        this.mora_activa = mora_activa;
    }

}
