/*
 * Reads and writes rows of the Movimientos table through a KoalaDataBase built from the given
 * Context. Every read goes through Select, which turns each cursor row into a Movimiento by column
 * position, so the column order in sql and the read order in Select must stay aligned. The two
 * insert methods build the SQL text with String.format and return the id from GetLastId.
 * agregarMovimiento stores last_sync 1 and insertMovimiento stores 0. selectAllToSync returns the
 * rows whose last_sync is not 0, and updateStatusByIdFromSync sets it back to 0 and stores the
 * remote id.
 */
package com.braralor.myloans.db.helpers;

import android.content.Context;
import android.database.Cursor;

import com.braralor.myloans.db.KoalaDataBase;
import com.braralor.myloans.db.entities.Movimiento;
import com.braralor.myloans.utils.Functions;

import java.util.ArrayList;
import java.util.Date;

public class MovimientoHelper extends AppHelper {

    Context context;
    KoalaDataBase db;
    /**
     * Select reads these columns by index, so the order here is a contract: 0 is id, 2 is fecha, 9
     * is last_sync and 12 is hash. The trailing space lets callers append a WHERE clause directly.
     */
    String sql = "SELECT id, descripcion, fecha,  entrada, salida,  debtcollector_id, route_id, status, destino, last_sync, id_remote, id_entity, hash FROM Movimientos ";
    public MovimientoHelper(Context context) {
        this.context = context;
        db = new KoalaDataBase(context);
    }

    // Doubles single quotes so text can be placed inside an SQL string literal
    private static String escape(String value) {
        // For example, it's becomes it''s. A null stays null, and String.format then writes the
        // text null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    private Movimiento[] Select(String query){
        Cursor c = db.getReadableDatabase().rawQuery(query, null);

        // The array is sized from the cursor's row count, so each row fills exactly one slot. With
        // no rows, moveToFirst returns false and an empty array is returned rather than null.
        Movimiento[] movimientos = new Movimiento[c.getCount()];

        if (c.moveToFirst()) {
            int i = 0;
            do {
                // Constructor arguments come from columns 0 to 8 in sql order. The fecha text is
                // converted by the inherited GetDate, and entrada and salida are read as floats.
                Movimiento m = new Movimiento(
                    c.getInt(0),
                    c.getString(1),
                    GetDate(c.getString(2)),
                    c.getFloat(3),
                    c.getFloat(4),
                    c.getInt(5),
                    c.getInt(6),
                    c.getInt(7),
                    c.getString(8)
                );
                // Fields the constructor does not take are filled afterwards from columns 9 to 12.
                m.setLast_sync(c.getInt(9));
                m.setId_remote(c.getInt(10));
                m.setId_entity(c.getInt(11));
                m.setHash( c.getString(12) );


                movimientos[i] = m;

                i++;
            } while (c.moveToNext());
        }

        // The cursor is closed only after every row has been copied into plain objects, so the
        // returned array does not depend on it.
        c.close();

        return movimientos;
    }

    /**
     * The id is passed as NULL and last_sync is fixed to 1, so selectAllToSync will return the
     * row. Text fields pass through escape, and amounts go through Functions.getStringFloatToDB
     * and are quoted.
     */
    public int agregarMovimiento(Movimiento movimiento){

        String s = "INSERT INTO Movimientos " +
                "(id, descripcion, fecha,  entrada, salida,  debtcollector_id, route_id, status, destino, last_sync, id_remote, id_entity, hash) VALUES (" +
                "NULL, " +
                "'%s',  " +
                "'%s', " +
                "'%s', " +
                "'%s', " +
                "%d, " +
                "%d, " +
                "%d, " +
                "'%s', " +
                "1, " +
                "%d, " +
                "%d, " +
                "'%s'" +
                ")";

        // Arguments must follow placeholder order: eight values come before the literal last_sync,
        // and three come after it.
        db.ExecuteNonQuery(String.format(
                s,
                escape(movimiento.getDescripcion()),
                GetDate(movimiento.getFecha()),
                Functions.getStringFloatToDB(movimiento.getEntrada()),
                Functions.getStringFloatToDB(movimiento.getSalida()),
                movimiento.getDebtcollector_id(),
                movimiento.getRoute_id(),
                movimiento.getStatus(),
                escape(movimiento.getDestino()),
                movimiento.getId_remote(),
                movimiento.getId_entity(),
                escape(movimiento.getHash())
        ));

        // The returned id comes from GetLastId on the same table and is read right after the
        // insert.
        return db.GetLastId("Movimientos");
    }


