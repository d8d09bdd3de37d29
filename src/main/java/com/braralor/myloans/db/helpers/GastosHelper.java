/*
 * Sums today's expense outflows recorded in Movimientos. getTotalGastosHoy adds the salida of
 * active rows whose destino is 'G' and whose fecha lies between the start and end of the current
 * day.
 */
package com.braralor.myloans.db.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.braralor.myloans.db.KoalaDataBase;
import com.braralor.myloans.utils.Functions;

import java.util.Date;

public class GastosHelper extends AppHelper {
    KoalaDataBase db;
    Context context;

    String sql = "SELECT id, descripcion, fecha,  entrada, salida,  debtcollector_id, route_id, status, destino, last_sync, id_remote, id_entity FROM Movimientos ";

    public GastosHelper(Context context){
        this.context = context;
        db = new KoalaDataBase(context);
    }

    public double getTotalGastosHoy(){
        double totalGastos = 0;
        // Compares fecha as text against "yyyy-MM-dd HH:mm:ss" bounds, so it only matches rows
        // stored in that format. Both bounds come from separate new Date() calls.
        String query = "SELECT SUM(m.salida) from Movimientos m WHERE m.status = 1 AND m.destino = 'G'" +
                "AND m.fecha BETWEEN '"+ Functions.GetDate(new Date(), "yyyy-MM-dd")+" 00:00:00"+"' " +
                "AND '"+ Functions.GetDate(new Date(), "yyyy-MM-dd")+" 23:59:59"+"'";
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cur=db.rawQuery(query, null);
        // SUM over the whole filter returns one row, so the loop reads a single value.
        if (cur.moveToFirst()) {
            do {
                totalGastos = cur.getDouble(0);
            } while(cur.moveToNext());
        }
        cur.close();

        return totalGastos;
    }

}
