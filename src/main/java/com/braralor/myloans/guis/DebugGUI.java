/*
 * Shows a diagnostic dump of stored loans. onCreate builds the database helpers, loads every loan
 * with its payments, serializes each one with Gson and puts the combined text into the log field,
 * all in one pass.
 */
package com.braralor.myloans.guis;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.R;
import com.braralor.myloans.db.entities.Loan;
import com.braralor.myloans.db.helpers.CustomersHelper;
import com.braralor.myloans.db.helpers.LoanHelper;
import com.braralor.myloans.db.helpers.PaymentHelper;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;

public class DebugGUI extends AppCompatActivity {
    Button btnClear;
    EditText txtLog;
    private SharedPreferences mPreferences;
    CustomersHelper mCustomersControllers;
    LoanHelper mLoanController;
    PaymentHelper mPaymentController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_log);
        mCustomersControllers = new CustomersHelper(this);
        mLoanController = new LoanHelper(this);
        mPaymentController = new PaymentHelper(this);

        txtLog = findViewById(R.id.txtLog);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The query runs synchronously inside onCreate, so a large loan table delays the screen
        // appearing.
        ArrayList<Loan> loans = mLoanController.selectAllWithPayments();
        Gson gson = new Gson();
        // Dump every loan, with its payments, as JSON into the log view
        JSONArray jArray = new JSONArray();
       for(Loan loan: loans){
        // gson.toJson returns a String, so each array element is stored as a string rather than a
        // nested object; the printed text is an array of quoted, backslash-escaped JSON documents,
        // one per loan.
        jArray.put(gson.toJson(loan));
        }
        txtLog.setText(jArray.toString());
    }


}
