package com.braralor.myloans.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.braralor.myloans.db.KoalaDataBase;

/**
 * Content provider
 */
public class ProviderDeGastos extends ContentProvider{
    /** referencia al helper*/
    private KoalaDataBase databaseHelper;
    /**nombre de la base de datos*/
    private static final String DATABASE_NAME = "Koala";
    /**version de la base de datos*/
    private static final int DATABASE_VERSION = 1;
    /**objeto para despachar los cambios en la base de datos*/
    private ContentResolver resolver;

    /**
     * Only builds the helper; SQLiteOpenHelper opens the database on the first getWritableDatabase
     * call. Returning true marks the provider as loaded.
     */
    @Override
    public boolean onCreate() {
        //instanciar el helper de la base de datos
        databaseHelper = new KoalaDataBase(getContext());
        // Kept so every operation notifies through the same resolver.
        resolver = getContext().getContentResolver();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        //Cursor para almacenar los resultados de la consulta.
        Cursor c;
        //Validar el URI
        switch (ContractParaGastos.uriMatcher.match(uri)) {
            //consultar para obtener todos los gastos
            case ContractParaGastos.GASTOS_ALLROWS:
                // setNotificationUri registers for descendants too, so a notifyChange on
                // .../gasto/7 also refreshes this cursor.
                c = db.query("gasto", projection, selection, selectionArgs,  null, null, sortOrder);
                c.setNotificationUri(resolver,ContractParaGastos.CONTENT_URI);
                break;

            case ContractParaGastos.GASTOS_SINGLE_ROW:
                long idGasto = ContentUris.parseId(uri); // obtener el id del gasto
                // The id comes from parseId as a long, so only digits are concatenated. The
                // caller's selection is not applied here. selectionArgs must be null or empty,
                // since this filter has no placeholders.
                c = db.query("gasto", projection, ContractParaGastos.Columnas._ID + " = " + idGasto, selectionArgs,  null, null, sortOrder);
                c.setNotificationUri(resolver,ContractParaGastos.CONTENT_URI);
                break;

            /* nuevos query para clientes*/
            case ContractParaGastos.CUSTOMERS_ALL_ROWS:
                c = db.query("Customers",
                        projection,       // columnas
                        selection,        // where (filtro)
                        selectionArgs,    //argumentos where (datos filtrados)
                        null,             // groupby
                        null,             //having
                        sortOrder);
                c.setNotificationUri(resolver,ContractParaGastos.Customers.URI_CONTENIDO);
                break;

            case ContractParaGastos.CUSTOMER_SINLGE_ROW:
                String idCustomer = ContractParaGastos.Customers.obtenerIdCustomer(uri);
                // la fila se busca en la tabla Customers por id_customer
                c = db.query("Customers",
                        projection,                         //columnas
                        ContractParaGastos.Customers.ID + " = ?",  //Filtro
                        new String[]{idCustomer},           //argumentos where
                        null,                         //group by
                        null,
                        sortOrder);
                c.setNotificationUri(resolver, ContractParaGastos.Customers.URI_CONTENIDO);
                break;

            // Debtcollector, loan and payment codes match in the UriMatcher but end here and
            // throw, even though getType handles them.
            default:
                throw new IllegalArgumentException("URI no soportada: " + uri);
        }
        //retornar el cursor con los datos
        return c;
    }

    /**
     * Every code registered in the matcher has a type here; any other URI throws.
     */
    @Override
    public String getType(Uri uri) {
        //validar el uri
        switch (ContractParaGastos.uriMatcher.match(uri)){
            case ContractParaGastos.GASTOS_ALLROWS:
                return ContractParaGastos.MULTIPLE_MIME;

            case ContractParaGastos.GASTOS_SINGLE_ROW:
                return ContractParaGastos.SINGLE_MIME;

            case ContractParaGastos.CUSTOMERS_ALL_ROWS:
                return ContractParaGastos.generarMime(ContractParaGastos.RUTA_CUSTOMER);

            case ContractParaGastos.CUSTOMER_SINLGE_ROW:
                return ContractParaGastos.generarMimeItem(ContractParaGastos.RUTA_CUSTOMER);

            case ContractParaGastos.DEBTCOLLECTORS_ALL_ROWS:
                return ContractParaGastos.generarMime(ContractParaGastos.RUTA_DEBTCOLLECTOR);

            case ContractParaGastos.DEBTCOLLECTORS_SINGLE_ROW:
                return ContractParaGastos.generarMimeItem(ContractParaGastos.RUTA_DEBTCOLLECTOR);

            case ContractParaGastos.LOANS_ALL_ROWS:
                return ContractParaGastos.generarMime(ContractParaGastos.RUTA_LOANS);

            case ContractParaGastos.LOANS_SINGLE_ROW:
                return ContractParaGastos.generarMimeItem(ContractParaGastos.RUTA_LOANS);

            case ContractParaGastos.PAYMENTS_ALL_ROWS:
                return ContractParaGastos.generarMime(ContractParaGastos.RUTA_PAYMENTS);

            case ContractParaGastos.PAYMENTS_SINGLE_ROW:
                return ContractParaGastos.generarMimeItem(ContractParaGastos.RUTA_PAYMENTS);
            default:
                throw new IllegalArgumentException("Tipo de gasto desconocido: " + uri);
        }
    }

