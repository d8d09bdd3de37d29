/*
 * Builds a monthly schedule. When daysPayments is enabled, each installment falls on the
 * configured day of month, held to the month's last day. When it is disabled, installments fall a
 * fixed number of days apart, starting from the sale date. Every installment gets getValorCuota,
 * and the array is appended to the loan's payments.
 */
package com.braralor.myloans.db.entities;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LoanMonth extends Loan implements InterfaceLoan {
    @Override
    public Payments[] generarTablaDePagos(boolean incluirHoy) {
        Payments[] nuevosPagos = new Payments[getCantidad_cuotas()];
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(getDate_sale());

        if (daysPayments.getIsEnable()) {


            // Without incluirHoy, a sale on or after the payment day moves the first installment
            // to the next month.
            if (calendar.get(Calendar.DAY_OF_MONTH) >= daysPayments.getDayOfMonth() && !incluirHoy) {

                calendar.add(Calendar.MONTH, 1);

            }

            for (int i = 0; i < getCantidad_cuotas(); i++) {

                int dayOfMonth = daysPayments.getDayOfMonth();
                int lastDayOfMonth = calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);

                // Example: a payment day of 31 falls on 30 April.
                if (dayOfMonth >= lastDayOfMonth) { //Prevenir fechas incorrectas, como un día 31 de un mes que no tiene mas de 30 días
                    calendar.set(Calendar.DAY_OF_MONTH, lastDayOfMonth);
                } else {
                    calendar.set(Calendar.DAY_OF_MONTH, daysPayments.getDayOfMonth());
                }

                Date date = calendar.getTime();
                // Adding a month can clamp the day, for example 31 January to the end of February,
                // but the next pass sets the configured day again, so March still falls on the
                // 31st.
                calendar.add(Calendar.MONTH, 1);

                nuevosPagos[i] = new Payments(getId_loan(), date, getValorCuota());

            }
        } else {
            int diasAlMes = daysPayments.getDiasAlMes();
            for (int i = 0; i < getCantidad_cuotas(); i++) {
                // Example: with 30 days and a sale on 1 March, installments fall on 31 March and
                // then 30 April.
                calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + diasAlMes);
                Date date = calendar.getTime();
                nuevosPagos[i] = new Payments(getId_loan(), date, getValorCuota());
            }
        }

        addPayments(nuevosPagos);

        return nuevosPagos;
    }


}
