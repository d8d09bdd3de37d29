/*
 * Reads and writes loan rows in the local SQLite database through raw SQL strings, and computes
 * portfolio and daily totals from the Loan, Payments and Movimientos tables. Each Loan list query
 * starts from the shared column list and goes through one cursor-mapping method, which also loads
 * each loan's customer. The list methods then attach payment rows from the payment helper. Local
 * edits set last_update to 1 to flag a row for sync, and the sync acknowledgement sets it back to
 * 0 along with the remote id. Status -2 marks a deleted loan and -1 a cancelled one.
 */
package com.braralor.myloans.db.helpers;

import android.content.Context;
import android.database.Cursor;

import com.braralor.myloans.db.KoalaDataBase;
import com.braralor.myloans.db.QueryBuilder;
import com.braralor.myloans.db.QueryFilter;
import com.braralor.myloans.db.entities.Loan;
import com.braralor.myloans.db.entities.Pagos;
import com.braralor.myloans.db.entities.Payments;
import com.braralor.myloans.utils.Functions;

import java.util.ArrayList;
import java.util.Date;

/**
 * Each instance builds its own database handle and its own payment, pagos and customer helpers
 * from the context passed to the constructor.
 */
public class LoanHelper extends AppHelper {
    KoalaDataBase kdb;
    Context context;
    PaymentHelper paymentHelper;

    PagosHelper pagosHelper;

    CustomersHelper customersHelper;
    /**
     * The column order here must match the cursor indexes read in Select, so a new column has to
     * be added in both places. The trailing space lets callers append FROM with or without a
     * leading space.
     */
    String sqlSchema = "SELECT id_loan, id_customer, customer_name, amount, date_sale, due_date, interested, total, balance, idx_order, id_debtcollector, last_update, status, tasa_interes, cantidad_cuotas, tipo_prestamo, id_remote, is_amortizado, tipo_amortizacion,  intereses_mora, tipo_mora, dias_gracia, mora_activa ";
    public LoanHelper(Context context) {
        this.context = context;
        this.kdb = new KoalaDataBase(context);
        this.paymentHelper = new PaymentHelper(context);
        this.pagosHelper = new PagosHelper(context);
        this.customersHelper = new CustomersHelper(context);
    }

