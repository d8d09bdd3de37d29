package com.braralor.myloans.db.entities;

public class LoanUnico extends Loan implements InterfaceLoan {
    @Override
    public Payments[] generarTablaDePagos(boolean incluirHoy) {
        // One payment on due_date; with a single installment its amount equals getTotal.
        Payments[] nuevosPagos = new Payments[getCantidad_cuotas()];

        Payments nuevoPago = new Payments(getId_loan(),getDue_date(),getValorCuota());
        nuevosPagos[0] = nuevoPago;
        addPayments(nuevosPagos);
        return nuevosPagos;
    }
}
