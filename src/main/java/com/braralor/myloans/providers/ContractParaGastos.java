/*
 * Defines the content URIs, URI-matching codes, MIME types and column names that the app's content
 * provider uses for the gasto, Customers, Debtcollector, Loan and Payments tables. The static
 * UriMatcher maps each table path, and each path plus one id segment, to an int code.
 * ProviderDeGastos switches on that code in query, getType, insert, update and delete. The nested
 * classes for each table build full-table and single-row URIs, read the id back out of a URI, and
 * make new string ids from a table prefix and a random UUID. They inherit their column names from
 * the package-level column interfaces.
 */
package com.braralor.myloans.providers;

import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.UUID;

public class ContractParaGastos {
    /*
    Estados usados
     */
    public static final int ESTADO_OK = 0;
    public static final int ESTADO_SYNC = 1;

    /*
    Definicion de Base
     */
    public static final String AUTHORITY = "com.braralor.myloans";
    //para las rutas
    public static final String BASE_CONTENIDOS = "myloans.";
    //rutas
    public static final String RUTA_GASTO = "gasto";
    //contenido
    public static final String TIPO_CONTENIDO = "vnd.android.cursor.dir/vnd." +
            BASE_CONTENIDOS;

    /**
     * Both MIME prefixes end in "myloans.", so generarMime and generarMimeItem only need to append
     * the table path.
     */
    public static final String TIPO_CONTENIDO_ITEM = "vnd.android.cursor.item/vnd." +
            BASE_CONTENIDOS;
    //constantes para identificar el URI del Content Provider
    public static final int GASTOS_ALLROWS = 100;
    /**
     * Each table has its own hundred, with all rows at x00 and one row at x01. The codes must stay
     * distinct because match returns a single int for the provider to switch on.
     */
    public static final int GASTOS_SINGLE_ROW = 101;

    public static final Uri URI_BASE = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONTENT_URI =  Uri.parse(URI_BASE + "/" + RUTA_GASTO);

    public static final UriMatcher uriMatcher;
    //matcher
    static{
        // With NO_MATCH, the root URI and any unregistered path return -1. That value falls into
        // the provider's default branches, which throw IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY,RUTA_GASTO,GASTOS_ALLROWS);
        // The # wildcard matches only a numeric segment, so gasto/5 gives 101 while gasto/abc
        // matches nothing. This fits the provider, which parses the id with ContentUris.parseId.
        uriMatcher.addURI(AUTHORITY,RUTA_GASTO+"/#",GASTOS_SINGLE_ROW);

        //Clientes
        uriMatcher.addURI(AUTHORITY,ContractParaGastos.RUTA_CUSTOMER,ContractParaGastos.CUSTOMERS_ALL_ROWS);
        // The other tables use *, so text ids such as Customers/CM-… match the single-row code.
        // The route constants are declared further down, but they are compile-time constants read
        // through the class name, so they already hold their values here.
        uriMatcher.addURI(AUTHORITY,ContractParaGastos.RUTA_CUSTOMER+"/*",ContractParaGastos.CUSTOMER_SINLGE_ROW);
        //debtcollectors
        uriMatcher.addURI(AUTHORITY,ContractParaGastos.RUTA_DEBTCOLLECTOR,ContractParaGastos.DEBTCOLLECTORS_ALL_ROWS);
        uriMatcher.addURI(AUTHORITY,ContractParaGastos.RUTA_DEBTCOLLECTOR+"/*",ContractParaGastos.DEBTCOLLECTORS_SINGLE_ROW);
        //loans
        uriMatcher.addURI(AUTHORITY,ContractParaGastos.RUTA_LOANS,ContractParaGastos.LOANS_ALL_ROWS);
        uriMatcher.addURI(AUTHORITY,ContractParaGastos.RUTA_LOANS+"/*",ContractParaGastos.LOANS_SINGLE_ROW);
        //payments
        uriMatcher.addURI(AUTHORITY,ContractParaGastos.RUTA_PAYMENTS,ContractParaGastos.PAYMENTS_ALL_ROWS);
        uriMatcher.addURI(AUTHORITY,ContractParaGastos.RUTA_PAYMENTS+"/*",ContractParaGastos.PAYMENTS_SINGLE_ROW);
    }


