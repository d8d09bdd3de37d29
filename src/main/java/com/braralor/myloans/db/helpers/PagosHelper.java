/*
 * Reads and writes rows of the Pagos table through its own KoalaDataBase. Every read goes through
 * Select, which maps columns by position from sql; lookups by loan, by loan with last_sync not 0,
 * and by id just append WHERE text. Insert stores the object's status and remote id with last_sync
 * 0. InsertNew fixes status_pago 1, id_remote -1 and last_sync 1, so the row appears in
 * selectByIdLoanToSync. Both inserts use positional VALUES with no column list, so they depend on
 * the table's column order.
 */
package com.braralor.myloans.db.helpers;

import android.content.Context;
import android.database.Cursor;

import com.braralor.myloans.db.KoalaDataBase;
import com.braralor.myloans.db.entities.Pagos;
import com.braralor.myloans.utils.Functions;

import java.util.Date;

public class PagosHelper extends AppHelper {

    KoalaDataBase kdb;
    /**
     * Select reads these columns by index: 3 is date, 7 is total, 9 is created, 10 is id_remote
     * and 11 is last_sync. There is no trailing space, so appended clauses must start with one.
     */
    String sql = "SELECT id, id_loan, id_debtcollector, date, capital, intereses, otro, total, status_pago, created, id_remote, last_sync, hash, mora, balance FROM Pagos";

    public PagosHelper(Context context){
        this.kdb = new KoalaDataBase(context);
    }

    // Doubles single quotes so text can be placed inside an SQL string literal
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private Pagos[] Select(String query){
        Cursor c = kdb.getReadableDatabase().rawQuery(query, null);

        Pagos[] pagos = new Pagos[c.getCount()];

        if (c.moveToFirst()) {
            int i = 0;
            do {
                // The constructor receives id, id_loan, date, total from column 7, and id_remote
                // from column 10. Every other field is set afterwards.
                Pagos p = new Pagos(
                    c.getInt(0),
                    c.getInt(1),
                    GetDate(c.getString(3)),
                    c.getFloat(7),
                    c.getInt(10)
                );

                p.setId_debtcollector( c.getInt(2) );
                p.setLast_sync(c.getInt(11) );

                p.setStatus_pago(c.getInt(8));
                // The date is set again only when the column holds non-empty text. created is
                // handled the same way, so an empty or null created leaves the object's own
                // default.
                if( c.getString(3) != null && !c.getString(3).isEmpty() ) {
                    p.setDate(GetDate(c.getString(3)));
                }
                p.setCapital(c.getFloat(4));
                p.setIntereses(c.getFloat(5));
                p.setOtros(c.getFloat(6));

                if( c.getString(9) != null && !c.getString(9).isEmpty() ) {
                    p.setCreated(GetDate(c.getString(9)));
                }
                p.setHash( c.getString(12) ) ;
                p.setMora( c.getFloat(13) );
                p.setBalance( c.getFloat(14) );

                pagos[i] = p;

                i++;
            } while (c.moveToNext());
        }

        c.close();

        return pagos;
    }

    public Pagos[] SelectAll(){
        return Select(sql);
    }

    public Pagos[] selectByIdLoan(int id_loan){
        return Select(sql + " WHERE id_loan = "  + id_loan);
    }

    public Pagos[] selectByIdLoanToSync(int id_loan){
        return Select(sql + " WHERE id_loan = "  + id_loan + " AND last_sync != 0");
    }

    /**
     * Returns the first matching row, or null when none exists.
     */
    public Pagos SelectById(int id){
        Pagos[] pagos = Select(sql + " WHERE id = " + id);
        if(pagos.length > 0)
            return pagos[0];

        return null;
    }

    /**
     * The fifteen values follow the sql column order. created is stamped with the current time and
     * last_sync is written as 0, so selectByIdLoanToSync will not return this row.
     */
    public int Insert(Pagos pagos) {

        String s = "INSERT INTO Pagos VALUES (" +
                "NULL," +
                "%d, " +
                "%d, " +
                "'%s', " +
                "'%s', " +
                "'%s', " +
                "'%s', " +
                "'%s', " +
                "%d, " +
                "'%s', " +
                "%d, " +
                "%d, " +
                "'%s', " +
                "'%s', " +
                "'%s'" +
                ")";

        // Each amount has any comma replaced with a dot after formatting, so 12,5 would be stored
        // as 12.5. Only the hash is escaped.
        kdb.ExecuteNonQuery(String.format(
                s,
                pagos.getId_loan(),
                pagos.getId_debtcollector(),
                GetDate(pagos.getDate()),
                Functions.getStringFloatToDB(pagos.getCapital()).replace(',', '.'),
                Functions.getStringFloatToDB(pagos.getIntereses()).replace(',', '.'),
                Functions.getStringFloatToDB(pagos.getOtros() ).replace(',', '.'),
                Functions.getStringFloatToDB(pagos.getTotal()).replace(',', '.'),
                pagos.getStatus_pago(),
                GetDate(new Date()),
                pagos.getIdRemoto(),
                0,
                escape(pagos.getHash()),
                Functions.getStringFloatToDB(pagos.getMora()).replace(',', '.'),
                Functions.getStringFloatToDB(pagos.getBalance()).replace(',', '.')
        ));

        return kdb.GetLastId("Pagos");
    }

    /**
     * Ignores the object's status and remote id, writing status_pago 1, id_remote -1 and last_sync
     * 1 instead. The amounts, hash, mora and balance are written exactly as in Insert.
     */
    public int InsertNew(Pagos pagos){

        String s = "INSERT INTO Pagos VALUES (" +
                "NULL," +
                "%d, " +
                "%d, " +
                "'%s', " +
                "'%s', " +
                "'%s', " +
                "'%s', " +
                "'%s', " +
                "%d, " +
                "'%s', " +
                "%d, " +
                "%d, " +
                "'%s', " +
                "'%s', " +
                "'%s'" +
                ")";

        kdb.ExecuteNonQuery(String.format(
                s,
                pagos.getId_loan(),
                pagos.getId_debtcollector(),
                GetDate(pagos.getDate()),
                Functions.getStringFloatToDB(pagos.getCapital()).replace(',', '.'),
                Functions.getStringFloatToDB(pagos.getIntereses()).replace(',', '.'),
                Functions.getStringFloatToDB(pagos.getOtros() ).replace(',', '.'),
                Functions.getStringFloatToDB(pagos.getTotal()).replace(',', '.'),
                1,
                GetDate(new Date()),
                -1,
                1,
                escape(pagos.getHash()),
                Functions.getStringFloatToDB(pagos.getMora()).replace(',', '.'),
                Functions.getStringFloatToDB(pagos.getBalance()).replace(',', '.')
        ));

        return kdb.GetLastId("Pagos");
    }



    /**
     * Only status_pago and last_sync change; the amounts stay as they were. last_sync 1 makes
     * selectByIdLoanToSync return the row again.
     */
    public void cancelarPago(Pagos pago){

        String s = "UPDATE Pagos SET " +
            "status_pago = 0, last_sync = 1 " +
            " WHERE id = %d";
        kdb.ExecuteNonQuery(String.format(
                s,
                pago.getId()
        ));
    }
}
