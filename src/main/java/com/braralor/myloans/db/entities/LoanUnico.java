/*
 * Builds a single-payment schedule: slot 0 is dated on the loan's due date, gets getValorCuota,
 * and is appended to payments.
 */
package com.braralor.myloans.db.entities;

public class LoanUnico extends Loan implements InterfaceLoan {
    @Override
    public Payments[] generarTablaDePagos(boolean incluirHoy) {
        Payments[] nuevosPagos = new Payments[getCantidad_cuotas()];

        nuevosPagos[0] = new Payments(getId_loan(),getDue_date(),getValorCuota());
        addPayments(nuevosPagos);
        return nuevosPagos;
    }
}