    /**
     * Returns the dir MIME type for a path; for example, Customers gives
     * vnd.android.cursor.dir/vnd.myloans.Customers. A null path gives null instead of a type.
     */
    public static String generarMime(String ruta){
        if(ruta != null){
            return (TIPO_CONTENIDO + ruta);
        }
        return null;
    }

    /**
     * Same as generarMime but with the item prefix; getType uses it for the single-row codes.
     */
    public static String generarMimeItem(String ruta){
        if(ruta != null){
            return (TIPO_CONTENIDO_ITEM + ruta);
        }
        return null;
    }

    /**propiedades mime para gasto*/
    public static final String SINGLE_MIME =
            "vnd.android.cursor.item/vnd.com.braralor.myloansgasto";
    /**
     * The gasto types are fixed literals rather than built by generarMime, so they do not share
     * the "vnd.myloans." form of the other tables' types.
     */
    public static final String MULTIPLE_MIME =
            "vnd.android.cursor.dir/vnd.com.braralor.myloansgasto";
    /*
    Estructura de columnas
     */

    public static class Columnas implements BaseColumns{
        /**
         * Implementing BaseColumns adds _ID, which the provider filters on for a single-row gasto
         * query. Update and delete on one row filter on ID_REMOTA instead.
         */
        public static final String ETIQUETA = "etiqueta";
        public static final String DESCRIPCION = "descripcion";
        public static final String MONTO = "monto";
        public static final String FECHA = "fecha";
        public static final String ID_REMOTA = "idRemota";
        public static final String PENDIENTE_INSERCION = "pendiente_insercion";
        public static final String ESTADO = "estado";
    }


    /** parametros y ids relacionados con la tabla Customers*/
    public static final String RUTA_CUSTOMER = "Customers";
    public static final int CUSTOMERS_ALL_ROWS = 200;
    public static final int CUSTOMER_SINLGE_ROW = 201;
    /** definicion del uri de costumers **/
    public static class Customers implements ColumnasClientes{
        //URI
        public static final Uri URI_CONTENIDO = URI_BASE.buildUpon().appendPath(RUTA_CUSTOMER).build();
        //parametro de filtro
        public static final String PARAMETRO_FILTRO = "filtro";
        /**
         * Equals IDENTIFICATION, the column name inherited from ColumnasClientes.
         */
        public static final String FILTRO_IDENTIFICATION = IDENTIFICATION ;

        public static String obtenerIdCustomer(Uri uri){
            return uri.getPathSegments().get(1);
        }

        /**
         * Appends the id as one encoded path segment, such as one from generarIdCustomer.
         */
        public static Uri crearUriCustomer(String IdCustomer){
            return URI_CONTENIDO.buildUpon()
                    .appendPath(IdCustomer)
                    .build();
        }
        public static boolean tieneFiltro(Uri uri){
            // Returns false for a null URI or when the filtro query parameter is absent; a present
            // but empty value still counts as a filter.
            return (uri != null && uri.getQueryParameter(PARAMETRO_FILTRO)!= null);
        }
        /**
         * The CM- prefix plus the 36-character UUID text gives a 39-character id, which the *
         * route accepts as one segment.
         */
        public static String generarIdCustomer(){
            //generar el uuid aqui
            return "CM-" + UUID.randomUUID().toString();
        }
    }

    /** parametros y ids relacionados con la tabla Debtcollector*/
    public static final String RUTA_DEBTCOLLECTOR = "Debtcolletor";
    /**
     * URIs and MIME types use this path string exactly as written, so callers must match it
     * character for character.
     */
    public static final int DEBTCOLLECTORS_ALL_ROWS = 500;
    public static final int DEBTCOLLECTORS_SINGLE_ROW = 501;
    /** definicion del uri de debtcollectors **/
    public static class DebtCollectors implements ColumnasDebtcollectors{

        public static final Uri URI_CONTENIDO = URI_BASE.buildUpon().appendPath(RUTA_DEBTCOLLECTOR).build();

        public static String obtenerIdDebtcollectors(Uri uri){
            // Follows the same index rule as obtenerIdCustomer: segment 1 comes after the table
            // path.
            return uri.getPathSegments().get(1);
        }

        public static Uri crearUriDebtcollectors(String IdDebtcollectors){
            return URI_CONTENIDO.buildUpon()
                    .appendPath(IdDebtcollectors)
                    .build();
        }

        public static String generarIdDebtcollectors(){
            // The DC- prefix keeps these ids apart from the other tables' UUID-based ids.
            return "DC-" + UUID.randomUUID().toString();
        }
    }

