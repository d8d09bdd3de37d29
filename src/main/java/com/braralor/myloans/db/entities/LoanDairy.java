/*
 * Builds a daily schedule: from the sale date it steps one calendar day at a time and places one
 * installment on each day whose weekday is not in daysIgnored. Skipped days do not use up an
 * installment, so the schedule always holds getCantidad_cuotas entries and is appended to the
 * loan's payments.
 */
package com.braralor.myloans.db.entities;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

public class LoanDairy extends Loan implements InterfaceLoan {

    /**
     * Entries are Calendar DAY_OF_WEEK numbers stored as text; checkDayIgnore parses each with
     * Integer.parseInt, so a non-numeric entry throws NumberFormatException, and a null set skips
     * no day.
     */
    Set<String> daysIgnored = new HashSet<>(Arrays.asList("1")); //default domingo (Calendar.SUNDAY)

    public Set<String> getDaysIgnored() {
        return daysIgnored;
    }

    public void setDaysIgnored(Set<String> daysIgnored) {
        this.daysIgnored = daysIgnored;
    }

    @Override
    public Payments[] generarTablaDePagos(boolean incluirHoy) {
        Payments[] nuevosPagos = new Payments[getCantidad_cuotas()];
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(getDate_sale());

        for (int i = 0; i < getCantidad_cuotas(); i++) {
            // Each pass moves one day forward; only the first pass may stay on the sale date, when
            // that day is not skipped.
            if (i == 0 && incluirHoy && !checkDayIgnore(calendar.get(Calendar.DAY_OF_WEEK)))
                calendar.set(GregorianCalendar.DAY_OF_YEAR, calendar.get(GregorianCalendar.DAY_OF_YEAR) + 0);
            else
                calendar.set(GregorianCalendar.DAY_OF_YEAR, calendar.get(GregorianCalendar.DAY_OF_YEAR) + 1);

            if (checkDayIgnore(calendar.get(Calendar.DAY_OF_WEEK))) {
                // Undoing the increment repeats the same slot, so an ignored day does not use up
                // an installment. Example: a Saturday sale without incluirHoy and Sunday ignored
                // puts the first payment on Monday.
                i--;
                continue;
            }

            Date date = calendar.getTime();
            nuevosPagos[i] = new Payments(getId_loan(), date, getValorCuota());
        }

        // Appends to the loan's existing payments, and the same array is returned.
        addPayments(nuevosPagos);

        return nuevosPagos;
    }

    private boolean checkDayIgnore(int dayOfWeek) {

        boolean dayIgnore = false;

        if (daysIgnored != null) {
            for (String day : daysIgnored) {
                if (dayOfWeek == Integer.parseInt(day)) {
                    dayIgnore = true;
                    break;
                }
            }
        }

        return dayIgnore;
    }
}
