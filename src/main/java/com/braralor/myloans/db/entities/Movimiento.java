/*
 * Holds one row of the Movimientos table; its fields mirror that table's columns by name and
 * order. The constructor fills the first nine, while last_sync, id_remote, id_entity and hash are
 * set afterwards through setters.
 */
package com.braralor.myloans.db.entities;

import java.util.Date;

/**
 * A cash movement of the route: money in (entrada) or out (salida), tagged by destino
 * ("C" cash base, "P" payment, "G" expense...). last_sync is 1 while it waits to sync.
 */
public class Movimiento {
    private int id;
    private String descripcion;
    private Date fecha;
    /**
     * Amount of money coming in; salida holds the amount going out.
     */
    private float entrada;
    private float salida;
    private int debtcollector_id;
    private int route_id;
    private int status;
    private String destino;
    /**
     * Stays 0 until setLast_sync is called, since the constructor does not set it; only a setter
     * exists for it.
     */
    private int last_sync;
    /**
     * 0 until setId_remote is called; id_entity likewise stays 0 and hash stays null after
     * construction.
     */
    private int id_remote;
    private int id_entity;
    private String hash;

    public Movimiento(int id, String descripcion, Date fecha, float entrada, float salida, int debtcollector_id, int route_id, int status, String destino) {
        this.id = id;
        this.descripcion = descripcion;
        this.fecha = fecha;
        this.entrada = entrada;
        this.salida = salida;
        this.debtcollector_id = debtcollector_id;
        this.route_id = route_id;
        this.status = status;
        this.destino = destino;
    }

    public int getId() {
        return id;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public Date getFecha() {
        return fecha;
    }

    public float getEntrada() {
        return entrada;
    }

    public float getSalida() {
        return salida;
    }

    public int getDebtcollector_id() {
        return debtcollector_id;
    }

    public int getRoute_id() {
        return route_id;
    }

    public int getStatus() {
        return status;
    }

    public String getDestino() {
        return destino;
    }

    public void setLast_sync(int last_sync) {
        this.last_sync = last_sync;
    }

    public int getId_remote() {
        return id_remote;
    }

    public void setId_remote(int id_remote) {
        this.id_remote = id_remote;
    }

    public int getId_entity() {
        return id_entity;
    }

    public void setId_entity(int id_entity) {
        this.id_entity = id_entity;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