    /**
     * Maps every row of a query built on sqlSchema into a Loan, reading columns by position. For
     * each row it also runs one customer lookup by id_customer. It returns an empty list when
     * nothing matches, and it closes the cursor before returning.
     */
    private ArrayList<Loan> Select(String query) {
        Cursor cursor = kdb.getReadableDatabase().rawQuery(query, null);

        ArrayList<Loan> prestamos = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                Loan prestamo = new Loan();
                prestamo.setId_loan(cursor.getInt(0));
                prestamo.setId_customer(cursor.getInt(1));
                prestamo.setCustomer_name(cursor.getString(2));
                prestamo.setCustomers(this.customersHelper.SelectById(prestamo.getId_customer()));
                prestamo.setAmount(cursor.getFloat(3));
                prestamo.setDate_sale(GetDate(cursor.getString(4)));
                prestamo.setDue_date(GetDate(cursor.getString(5)));
                prestamo.setInterested(cursor.getFloat(6));
                prestamo.setTotal(cursor.getFloat(7));
                prestamo.setBalance(cursor.getFloat(8));
                prestamo.setOrder(cursor.getInt(9));
                prestamo.setId_debcollector(cursor.getInt(10));
                prestamo.setLast_update(cursor.getInt(11));
                // Both last_update and last_sync are filled from the same column 11, so the two
                // fields always start equal after a read.
                prestamo.setLast_sync(cursor.getInt(11));
                prestamo.setStatus_prestamo(cursor.getInt(12));
                prestamo.setTasa_interes(cursor.getFloat(13));
                prestamo.setCantidad_cuotas(cursor.getInt(14));
                prestamo.setTipo_prestamo(cursor.getInt(15));
                prestamo.setIdRemote(cursor.getInt(16));
                prestamo.setAmortizado(cursor.getInt(17));
                prestamo.setTipo_amortizacion(cursor.getInt(18));
                prestamo.setInteres_mora(cursor.getFloat(19));
                prestamo.setTipo_mora(cursor.getInt(20));
                prestamo.setDias_gracia(cursor.getInt(21));
                prestamo.setMora_activa(cursor.getInt(22));

                prestamos.add(prestamo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return prestamos;
    }

    public ArrayList<Loan> SelectAll() {
        // Unlike the selectAllWithPayments lists, this keeps deleted rows (status -2) and attaches
        // no payments.
        String query = sqlSchema + "  FROM Loan order by idx_order asc";
        return Select(query);
    }

    public ArrayList<Loan> SelectAllByCustomerId(int id) {
        String query = sqlSchema + "  FROM Loan " +
                " WHERE id_customer = %d  order by idx_order asc";

        return Select(String.format(query, id));
    }

    /**
     * last_update != 0 keeps only rows still flagged by a local change, limited to one customer.
     */
    public ArrayList<Loan> SelectAllByCustomerIdLastUpdate(int id) {
        String query = sqlSchema + "  FROM Loan " +
                " WHERE last_update != 0 and id_customer = %d  order by idx_order asc";

        return Select(String.format(query, id));
    }

    public ArrayList<Loan> SelectAllByOrder(int order) {
        // Returns every loan whose position is at or after the given one. For example, order 5
        // yields the loans at idx_order 5, 6, 7 and so on, in that order.
        String query = sqlSchema + "  FROM Loan WHERE idx_order >= %d order by idx_order asc";

        return Select(String.format(query, order));
    }

    /**
     * Returns the first matching row, or null when no loan has that id. Payments are not attached.
     */
    public Loan SelectById(int id) {
        String query = sqlSchema + "  FROM Loan WHERE id_loan = %d";

        ArrayList<Loan> prestamos = Select(String.format(query, id));

        if (prestamos.size() > 0) {
            return prestamos.get(0);
        } else {
            return null;
        }
    }

    /**
     * Leaves out deleted loans (status -2) but keeps cancelled ones, with no ordering clause. Each
     * loan then gets its payments, and its customer is looked up again, which means two queries
     * per loan on top of the one in Select.
     */
    public ArrayList<Loan> selectAllWithPayments() {
        ArrayList<Loan> prestamos = Select(sqlSchema + "  FROM Loan WHERE status != -2 ");

        for (Loan prestamo:
                prestamos) {
            Payments[] pagos = this.paymentHelper.selectByIdLoan(prestamo.getId_loan());
            prestamo.setCustomers(this.customersHelper.SelectById(prestamo.getId_customer()));
            prestamo.addPayments(pagos);
        }

        return prestamos;
    }

    /**
     * Collects every loan still flagged for sync, whatever its status, with only the payments that
     * the payment helper marks for sync.
     */
    public ArrayList<Loan> selectAllWithPaymentsToSycn() {

        ArrayList<Loan> prestamos = Select(sqlSchema + "  FROM Loan where last_update != 0");

        for (Loan prestamo:
                prestamos) {
            Payments[] pagos = this.paymentHelper.selectByIdLoanToSync(prestamo.getId_loan());
            prestamo.setCustomers(this.customersHelper.SelectById(prestamo.getId_customer()));
            prestamo.addPayments(pagos);
        }

        return prestamos;
    }

    public ArrayList<Loan> selectAllWithPayments(int offset, int limit) {
        // SQLite reads LIMIT a, b as offset a and count b. So offset 20 with limit 10 returns the
        // 21st to 30th non-deleted loans in idx_order order.
        ArrayList<Loan> prestamos = Select(sqlSchema + "FROM Loan WHERE status != -2 order by idx_order asc LIMIT " + offset + ", " + limit);

        for (Loan prestamo:
                prestamos) {
            Payments[] pagos = this.paymentHelper.selectByIdLoan(prestamo.getId_loan());
            prestamo.setCustomers(this.customersHelper.SelectById(prestamo.getId_customer()));
            prestamo.addPayments(pagos);
        }

        return prestamos;
    }

    /**
     * Keeps status-0 loans that have at least one payment with status_pago 0, 1 or 2 dated today.
     * The loans come back paged like the plain list, and each one carries all of its payments, not
     * just today's.
     */
    public ArrayList<Loan> selectAllWithPaymentsForCurrentDay(int offset, int limit) {

        // The day range is built as text. For a day d it runs from 'd 00:00:00' to 'd 23:59:59',
        // so it matches only dates stored in that same year-month-day time layout.
        String newQuery = new StringBuilder().append(sqlSchema)
                .append("  FROM Loan ")
                .append("WHERE status = 0 AND id_loan IN (SELECT Payments.id_loan from Payments ")
                .append("where Payments.status_pago IN (0, 1, 2) ")
                .append("and payments.date BETWEEN '")
                .append(Functions.GetDate(new Date(), "yyyy-MM-dd"))
                .append(" 00:00:00' AND '")
                .append(Functions.GetDate(new Date(), "yyyy-MM-dd"))
                .append(" 23:59:59') ")
                .append(" order by idx_order asc ")
                .append("LIMIT " + offset + ", " + limit).toString();

        ArrayList<Loan> prestamos = Select(newQuery);

        for (Loan prestamo:
                prestamos) {
            Payments[] pagos = this.paymentHelper.selectByIdLoan(prestamo.getId_loan());
            prestamo.setCustomers(this.customersHelper.SelectById(prestamo.getId_customer()));
            prestamo.addPayments(pagos);
        }

        return prestamos;
    }

    /**
     * Keeps status-0 loans that have a payment with status_pago -1, 0 or 2 dated before today's
     * midnight. That means any earlier day counts, and today's payments do not.
     */
    public ArrayList<Loan> selectAllWithPaymentsDelayeds(int offset, int limit) {

        String newQuery = new StringBuilder().append(sqlSchema)
                .append("  FROM Loan ")
                .append("WHERE status = 0 AND id_loan IN (SELECT Payments.id_loan from Payments ")
                .append("where Payments.status_pago IN (-1, 0, 2) ")
                .append("AND payments.date < '")
                .append(Functions.GetDate(new Date(), "yyyy-MM-dd"))
                .append(" 00:00:00') ")
                .append(" order by idx_order asc ")
                .append("LIMIT " + offset + ", " + limit).toString();

        ArrayList<Loan> prestamos = Select(newQuery);

        for (Loan prestamo:
                prestamos) {
            Payments[] pagos = this.paymentHelper.selectByIdLoan(prestamo.getId_loan());
            prestamo.setCustomers(this.customersHelper.SelectById(prestamo.getId_customer()));
            prestamo.addPayments(pagos);
        }

        return prestamos;
    }

    /**
     * Unlike SelectById, this attaches both the Payments rows and the Pagos rows of the loan. The
     * customer comes from Select. It returns null for an unknown id.
     */
    public Loan SelectByIdWithPayments(int id) {
        String query = sqlSchema + " FROM Loan WHERE id_loan = %d";

        ArrayList<Loan> prestamos = Select(String.format(query, id));

        if (prestamos.size() > 0) {
            Payments[] pagos = this.paymentHelper.selectByIdLoan(prestamos.get(0).getId_loan());
            Pagos[] pagosNew = this.pagosHelper.selectByIdLoan(prestamos.get(0).getId_loan());
            prestamos.get(0).addPayments(pagos);
            prestamos.get(0).addPagos(pagosNew);

            return prestamos.get(0);
        } else {
            return null;
        }
    }

    /**
     * The filter text from QueryBuilder is placed right after WHERE, so it has to form a complete
     * condition. Results are sorted by date_sale, newest first, and get their payments but no
     * second customer lookup.
     */
    public ArrayList<Loan> SelectByFilter(ArrayList<QueryFilter> filters) {
        String query = sqlSchema + " FROM Loan WHERE ";


        ArrayList<Loan> prestamos = Select(query + QueryBuilder.GetQueryFilter(filters) + " ORDER BY date_sale DESC");

        for (Loan prestamo:
                prestamos) {
            prestamo.addPayments(this.paymentHelper.selectByIdLoan(prestamo.getId_loan()));
        }

        return prestamos;
    }

    /**
     * Stores the loan with the given id_remote and last_update 0, so it is not picked up by the
     * sync queries. id_loan is NULL so SQLite assigns it. The method returns what GetLastId
     * reports after the insert.
     */
    public int Insert(Loan prestamo) {
        int id = kdb.GetLastId("Loan");
        // The new position is one past the last id. For example, a last id of 7 gives idx_order 8.
        // When GetLastId reports -1, the position starts at 1.
        int idx_order = kdb.GetLastId("Loan") == -1 ? 1 : id + 1;

        String query = "INSERT INTO Loan (id_loan, id_customer, customer_name,  date_sale, due_date,  amount, interested, total, balance, idx_order, id_debtcollector, last_update, status, tasa_interes, cantidad_cuotas, tipo_prestamo, id_remote, is_amortizado, tipo_amortizacion, intereses_mora, tipo_mora, dias_gracia, mora_activa ) " +
                "VALUES (NULL, %d,  '%s', '%s', '%s', '%s', '%s', '%s', '%s', %d, %d, %d, %d, '%s', %d, %d, %d, %d, %d, '%s', %d, %d, %d)";

        // Quotes in the name are doubled so they stay inside the SQL literal
        String customerName = prestamo.getCustomer_name() == null ? null : prestamo.getCustomer_name().replace("'", "''");

        kdb.ExecuteNonQuery(String.format(query,
                prestamo.getId_customer(),
                customerName,
                GetDate(prestamo.getDate_sale()),
                GetDate(prestamo.getDue_date()),
                Functions.getStringFloatToDB(prestamo.getAmount()),
                Functions.getStringFloatToDB(prestamo.getInterested()),
                Functions.getStringFloatToDB(prestamo.getTotal()),
                Functions.getStringFloatToDB(prestamo.getBalance()),
                idx_order,
                prestamo.getId_debcollector(),
                0,
                prestamo.getStatus_prestamo(),
                Functions.getStringFloatToDB(prestamo.getTasa_interes()),
                prestamo.getCantidad_cuotas(),
                prestamo.getTipo_prestamo(),
                prestamo.getIdRemote(),
                prestamo.isAmortizado(),
                prestamo.getTipo_amortizacion(),
                prestamo.getInteres_mora(),
                prestamo.getTipo_mora(),
                prestamo.getDias_gracia(),
                prestamo.getMora_activa()
        ));

        return kdb.GetLastId("Loan");
    }

    /**
     * Unlike Insert, this sets last_update to 1 so the loan is queued for sync. It writes no
     * id_remote, and it stores total as the starting balance. For example, amount 100 with
     * interest 20 and total 120 starts with a balance of 120.
     */
    public int InsertNewLoan(Loan prestamo) {
        int id = kdb.GetLastId("Loan");
        int idx_order = kdb.GetLastId("Loan") == -1 ? 1 : id + 1;

        String query = "INSERT INTO Loan (id_loan, id_customer, customer_name,  date_sale, due_date,  amount, interested, total, balance,  idx_order, id_debtcollector, last_update, status, tasa_interes, cantidad_cuotas, tipo_prestamo, is_amortizado, tipo_amortizacion, intereses_mora, tipo_mora, dias_gracia, mora_activa) " +
                "VALUES (NULL, %d,  '%s', '%s', '%s', '%s', '%s', '%s', '%s', %d, %d, %d, %d, '%s', %d, %d, %d, %d, '%s', %d, %d , %d)";

        // Quotes in the name are doubled so they stay inside the SQL literal
        String customerName = prestamo.getCustomer_name() == null ? null : prestamo.getCustomer_name().replace("'", "''");

        kdb.ExecuteNonQuery(String.format(query,
                prestamo.getId_customer(),
                customerName,
                GetDate(prestamo.getDate_sale()),
                GetDate(prestamo.getDue_date()),
                Functions.getStringFloatToDB(prestamo.getAmount()),
                Functions.getStringFloatToDB(prestamo.getInterested()),
                Functions.getStringFloatToDB(prestamo.getTotal()),
                Functions.getStringFloatToDB(prestamo.getTotal()),
                idx_order,
                prestamo.getId_debcollector(),
                1,
                prestamo.getStatus_prestamo(),
                Functions.getStringFloatToDB(prestamo.getTasa_interes()),
                prestamo.getCantidad_cuotas(),
                prestamo.getTipo_prestamo(),
                prestamo.isAmortizado(),
                prestamo.getTipo_amortizacion(),
                prestamo.getInteres_mora(),
                prestamo.getTipo_mora(),
                prestamo.getDias_gracia(),
                prestamo.getMora_activa()
        ));

        // Flags the customer as changed too, so the sync that follows also covers the customer.
        customersHelper.updateLastSycn(prestamo.getId_customer());

        return kdb.GetLastId("Loan");
    }

    /**
     * Writes the loan's new position and marks it for sync. It then passes the same order value to
     * the customer helper, so the customer's order follows the loan's.
     */
    public void updatePosition(Loan prestamo) {
        String query = "UPDATE Loan SET idx_order = %d, last_update = %d WHERE id_loan = %d";

        kdb.ExecuteNonQuery(String.format(query, prestamo.getOrder(), 1, prestamo.getId_loan()));

        customersHelper.updateOrder(prestamo.getId_customer(), prestamo.getOrder());
    }

    /**
     * Acts as the sync acknowledgement: it stores the server-side id and clears the last_update
     * flag, so the sync query stops returning this row.
     */
    public void updateByIdFromSync(Loan prestamo) {
        String query = "UPDATE Loan SET id_remote = %d, last_update = %d " +
                " WHERE id_loan = %d";

        kdb.ExecuteNonQuery(String.format(query, prestamo.getIdRemote(), 0, prestamo.getId_loan()));
    }

    /**
     * Cancelling only changes status to -1. The row stays visible in the selectAllWithPayments
     * lists and drops out of the status-0 queries and totals.
     */
    public void cancelLoan(Loan prestamo) {
        String query = "UPDATE Loan SET status = -1, last_update = 1 WHERE id_loan = %d";

        kdb.ExecuteNonQuery(String.format(query, prestamo.getId_loan()));
        customersHelper.updateLastSycn(prestamo.getId_customer());
    }

    /**
     * This is a soft delete. The row stays in the table with status -2, is still counted by
     * getCountRecords, and is still returned by SelectAll and SelectById.
     */
    public void deleteLoan(Loan prestamo) {
        String query = "UPDATE Loan SET status = -2, last_update = 1 WHERE id_loan = %d";

        kdb.ExecuteNonQuery(String.format(query, prestamo.getId_loan()));
        customersHelper.updateLastSycn(prestamo.getId_customer());
    }

    /**
     * Any status change also flags the row for sync.
     */
    public void updateStatus(int id, int status) {
        String query = "UPDATE Loan SET status = %d, last_update = 1 WHERE id_loan = %d";

        kdb.ExecuteNonQuery(String.format(query, status, id));
    }

    /**
     * Balances under 0.01 count as paid off, so float remainders do not keep a loan open. For
     * example, 0.004 marks the loan STATUS_PAGADO, while 0.01 leaves the status as it was.
     */
    public void updateLastSycn(int id, float balance) {
        String query = "UPDATE Loan SET last_update = %d, balance = '%s' WHERE id_loan = %d";

        kdb.ExecuteNonQuery(String.format(query, 1, Functions.getStringFloatToDB(balance), id));

        if (balance < 0.01) {
            updateStatus(id, Loan.STATUS_PAGADO);
        }
    }

    /**
     * Unlike the two-argument version, this also flags the customer for sync. It also sets
     * STATUS_VIGENTE whenever the balance is 0.01 or more, so a balance that grows back reopens a
     * paid loan.
     */
    public void updateLastSycn(int id, float balance, int id_customer) {
        String query = "UPDATE Loan SET last_update = %d, balance = '%s' WHERE id_loan = %d";

        kdb.ExecuteNonQuery(String.format(query, 1, Functions.getStringFloatToDB(balance), id));

        customersHelper.updateLastSycn(id_customer);

        if (balance < 0.01) {
            updateStatus(id, Loan.STATUS_PAGADO);
        } else {
            updateStatus(id, Loan.STATUS_VIGENTE);
        }
    }

    /**
     * Sums the outstanding balance of status-0 loans. An aggregate with no GROUP BY yields one
     * row, so the do-while loop here and in the other totals runs once.
     */
    public double getTotalPorCobrar() {
        double totalPorCobrar = 0;

        String query = "SELECT SUM(balance) from Loan WHERE status = 0";

        Cursor cursor = kdb.getReadableDatabase().rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                totalPorCobrar = cursor.getDouble(0);
            } while(cursor.moveToNext());
        }