    /** parametros y ids relacionados con la tabla Loans*/
    public static final String RUTA_LOANS = "Loan";
    public static final int LOANS_ALL_ROWS = 300;
    public static final int LOANS_SINGLE_ROW = 301;
    /** definicion del uri de loans **/
    public static class Loans implements ColumnasLoans{

        public static final Uri URI_CONTENIDO = URI_BASE.buildUpon().appendPath(RUTA_LOANS).build();

        public static String obtenerIdLoans(Uri uri){
            // Reads segment 1, as for customers; Loan/LN-x yields LN-x.
            return uri.getPathSegments().get(1);
        }

        public static Uri crearUriLoans(String IdLoans){
            return URI_CONTENIDO.buildUpon()
                    .appendPath(IdLoans)
                    .build();
        }

        public static String generarIdLoans(){
            // The LN- prefix marks loan ids.
            return "LN-" + UUID.randomUUID().toString();
        }
    }

    /** parametros y ids relacionados con la tabla Payments*/
    public static final String RUTA_PAYMENTS = "Payments";
    public static final int PAYMENTS_ALL_ROWS = 400;
    public static final int PAYMENTS_SINGLE_ROW = 401;
    /** definicion del uri de payments **/
    public static class Payments implements ColumnasPayments{

        public static final Uri URI_CONTENIDO = URI_BASE.buildUpon().appendPath(RUTA_PAYMENTS).build();

        public static String obtenerIdPayments(Uri uri){
            // Reads segment 1, the id after the Payments path.
            return uri.getPathSegments().get(1);
        }

        public static Uri crearUriPayments(String IdPayments){
            return URI_CONTENIDO.buildUpon()
                    .appendPath(IdPayments)
                    .build();
        }

        public static String generarIdPayments(){
            // The PM- prefix marks payment ids.
            return "PM-" + UUID.randomUUID().toString();
        }
    }

    /*Campos de las entidades***************************************************************/

    interface ColumnasDebtcollectors{
        /**
         * These interfaces are package-private, yet their constants reach other packages through
         * the public classes that implement them, such as DebtCollectors.NAME.
         */
        public static final String ID = "id_debtcollector";
        public static final String NAME = "name";
        public static final String PASS ="pass";
        public static final String USER = "user";
        public static final String CREATED ="created";
        public static final String LAST_UPDATE ="last_update";
        public static final String LAST_SYNC = "last_sync";
    }

    interface ColumnasClientes{
        public static final String ID = "id_customer";
        public static final String ID_DEBTCOLLECTOR = "id_debtcollector";
        public static final String IDENTIFICATION = "identification";
        public static final String ADDRESS = "address";
        public static final String NAME ="name";
        public static final String IMG_PATH = "img_path";
        public static final String TLF = "tlf";
        public static final String CREATED ="created";
        public static final String LAST_UPDATE ="last_update";
        public static final String LAST_SYNC = "last_sync";
    }

    interface ColumnasLoans{
        public static final String ID = "id_loan";
        /**
         * These use the same strings as the ID columns of ColumnasClientes and
         * ColumnasDebtcollectors, so a loan row names its customer and collector with identical
         * column names.
         */
        public static final String ID_CUSTOMER ="id_customer";
        public static final String ID_DEBTCOLLECTOR = "id_debtcollector";
        public static final String AMOUNT = "amount";
        public static final String INTERESTED ="interested";
        public static final String TOTAL = "total";
        public static final String DATE_DUE = "due_date";
        public static final String DATE_SALE ="date_sale";
        public static final String CUSTOMER_NAME ="customer_name";
        public static final String IDX_ORDER ="idx_order";
        public static final String LAST_UPDATE ="last_update";
        public static final String LAST_SYNC = "last_sync";
    }

    interface ColumnasPayments{
        public static final String ID = "id_payments";
        /**
         * Reuses the Loans id column name, linking a payment row to its loan.
         */
        public static final String ID_LOAN ="id_loan";
        public static final String ID_DEBTCOLLECTOR = "id_debtcollector";
        public static final String AMOUNT = "amount";
        public static final String BALANCE = "balance";
        public static final String DATE = "date";
        public static final String CREATED ="created";
        public static final String LAST_UPDATE ="last_update";
        public static final String LAST_SYNC = "last_sync";
    }
}
