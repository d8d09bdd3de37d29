/*
 * Builds a schedule of two payments per month. When daysPayments is enabled, payments alternate
 * between the first and second fortnight days, and the second day is held to the month's last day.
 * When it is disabled, payments fall at a fixed number of days apart. Every installment gets
 * getValorCuota, and the array is appended to the loan's payments.
 */
package com.braralor.myloans.db.entities;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LoanFortnights extends Loan implements InterfaceLoan {
    @Override
    public Payments[] generarTablaDePagos(boolean incluirHoy) {
        Payments[] nuevosPagos = new Payments[getCantidad_cuotas()];
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(getDate_sale());

        // When the sale day of month is past daysPayments.getDayOfMonth(), the start moves forward
        // by one day.
        if (calendar.get(Calendar.DAY_OF_MONTH) > daysPayments.getDayOfMonth()) {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
        }

        if (daysPayments.getIsEnable()) {
            Date date;

            boolean isFirstPayment = false;
            for (int i = 0; i < getCantidad_cuotas(); i++) {
                // Read again on each pass because the second fortnight day may have been lowered
                // to the month's last day on the pass before.
                int firstFortnight = daysPayments.getDayFirstFortnight();
                int secondFortnight = daysPayments.getDaySecondFortnight();
                int dayNow = calendar.get(Calendar.DAY_OF_MONTH);

                if (dayNow <= firstFortnight) {
                    calendar.set(Calendar.DAY_OF_MONTH, firstFortnight);
                    isFirstPayment = true;

                } else if (dayNow > firstFortnight && dayNow <= secondFortnight) {
                    // Example: with a second fortnight day of 30, February's payment falls on the
                    // 28th, or the 29th in a leap year.
                    int lastDayOfThisMonth = calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
                    if (secondFortnight >= lastDayOfThisMonth) {
                        calendar.set(Calendar.DAY_OF_MONTH, lastDayOfThisMonth);
                        secondFortnight = lastDayOfThisMonth;
                    } else {
                        calendar.set(Calendar.DAY_OF_MONTH, secondFortnight);
                    }
                    isFirstPayment = false;
                } else {
                    // A sale after the second fortnight day pays first on the next month's first one.
                    calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
                    calendar.set(Calendar.DAY_OF_MONTH, firstFortnight);
                    isFirstPayment = true;
                }

                // The payment date is captured here, before the calendar moves on to the next
                // slot.
                date = calendar.getTime();

                // After a first-fortnight payment the calendar moves to that month's second
                // fortnight day; after a second-fortnight payment it moves to day 1 of the next
                // month, which the next pass turns into the first fortnight day. Example with days
                // 15 and 30, ignoring the shift at the start: a sale on 20 January gives 30
                // January, then 15 February, then 28 February.
                if (isFirstPayment) {
                    int lastDayOfThisMonth = calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
                    if (secondFortnight >= lastDayOfThisMonth) {
                        calendar.set(Calendar.DAY_OF_MONTH, lastDayOfThisMonth);
                    } else {
                        calendar.set(Calendar.DAY_OF_MONTH, secondFortnight);
                    }
                } else {
                    calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                }
                nuevosPagos[i] = new Payments(getId_loan(), date, getValorCuota());

            }
        } else {
            // Example: a 15-day interval from a 1 January sale gives 16 January, then 31 January;
            // a day of year past the year's end carries into the next year.
            int diasQuincenales = daysPayments.getDiasQuincenales();
            for (int i = 0; i < getCantidad_cuotas(); i++) {
                calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + diasQuincenales);
                Date date = calendar.getTime();
                nuevosPagos[i] = new Payments(getId_loan(), date, getValorCuota());
            }
        }

        // Appends to any payments already present and returns the same array.
        addPayments(nuevosPagos);
        return nuevosPagos;
    }

}
