package com.braralor.myloans.db.entities;

/**
 * Each payment-frequency subclass of Loan implements this to build and store its schedule.
 */
public interface InterfaceLoan {

    /**
     * Genera la tabla de pagos en base al tipo de fecha configurada.
     * @param isSameDay Si es true puede programar el primer pago para el mismo dia, si no es asi, lo hara de 1 dia en adelante.
     * @return la tabla de pagos.
     */
    Payments[] generarTablaDePagos(boolean isSameDay);
}
