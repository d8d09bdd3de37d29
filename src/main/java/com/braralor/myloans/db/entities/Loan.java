/*
 * Base loan record that holds amounts, rate settings and the installment list, and derives totals
 * and balances from them. getTotal builds the amount owed from amount and tasa_interes,
 * getValorCuota splits it over getCantidad_cuotas, and the subclasses' generarTablaDePagos fill
 * the payments list with Payments of that value. Balance methods then walk the payments in list
 * order, comparing each date with today and reading each one's status and balance. daysPayments
 * carries the schedule settings that the subclasses read directly.
 */
package com.braralor.myloans.db.entities;

import android.content.Context;

import com.braralor.myloans.guis.LoanGUI;
import com.braralor.myloans.utils.Functions;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Loan implements Serializable {
    /**
     * Package-visible so subclasses in this package read it as a field; each Loan starts with its
     * own instance until setDaysPayments replaces it.
     */
    LoanGUI.DayPayments daysPayments = new LoanGUI.DayPayments();
    private int id_loan;
    private int id_customer;
    private int id_debcollector;
    private int id_remote;
    private Date date_sale;
    private float amount;
    private float interested;
    private float total;
    private int last_update;
    private int last_sync;
    private Date due_date; //fecha de vencimiento del prestamo
    /**
     * payments and pagos are separate lists, each null until something is added, so getPayments
     * and getPagos can return null.
     */
    private ArrayList<Payments> payments;
    private ArrayList<Pagos> pagos;
    private float balance;
    private int order;
    private Customers customers;
    private int status_prestamo;
    private String customer_name;
    private int cantidad_cuotas;
    /**
     * When 1, getTotal multiplies the rate by the number of installments.
     */
    private int is_amortizado = 0;
    /**
     * A value of 10 means 10 percent of amount.
     */
    private float tasa_interes; // En porcentaje
    private int tipo_prestamo;
    private int tipo_amortizacion = 1;
    private int tipo_mora;
    private int mora_activa;
    private float interes_mora;
    private int dias_gracia;
    @SuppressWarnings("unused")
    private TipoAmortizacion amortizacion = TipoAmortizacion.INTERES_FIJO;

    public Loan() {

    }

    public int getId_customer() {
        return id_customer;
    }

    public int getId_loan() {
        return id_loan;
    }

    public void setId_loan(int id_loan) {
        this.id_loan = id_loan;
    }

    public void setId_customer(int id_customer) {
        this.id_customer = id_customer;
    }

    public String getCustomer_name() {
        return customer_name;
    }

    public void setCustomer_name(String customer_name) {
        this.customer_name = customer_name;
    }

    public Date getDate_sale() {
        return date_sale;
    }

    public void setDate_sale(Date date_sale) {
        this.date_sale = date_sale;
    }

    /**
     * Creates the list on first use; the overloads below do the same before appending.
     */
    public void addPayment(Payments nuevoPago) {
        if (payments == null) {
            payments = new ArrayList<>();
        }

        payments.add(nuevoPago);
    }

    public void addPayments(Payments[] nuevosPagos) {
        if (payments == null) {
            payments = new ArrayList<>();
        }
        // Appends after any existing entries, so each call to a subclass's generarTablaDePagos
        // adds a whole new schedule on top of the old one.
        payments.addAll(Arrays.asList(nuevosPagos));
    }

    public void addPagos(Pagos[] nuevosPagos) {
        if (pagos == null) {
            pagos = new ArrayList<>();
        }
        pagos.addAll(Arrays.asList(nuevosPagos));
    }

    public void addPayments(ArrayList<Payments> nuevosPagos) {
        if (payments == null) {
            payments = new ArrayList<>();
        }
        payments.addAll(nuevosPagos);
    }

    /**
     * Subtracts every positive abono from getTotal; zero or negative abonos are ignored. Example:
     * amount 1000 at 10 percent gives 1100, and abonos of 200, 0 and 300 leave 600.
     */
    public float getSaldo() {
        float total = getTotal();
        float saldo;

        if (payments != null && !payments.isEmpty()) {
            for (Payments pago : payments) {
                if (pago.getAbono() > 0) {
                    total -= pago.getAbono();
                }
            }
        }


        BigDecimal bd = new BigDecimal(Functions.getStringFloatToDB(total));
        bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        saldo = bd.floatValue();
        // A result below zero is returned as 0, so overpayment never shows as a negative balance.
        if (bd.floatValue() < 0)
            saldo = 0;

        return saldo;
    }

    /**
     * Returns the balance of the first payment, in list order, whose status is not STATUS_PAGADO;
     * 0 when every payment is paid or there are none.
     */
    public float getPrimerSaldoPendiente() {
        float saldo = 0;

        if (payments != null && !payments.isEmpty()) {
            for (Payments pago : payments) {
                if (pago.getStatus_pago() != Payments.STATUS_PAGADO) {
                    saldo = pago.getBalance();
                    break;
                }
            }
        }

        return saldo;
    }

    /**
     * Sums the balance of each unpaid payment dated before today's date.
     */
    public float getSaldoVencido() {
        float saldoVencido = 0;
        Calendar fecha = new GregorianCalendar();
        Date today = fecha.getTime();

        // Hour, minute and second are cleared but milliseconds are not, so a payment stored at
        // midnight today can still sort before today; the day-of-year check further down skips it.
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);

        if (payments != null && !payments.isEmpty()) {
            for (Payments pago : payments) {

                // Skips payments dated today or later and payments already marked paid.
                if (!pago.getDate().before(today) || pago.getDate().compareTo(today) != -1 || pago.getStatus_pago() == Payments.STATUS_PAGADO)
                    continue;

                fecha.setTime(today);
                int hoy = fecha.get(GregorianCalendar.DAY_OF_YEAR);
                int anioHoy = fecha.get(GregorianCalendar.YEAR);

                fecha.setTime(pago.getDate());
                int diaPago = fecha.get(GregorianCalendar.DAY_OF_YEAR);

                // Skips a payment only when today is in the same or an earlier year and today's
                // day of year is not past the payment's. Example: today 10 March 2024 (day 70),
                // payment 9 March 2024 (day 69) counts; payment 10 March 2024 is skipped; payment
                // 31 December 2023 counts because its year is earlier.
                if (anioHoy <= fecha.get(GregorianCalendar.YEAR) && hoy <= diaPago)
                    continue;

                saldoVencido += pago.getBalance();
            }
        }

        return saldoVencido;
    }

    /**
     * Picks payments exactly as getSaldoVencido does, but adds each one's Payments.getMora(this,
     * context) instead of its balance.
     */
    public float getCargoMora(Context context) {
        float mora = 0;
        Calendar fecha = new GregorianCalendar();
        Date today = fecha.getTime();

        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);

        if (payments != null && !payments.isEmpty()) {
            for (Payments pago : payments) {

                if (!pago.getDate().before(today) || pago.getDate().compareTo(today) != -1 || pago.getStatus_pago() == Payments.STATUS_PAGADO)
                    continue;

                fecha.setTime(today);
                int hoy = fecha.get(GregorianCalendar.DAY_OF_YEAR);
                int anioHoy = fecha.get(GregorianCalendar.YEAR);

                fecha.setTime(pago.getDate());
                int diaPago = fecha.get(GregorianCalendar.DAY_OF_YEAR);

                if (anioHoy <= fecha.get(GregorianCalendar.YEAR) && hoy <= diaPago)
                    continue;

                mora += pago.getMora(this, context);
            }
        }

        return mora;
    }


    /**
     * Returns the balance of the first payment in list order that is partial or pending; 0 when no
     * payment has either status.
     */
    public float getSaldoVigente() {

        if (payments != null && !payments.isEmpty()) {
            for (Payments pago : payments) {

                if (pago.getStatus_pago() == Payments.STATUS_PARCIAL
                        || pago.getStatus_pago() == Payments.STATUS_PENDIENTE)
                    return pago.getBalance();
            }
        }

        return 0;
    }

    //Busca la ultima cuota cuyo dia del año coincide con el de hoy
    public Payments getCuotaDelDia() {
        Payments cuotaDelDia = null;
        Calendar fecha = new GregorianCalendar();
        Date today = fecha.getTime();

        if (payments != null && !payments.isEmpty()) {
            for (Payments pago : payments) {

                // fecha is reused for the payment date below, so it is reset to today on every
                // pass.
                fecha.setTime(today);
                int hoy = fecha.get(GregorianCalendar.DAY_OF_YEAR);

                fecha.setTime(pago.getDate());
                int diaPago = fecha.get(GregorianCalendar.DAY_OF_YEAR);

                // Only the day of year is compared, not the year; a later match replaces an
                // earlier one, and null is returned when nothing matches.
                if (hoy == diaPago) {
                    cuotaDelDia = pago;
                }
            }
        }


        return cuotaDelDia;
    }

    /**
     * Example: overdue balances of 200 plus a current installment balance of 150 give 350.
     */
    public float getSaldoTotal() {
        return getSaldoVencido() + getSaldoVigente();
    }

    public int getId_debcollector() {
        return id_debcollector;
    }

    public void setId_debcollector(int id_debcollector) {
        this.id_debcollector = id_debcollector;
    }

    public int getIdRemote() {
        return id_remote;
    }

    public void setIdRemote(int id_remote) {
        this.id_remote = id_remote;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public ArrayList<Payments> getPayments() {
        return payments;
    }

    public ArrayList<Pagos> getPagos() {
        return pagos;
    }

    public void setPayments(ArrayList<Payments> payments) {
        this.payments = payments;
    }

    public Date getDue_date() {
        return due_date;
    }

    public void setDue_date(Date due_date) {
        this.due_date = due_date;
    }

    public int getLast_update() {
        return last_update;
    }

    public void setLast_update(int last_update) {
        this.last_update = last_update;
    }

    public int getLast_sync() {
        return last_sync;
    }

    public void setLast_sync(int last_sync) {
        this.last_sync = last_sync;
    }

    public float getInterested() {
        return interested;
    }

    public void setInterested(float interested) {
        this.interested = interested;
    }

    /**
     * Example: amount 1000 at rate 5 gives 1050; with is_amortizado 1 and 4 installments the rate
     * becomes 20 and the total 1200.
     */
    public float getTotal() {
        float tasa = this.tasa_interes;

        if (isAmortizado() == 1) {
            tasa = tasa * getCantidad_cuotas();
        }
        return getAmount() * (tasa / 100 + 1);
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public float getBalance() {
        return balance;
    }

    public void setBalance(float balance) {
        this.balance = balance;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Customers getCustomers() {
        return customers;
    }

    public void setCustomers(Customers customers) {
        this.customers = customers;
    }

    public int getStatus_prestamo() {
        return status_prestamo;
    }

    /**
     * Any other value, STATUS_ARCHIVADO included, gives an empty string.
     */
    public String getStatusPrestamoString() {


        switch (status_prestamo) {
            case STATUS_CANCELADO:
                return "Cancelado";
            case STATUS_ELIMINADO:
                return "Eliminado";
            case STATUS_PAGADO:
                return "Pagado";
            case STATUS_VIGENTE:
                return "Vigente";
        }
        return "";
    }

    public void setStatus_prestamo(int status_prestamo) {
        this.status_prestamo = status_prestamo;
    }

    public int getCantidad_cuotas() {
        // Writes 1 back when the count is 0, so getValorCuota never divides by zero; negative
        // counts pass through unchanged.
        if (cantidad_cuotas == 0)
            cantidad_cuotas = 1;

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

    /**
     * Example: a total of 1200 over 4 installments gives 300 per installment.
     */
    public float getValorCuota() {
        return (getTotal() / getCantidad_cuotas());
    }

    /**
     * Returns the date of the last payment in the list; the payments list must already exist, and
     * an empty list gives null.
     */
    public Date cacularFechaDeVencimiento() {
        Date fechaVencimiento = null;

        if (!getPayments().isEmpty())
            for (Payments pago : getPayments()) {
                fechaVencimiento = pago.getDate();
            }
        return fechaVencimiento;
    }

    public LoanGUI.DayPayments getDaysPayments() {
        return daysPayments;
    }

    public void setDaysPayments(LoanGUI.DayPayments daysPayments) {
        this.daysPayments = daysPayments;
        // Copies the sale date held at this moment, so setDate_sale must be called first for the
        // schedule to start from it.
        this.daysPayments.setFechaInicio(getDate_sale()); // Le pasamos la fecha de inicio del prestamo a la clase
    }

    public int isAmortizado() {
        return is_amortizado;
    }

    public void setAmortizado(int is_amortizado) {
        this.is_amortizado = is_amortizado;
    }

    public TipoAmortizacion getAmortizacion() {
        return amortizacion;
    }

    public void setAmortizacion(TipoAmortizacion amortizacion) {
        this.amortizacion = amortizacion;
    }

    public int getTipo_amortizacion() {
        return tipo_amortizacion;
    }

    public void setTipo_amortizacion(int tipo_amortizacion) {
        this.tipo_amortizacion = tipo_amortizacion;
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

    private enum TipoAmortizacion {
        CUOTAS_FIJAS,
        DISMINUIR_CUOTAS,
        INTERES_FIJO,

    }

    /**
     * Loan status codes stored in status_prestamo; getStatusPrestamoString has no text for
     * STATUS_ARCHIVADO.
     */
    public final static int STATUS_PAGADO = 1;
    public final static int STATUS_ARCHIVADO = 2;
    public final static int STATUS_VIGENTE = 0;
    public final static int STATUS_CANCELADO = -1;
    public final static int STATUS_ELIMINADO = -2;
}
