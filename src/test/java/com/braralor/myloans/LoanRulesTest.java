/*
 * Unit checks of the loan entity rules, with no screens involved: each test builds a loan subclass
 * for one payment frequency, lets generarTablaDePagos build the installments, and checks their
 * dates and amounts. The loan helper fixes 1000 at 20 percent, so totals are 1200, and it sets
 * fortnight days 10 and 25 on the LoanGUI.DayPayments it attaches. Later tests check the balance
 * floor, amortized interest, overdue balance and the late fee after grace days.
 */
package com.braralor.myloans;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.braralor.myloans.db.entities.Loan;
import com.braralor.myloans.db.entities.LoanDairy;
import com.braralor.myloans.db.entities.LoanFortnights;
import com.braralor.myloans.db.entities.LoanMonth;
import com.braralor.myloans.db.entities.LoanUnico;
import com.braralor.myloans.db.entities.LoanWeek;
import com.braralor.myloans.db.entities.Payments;
import com.braralor.myloans.guis.LoanGUI;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The schedule, balance, overdue and late-fee rules the loan jobs rest on. */
public class LoanRulesTest extends AppTestBase {

    /**
     * Every date is parsed at 10:00 local time so that day arithmetic stays clear of midnight.
     */
    private static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text + " 10:00");
    }

    private static List<String> days(Payments[] payments) {
        List<String> out = new ArrayList<>();
        for (Payments p : payments) out.add(new SimpleDateFormat("yyyy-MM-dd").format(p.getDate()));
        return out;
    }

    /**
     * dayOfWeek takes Calendar weekday numbers, as the tests show: 6 gives Fridays and 2 gives
     * Mondays. dayOfMonth is used by monthly loans with fixed days.
     */
    private static <T extends Loan> T loan(T loan, String sale, int cuotas, boolean fixedDays, int dayOfWeek, int dayOfMonth) throws Exception {
        loan.setDate_sale(day(sale));
        loan.setAmount(1000);
        loan.setTasa_interes(20);
        loan.setCantidad_cuotas(cuotas);
        LoanGUI.DayPayments days = new LoanGUI.DayPayments();
        days.setIsEnable(fixedDays);
        days.setDayOfWeek(dayOfWeek);
        days.setDayOfMonth(dayOfMonth);
        days.setDayFirstFortnight(10);
        days.setDaySecondFortnight(25);
        loan.setDaysPayments(days);
        return loan;
    }

    @Test
    public void dailyScheduleSkipsSundaysAlsoWhenSoldOnOne() throws Exception {
        // 19 December 2026 is a Saturday, so the first installment falls on Monday the 21st and
        // Sunday the 20th is skipped. 1200 over 3 gives 400 each.
        LoanDairy saturday = loan(new LoanDairy(), "2026-12-19", 3, false, 0, 0);
        assertEquals(List.of("2026-12-21", "2026-12-22", "2026-12-23"), days(saturday.generarTablaDePagos(false)));
        assertEquals(400f, saturday.getPayments().get(0).getAmount(), 0.001f);
        LoanDairy sunday = loan(new LoanDairy(), "2026-12-20", 2, false, 0, 0);
        assertEquals(List.of("2026-12-21", "2026-12-22"), days(sunday.generarTablaDePagos(true)));
    }

    @Test
    public void weeklyFortnightlyMonthlyAndSingleSchedules() throws Exception {
        // Weekly on Fridays from Wednesday the 16th gives the 18th, then every 7 days, crossing
        // into January.
        assertEquals(List.of("2026-12-18", "2026-12-25", "2027-01-01"),
                days(loan(new LoanWeek(), "2026-12-16", 3, true, 6, 0).generarTablaDePagos(false)));
        // Fortnightly loans use the fixed days 10 and 25, so a sale on the 16th is first paid on
        // the 25th.
        assertEquals(List.of("2026-12-25", "2027-01-10", "2027-01-25"),
                days(loan(new LoanFortnights(), "2026-12-16", 3, true, 0, 30).generarTablaDePagos(false)));
        // Day 31 is clamped to the month's last day, so April gives the 30th.
        assertEquals(List.of("2027-03-31", "2027-04-30", "2027-05-31"),
                days(loan(new LoanMonth(), "2027-03-15", 3, true, 0, 31).generarTablaDePagos(false)));
        // Without fixed days, monthly installments come every 30 days: 16 December plus 30 is 15
        // January, and plus 30 again is 14 February.
        assertEquals(List.of("2027-01-15", "2027-02-14"),
                days(loan(new LoanMonth(), "2026-12-16", 2, false, 0, 0).generarTablaDePagos(false)));
        // A single payment falls on the due date and carries the whole 1200.
        LoanUnico single = loan(new LoanUnico(), "2026-12-16", 1, false, 0, 0);
        single.setDue_date(day("2027-01-16"));
        Payments[] one = single.generarTablaDePagos(false);
        assertEquals(List.of("2027-01-16"), days(one));
        assertEquals(1200f, one[0].getAmount(), 0.001f);
    }

    @Test
    public void firstWeeklyAndFortnightPaymentsFallAfterTheSale() throws Exception {
        // Sold on a Wednesday, paid on Mondays, first payment taken with the sale.
        assertEquals(List.of("2026-12-21", "2026-12-28"),
                days(loan(new LoanWeek(), "2026-12-16", 2, true, 2, 0).generarTablaDePagos(true)));
        // The week's first day depends on the locale. With Monday first, the Sunday sale on the
        // 20th ends its week, and the Friday of that week would be the 18th, before the sale, so
        // the 25th is expected.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("es", "ES")); // weeks start on Monday
        try {
            assertEquals(List.of("2026-12-25"), days(loan(new LoanWeek(), "2026-12-20", 1, true, 6, 0).generarTablaDePagos(false)));
        } finally {
            Locale.setDefault(locale);
        }
        // Sold on the 28th, after the second fortnight day (25).
        assertEquals(List.of("2027-01-10", "2027-01-25", "2027-02-10"),
                days(loan(new LoanFortnights(), "2026-12-28", 3, true, 0, 30).generarTablaDePagos(false)));
    }

    @Test
    public void balanceNeverGoesBelowZeroAndAmortizedInterestIsPerInstallment() throws Exception {
        // Three installments of 400 total 1200. Paying 500 leaves 700, and paying another 900
        // would leave -200, which is held at 0.
        LoanDairy loan = loan(new LoanDairy(), "2026-12-19", 3, false, 0, 0);
        loan.generarTablaDePagos(false);
        loan.getPayments().get(0).setAbono(500);
        assertEquals(700f, loan.getSaldo(), 0.001f);
        loan.getPayments().get(1).setAbono(900);
        assertEquals(0f, loan.getSaldo(), 0.001f);
        loan.setAmortizado(1);
        // Amortized interest applies 20 percent per installment: 3 times 20 is 60 percent, so the
        // total is 1000 times 1.6, or 1600.
        assertEquals(1000f * 1.6f, loan.getTotal(), 0.01f);
    }

    @Test
    public void overdueInstallmentsAndLateFeeAfterGraceDays() throws Exception {
        long dayMs = 24L * 60 * 60 * 1000;
        LoanDairy loan = new LoanDairy();
        loan.setInteres_mora(5);
        loan.setDias_gracia(3);
        // The late installment was due 5 days ago and has 40 paid, so 60 is left. The recent one
        // was due 2 days ago, within the 3 grace days.
        Payments late = new Payments(1, new Date(System.currentTimeMillis() - 5 * dayMs), 100);
        late.setAbono(40);
        Payments recent = new Payments(1, new Date(System.currentTimeMillis() - 2 * dayMs), 100);
        Payments today = new Payments(1, new Date(), 100);
        loan.addPayment(late);
        loan.addPayment(recent);
        loan.addPayment(today);
        assertEquals(Payments.STATUS_MORA, late.getStatus_pago());
        assertEquals(Payments.STATUS_PENDIENTE, today.getStatus_pago());
        // The overdue balance counts what is left on the two past installments, 60 plus 100, and
        // leaves out the one due today.
        assertEquals(160f, loan.getSaldoVencido(), 0.001f);
        // 5 days late past 3 days of grace: 60 * 5% * 5; the 2-day-late installment is still in grace.
        assertEquals(15f, loan.getCargoMora(RuntimeEnvironment.getApplication()), 0.001f);
    }
}
