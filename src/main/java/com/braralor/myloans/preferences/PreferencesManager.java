/*
 * Process-wide singleton over the app's default SharedPreferences. initializeInstance must run
 * once before getInstance, which otherwise throws IllegalStateException. Amounts are kept as
 * floats, limits and view counts as ints, and timestamps as epoch milliseconds. Compared
 * timestamps decide isNeedSync. The collector, route and jornada records are stored as JSON
 * strings and re-parsed with Gson on every read. Every write goes through commit(), which returns
 * only after the value is written to disk.
 */
package com.braralor.myloans.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.braralor.myloans.guis.LoanGUI;
import com.braralor.myloans.web.JsonEntities.JsonDebCollector;
import com.braralor.myloans.web.JsonEntities.JsonJornada;
import com.braralor.myloans.web.JsonEntities.JsonRoutes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class PreferencesManager
{
    /**
     * Log tag, used only when isFreeUser cannot read the account status.
     */
    private String TAG = "PreferenceManager";

    private static final String PREF_NAME = "SHARED";

    /**
     * The one shared instance; it is created by the first initializeInstance call and never
     * replaced.
     */
    private static PreferencesManager sInstance;

    /**
     * Holds the collector as JSON, parsed by getIdDebcollector, getDebcollector and, through them,
     * isFreeUser.
     */
    public static final String KEY_USER_JSON = "KEY_USER_JSON";
    public static String KEY_USER_JORNADA = "KEY_USER_JORNADA";
    public static final String KEY_USER_TOKEN = "USER_TOKEN";

    /**
     * Despite its name, this key holds the whole route as JSON, from which both the id and the
     * name are parsed.
     */
    public static final String KEY_ROUTE_ID = "KEY_ROUTE";
    /**
     * These four settings are stored as strings and turned into ints with Integer.parseInt in
     * getDayPaymentsSettins.
     */
    public static final String KEY_FIRST_FORTNIGHS = "firtsFortnigths";
    public static final String KEY_SECOND_FORTNIGHS = "secondFortnigths";
    public static final String KEY_DAY_OF_MONTH = "dayOfMonth";
    public static final String KEY_DAY_OF_WEEK = "dayOfWeek";
    /**
     * Running base value plus two accumulators, all maintained by setBaseAddValue.
     */
    public static final String KEY_BASE_VALUE = "KEY_BASE_VALUE";
    public static final String KEY_AMOUNT_LOANS = "KEY_AMOUNT_LOANS";
    public static final String KEY_AMOUNT_PAYMETS = "KEY_AMOUNT_PAYMENTS";

    /**
     * Both hold epoch milliseconds, and isNeedSync compares them.
     */
    public static final String KEY_LAST_UPDATE = "LAST_UPDATE";
    public static final String KEY_LAST_SYNC_UPDATE = "LAST_SYNC";

    public static final String SYNC_NO = "SYNC_NO";
    public static final String SYNC_UP = "SYNC_UP";
    public static final String SYNC_DOWN = "SYNC_DOWN";

    public static final String KEY_TOTAL_PRESTADO = "KEY_TOTAL_PRESTADO";
    public static final String KEY_TOTAL_PRESTADO_INTERESES = "KEY_TOTAL_PRESTADO_INTERESES";
    public static final String KEY_TOTAL_POR_COBRAR = "KEY_TOTAL_POR_COBRAR";
    public static final String KEY_TOTAL_COBRADO = "KEY_TOTAL_COBRADO";
    public static final String KEY_STATUS = "KEY_STATUS";
    public static final String KEY_MORA_ACTIVA = "KEY_MORA_ACTIVA";
    public static final String KEY_MORA_DIAS_GRACIA = "KEY_MORA_DIAS_GRACIA";
    public static final String KEY_MORA_TIPO = "KEY_MORA_TIPO";
    public static final String KEY_MORA_TASA_INTERES = "KEY_MORA_TASA_INTERES";

    public static final String KEY_HOME_VIEWS = "KEY_HOME_VIEWS";

    public static final String KEY_TOTAL_PRESTADO_HOY = "KEY_TOTAL_PRESTADO_HOY";
    public static final String KEY_TOTAL_PRESTADO_INTERESES_HOY = "KEY_TOTAL_PRESTADO_INTERESES_HOY";
    public static final String KEY_TOTAL_POR_COBRAR_HOY = "KEY_TOTAL_POR_COBRAR_HOY";
    public static final String KEY_TOTAL_COBRADO_HOY = "KEY_TOTAL_COBRADO_HOY";

    public static final String KEY_LIMITE_CLIENTES = "KEY_LIMITE_CLIENTES";
    public static final String KEY_LIMITE_PRESTAMOS = "KEY_LIMITE_PRESTAMOS";

    public String KEY_SYMBOL_CURRENCY = "pref_simbol_currency";

    public static final String KEY_DEVICE_ADDRESS = "KEY_DEVICE_ADDRESS";
    public static final String KEY_DEVICE_NAME = "KEY_DEVICE_NAME";
    public static final String KEY_DEVICE_PRINTER_WITDH = "KEY_DEVICE_PRINTER_WITDH";

    /**
     * Every getter and setter reads or writes through this one store.
     */
    private final SharedPreferences mPref;

    private PreferencesManager(final Context context) {
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Synchronized and idempotent: once an instance exists, later calls are ignored, whatever
     * context they pass.
     */
    public static synchronized void initializeInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new PreferencesManager(context);
        }
    }


    public void updateLastSync(){
        mPref.edit().putLong(KEY_LAST_SYNC_UPDATE, new Date().getTime()).commit();
    }

    public void updateLastUpdate(){
        mPref.edit().putLong(KEY_LAST_UPDATE, new Date().getTime()).commit();
    }

    /**
     * Returns true only when an update time is recorded and is later than the sync time; a missing
     * key reads as 0. Example: update 5000, sync 0 gives true; update 0 gives false whatever the
     * sync time; update 4000, sync 5000 gives false.
     */
    public boolean isNeedSync(){
        long last_update = mPref.getLong(KEY_LAST_UPDATE, 0);
        long last_sync = mPref.getLong(KEY_LAST_SYNC_UPDATE, 0);
        boolean necesitaSincronizar = false;

        if(last_update > 0){
            if (last_sync > 0) {
                necesitaSincronizar = last_update > last_sync;
            } else {
                necesitaSincronizar = last_update > last_sync;
            }
        }
        return  necesitaSincronizar;
    }

    /**
     * Metodo para actualizar al valor base
     * @param value float con el vago con el avlor base
     */
    public void setBaseValue(float value){
        mPref.edit().putFloat(KEY_BASE_VALUE, value).commit();
    }

    /**
     * Metodo para adicionar la cafntidad pasada por parametro al valor base
     */
    public void setBaseAddValue(double amount){
        // The base is adjusted by the signed amount: base 100 with amount -30 becomes 70.
        float newAmount = (float) (mPref.getFloat(KEY_BASE_VALUE, 0f) + amount);
        mPref.edit().putFloat(KEY_BASE_VALUE, newAmount).commit();

        // The sign picks the accumulator. Zero or a negative amount adds its absolute value to
        // KEY_AMOUNT_LOANS, so -30 adds 30 and 0 adds nothing. A positive amount adds to
        // KEY_AMOUNT_PAYMETS. Both accumulators only grow.
        if (amount <= 0){
            newAmount = (float) (mPref.getFloat(KEY_AMOUNT_LOANS, 0f) + (amount * -1));
            mPref.edit().putFloat(KEY_AMOUNT_LOANS, newAmount).commit();
        }else{
            newAmount = (float) (mPref.getFloat(KEY_AMOUNT_PAYMETS, 0f) + amount);
            mPref.edit().putFloat(KEY_AMOUNT_PAYMETS, newAmount).commit();
        }
    }

    public float getBaseValue(){
        return mPref.getFloat(KEY_BASE_VALUE, 0f);
    }

    public float getAmountLoansValue(){
        return mPref.getFloat(KEY_AMOUNT_LOANS, 0f);
    }

    public float getAmountPaymentsValue() {
        return mPref.getFloat(KEY_AMOUNT_PAYMETS, 0f);
    }

    /**
     * Fails fast rather than returning null, so callers never receive an uninitialized manager.
     */
    public static synchronized PreferencesManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("PreferencesManager is not initialized, call initializeInstance(..) method first.");
        }
        return sInstance;
    }

    /**
     * Exposes the raw store so callers can use keys this class has no accessor for.
     */
    public synchronized SharedPreferences getPreferences() {
        return mPref;
    }

    /**
     * When nothing is stored, Gson returns null for the null string, and getId then throws
     * NullPointerException.
     */
    public int getIdDebcollector(){
       String jsonString = mPref.getString(KEY_USER_JSON, null);
        Gson gson = new GsonBuilder().create();
        JsonDebCollector debCollector = gson.fromJson(jsonString,JsonDebCollector.class);
        return debCollector.getId();
    }

    /**
     * Returns null when no collector JSON has been saved; isFreeUser relies on catching the
     * resulting NullPointerException.
     */
    public JsonDebCollector getDebcollector(){
        String jsonString = mPref.getString(KEY_USER_JSON, null);
        Gson gson = new GsonBuilder().create();
        JsonDebCollector debCollector = gson.fromJson(jsonString,JsonDebCollector.class);
        return debCollector;
    }

    /**
     * Returns null when no jornada JSON has been saved.
     */
    public JsonJornada getJornada(){
        String jsonString = mPref.getString(KEY_USER_JORNADA, null);
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(jsonString,JsonJornada.class);
    }

    /**
     * Re-parses the full route JSON; it throws NullPointerException if no route has been stored.
     */
    public int getIdRouteSelected(){
        String jsonString = mPref.getString(KEY_ROUTE_ID, null);
        Gson gson = new GsonBuilder().create();
        JsonRoutes route = gson.fromJson(jsonString, JsonRoutes.class);
        return route.getId();
    }

    public String getNameRouteSelected(){
        String jsonString = mPref.getString(KEY_ROUTE_ID, null);
        Gson gson = new GsonBuilder().create();
        JsonRoutes route = gson.fromJson(jsonString, JsonRoutes.class);
        return route.getName();
    }

    /**
     * All-time totals are plain overwrites, and their getters return 0 when a total is unset.
     */
    public void setTotalPrestado(float total){
        mPref.edit().putFloat(KEY_TOTAL_PRESTADO, total).commit();
    }

    public void setTotalPrestadoConIntereses(float total){
        mPref.edit().putFloat(KEY_TOTAL_PRESTADO_INTERESES, total).commit();
    }

    public float getTotalPrestadoConIntereses(){
        return mPref.getFloat(KEY_TOTAL_PRESTADO_INTERESES, 0);
    }

    public void setTotalPorCobrar(float total){
        mPref.edit().putFloat(KEY_TOTAL_POR_COBRAR, total).commit();
    }

    public void setTotalCobrado(float total){
        mPref.edit().putFloat(KEY_TOTAL_COBRADO, total).commit();
    }

    public float getTotalPrestado(){
        return mPref.getFloat(KEY_TOTAL_PRESTADO, 0);
    }

    public float getTotalPorCobrar(){
        return mPref.getFloat(KEY_TOTAL_POR_COBRAR, 0);
    }

    public float getTotalCobrado(){
        return mPref.getFloat(KEY_TOTAL_COBRADO, 0);
    }

    /**
     * The _HOY totals use their own keys, so setting them never touches the all-time totals above.
     */
    public void setTotalPrestadoHoy(float total){
        mPref.edit().putFloat(KEY_TOTAL_PRESTADO_HOY, total).commit();
    }

    public void setTotalPrestadoConInteresesHoy(float total){
        mPref.edit().putFloat(KEY_TOTAL_PRESTADO_INTERESES_HOY, total).commit();
    }

    public float getTotalPrestadoConInteresesHoy(){
        return mPref.getFloat(KEY_TOTAL_PRESTADO_INTERESES_HOY, 0);
    }


    public void setTotalPorCobrarHoy(float total){
        mPref.edit().putFloat(KEY_TOTAL_POR_COBRAR_HOY, total).commit();
    }

    public void setTotalCobradoHoy(float total){
        mPref.edit().putFloat(KEY_TOTAL_COBRADO_HOY, total).commit();
    }

    public float getTotalPrestadoHoy(){
        return mPref.getFloat(KEY_TOTAL_PRESTADO_HOY, 0);
    }

    public float getTotalPorCobrarHoy(){
        return mPref.getFloat(KEY_TOTAL_POR_COBRAR_HOY, 0);
    }

    public float getTotalCobradoHoy(){
        return mPref.getFloat(KEY_TOTAL_COBRADO_HOY, 0);
    }

    /**
     * Defaults to 40 when never set.
     */
    public int getLimiteClientes(){
        return mPref.getInt(KEY_LIMITE_CLIENTES, 40);
    }

    public void setLimiteClientes(int limit){
        mPref.edit().putInt(KEY_LIMITE_CLIENTES, limit).commit();
    }

    /**
     * Increments from the current value, so the first call on a fresh store saves 41.
     */
    public void actualizarLimiteClientes(){
        int limit = getLimiteClientes();
        mPref.edit().putInt(KEY_LIMITE_CLIENTES, limit + 1).commit();
    }

    /**
     * Defaults to 40 when never set.
     */
    public int getLimitePrestamos(){
        return mPref.getInt(KEY_LIMITE_PRESTAMOS, 40);
    }

    public void setLimitePrestamos(int limit){
        mPref.edit().putInt(KEY_LIMITE_PRESTAMOS, limit).commit();
    }

    /**
     * Like actualizarLimiteClientes, the first call on a fresh store saves 41.
     */
    public void actualizarLimitePrestamos(){
        int limit = getLimitePrestamos();
        mPref.edit().putInt(KEY_LIMITE_PRESTAMOS, limit + 1).commit();
    }

    /**
     * Returns null until a printer address has been saved.
     */
    public String getPrinterDeviceAddress(){
        return  mPref.getString(KEY_DEVICE_ADDRESS, null);
    }

    public void setPrinterDeviceAddress(String address){
        mPref.edit().putString(KEY_DEVICE_ADDRESS, address).commit();
    }

    public String getPrinterDeviceName(){
        return  mPref.getString(KEY_DEVICE_NAME, null);
    }

    public void setPrinterDeviceName(String name){
        mPref.edit().putString(KEY_DEVICE_NAME, name).commit();
    }

    /**
     * Obtienes la configuracion de fechas y dias en los que se va a poder cobrar un prestamo
     */
    public LoanGUI.DayPayments getDayPaymentsSettins(){
        // Builds the settings from stored preference strings. Any stored value that is not numeric
        // makes Integer.parseInt throw NumberFormatException out of this method, because the try
        // block wraps only the boolean read.
        LoanGUI.DayPayments dayPayments = new LoanGUI.DayPayments();

        try{
            // Reads true when the key is absent.
            dayPayments.setIsEnable(mPref.getBoolean("same_day_payment", true));
        }
        catch (NumberFormatException e){
            dayPayments.setIsEnable(true);
        }

        // When a key is absent, the string default shown in each call is parsed instead.
        dayPayments.setDayOfWeek(Integer.parseInt(mPref.getString(KEY_DAY_OF_WEEK, "6")));

        dayPayments.setDayFirstFortnight(Integer.parseInt(mPref.getString(KEY_FIRST_FORTNIGHS, "10")));

        dayPayments.setDaySecondFortnight(Integer.parseInt(mPref.getString(KEY_SECOND_FORTNIGHS, "25")));

        dayPayments.setDayOfMonth(Integer.parseInt(mPref.getString(KEY_DAY_OF_MONTH, "30")));
        dayPayments.setDiasAlMes(Integer.parseInt(mPref.getString("pref_dias_al_mes", "30")));

        dayPayments.setDiasQuincenales(Integer.parseInt(mPref.getString("pref_dias_quincenas", "15")));

        return dayPayments;
    }


    /**
     * Obtiene el simbolo que emplea la aplicacion actualmente
     * @return String con el simbolo
     */
    public String getSymbolCurrency(){
        // Falls back to "$" when no symbol has been chosen.
        return mPref.getString(KEY_SYMBOL_CURRENCY, "$");
    }

    /**
     * Actualiza en 1 el contador de la vistas del Home, retorna el total de vistas ya actualizado
     * @return int con el total de vistas
     */
    public int actualizarCantidadVistasHome(){
        // The count starts from the default of 1, so the first call on a fresh store saves and
        // returns 2.
        int total = getCantidadVistas() + 1;
        mPref.edit().putInt(KEY_HOME_VIEWS, total).commit();
        return total;
    }

    /**
     * Obtiene el total de vistas del Home
     * @return int con el total de vistas
     */
    public int getCantidadVistas(){
        return mPref.getInt(KEY_HOME_VIEWS, 1);
    }

    /**
     * Returns false only when the account is active and not expired. Active means a non-zero plan
     * with status 0; expired means a non-zero plan whose vencimiento is before now.
     */
    public boolean isFreeUser(){
        boolean free = true;
        boolean active = false;
        boolean expirate = false;
        try{
            // Each getDebcollector call re-parses the stored JSON. A missing collector or
            // status_account throws here, is caught, and leaves the user free.
            if(PreferencesManager.getInstance().getDebcollector().getStatus_account().getPlan() != 0 &&
                    PreferencesManager.getInstance().getDebcollector().getStatus_account().getStatus() == 0){
                active = true;
            }

            // If vencimiento is null after active was already set, the exception leaves expirate
            // false, and the user is treated as non-free.
            if(PreferencesManager.getInstance().getDebcollector().getStatus_account().getPlan() != 0 &&
                    PreferencesManager.getInstance().getDebcollector()
                            .getStatus_account().getVencimiento().before(new Date())){
                expirate = true;
            }

        }
        catch (NullPointerException e){
            // Flags keep whatever values they reached before the exception.
            Log.e(TAG, "NO SE ENCONTRO DATOS DEL STATUS");
        }

        // Only a paid plan with status 0 that has not expired counts as non-free
        if(active && !expirate){
            free = false;
        }

        return free;

    }
}
