/*
 * Shows the user's plan usage: active customers and loans against the limit in the stored account
 * status, as counts and progress bars, plus readable status and plan names and, for paid plans,
 * the expiry date. Subscription (paid plan with status 0) and expiry (paid plan past its expiry
 * date) decide which texts, rows and button label appear. The button opens the Premium screen;
 * back returns to the caller or, when launched with backIsMain, restarts Home in a cleared task.
 */
package com.braralor.myloans.guis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.Premium;
import com.braralor.myloans.R;
import com.braralor.myloans.db.helpers.CustomersHelper;
import com.braralor.myloans.db.helpers.LoanHelper;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;

import java.util.Date;

public class CurrentPlan extends AppCompatActivity {

    TextView txtTypeSuscription, txtStatusAccount, txtCountCustomers, txtCountLoans, txtStatusVencimiento;
    ProgressBar progressBarClientes, progressBarPrestamos;
    Button btnInfoPayoPro;

    private CustomersHelper customersHelper;
    private LoanHelper loanHelper;
    LinearLayout fechaVencimiento;

    /**
     * Read from the launch intent at the end of onCreate; decides what onBackPressed does.
     */
    boolean backIsMain = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_plan);

        txtTypeSuscription = findViewById(R.id.txtTypeSuscription);
        txtStatusAccount = findViewById(R.id.txtStatusAccount);
        txtCountCustomers = findViewById(R.id.txtCountCustomers);
        txtCountLoans = findViewById(R.id.txtCountLoans);
        txtStatusVencimiento = findViewById(R.id.txtStatusVencimiento);
        progressBarClientes = findViewById(R.id.progressBarClientes);
        progressBarPrestamos = findViewById(R.id.progressBarPrestamos);
        btnInfoPayoPro = findViewById(R.id.btnSuscribirsePayoPro);
        fechaVencimiento = findViewById(R.id.fechaVencimiento);
        // Helpers
        loanHelper = new LoanHelper(this);
        customersHelper = new CustomersHelper(this);

        int mCountLoan = loanHelper.getCountRecordsAcitve();
        int mCountCustomer = customersHelper.getCountRecordsActive();

        // Must run before the getInstance calls below, which read the stored account status.
        PreferencesManager.initializeInstance(this);
        int mLimite = PreferencesManager.getInstance().getDebcollector().getStatus_account().getLimite();
        // Integer percentages truncate: 7 customers against a limit of 20 give 700 / 20 = 35, and
        // 2 of 3 give 66. Customers and loans share one limit.
        int mPCustomer = (mCountCustomer * 100) / mLimite;
        int mPLoan = (mCountLoan * 100) / mLimite;

        txtStatusAccount.setText(getStatusAccount(PreferencesManager.getInstance().getDebcollector().getStatus_account().getStatus()));
        txtTypeSuscription.setText(getSuscriptionType(PreferencesManager.getInstance().getDebcollector().getStatus_account().getPlan()));


        boolean mIsSuscripcion, mIsVencido;
        // Subscribed means a paid plan, any code but 0, whose status is 0.
        mIsSuscripcion = PreferencesManager.getInstance().getDebcollector().getStatus_account().getPlan() != 0 && PreferencesManager.getInstance().getDebcollector().getStatus_account().getStatus() == 0;

        // Expired means a paid plan whose expiry date is before now.
        mIsVencido = PreferencesManager.getInstance().getDebcollector().getStatus_account().getPlan() != 0 && PreferencesManager.getInstance().getDebcollector().getStatus_account().getVencimiento().before(new Date());

        // Subscribers see the infinity sign instead of the number, e.g. "7/∞", while the
        // percentages above still use the numeric limit.
        String mTextLimit = !mIsSuscripcion ? String.valueOf(mLimite) : "\u221e";
        txtCountCustomers.setText(mCountCustomer + "/" + mTextLimit);
        txtCountLoans.setText(mCountLoan + "/" + mTextLimit);

        // ProgressBar clamps values beyond its maximum, so usage above the limit shows a full bar.
        progressBarClientes.setProgress(mPCustomer);
        progressBarPrestamos.setProgress(mPLoan);

        btnInfoPayoPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CurrentPlan.this, Premium.class);
                startActivity(intent);
            }
        });

        // Hidden for a free plan that is not expired; otherwise shows the expiry as day/short
        // month/year, and is hidden instead if reading or formatting that date throws.
        if(!mIsSuscripcion && !mIsVencido){
            txtStatusVencimiento.setVisibility(View.GONE);
        }else {
            try {
                txtStatusVencimiento.setText(Functions.GetDate(PreferencesManager.getInstance().getDebcollector().getStatus_account().getVencimiento(), "dd/MMM/yyyy"));
            }catch (Exception ex){
                txtStatusVencimiento.setVisibility(View.GONE);
            }

        }

        // Subscribed users see the expiry row but no button; everyone else sees the button and no
        // expiry row.
        btnInfoPayoPro.setVisibility(mIsSuscripcion ? View.GONE : View.VISIBLE);
        fechaVencimiento.setVisibility(!mIsSuscripcion ? View.GONE : View.VISIBLE);
        // Because a subscribed user's button is hidden, the re-subscribe label only shows for an
        // expired plan whose status is not 0.
        String mTextMDM = mIsSuscripcion || mIsVencido ? getString(R.string.str_resuscribir) : getString(R.string.suscribete_a_payo_pro) ;
        btnInfoPayoPro.setText(mTextMDM);


        backIsMain = getIntent().getBooleanExtra("backIsMain", false);

    }

    @Override
    public void onBackPressed() {
        // NEW_TASK with CLEAR_TASK drops every activity in the task, so back from Home leaves the
        // app instead of returning here.
        if (backIsMain){
            Intent intent = new Intent(this, Home.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {

            finish();
        }

    }

    // Funciones

    private String getStatusAccount(int pStatus) {
        // Maps the account status code to a label; codes 2 and 3 share one label and any other
        // code falls back to "Activa".
        String mResult = "Activa";
        switch (pStatus) {
            case 0:
                mResult = "Activa";
                break;
            case 1:
                mResult = "Activa (Limitada)";
                break;
            case 2:
            case 3:
                mResult = "Activa (Temporalmente)";
                break;
        }
        return mResult;
    }

    /**
     * Maps plan codes 0 to 4 to a period name; any other code stays "Gratis", the same as code 0.
     */
    private String getSuscriptionType(int pStatus) {
        String mResult = "Gratis";
        switch (pStatus) {
            case 0:
                mResult = "Gratis";
                break;
            case 1:
                mResult = "Mensual";
                break;
            case 2:
                mResult = "Trimestral";
                break;
            case 3:
                mResult = "Semestral";
                break;
            case 4:
                mResult = "Anual";
                break;
        }
        return mResult;
    }
}
