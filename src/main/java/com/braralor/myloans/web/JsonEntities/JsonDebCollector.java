/*
 * Carries one collector account as a mutable bean: identity and login strings, timestamps kept as
 * plain strings, a set of int flags with fixed defaults, and a nested status object. Values arrive
 * through the no-arg constructor plus setters, through the six-argument constructor, or through
 * chained with* calls, and are read back through getters. getStatus_account creates an empty
 * status when none is stored, so that getter never returns null.
 */
package com.braralor.myloans.web.JsonEntities;

public class JsonDebCollector {

    private int id;
    private String name;
    private String username;
    private String password;
    private String remember_token;
    private String created;
    private String modified;

    /**
     * pe_prestamo, pe_cliente, pe_pago and pe_caja default to 0, while the three pe_ fields below
     * start at 1. Any object built here, through either constructor, carries those values until a
     * setter changes them.
     */
    private int pe_prestamo;
    private int pe_cliente;
    private int pe_pago;
    private int pe_caja;
    private int pe_movimientos = 1;
    private int pe_ver_saldos = 1;
    private int pe_cliente_editar = 1;

    /**
     * Starts at 0 and is only changed through setRe_log_horario.
     */
    private int re_log_horario = 0;

    private JsonStatus status_account;

    public JsonDebCollector(){

    }

    /**
     * Sets just the six given fields. remember_token stays null, status_account stays null until
     * its first read, and the pe_ and re_ fields keep their initial values.
     */
    public JsonDebCollector(int id, String name, String username, String password, String created, String modified) {
        this.id = id;
        this.name = name;
        this.username = username;
        this.password = password;
        this.created = created;
        this.modified = modified;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    /**
     * Each with* method assigns one field and returns this same object, so calls chain, e.g. new
     * JsonDebCollector().withId(3).withName(n). remember_token and the int flags have no with*
     * form.
     */
    public JsonDebCollector withId(int id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    public JsonDebCollector withName(String name) {
        this.name = name;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
    public JsonDebCollector withUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
    public JsonDebCollector withPassword(String password) {
        this.password = password;
        return this;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }
    public JsonDebCollector withCreated(String createdAt) {
        this.created = createdAt;
        return this;
    }

    public String getRemember_token() {
        return remember_token;
    }

    public void setRemember_token(String remember_token) {
        this.remember_token = remember_token;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public JsonDebCollector withModified(String modified) {
        this.modified = modified;
        return this;
    }

    public int getPe_prestamo() {
        return pe_prestamo;
    }

    public void setPe_prestamo(int pe_prestamo) {
        this.pe_prestamo = pe_prestamo;
    }

    public int getPe_cliente() {
        return pe_cliente;
    }

    public void setPe_cliente(int pe_cliente) {
        this.pe_cliente = pe_cliente;
    }

    public int getPe_pago() {
        return pe_pago;
    }

    public void setPe_pago(int pe_pago) {
        this.pe_pago = pe_pago;
    }

    public int getPe_caja() {
        return pe_caja;
    }

    public void setPe_caja(int pe_caja) {
        this.pe_caja = pe_caja;
    }

    public int getPe_movimientos() {
        return pe_movimientos;
    }

    public void setPe_movimientos(int pe_movimientos) {
        this.pe_movimientos = pe_movimientos;
    }

    public int getPe_ver_saldos() {
        return pe_ver_saldos;
    }

    public void setPe_ver_saldos(int pe_ver_saldos) {
        this.pe_ver_saldos = pe_ver_saldos;
    }

    public int getPe_cliente_editar() {
        return pe_cliente_editar;
    }

    public void setPe_cliente_editar(int pe_cliente_editar) {
        this.pe_cliente_editar = pe_cliente_editar;
    }

    /**
     * Creates and stores a default JsonStatus when none is set, so repeated calls return the same
     * instance. A null passed to setStatus_account is replaced with a fresh status on the next
     * read.
     */
    public JsonStatus getStatus_account() {
        if(status_account == null){
            status_account = new JsonStatus();
        }
        return status_account;
    }

    public void setStatus_account(JsonStatus status_account) {
        this.status_account = status_account;
    }

    public int getRe_log_horario() {
        return re_log_horario;
    }

    public void setRe_log_horario(int re_log_horario) {
        this.re_log_horario = re_log_horario;
    }
}
