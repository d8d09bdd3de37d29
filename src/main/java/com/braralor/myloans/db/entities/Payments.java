/*
 * Models one scheduled installment of a loan: due date, amount due, amount already paid (abono)
 * and its breakdown. getStatus_pago derives the status from the due date against today and writes
 * it back into status_pago, so reading it can change stored state. getBalance subtracts abono from
 * amount, and getMora combines the derived status, that balance, the loan's late-fee settings and
 * day-count preferences into a late charge scaled by the number of overdue periods.
 */
package com.braralor.myloans.db.entities;

import android.content.Context;

import com.braralor.myloans.preferences.PreferencesManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Payments {
    private int id_payment;
    private int id_loan;
    private int id_debtcollector;
    private Date date;
    private Date created;
    private Date updated;
    private int last_sync;
    private float amount;
    private int id_remote;
    private int status_pago;//0 pendiente, 1 pagado, 2 parcial, -1 en mora

    public static int STATUS_PENDIENTE = 0;
    public static int STATUS_PAGADO = 1;
    public static int STATUS_PARCIAL = 2;
    public static int STATUS_MORA = -1;
    private Date date_pago;
    private float abono;
    private float capital;
    private float intereses;
    private float otros;


    /**
     * Sets identity, loan, due date, amount and remote id; status starts at 0 (STATUS_PENDIENTE),
     * abono at 0.
     */
    public Payments(int id_payment, int id_loan, Date date, float amount, int id_remote) {
        this.id_payment = id_payment;
        this.id_loan = id_loan;
        this.setAmount(amount);
        this.setDate(date);
        this.setIdRemoto(id_remote);
    }

    public Payments(int id_loan, Date date, float amount) {
        this.id_loan = id_loan;
        this.setAmount(amount);
        this.setDate(date);
    }

    public Payments(int id_payment) {
        this.id_payment = id_payment;
    }

    public int getId_payment() {
        return id_payment;
    }

    public void setId_payment(int id_payment) {
        this.id_payment = id_payment;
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

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public int getIdRemoto() {
        return id_remote;
    }

    public void setIdRemoto(int id_remote) {
        this.id_remote = id_remote;
    }

    /**
     * Needs date to be non-null. If the due date is past and on an earlier calendar day, an unpaid
     * or partial installment becomes STATUS_MORA. A due time earlier on the current day leaves the
     * stored status as it is.
     */
    public int getStatus_pago() {
        Calendar hoy = new GregorianCalendar();
        Date today = hoy.getTime();
        if (this.date.before(today) && this.date.compareTo(today) == -1) {
            hoy.setTime(today);
            int dia_actual = hoy.get(Calendar.DAY_OF_YEAR);
            int anio_actual = hoy.get(Calendar.YEAR);
            hoy.setTime(this.date);
            int dia_vencimiento = hoy.get(Calendar.DAY_OF_YEAR);

            // For the day-of-year comparison to be reached the years are equal, because a past due
            // date cannot be in a later year.
            if (anio_actual > hoy.get(Calendar.YEAR) || dia_actual > dia_vencimiento) {
                if (this.status_pago == STATUS_PAGADO) {
                    status_pago = STATUS_PAGADO;
                } else {
                    status_pago = STATUS_MORA;
                }
            }

        } else {
            // Not yet due: any stored value other than paid or partial, including a previous
            // STATUS_MORA, is reset to STATUS_PENDIENTE.
            if (this.status_pago == STATUS_PAGADO) {
                status_pago = STATUS_PAGADO;
            } else if (this.status_pago == STATUS_PARCIAL) {
                status_pago = STATUS_PARCIAL;
            } else {
                status_pago = STATUS_PENDIENTE;
            }
        }
        // The derived status is stored in the field as well as returned.
        return status_pago;
    }

    public void setStatus_pago(int status_pago) {
        this.status_pago = status_pago;
    }

    public Date getDate_pago() {
        return date_pago;
    }

    public void setDate_pago(Date date_pago) {
        this.date_pago = date_pago;
    }

    public float getAbono() {
        return abono;
    }

    public void setAbono(float abono) {
        this.abono = abono;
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

    /**
     * Example: amount 100 with abono 30 gives 70; an overpayment gives a negative balance.
     */
    public float getBalance() {
        return this.getAmount() - this.getAbono();
    }

    public int getId_remote() {
        return id_remote;
    }

    public void setId_remote(int id_remote) {
        this.id_remote = id_remote;
    }

    /**
     * Returns 0 unless the derived status is STATUS_MORA and the days since the due date exceed
     * the loan's grace days; prestamo must be non-null.
     */
    public float getMora(Loan prestamo, Context context) {

        float interes_mora = prestamo.getInteres_mora();
        int dias_gracia = prestamo.getDias_gracia();
        prestamo.getTipo_mora();

        // The preferences singleton is initialized with this context before getInstance reads the
        // day-count settings.
        PreferencesManager.initializeInstance(context);
        int dias_al_mes = PreferencesManager.getInstance().getDayPaymentsSettins().getDiasAlMes();
        int dias_quincenales = PreferencesManager.getInstance().getDayPaymentsSettins().getDiasQuincenales();

        float mora = 0;
        if (getStatus_pago() == Payments.STATUS_MORA) {
            int dias = 0;
            long fecha = this.getDate().getTime();
            Date hoy = new GregorianCalendar().getTime();
            long diff = hoy.getTime() - fecha;
            // The long division truncates to whole days before Math.ceil runs, so 36 hours past
            // due counts as 1 day.
            dias = (int) Math.ceil(diff / (1000 * 60 * 60 * 24));

            // The grace days are only a threshold; the full day count is charged. Example: grace
            // 3, 10 days late on a weekly loan gives ceil(10/7) = 2 periods.
            if (dias > dias_gracia) {
                // tipo_prestamo: 4 mensual, 3 quincenal, 2 semanal, 1 diario, 5 unico
                if (prestamo instanceof LoanMonth || prestamo.getTipo_prestamo() == 4) {
                    // Example: 45 overdue days with 30 days per month gives 2 periods.
                    dias = (int) Math.ceil((dias / (double) dias_al_mes));
                } else if (prestamo instanceof LoanFortnights || prestamo.getTipo_prestamo() == 3) {
                    dias = (int) Math.ceil((dias / (double) dias_quincenales));
                } else if (prestamo instanceof LoanWeek || prestamo.getTipo_prestamo() == 2) {
                    dias = (int) Math.ceil((dias / (double) 7));
                } else if (prestamo instanceof LoanDairy || prestamo.getTipo_prestamo() == 1) {
                    // daily loans: every overdue day counts
                } else if (prestamo instanceof LoanUnico || prestamo.getTipo_prestamo() == 5) {
                    // A single-payment loan is charged for one period however late it is.
                    dias = 1;
                } else {
                    // An unrecognized loan type makes the charge 0.
                    dias = 0;
                }
                // The rate is stored as a percentage. Example: balance 70, rate 5 (0.05), 2
                // periods gives 7.0.
                interes_mora = interes_mora / 100F;
                float total_a_pagar = getBalance();
                mora = total_a_pagar * interes_mora * dias;
            }
        }
        return mora;
    }
}
