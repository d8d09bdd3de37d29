/*
 * Gson target for a customer record: Gson fills the private fields by reflection from the JSON
 * keys named in @SerializedName, and code reads them back through getters only, with no setters.
 * Each customer carries its loans as nested Loan objects.
 */
package com.braralor.myloans.web.JsonEntities;

import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * A customer of a route as the server sends it, with its loans and their payments.
 */
public class JsonCustomer {
    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("id_remote")
    @Expose
    private int id_remote;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("cedula")
    @Expose
    private String cedula;

    @SerializedName("direccion")
    @Expose
    private String direccion;

    @SerializedName("telefono")
    @Expose
    private String telefono;

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("tlf_casa")
    @Expose
    private String tlf_casa;

    @SerializedName("ref_name")
    @Expose
    private String ref_name;

    @SerializedName("ref_tlf")
    @Expose
    private String ref_tlf;

    @SerializedName("ref_address")
    @Expose
    private String ref_address;

    /**
     * The Java name differs from the JSON key here and for lista_order; it is the annotation's
     * key, not the field name, that must match the server.
     */
    @SerializedName("route_id")
    @Expose
    private int routeId;

    @SerializedName("created")
    @Expose
    private String created;

    /**
     * Like the other ints, this stays 0 when the key is absent.
     */
    @SerializedName("status")
    @Expose
    private int status;

    @SerializedName("lista_order")
    @Expose
    private int listaOrder;

    /**
     * A response without a "loans" key leaves this empty list in place rather than null.
     */
    @SerializedName("loans")
    @Expose
    private List<Loan> loans = new ArrayList<>();

    public int getId() {
        return id;
    }

    public int getId_remote() {
        return id_remote;
    }

    public String getName() {
        return name;
    }

    public String getCedula() {
        return cedula;
    }

    public String getDireccion() {
        return direccion;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getEmail() {
        return email;
    }

    public String getTlf_casa() {
        return tlf_casa;
    }

    public String getRef_name() {
        return ref_name;
    }

    public String getRef_tlf() {
        return ref_tlf;
    }

    public String getRef_address() {
        return ref_address;
    }

    public int getRouteId() {
        return routeId;
    }

    public String getCreated() {
        return created;
    }

    public int getStatus() {
        return status;
    }

    public int getListaOrder() {
        return listaOrder;
    }

    public List<Loan> getLoans() {
        return loans;
    }
}
