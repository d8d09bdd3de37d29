/*
 * Groups a collector record with arrays of customers and movements into one bean, with public
 * fields plus getter and setter pairs, so a JSON mapper can fill or write the whole set at once.
 */
package com.braralor.myloans.web.JsonEntities;

import com.braralor.myloans.db.entities.Movimiento;

public class JsonDataRoute {
    public JsonDebCollector debtcollector;
    /**
     * The arrays start null, and each setter stores the caller's array itself rather than a copy.
     */
    public JsonCustomer [] clientes;
    public Movimiento [] movimientos;

    public JsonDataRoute() {
    }

    public JsonDebCollector getDebtcollector() {
        return debtcollector;
    }

    public void setDebtcollector(JsonDebCollector debtcollector) {
        this.debtcollector = debtcollector;
    }

    public JsonCustomer[] getClientes() {
        return clientes;
    }

    public void setClientes(JsonCustomer[] clientes) {
        this.clientes = clientes;
    }

    public Movimiento[] getMovimientos() {
        return movimientos;
    }

    public void setMovimientos(Movimiento[] movimientos) {
        this.movimientos = movimientos;
    }
}
