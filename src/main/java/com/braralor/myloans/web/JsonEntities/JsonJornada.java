/*
 * Gson target for one day of a collector's work: entry and exit times with the GPS position of
 * each, read through getters only.
 */
package com.braralor.myloans.web.JsonEntities;

import java.util.Date;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A collector's work journal for one day, as the journal service answers it.
 */
public class JsonJornada {
    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("debtcollector_id")
    @Expose
    private int debtcollector_id;

    /**
     * The only field Gson must convert: the JSON text has to match the date format of the Gson
     * instance that reads it, while the hour and GPS fields stay raw Strings.
     */
    @SerializedName("fecha")
    @Expose
    private Date fecha;

    @SerializedName("hora_ingreso")
    @Expose
    private String hora_ingreso;

    @SerializedName("hora_salida")
    @Expose
    private String hora_salida;

    @SerializedName("gps_ingreso")
    @Expose
    private String gps_ingreso;

    @SerializedName("gps_salida")
    @Expose
    private String gps_salida;

    public int getId() {
        return id;
    }

    public int getDebtcollector_id() {
        return debtcollector_id;
    }

    public Date getFecha() {
        return fecha;
    }

    public String getHora_ingreso() {
        return hora_ingreso;
    }

    public String getHora_salida() {
        return hora_salida;
    }

    public String getGps_ingreso() {
        return gps_ingreso;
    }

    public String getGps_salida() {
        return gps_salida;
    }
}
