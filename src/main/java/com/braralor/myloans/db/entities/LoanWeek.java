package com.braralor.myloans.db.entities;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LoanWeek extends Loan implements InterfaceLoan {
    @Override
    public Payments[] generarTablaDePagos(boolean incluirHoy) {
        Payments[] nuevosPagos = new Payments[getCantidad_cuotas()];
        Calendar calendar = GregorianCalendar.getInstance();
        // Weeks start on Sunday whatever the locale, so setting DAY_OF_WEEK follows the 1..7 order below.
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        calendar.setTime(getDate_sale());

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
        int dayWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // A sale after the payment weekday moves the first payment to the next week; without
        // incluirHoy, a sale on the payment weekday does too.
        if (dayWeek > daysPayments.getDayOfWeek() || (!incluirHoy && dayWeek == daysPayments.getDayOfWeek())) {
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
        }

        Date date, date2 = null;
        for (int i = 0; i < getCantidad_cuotas(); i++) {
            // Each later payment falls one week after the previous one, on the configured weekday.
            if (date2 != null) {
                calendar.setTime(date2);
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
                calendar.set(Calendar.DAY_OF_WEEK, daysPayments.getDayOfWeek());
                date2 = calendar.getTime();
            }else{
                calendar.set(Calendar.DAY_OF_WEEK, daysPayments.getDayOfWeek());
                date2 = calendar.getTime();
            }

            date = date2;
            nuevosPagos[i] = new Payments(getId_loan(), date, getValorCuota());

        }

        addPayments(nuevosPagos);
        return nuevosPagos;
    }

}
