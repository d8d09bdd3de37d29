/*
 * Mutable holder of public fields for one record: customer name and DNI, four float amounts, a
 * payment date, and idLoan, which stays 0 until assigned.
 */
package com.braralor.myloans.models;

import java.util.Date;

public class ReciboCobro {
    public String customerName;
    public String customerDNI;
    public float balance;
    public float montoAbonado;
    public float mora;
    public float total;
    public Date fechaPago;
    public int idLoan = 0;
}
