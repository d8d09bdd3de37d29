/*
 * Creates the local SQLite database "Koala" with its six tables the first time it is opened, and
 * gives the helpers two shortcuts: running a raw SQL statement and reading the highest row id of a
 * table. onCreate runs only when the database file does not exist yet, so the CREATE statements
 * here define the schema of every install.
 */
package com.braralor.myloans.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database "Koala". Column order of Customers, Payments and Pagos is fixed by the
 * positional INSERTs of their helpers; gasto follows ContractParaGastos.Columnas.
 */
public class KoalaDataBase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "Koala";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which does nothing, so existing
     * tables would keep their current columns.
     */
    private static final int DATABASE_VERSION = 1;

    public KoalaDataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id_customer, like the other INTEGER PRIMARY KEY columns, is an alias of SQLite's rowid,
        // which is what GetLastId reads.
        db.execSQL("CREATE TABLE Customers (id_customer INTEGER PRIMARY KEY, name TEXT, identification TEXT, " +
                "id_debtcollector INTEGER, img_path TEXT, tlf TEXT, address TEXT, created TEXT, last_update INTEGER, " +
                "id_remote INTEGER, status INTEGER, idx_order INTEGER, email TEXT, latitud TEXT, longitud TEXT, " +
                "tlf_home TEXT, ref_name TEXT, ref_address TEXT, ref_tlf TEXT, hash TEXT, numero TEXT)");
        db.execSQL("CREATE TABLE Loan (id_loan INTEGER PRIMARY KEY, id_customer INTEGER, customer_name TEXT, " +
                "amount REAL, date_sale TEXT, due_date TEXT, interested REAL, total REAL, balance REAL, idx_order INTEGER, " +
                "id_debtcollector INTEGER, last_update INTEGER, status INTEGER, tasa_interes REAL, cantidad_cuotas INTEGER, " +
                "tipo_prestamo INTEGER, id_remote INTEGER, is_amortizado INTEGER, tipo_amortizacion INTEGER, " +
                "intereses_mora REAL, tipo_mora INTEGER, dias_gracia INTEGER, mora_activa INTEGER)");
        db.execSQL("CREATE TABLE Payments (id_payments INTEGER PRIMARY KEY, id_loan INTEGER, id_debtcollector INTEGER, " +
                "date TEXT, amount REAL, id_remote INTEGER, created TEXT, modified TEXT, balance REAL, last_sync INTEGER, " +
                "status_pago INTEGER, date_pago TEXT, capital REAL, intereses REAL, otro REAL, abono REAL, hash TEXT)");
        db.execSQL("CREATE TABLE Pagos (id INTEGER PRIMARY KEY, id_loan INTEGER, id_debtcollector INTEGER, date TEXT, " +
                "capital REAL, intereses REAL, otro REAL, total REAL, status_pago INTEGER, created TEXT, id_remote INTEGER, " +
                "last_sync INTEGER, hash TEXT, mora REAL, balance REAL)");
        db.execSQL("CREATE TABLE Movimientos (id INTEGER PRIMARY KEY, descripcion TEXT, fecha TEXT, entrada REAL, " +
                "salida REAL, debtcollector_id INTEGER, route_id INTEGER, status INTEGER, destino TEXT, last_sync INTEGER, " +
                "id_remote INTEGER, id_entity INTEGER, hash TEXT)");
        // Only gasto uses AUTOINCREMENT and column defaults; pendiente_insercion and estado start
        // at 0 when an insert leaves them out.
        db.execSQL("CREATE TABLE gasto (_id INTEGER PRIMARY KEY AUTOINCREMENT, etiqueta TEXT, descripcion TEXT, " +
                "monto REAL, fecha TEXT, idRemota TEXT, pendiente_insercion INTEGER DEFAULT 0, estado INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The statement runs as given with no bound arguments, so any values must already be written
     * into the text.
     */
    public void ExecuteNonQuery(String sql) {
        getWritableDatabase().execSQL(sql);
    }

    /**
     * The highest row id of the table, -1 when it is empty.
     */
    public int GetLastId(String table) {
        // The table name is joined into the SQL text, so it must be a table name as-is. MAX on an
        // empty table still returns one row holding NULL, hence the isNull check: rows with ids 1,
        // 2 and 5 give 5, no rows give -1.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(rowid) FROM " + table, null);
        int id = -1;
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            id = cursor.getInt(0);
        }
        cursor.close();
        return id;
    }
}