        cursor.close();

        return totalPorCobrar;
    }

    /**
     * Counts both status 0 and status 1 loans in the lent amount, leaving out cancelled (-1) and
     * deleted (-2) rows.
     */
    public double getTotalPrestado() {
        double totalPrestado = 0;

        String query = "SELECT SUM(amount) from Loan WHERE status IN (0, 1)";

        Cursor cursor = kdb.getReadableDatabase().rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                totalPrestado = cursor.getDouble(0);
            } while(cursor.moveToNext());
        }

        cursor.close();

        return totalPrestado;
    }

    /**
     * Uses the same status set as getTotalPrestado, so the two totals describe the same group of
     * loans.
     */
    public double getTotalIntereses() {
        double totalInteres = 0;

        String query = "SELECT SUM(interested) from Loan WHERE status IN (0, 1)";

        Cursor cursor = kdb.getReadableDatabase().rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                totalInteres = cursor.getDouble(0);
            } while(cursor.moveToNext());
        }

        cursor.close();

        return totalInteres;
    }

    /**
     * Adds up what is still owed on payments due today: the amount minus what has already been
     * paid, for status_pago 0 or 2 on status-0 loans. For example, a payment of 100 with an abono
     * of 30 adds 70.
     */
    public double getTotalPorCobrarHoy() {
        double totalPorCobrarHoy = 0;

        String query = "SELECT SUM(p.amount - p.abono) from Payments p, Loan l " +
                "WHERE p.status_pago IN (0, 2) " +
                "AND p.date BETWEEN '"
                + Functions.GetDate(new Date(), "yyyy-MM-dd")
                + " 00:00:00' AND '"
                + Functions.GetDate(new Date(), "yyyy-MM-dd")
                + " 23:59:59' " +
                "AND l.status = 0 " +
                "AND p.id_loan = l.id_loan";

        Cursor cursor = kdb.getReadableDatabase().rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                totalPorCobrarHoy = cursor.getDouble(0);
            } while(cursor.moveToNext());
        }

        cursor.close();

        return totalPorCobrarHoy;
    }

    /**
     * Nets today's cash movements. For example, 500 in entries minus 50 in reversals gives 450.
     */
    public double getTotalCobradoHoy() {
        return (getTotalCobradoHoyV2() - getTotalCobrosCanceladosHoyV2());
    }

    /**
     * Sums the entrada column of today's Movimientos rows with status 1 and destino 'P'. It uses
     * the same text-based day range as the loan queries.
     */
    public double getTotalCobradoHoyV2() {
        double totalCobradoHoy = 0;

        String query = "SELECT SUM(m.entrada) from Movimientos m WHERE m.status = 1 " +
                "AND m.destino = 'P'" +
                "AND m.fecha BETWEEN '"
                + Functions.GetDate(new Date(), "yyyy-MM-dd")
                + " 00:00:00' AND '"
                + Functions.GetDate(new Date(), "yyyy-MM-dd")
                + " 23:59:59'";

        Cursor cursor = kdb.getReadableDatabase().rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                totalCobradoHoy = cursor.getDouble(0);
            } while(cursor.moveToNext());
        }

        cursor.close();

        return totalCobradoHoy;
    }

    /**
     * Uses the same filter as getTotalCobradoHoyV2 but sums salida, so the two results can be
     * subtracted directly.
     */
    public double getTotalCobrosCanceladosHoyV2() {
        double totalCanceladoHoy = 0;

        String query = "SELECT SUM(m.salida) from Movimientos m WHERE m.status = 1 " +
                "AND m.destino = 'P'" +
                "AND m.fecha BETWEEN '"
                + Functions.GetDate(new Date(), "yyyy-MM-dd")
                + " 00:00:00' AND '"
                + Functions.GetDate(new Date(), "yyyy-MM-dd")
                + " 23:59:59'";

        Cursor cursor = kdb.getReadableDatabase().rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                totalCanceladoHoy = cursor.getDouble(0);
            } while(cursor.moveToNext());
        }

        cursor.close();

        return totalCanceladoHoy;
    }

    /**
     * Loans dated today count only while their status is 0, so a loan made today and already
     * cancelled or paid is left out.
     */
    public double getTotalPrestadoHoy() {
        double totalPrestadoHoy = 0;

        String query = "SELECT SUM(amount) from Loan WHERE " +
                " date_sale BETWEEN '"
                + Functions.GetDate(new Date(), "yyyy-MM-dd")
                + " 00:00:00' AND '"
                + Functions.GetDate(new Date(), "yyyy-MM-dd")
                + " 23:59:59' " +
                "AND status = 0";

        Cursor cursor = kdb.getReadableDatabase().rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                totalPrestadoHoy = cursor.getDouble(0);
            } while(cursor.moveToNext());
        }

        cursor.close();

        return totalPrestadoHoy;
    }

    /**
     * Uses the same day and status filter as getTotalPrestadoHoy, applied to the interested
     * column.
     */
    public double getTotalInteresesHoy() {
        double totalInteresesHoy = 0;

        String query = "SELECT SUM(interested) from Loan WHERE " +
                " date_sale BETWEEN '"
                + Functions.GetDate(new Date(), "yyyy-MM-dd")
                + " 00:00:00' AND '"
                + Functions.GetDate(new Date(), "yyyy-MM-dd")
                + " 23:59:59' " +
                "AND status = 0";

        Cursor cursor = kdb.getReadableDatabase().rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                totalInteresesHoy = cursor.getDouble(0);
            } while(cursor.moveToNext());
        }

        cursor.close();

        return totalInteresesHoy;
    }

    /**
     * Counts every row, including cancelled and deleted loans. It returns 0 if the cursor yields
     * no row.
     */
    public int getCountRecords() {
        int count = 0;

        String query = "SELECT count(*) FROM Loan";

        Cursor cursor = kdb.getReadableDatabase().rawQuery(query, null);

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();

        return count;
    }

    /**
     * Counts only status-0 rows, the same set used by getTotalPorCobrar.
     */
    public int getCountRecordsAcitve() {
        int count = 0;

        String query = "SELECT count(*) FROM Loan WHERE status = 0";

        Cursor cursor = kdb.getReadableDatabase().rawQuery(query, null);

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();

        return count;
    }
}
