/*
 * Holds account status values as a plain bean of one date and seven int fields, each read and
 * written through a getter and setter with no checks.
 */
package com.braralor.myloans.web.JsonEntities;

import java.util.Date;

public class JsonStatus {

    private Date vencimiento;

    private int plan = 0;
    /**
     * Only limite starts above zero, at 25. Every other int field starts at 0, either explicitly
     * or by Java default, and vencimiento starts null.
     */
    private int limite = 25;
    private int status = 0;
    private int clientes = 0;
    private int prestamos = 0;
    private int paypal_active;
    private int google_billing_active;

    public int getPlan() {
        return plan;
    }

    public void setPlan(int plan) {
        this.plan = plan;
    }

    public int getLimite() {
        return limite;
    }

    public void setLimite(int limite) {
        this.limite = limite;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getClientes() {
        return clientes;
    }

    public void setClientes(int clientes) {
        this.clientes = clientes;
    }

    public int getPrestamos() {
        return prestamos;
    }

    public void setPrestamos(int prestamos) {
        this.prestamos = prestamos;
    }

    /**
     * Returns the stored Date itself, so changes a caller makes to it also change this object's
     * value.
     */
    public Date getVencimiento() {
        return vencimiento;
    }

    public void setVencimiento(Date vencimiento) {
        this.vencimiento = vencimiento;
    }

    public int getPaypal_active() {
        return paypal_active;
    }

    public void setPaypal_active(int paypal_active) {
        this.paypal_active = paypal_active;
    }

    public int getGoogle_billing_active() {
        return google_billing_active;
    }

    public void setGoogle_billing_active(int google_billing_active) {
        this.google_billing_active = google_billing_active;
    }
}
