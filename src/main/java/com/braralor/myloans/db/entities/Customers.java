/*
 * Plain data holder for one customer: identity, contact, reference and location fields, plus a
 * list of the customer's loans. The loan list stays null until set or first appended to, so
 * callers of getPrestamos must handle null. Optional text getters turn null or the literal text
 * "null" (any case) into an empty string, and the latitude and longitude setters store 0 instead
 * of null.
 */
package com.braralor.myloans.db.entities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@SuppressWarnings("unused")
public class Customers {

    private int id_customer;
    private String name;
    private String identification;
    /**
     * Both getRouteID/setRouteID and getId_debCollector/setId_debCollector read and write this one
     * field.
     */
    private int id_debCollector;
    private Date created;
    /**
     * Unlike created, which is a Date, this is an int; it is read and written through
     * getLastUpdated/setLastUpdated.
     */
    private int updated;
    private String tlf;
    private String email;
    private String tlf_casa;
    private String address;
    /**
     * Stays null only until setLatitud is called, because that setter never stores null; the same
     * holds for longitud.
     */
    private Double latitud;
    private Double longitud;
    private String ref_name;
    private String ref_address;
    private String ref_tlf;
    /**
     * New instances start with status 1 and orden 0 unless a setter changes them.
     */
    private int status = 1;
    private int id_remote;
    private int orden = 0;

    private String img_path;
    private String numero;


    /**
     * Null until setPrestamos, addPrestamo or addPrestamos runs, so getPrestamos can return null.
     */
    private ArrayList<Loan> prestamos;

    public Customers() {
    }

    public Customers(int id_customer, String name) {
        this.id_customer = id_customer;
        this.name = name;
    }

    public Customers(int id_customer, String name, String identification) {
        this.id_customer = id_customer;
        this.name = name;
        this.identification = identification;
    }

    public void setId_customer(int id_customer) {
        this.id_customer = id_customer;
    }

    public int getId_customer() {
        return id_customer;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public int getRouteID() {
        return id_debCollector;
    }

    public void setRouteID(int id_debCollector) {
        this.id_debCollector = id_debCollector;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public int getLastUpdated() {
        return updated;
    }

    public void setLastUpdated(int updated) {
        this.updated = updated;
    }

    public int getIdRemote() {
        return id_remote;
    }

    public void setIdRemote(int id_remote) {
        this.id_remote = id_remote;
    }

    public String getImg_path() {
        return img_path;
    }

    public void setImg_path(String img_path) {
        this.img_path = img_path;
    }

    public String getTlf() {
        return tlf;
    }

    public void setTlf(String tlf) {
        this.tlf = tlf;
    }


    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ArrayList<Loan> getPrestamos() {
        return prestamos;
    }

    /**
     * Keeps the caller's list itself, so later addPrestamo calls also change that list.
     */
    public void setPrestamos(ArrayList<Loan> prestamos) {
        this.prestamos = prestamos;
    }

    public void addPrestamo(Loan prestamo) {

        // Creates the list on first use so adding works on a fresh customer.
        if (prestamos == null) {
            prestamos = new ArrayList<>();
        }

        prestamos.add(prestamo);
    }

    /**
     * A null array throws NullPointerException from Arrays.asList.
     */
    public void addPrestamos(Loan[] nuevosPrestamos) {
        // Even an empty array leaves an empty list here rather than null.
        if (prestamos == null) {
            prestamos = new ArrayList<>();
        }

        // Each element is appended in array order; null elements are appended as null entries.
        prestamos.addAll(Arrays.asList(nuevosPrestamos));
    }

    public int getId_debCollector() {
        return id_debCollector;
    }

    public void setId_debCollector(int id_debCollector) {
        this.id_debCollector = id_debCollector;
    }

    public Double getLatitud() {
        return latitud;
    }

    public void setLatitud(Double valor) {
        // A null value becomes 0.0, so after any call the field holds a number.
        this.latitud = valor == null ? 0 : valor;
    }

    public Double getLongitud() {
        return longitud;
    }

    public void setLongitud(Double valor) {
        this.longitud = valor == null ? 0 : valor;
    }

    public String getEmail() {
        // Both null and text such as "null" or "NULL" come back as "", so callers can show the
        // value without a null check.
        return email != null && !email.equalsIgnoreCase("null") ? email : "";
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getOrden() {
        return orden;
    }

    public void setOrden(int orden) {
        this.orden = orden;
    }

    public String getTlfHome() {
        return tlf_casa != null && !tlf_casa.equalsIgnoreCase("null") ? tlf_casa : "";
    }

    public void setTlfHome(String tlf_casa) {
        this.tlf_casa = tlf_casa;
    }

    public String getRefName() {
        return ref_name != null && !ref_name.equalsIgnoreCase("null") ? ref_name : "";
    }

    public void setRefName(String ref_name) {
        this.ref_name = ref_name;
    }

    public String getRefAddress() {
        return ref_address != null && !ref_address.equalsIgnoreCase("null") ? ref_address : "";
    }

    public void setRefAddress(String ref_address) {
        this.ref_address = ref_address;
    }

    public String getRefTlf() {
        return ref_tlf != null && !ref_tlf.equalsIgnoreCase("null") ? ref_tlf : "";
    }

    public void setRefTlf(String ref_tlf) {
        this.ref_tlf = ref_tlf;
    }

    public String getNumero() {
        return numero != null && !numero.equalsIgnoreCase("null") ? numero : "";
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    @Override
    public String toString() {
        // Only the id, name, identification, collector id, created, updated and remote id are
        // printed; contact, location, reference and loan data are left out.
        return "Customers{" +
                "id_customer=" + id_customer +
                ", name='" + name + '\'' +
                ", identification='" + identification + '\'' +
                ", id_debCollector=" + id_debCollector +
                ", created=" + created +
                ", updated=" + updated +
                ", id_remote=" + id_remote +

                '}';
    }
}
