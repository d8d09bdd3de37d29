/*
 * Reads and writes rows of the Customers table through KoalaDataBase, building SQL text with
 * String.format and doubling quotes in string values through escape. Select maps each cursor row
 * by column position to a Customers object. Removal only sets status to 0, so active-only reads
 * filter on status = 1. last_update works as a pending-sync flag: local edits set it to 1, a sync
 * update sets it to 0, and selectAllCustomersWithLoansAndPaymentsToSycn gathers flagged rows with
 * their loans, payments and pagos from the other helpers.
 */
package com.braralor.myloans.db.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.braralor.myloans.db.KoalaDataBase;
import com.braralor.myloans.db.entities.Customers;
import com.braralor.myloans.db.entities.Loan;
import com.braralor.myloans.db.entities.Pagos;
import com.braralor.myloans.db.entities.Payments;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CustomersHelper {
	KoalaDataBase kdb;
	Context context;

	/**
	 * Column order here fixes the cursor indexes 0 to 19 read in Select; adding or moving a column
	 * means changing both.
	 */
	private String schemaCustomers = "SELECT id_customer, name, identification, img_path, tlf, address, created, last_update, id_remote, id_debtcollector, status, idx_order, email, latitud, longitud, tlf_home, ref_name, ref_address, ref_tlf, numero " +
			" FROM Customers ";

	public CustomersHelper(Context context) {
		kdb = new KoalaDataBase(context);
		this.context = context;
	}

	// Doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escape(String value) {
		// A null passes through, and %s then writes it as the text null inside the quotes.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * The array is sized from the cursor count, so no match gives an empty array rather than null.
	 * The cursor is closed before returning.
	 */
	private Customers[] Select(String str_query){
		SQLiteDatabase db = kdb.getReadableDatabase();
		Cursor cur=db.rawQuery(str_query, null);
		Customers[] customers = new Customers[cur.getCount()];
		int contador = 0;
		if (cur.moveToFirst()) {
			do { 
				customers[contador] = new Customers(cur.getInt(0), cur.getString(1));
				customers[contador].setIdentification(cur.getString(2));
				customers[contador].setImg_path(cur.getString(3));
				customers[contador].setTlf(cur.getString(4));
				customers[contador].setAddress(cur.getString(5));
		        // An unparseable created value becomes the current time through GetDate(String).
		        customers[contador].setCreated(GetDate(cur.getString(6)));
		        customers[contador].setLastUpdated(cur.getInt(7));
		        customers[contador].setIdRemote(cur.getInt(8));
		        customers[contador].setRouteID(cur.getInt(9));
		        customers[contador].setStatus(cur.getInt(10));
		        customers[contador].setOrden(cur.getInt(11));

				customers[contador].setEmail(cur.getString(12));
				customers[contador].setLatitud(cur.getDouble(13));
				customers[contador].setLongitud(cur.getDouble(14));
		        customers[contador].setTlfHome(cur.getString(15));
				customers[contador].setRefName(cur.getString(16));
				customers[contador].setRefAddress(cur.getString(17));
				customers[contador].setRefTlf(cur.getString(18));
				customers[contador].setNumero(cur.getString(19));

		        contador++;
				}while(cur.moveToNext());
		}
		cur.close();
		return customers;
	}
	
	public Customers[] SelectAll(){
		// Soft-deleted customers (status 0) are excluded.
		String sql = schemaCustomers + " WHERE status = 1" ;
		return Select(sql);
	}
	
	/**
	 * Returns the first match, or null when the id is missing or the customer is soft-deleted.
	 */
	public Customers SelectById(int idCustomer){
		String sql =  String.format(schemaCustomers +
				" WHERE  status = 1 and id_customer = %d",idCustomer);
		Customers[] customers = Select(sql);
		Customers customer = null;
		if(customers.length > 0){
			customer = customers[0];
		}

		return customer;
	}
	
	public Customers[] SelectByName(String name){
		
		String sql = schemaCustomers +
				" WHERE  status = 1 and (name like '%s' or numero like '%s')";
				// Wraps the escaped text in % on both sides for a contains match on name or
				// numero; "an" becomes '%an%'.
				sql = String.format(sql, '%' + escape(name) + '%', '%' + escape(name) + '%');
		return Select(sql);		
	}
	
	public int Insert(Customers customers){
		// VALUES are matched to the table's columns by position, not by name, so the argument
		// order must follow the Customers table definition; the leading NULL fills the id column.
		String sql = String.format("INSERT INTO Customers VALUES (NULL, " +
		"'%s', '%s', '%s', '%s', '%s', '%s', '%s', %d, '%s', " +
				"'%d', '%d', '%s', '%s', '%s', '%s', '%s', '%s', '%s', NULL, '%s')",
				escape(customers.getName()), escape(customers.getIdentification()),
				customers.getRouteID(), escape(customers.getImg_path()), escape(customers.getTlf()), escape(customers.getAddress()),
				GetDate(customers.getCreated()),customers.getLastUpdated(),
				customers.getIdRemote(), customers.getStatus(), customers.getOrden(),
				escape(customers.getEmail()), customers.getLatitud(), customers.getLongitud(),
				escape(customers.getTlfHome()), escape(customers.getRefName()), escape(customers.getRefAddress()),
				escape(customers.getRefTlf()), escape(customers.getNumero()));

		// The new row's id comes from GetLastId right after the insert.
		kdb.ExecuteNonQuery(sql);
		return kdb.GetLastId("Customers");
	}

	/**
	 * Writes the editable fields and always sets last_update to 1, queuing the row for sync;
	 * status, created and id_remote are left unchanged.
	 */
	public void UpdateById(Customers customers){
		String sql = String.format("UPDATE Customers SET name = '%s', identification = '%s', " +
				"img_path = '%s', tlf = '%s', address = '%s', last_update = %d, idx_order = %d, email = '%s', " +
				"latitud = '%s', longitud = '%s', tlf_home = '%s', ref_name = '%s', ref_address = '%s', " +
				"ref_tlf = '%s', numero = '%s'  WHERE id_customer = %d", escape(customers.getName()), escape(customers.getIdentification()),
				escape(customers.getImg_path()), escape(customers.getTlf()), escape(customers.getAddress()), 1, customers.getOrden(),
				escape(customers.getEmail()), customers.getLatitud(), customers.getLongitud(), escape(customers.getTlfHome()),
				escape(customers.getRefName()), escape(customers.getRefAddress()), escape(customers.getRefTlf()),
				escape(customers.getNumero()), customers.getId_customer());
		kdb.ExecuteNonQuery(sql);
		
	}

	/**
	 * Called after a successful sync: stores the server id and clears the flag so the row is not
	 * gathered again.
	 */
	public void UpdateByIdFromSync(Customers customers){
		String sql = String.format("UPDATE Customers SET id_remote = %d, " +
				" last_update = 0   WHERE id_customer = %d", customers.getIdRemote(), customers.getId_customer());
		kdb.ExecuteNonQuery(sql);

	}

	/**
	 * A soft delete: status 0 hides the row from the active-only reads, while last_update 1 still
	 * queues it so the removal reaches the server.
	 */
	public void deleteCustomers(Customers customers){
		String sql = String.format("UPDATE Customers SET status = 0, " +
						" last_update = 1 WHERE id_customer = %d", customers.getId_customer());

		kdb.ExecuteNonQuery(sql);
	}

	/**
	 * No status filter here, so deleted customers are sent too. Each flagged customer gets its
	 * flagged loans, and every loan gets its unsynced payments and pagos, one query per loan and
	 * helper. Customers with no such loans are still included.
	 */
	public ArrayList<Customers> selectAllCustomersWithLoansAndPaymentsToSycn(){
		LoanHelper lh = new LoanHelper(context);
		PaymentHelper ph = new PaymentHelper(context);
		PagosHelper pagoshelper = new PagosHelper(context);
		String sql = schemaCustomers + " WHERE last_update != 0" ;

		ArrayList<Customers> list = new ArrayList<Customers>();
		ArrayList<Loan> listLoans =  new ArrayList<Loan>();

		Customers[] customers = Select(sql);
		for(Customers customer : customers){

			listLoans = lh.SelectAllByCustomerIdLastUpdate(customer.getId_customer());
			for(Loan loan : listLoans){
				Payments[] payments = ph.selectByIdLoanToSync(loan.getId_loan());
				Pagos[] pagos = pagoshelper.selectByIdLoanToSync(loan.getId_loan());
				loan.addPayments(payments);
				loan.addPagos(pagos);
				customer.addPrestamo(loan);
			}
			list.add(customer);
		}

		return list;

	}


	public void updateLastSycn(int id_customer){

		String sql = String.format("UPDATE Customers SET last_update = 1 WHERE id_customer = %d", id_customer);

		kdb.ExecuteNonQuery(sql);

	}

	public void updateOrder(int id_customer, int idx_order){

		String sql = String.format("UPDATE Customers SET last_update = 1, idx_order = %d WHERE id_customer = %d", idx_order, id_customer);

		kdb.ExecuteNonQuery(sql);

	}

    @SuppressLint("SimpleDateFormat")
    String GetDate(Date date) {
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    @SuppressLint("SimpleDateFormat")
    Date GetDate(String str_date) {
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;

        try {
            date = sdf.parse(str_date);
        } catch (ParseException e) {
            date = new Date();
        }

        return date;
    }

	/**
	 * Counts every row, including soft-deleted ones; count(*) returns one row, so the loop runs
	 * once.
	 */
	public int getCountRecords(){
		SQLiteDatabase db = kdb.getReadableDatabase();
		String query = "SELECT count(*) FROM Customers";
		Cursor cur=db.rawQuery(query, null);

		int nums = 0;
		if (cur.moveToFirst()) {
			do {
				nums = cur.getInt(0);
			}while(cur.moveToNext());
		}

		cur.close();
		return nums;

	}

	/**
	 * Counts only active customers, matching the filter used by SelectAll.
	 */
	public int getCountRecordsActive(){
		SQLiteDatabase db = kdb.getReadableDatabase();
		String query = "SELECT count(*) FROM Customers WHERE status = 1";
		Cursor cur=db.rawQuery(query, null);

		int nums = 0;
		if (cur.moveToFirst()) {
			do {
				nums = cur.getInt(0);
			}while(cur.moveToNext());
		}

		cur.close();
		return nums;

	}

}