    /**
     * Returns .../gasto/<rowid> and notifies observers of that URI. SQLiteDatabase.insert returns
     * -1 on failure, so anything but a positive id ends in SQLException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        //Validar el URI
        if (ContractParaGastos.uriMatcher.match(uri) != ContractParaGastos.GASTOS_ALLROWS) {//si no coincide
            // Only the table URI accepts inserts, so .../gasto/5 is rejected.
            throw new IllegalArgumentException("URI desconocida : " + uri);
        }
        //valores a insertar
        ContentValues conteValoresAInsertar;

        // Copies values so the caller's object is left unchanged. Null becomes an empty set, which
        // SQLite refuses without a null column hack, so it ends in the SQLException below.
        if (values != null) {
            //nuevo objeto con los valores a insertar
            conteValoresAInsertar = new ContentValues(values);
        } else {
            //inicializar el objecto vacio
            conteValoresAInsertar = new ContentValues();
        }

        //objeto para acceso a la bd
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        //insertar fila nueva
        long rowID = db.insert("gasto", null, conteValoresAInsertar);

        //validar si se inserto
        if (rowID > 0) {
            //obtener la uri de la fila insertada
            Uri _uri = ContentUris.withAppendedId(ContractParaGastos.CONTENT_URI, rowID);
            //notificar el cambio
            resolver.notifyChange(_uri, null, false);
            //retornar la uri
            return _uri;
        }
        //se lanza la excepcion
        throw new SQLException("Falla al insertar fila en : " + uri);
    }

    /**
     * The single-row form filters by ID_REMOTA, not _ID, using the raw second path segment. The
     * caller's selection is ANDed in parentheses, so gasto/5 with "estado=1" becomes "idRemota=5
     * AND (estado=1)". The URI is notified even when zero rows change.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        //db para el acceso a la base
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        //numero de registros afetados
        int registrosAfectados;

        //validar el uri
        switch (ContractParaGastos.uriMatcher.match(uri)) {
            // A null selection updates every row.
            case ContractParaGastos.GASTOS_ALLROWS:
                //modificar toda la tabla
                registrosAfectados = db.update("gasto", values, selection, selectionArgs);
                break;
            //se quiere modificar un registro
            case ContractParaGastos.GASTOS_SINGLE_ROW:
                //obtener el id
                String idGasto = uri.getPathSegments().get(1);
                //update
                registrosAfectados = db.update("gasto", values,
                        ContractParaGastos.Columnas.ID_REMOTA + "=" + idGasto + (!TextUtils.isEmpty(selection) ? " AND (" +
                                selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);
        }
        //notificar sobre el cambio de la base
        resolver.notifyChange(uri,null,false);
        //retornar numero de registros afectados
        return registrosAfectados;
    }

    /**
     * Same filter rule as update: a single row is matched by ID_REMOTA, with the caller's
     * selection ANDed in. parseId cannot fail on format, since "#" guarantees digits, but a number
     * beyond the range of long throws NumberFormatException.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int cantidad_gastos_borrados;
        //instanciamos db para el acceso a los datos de la base
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        //dependendiendo del uri eliminar todo o una parte
        switch (ContractParaGastos.uriMatcher.match(uri))
        {
            //se eliminaran todas las filas
            case ContractParaGastos.GASTOS_ALLROWS:
                // A null selection deletes all rows and returns their count.
                cantidad_gastos_borrados = db.delete("gasto", selection, selectionArgs);
                resolver.notifyChange(uri,null,false);
                break;

	        /*se quiere eliminar una fila en especifico. Como es el caso de el uri de la forma
	         * content://com.braralor.myloans/gasto/5
	         * donde 5 es el id del gasto*/
            case ContractParaGastos.GASTOS_SINGLE_ROW:
                //Obtener el id
                long idGasto = ContentUris.parseId(uri);

                //eliminar el registro con el id dado.
                cantidad_gastos_borrados = db.delete("gasto",
                        //Filtro
                        ContractParaGastos.Columnas.ID_REMOTA + "=" + idGasto +
                                (!TextUtils.isEmpty(selection) ? " AND (" +
                                        selection + ')' : ""), selectionArgs);

                resolver.notifyChange(uri,null,false);
                break;
            //Si el tipo es desconocido
            default: throw new IllegalArgumentException("Elemento gasto desconocido: " + uri);
        }
        // Number of rows removed, zero when nothing matched.
        return cantidad_gastos_borrados;
    }

}
