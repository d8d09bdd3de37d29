/*
 * Reads and updates Payments rows, which Select maps from sql by column position and which are
 * keyed by id_payments. The two inserts write seventeen positional values with no column list.
 * Insert takes status, payment date and a literal 0 from the object, while InsertNewPayment puts
 * literals 1, 0 and NULL in those positions. updateStatusById, abonarACuota and cancelarPago each
 * set last_sync to 1, which makes selectByIdLoanToSync return the row. updateStatusByIdFromSync
 * resets last_sync to 0 and stores the remote id.
 */
package com.braralor.myloans.db.helpers;

import android.content.Context;
import android.database.Cursor;

import com.braralor.myloans.db.KoalaDataBase;
import com.braralor.myloans.db.entities.Payments;
import com.braralor.myloans.utils.Functions;

import java.util.Date;

public class PaymentHelper extends AppHelper {

    KoalaDataBase kdb;
    /**
     * Index order used by Select: 0 is id_payments, 4 is balance, 6 is last_sync, 8 is date_pago
     * and 12 is abono.
     */
    String sql = "SELECT id_payments, id_loan, date, amount, balance, id_debtcollector, last_sync, status_pago, date_pago, capital, intereses, otro, abono FROM Payments";

    public PaymentHelper(Context context){
        this.kdb = new KoalaDataBase(context);
    }

    private Payments[] Select(String query){
        Cursor c = kdb.getReadableDatabase().rawQuery(query, null);

        Payments[] payments = new Payments[c.getCount()];

        if (c.moveToFirst()) {
            int i = 0;
            do {
                // The constructor gets id_payments, id_loan, date, amount, and column 4 read with
                // getInt.
                Payments p = new Payments(
                    c.getInt(0),
                    c.getInt(1),
                    GetDate(c.getString(2)),
                    c.getFloat(3),
                    c.getInt(4)
                );

                p.setId_debtcollector( c.getInt(5) );
                p.setLast_sync(c.getInt(6) );

                p.setStatus_pago(c.getInt(7));
                // date_pago is set only for non-empty text. A NULL written by cancelarPago, or the
                // empty text Insert writes for a null date, leaves it unset.
                if( c.getString(8) != null && !c.getString(8).isEmpty() ) {
                    p.setDate_pago(GetDate(c.getString(8)));
                }
                p.setCapital(c.getFloat(9));
                p.setIntereses(c.getFloat(10));
                p.setOtros(c.getFloat(11));
                p.setAbono(c.getFloat(12));

                payments[i] = p;

                i++;
            } while (c.moveToNext());
        }

        c.close();

        return payments;
    }

    public Payments[] SelectAll(){
        return Select(sql);
    }

    public Payments[] selectByIdLoan(int id_loan){
        return Select(sql + " WHERE id_loan = "  + id_loan);
    }

    /**
     * Returns the rows for one loan whose last_sync is not 0, including those marked by the update
     * methods.
     */
    public Payments[] selectByIdLoanToSync(int id_loan){
        return Select(sql + " WHERE id_loan = "  + id_loan + " AND last_sync != 0");
    }

    /**
     * Matches on id_payments and returns null when no row exists.
     */
    public Payments SelectById(int id){
        Payments[] payments = Select(sql + " WHERE id_payments = " + id);
        if(payments.length > 0)
            return payments[0];

        return null;
    }

    /**
     * The current time fills two positions, and a literal 0 is passed through a %d placeholder.
     * The last value in the row is always NULL.
     */
    public int Insert(Payments payments) {

        String s = "INSERT INTO Payments VALUES (" +
                "NULL," +
                "%d, " +
                "%d, " +
                "'%s', " +
                "'%s', " +
                "%d, " +
                "'%s', " +
                "'%s', " +
                "NULL, " +
                "%d, " +
                "%d, " +
                "'%s', " +
                "'%s', " +
                "'%s', " +
                "'%s', " +
                "'%s', " +
                "NULL" +
                ")";

        // A null payment date is written as empty quotes rather than passed to GetDate. Amounts
        // have commas turned into dots after formatting.
        kdb.ExecuteNonQuery(String.format(
                s,
                payments.getId_loan(),
                payments.getId_debtcollector(),
                GetDate(payments.getDate()),
                Functions.getStringFloatToDB(payments.getAmount()).replace(',', '.'),
                payments.getIdRemoto(),
                GetDate(new Date()),
                GetDate(new Date()),
                0,
                payments.getStatus_pago(),
                payments.getDate_pago() == null ? "" : GetDate(payments.getDate_pago()),
                Functions.getStringFloatToDB(payments.getCapital()).replace(',', '.'),
                Functions.getStringFloatToDB(payments.getIntereses()).replace(',', '.'),
                Functions.getStringFloatToDB(payments.getOtros() ).replace(',', '.'),
                Functions.getStringFloatToDB(payments.getAbono()).replace(',', '.')
        ));

        return kdb.GetLastId("Payments");
    }