    /**
     * Same statement as agregarMovimiento except that last_sync is 0, so selectAllToSync skips the
     * row. The hash is String.valueOf of the object's hashCode instead of getHash, which gives
     * only digits and a sign, so it is not escaped.
     */
    public int insertMovimiento(Movimiento movimiento){

        String s = "INSERT INTO Movimientos " +
                "(id, descripcion, fecha,  entrada, salida,  debtcollector_id, route_id, status, destino, last_sync, id_remote, id_entity, hash) VALUES (" +
                "NULL, " +
                "'%s',  " +
                "'%s', " +
                "'%s', " +
                "'%s', " +
                "%d, " +
                "%d, " +
                "%d, " +
                "'%s', " +
                "0, " +
                "%d, " +
                "%d, " +
                "'%s'" +
                ")";

        db.ExecuteNonQuery(String.format(
                s,
                escape(movimiento.getDescripcion()),
                GetDate(movimiento.getFecha()),
                Functions.getStringFloatToDB(movimiento.getEntrada()),
                Functions.getStringFloatToDB(movimiento.getSalida()),
                movimiento.getDebtcollector_id(),
                movimiento.getRoute_id(),
                movimiento.getStatus(),
                escape(movimiento.getDestino()),
                movimiento.getId_remote(),
                movimiento.getId_entity(),
                String.valueOf( movimiento.hashCode() )
        ));

        return db.GetLastId("Movimientos");
    }

    public ArrayList<Movimiento> selectAllToSync(){
        ArrayList<Movimiento> movimientos = new ArrayList<>();

        // The filter matches any non-zero value, not just 1.
        Movimiento[] movs = Select(sql + " WHERE last_sync != 0");

        for (Movimiento m : movs) {
            movimientos.add(m);
        }

        return movimientos;
    }


    /**
     * Each filter is optional. destino applies when it is non-null, and the date range applies
     * only when both dates are given, so a single null date drops the date filter entirely.
     */
    public ArrayList<Movimiento> selectAlltoDay(Date fecha1, Date fecha2, String destino){
        ArrayList<Movimiento> movimientos = new ArrayList<>();

        String where = "";

        if(destino != null){
            where = String.format(" destino = '%s' ", escape(destino));
        }

        if( fecha1 != null && fecha2 != null ) {
            // AND is added only when the destino clause already exists.
            if (!where.trim().isEmpty()) where += " AND ";

            where += " fecha BETWEEN '" +
                     Functions.GetDate(fecha1, "yyyy-MM-dd") +  " 00:00:00' AND '" +
                     Functions.GetDate(fecha2, "yyyy-MM-dd") +  " 23:59:59' ";
        }

        String sql2 = "";
        // With neither filter, the query reads the whole table.
        if(!where.trim().isEmpty()){
            sql2 = sql + " WHERE " + where;
        }else{
            sql2 = sql;
        }

        Movimiento[] movs = Select(  sql2 );

        for (Movimiento m : movs) {
            movimientos.add(m);
        }

        return movimientos;
    }

    /**
     * Clears last_sync so the row no longer appears in selectAllToSync, and saves the remote id.
     * Only getId and getId_remote of the argument are used.
     */
    public void updateStatusByIdFromSync(Movimiento movimiento) {
        String s = "UPDATE Movimientos SET " +
                " last_sync = 0, id_remote = %d WHERE id = %d";
        db.ExecuteNonQuery(String.format(
                s,
                movimiento.getId_remote(),
                movimiento.getId()
        ));
    }

}
