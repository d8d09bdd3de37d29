/*
 * Holds one recorded payment against a loan: identifiers, the payment date, audit dates, a sync
 * marker, the total paid and its split into capital, interest, other charges and late fees, plus a
 * balance. The three constructors fill different subsets of fields, and everything else keeps Java
 * defaults (0 or null). getHash derives a text fingerprint from hashCode on first use and caches
 * it, so the cached value reflects the fields as they were at that first call.
 */
package com.braralor.myloans.db.entities;

import java.util.Date;
import java.util.Objects;

public class Pagos {
    private int id;
    private int id_loan;
    private int id_debtcollector;
    private Date date;
    private Date created;
    private Date updated;
    private int last_sync;
    private float total;
    private int id_remote;
    private int status_pago;
    private float capital;
    private float intereses;
    private float otros;
    private float mora;
    private float balance;

    public static int STATUS_ACTIVO = 1;
    public static int STATUS_CANCELADO = 0;
    private String hash;

    /**
     * Fills identity, loan, date, total and remote id; collector, audit dates, status and the
     * amount breakdown stay 0 or null until set.
     */
    public Pagos(int id, int id_loan, Date date, float total, int id_remote) {
        this.id = id;
        this.id_loan = id_loan;
        this.setTotal(total);
        this.setDate(date);
        this.setIdRemoto(id_remote);
    }

    /**
     * For a payment not yet stored: id and id_remote stay 0.
     */
    public Pagos(int id_loan, Date date, float total) {
        this.id_loan = id_loan;
        this.setTotal(total);
        this.setDate(date);
    }

    /**
     * Only the id is set, so every other field is 0 or null.
     */
    public Pagos(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId_loan() {
        return id_loan;
    }

    public void setId_loan(int id_loan) {
        this.id_loan = id_loan;
    }

    public int getId_debtcollector() {
        return id_debtcollector;
    }

    public void setId_debtcollector(int id_debtcollector) {
        this.id_debtcollector = id_debtcollector;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public int getLast_sync() {
        return last_sync;
    }

    public void setLast_sync(int last_sync) {
        this.last_sync = last_sync;
    }

    public float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    /**
     * Reads the same field as getId_remote.
     */
    public int getIdRemoto() {
        return id_remote;
    }

    public void setIdRemoto(int id_remote) {
        this.id_remote = id_remote;
    }

    public int getStatus_pago() {
        return status_pago;
    }

    public void setStatus_pago(int status_pago) {
        this.status_pago = status_pago;
    }

    public float getCapital() {
        return capital;
    }

    public void setCapital(float capital) {
        this.capital = capital;
    }

    public float getIntereses() {
        return intereses;
    }

    public void setIntereses(float intereses) {
        this.intereses = intereses;
    }

    public float getOtros() {
        return otros;
    }

    public void setOtros(float otros) {
        this.otros = otros;
    }

    public float getMora() {
        return mora;
    }

    public void setMora(float mora) {
        this.mora = mora;
    }

    public int getId_remote() {
        return id_remote;
    }

    public void setId_remote(int id_remote) {
        this.id_remote = id_remote;
    }

    public float getBalance() {
        return balance;
    }

    public void setBalance(float balance) {
        this.balance = balance;
    }

    /**
     * Mixes identity, dates, total, breakdown and status; balance, mora and hash are left out, so
     * changing them does not change the result. Objects.hash accepts null dates.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getId(), getId_loan(), getId_debtcollector(), getDate(),
                getTotal(), getCapital(), getIntereses(), getOtros(), getId_remote(),
                getCreated(), getUpdated(), getLast_sync(), getStatus_pago());
    }

    /**
     * A null or "0" hash counts as unset and is replaced by String.valueOf(hashCode()). Once
     * stored, later field changes do not refresh it unless setHash clears it to null or "0" first.
     */
    public String getHash() {
        if (hash == null || hash.equalsIgnoreCase("0")) {
            this.hash = String.valueOf(hashCode());
        }
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