    /**
     * The positions where Insert writes 0, the status and the payment date hold 1, 0 and NULL
     * here, so there are four fewer arguments. amount, capital, intereses, otros and abono are
     * still formatted as in Insert.
     */
    public int InsertNewPayment(Payments payments){

        String s = "INSERT INTO Payments VALUES (" +
                "NULL," +
                "%d, " +
                "%d, " +
                "'%s', " +
                "'%s', " +
                "%d, " +
                "'%s', " +
                "'%s', " +
                "NULL, " +
                "1, " +
                "0, " +
                "NULL, " +
                "'%s', " +
                "'%s', " +
                "'%s', " +
                "'%s', " +
                "NULL" +
                ")";

        kdb.ExecuteNonQuery(String.format(
                s,
                payments.getId_loan(),
                payments.getId_debtcollector(),
                GetDate(payments.getDate()),
                Functions.getStringFloatToDB(payments.getAmount()).replace(',', '.'),
                payments.getIdRemoto(),
                GetDate(new Date()),
                GetDate(new Date()),
                Functions.getStringFloatToDB(payments.getCapital()).replace(',', '.'),
                Functions.getStringFloatToDB(payments.getIntereses()).replace(',', '.'),
                Functions.getStringFloatToDB(payments.getOtros() ).replace(',', '.'),
                Functions.getStringFloatToDB(payments.getAbono()).replace(',', '.')
        ));

        return kdb.GetLastId("Payments");
    }

    /**
     * Writes getAmount into abono, while abonarACuota writes getAbono. For example, an installment
     * with amount 100 records abono 100. last_sync is passed as the constant 1.
     */
    public void updateStatusById(Payments payment) {
        String s = "UPDATE Payments SET " +
                "status_pago = %d, date_pago = '%s', last_sync = %d, id_debtcollector = %d, abono = '%s' WHERE id_payments = %d";
        kdb.ExecuteNonQuery(String.format(
                s,
                payment.getStatus_pago(),
                GetDate(payment.getDate_pago()),
                1,
                payment.getId_debtcollector(),
                Functions.getStringFloatToDB(payment.getAmount()).replace(',', '.'),
                payment.getId_payment()
        ));
    }

    /**
     * Clears last_sync so the row leaves selectByIdLoanToSync, and stores the remote id for that
     * id_payments.
     */
    public void updateStatusByIdFromSync(Payments payments) {
        String s = "UPDATE Payments SET " +
                " last_sync = 0, id_remote = %d WHERE id_payments = %d";
        kdb.ExecuteNonQuery(String.format(
                s,
                payments.getId_remote(),
                payments.getId_payment()
        ));
    }

    /**
     * Same statement as updateStatusById, but abono comes from getAbono. A partial payment of 40
     * on an amount of 100 therefore stores abono 40.
     */
    public void abonarACuota(Payments payment){
        String s = "UPDATE Payments SET " +
                "status_pago = %d, date_pago = '%s', last_sync = %d, id_debtcollector = %d, abono = '%s' WHERE id_payments = %d";
        kdb.ExecuteNonQuery(String.format(
                s,
                payment.getStatus_pago(),
                GetDate(payment.getDate_pago()),
                1,
                payment.getId_debtcollector(),
                Functions.getStringFloatToDB(payment.getAbono()).replace(',','.'),
                payment.getId_payment()
        ));
    }

    /**
     * Resets status_pago, date_pago, the collector and abono. abono becomes 0 formatted the same
     * way as other amounts, and last_sync 1 marks the row for sync again.
     */
    public void cancelarPago(Payments payment){
        String s = "UPDATE Payments SET " +
                "status_pago = 0, date_pago = NULL, last_sync = 1, id_debtcollector = 0, abono = '%s' WHERE id_payments = %d";
        kdb.ExecuteNonQuery(String.format(
                s,
                Functions.getStringFloatToDB(0f).replace(',','.'),
                payment.getId_payment()
        ));
    }
}
