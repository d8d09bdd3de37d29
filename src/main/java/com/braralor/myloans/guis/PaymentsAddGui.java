/*
 * Records a payment against one loan. The loan id and four balances arrive as Intent extras, and
 * the loan with its installments is loaded from the database. onCreate preselects a payment type
 * and amount, and the total shown is the amount plus the late charge. When OK is pressed,
 * submitPayments validates the amount and picks one of the pagar/abonar methods by tipoDePago to
 * mark installments paid or partial through PaymentHelper. It then updates the loan's remaining
 * debt, writes a Movimiento and a Pagos record, refreshes totals kept in PreferencesManager, and
 * returns the loan id, amount, new Pagos id and print flag to the caller.
 */
package com.braralor.myloans.guis;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.R;
import com.braralor.myloans.db.entities.Loan;
import com.braralor.myloans.db.entities.Movimiento;
import com.braralor.myloans.db.entities.Pagos;
import com.braralor.myloans.db.entities.Payments;
import com.braralor.myloans.db.helpers.LoanHelper;
import com.braralor.myloans.db.helpers.MovimientoHelper;
import com.braralor.myloans.db.helpers.PagosHelper;
import com.braralor.myloans.db.helpers.PaymentHelper;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Activity behind the payment form; it also handles clicks on the OK and Cancel buttons through
 * onClick.
 */
public class PaymentsAddGui extends AppCompatActivity implements View.OnClickListener {

    private View mProgressView;
    private View formView;
    private Button btnCancel;
    private Button btnOk;
    private EditText txtAmount;
    private TextView lblAmountSaldoVencido;
    private TextView lblAmountSaldoVigente;
    private TextView lblAmountSaldoTotal;
    private TextView lblAmountDeudaTotal;
    private TextView lblTotalAPagar;
    private TextView txtAmountMora;
    private PaymentHelper mHelper;
    private LoanHelper mLoanHelper;
    private int mIdLoan;
    private Loan mLoan;
    private MovimientoHelper movimientoHelper;
    /**
     * Balances read from the Intent in onCreate; the radio buttons copy one of them into
     * saldoAPagar and the amount field.
     */
    private float mDeudaTotal;
    private float mSaldoVencido;
    private float mSaldoVigente;
    private float mSaldoTotal;
    private RadioButton rbSaldoVencido;
    private RadioButton rbSaldoTotal;
    private RadioButton rbSaldoVigente;
    private RadioButton rbDeudaTotal;
    private RadioButton rbOtro;
    /**
     * Amount part of the total shown in lblTotalAPagar; set by the preselection in onCreate, by
     * the radio buttons, and by the amount field's focus listener.
     */
    private float saldoAPagar;
    private int tipoDePago = 0; // 0: NONE, 1: SALDO VENCIDO, 2: CUOTA VIGENTE, 3: SALDO TOTAL, 4: DEUDA TOTAL, 5: OTRO
    private static final String BARRA = "/";
    private static final String CERO = "0";
    /**
     * Holds the payment date: it starts at the current time, obtenerFecha changes it, and
     * submitPayments stamps its time onto the Movimiento and the Pagos record.
     */
    public final Calendar c = Calendar.getInstance();
    /**
     * Last date shown, copied from c; mes is zero-based like Calendar.MONTH.
     */
    int dia, mes, anio;
    private PagosHelper pagosHelper;
    private boolean isActivoRedondeoAutomatico;
    private Switch swtImprimirComprobante;
    /**
     * Late charge added to the total; starts as the loan's computed charge and is replaced by
     * whatever valid number the user types in txtAmountMora.
     */
    private float moraAgregada;
    private ImageView btnSelectFechaDePago;
    private TextView txtFechaDePago;
    private FrameLayout adContainerView;
    AdView mAdView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payments_add);
        formView = findViewById(R.id.form_pay);
        mProgressView = findViewById(R.id.pay_progress);
        btnCancel = findViewById(R.id.btnPayCancel);
        btnOk = findViewById(R.id.btnPayOk);
        txtAmount = findViewById(R.id.amountPay);
        lblAmountSaldoVencido = findViewById(R.id.lblAmountSaldoVencido);
        lblAmountSaldoVigente = findViewById(R.id.lblAmountSaldoVigente);
        lblAmountSaldoTotal = findViewById(R.id.lblAmountSaldoTotal);
        lblAmountDeudaTotal = findViewById(R.id.lblAmountDeudaTotal);
        lblTotalAPagar = findViewById(R.id.lblTotalAPagar);
        txtAmountMora = findViewById(R.id.txtAmountMora);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        PreferencesManager.initializeInstance(this);
        // When automatic rounding is on, the current-installment amount is rounded up, and
        // validateAmount compares ceilings for type 2.
        isActivoRedondeoAutomatico = PreferencesManager.getInstance().getPreferences().getBoolean("pref_redondeo_automatico", false);
        btnCancel.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        mHelper = new PaymentHelper(this);
        mLoanHelper = new LoanHelper(this);
        movimientoHelper = new MovimientoHelper(this);
        pagosHelper = new PagosHelper(this);
        mIdLoan = getIntent().getIntExtra("ID",0);
        mDeudaTotal = getIntent().getFloatExtra("deuda_total", 0f);
        mSaldoVencido = getIntent().getFloatExtra("saldo_vencido", 0f);
        mSaldoVigente = getIntent().getFloatExtra("cuota_vigente", 0f);
        mSaldoTotal = getIntent().getFloatExtra("saldo_total", 0f);
        // The comma is replaced so the text always uses a dot as decimal separator, which
        // Float.valueOf in submitPayments can parse.
        lblAmountDeudaTotal.setText(Functions.GetFloatValueWithTwoDecimals(mDeudaTotal).replace(',', '.'));
        lblAmountSaldoTotal.setText(Functions.GetFloatValueWithTwoDecimals(mSaldoTotal).replace(',', '.'));
        lblAmountSaldoVencido.setText(Functions.GetFloatValueWithTwoDecimals(mSaldoVencido).replace(',', '.'));
        lblAmountSaldoVigente.setText(Functions.GetFloatValueWithTwoDecimals(mSaldoVigente).replace(',', '.'));
        // Runs after the labels are filled, so the label keeps the exact figure while the
        // preselected amount and pagarCuotaVigente use the rounded-up one, e.g. 45.20 becomes
        // 46.0.
        if (isActivoRedondeoAutomatico) {
            mSaldoVigente = (float) Math.ceil(getIntent().getFloatExtra("cuota_vigente", 0f));
        }
        // mLoan must be loaded before getCargoMora and before any pagar method, since they all
        // read its installment list.
        mLoan = mLoanHelper.SelectByIdWithPayments(mIdLoan);

        rbSaldoVencido = findViewById(R.id.rbSaldoVencido);
        rbSaldoTotal = findViewById(R.id.rbSaldoTotal);
        rbSaldoVigente = findViewById(R.id.rbSaldoVigente);
        rbDeudaTotal = findViewById(R.id.rbDeudaTotal);

        // Later checks override earlier ones. For example, with vencido 0, vigente 50 and total
        // 200, the second check picks type 3 with 200, and the third then switches to type 2 with
        // 50, because nothing is overdue.
        saldoAPagar = mSaldoVencido;
        if (saldoAPagar > 0) {
            rbSaldoVencido.setChecked(true);
            txtAmount.setText(Functions.GetFloatValueWithTwoDecimals(mSaldoVencido).replace(',', '.'));
            tipoDePago = 1;
        }
        // Total is preselected only when it is strictly larger than both the overdue and the
        // current balance.
        if (mSaldoTotal > mSaldoVencido && mSaldoTotal > mSaldoVigente) {
            rbSaldoTotal.setChecked(true);
            txtAmount.setText(Functions.GetFloatValueWithTwoDecimals(mSaldoTotal).replace(',', '.'));
            tipoDePago = 3;
            saldoAPagar = mSaldoTotal;
        }

        if (mSaldoVencido == 0.00f) {
            rbSaldoVigente.setChecked(true);
            txtAmount.setText(Functions.GetFloatValueWithTwoDecimals(mSaldoVigente).replace(',', '.'));
            tipoDePago = 2;
            saldoAPagar = mSaldoVigente;
        }
        // The computed late charge starts out in the editable mora field and in the total.
        moraAgregada = mLoan.getCargoMora(this);
        txtAmountMora.setText(Functions.GetFloatValueWithTwoDecimals(moraAgregada).replace(',', '.'));
        btnCancel.setTextColor(Color.WHITE);
        btnOk.setTextColor(Color.WHITE);
        PreferencesManager.initializeInstance(this);
        swtImprimirComprobante = findViewById(R.id.swtImprimirComprobante);
        swtImprimirComprobante.setChecked(PreferencesManager.getInstance().getPreferences().getBoolean("pref_printer_is_enabled", false));
        txtFechaDePago = findViewById(R.id.txtFechaDePago);
        btnSelectFechaDePago = findViewById(R.id.btnSelectFechaDePago);

        btnSelectFechaDePago.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obtenerFecha(txtFechaDePago);
            }
        });
        // A null date keeps c as created, so the field first shows the current day as dd/MM/yyyy.
        setFechaTexto(null);
        // The listeners must be attached before the first total is drawn so that later edits keep
        // lblTotalAPagar in step.
        setEventActualizarTotal();
        actualizarTotalAPagar();

        adContainerView = findViewById(R.id.ad_view_container);
        // Only free users get the banner; premium users have the container hidden so it takes no
        // space.
        if (PreferencesManager.getInstance().isFreeUser()) {
            // Initialize the Mobile Ads SDK.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {}
            });
            mAdView = new AdView(this);
            mAdView.setAdUnitId(getString(R.string.adaptive_banner_ad_unit_id));
            adContainerView.addView(mAdView);
            loadBanner();
        }
        else // Premium Version
            adContainerView.setVisibility(View.GONE);
    }

    /**
     * Writes c's date into txtFechaDePago, adding a leading zero to the day and month; a day of 7
     * becomes 07 and a month index of 8 becomes 09. If fecha is given, c is moved to it first.
     */
    private void setFechaTexto(Date fecha) {
        if (c==null) return;
        if(fecha!=null)
            c.setTime(fecha);
        mes = c.get(Calendar.MONTH);
        dia = c.get(Calendar.DAY_OF_MONTH);
        anio = c.get(Calendar.YEAR);
        int mesMostrar = mes +1; //Debido a que los meses empiezan con 0 = enero
        String diaFormateado = (dia < 10)? CERO + String.valueOf(dia):String.valueOf(dia);
        String mesFormateado = (mesMostrar < 10)? CERO + String.valueOf(mesMostrar):String.valueOf(mesMostrar);
        txtFechaDePago.setText(diaFormateado + BARRA + mesFormateado + BARRA + anio);
    }

    /**
     * Marks each installment due before today that is pending or in arrears as fully paid today.
     * It is used for type 1 and, before the current installment, for type 3. An empty or null list
     * does nothing.
     */
    public void pagarCuotasVencidas() {
        final GregorianCalendar calendar = new GregorianCalendar();
        java.util.Date hoy = calendar.getTime();
        // Clears the time of day so an installment due today is not counted as overdue.
        hoy.setHours(0);
        hoy.setMinutes(0);
        hoy.setSeconds(0);
        ArrayList<Payments> listPayments = mLoan.getPayments();
        if (listPayments == null || listPayments.isEmpty())
            return;
        for (Payments pago : listPayments) {
            // Both date tests require the due date to be strictly earlier than today at midnight,
            // and only pending or late installments qualify; paid or partial ones are left alone.
            if (pago.getDate().before(hoy) && pago.getDate().compareTo(hoy) == -1 && (pago.getStatus_pago() == Payments.STATUS_MORA || pago.getStatus_pago() == Payments.STATUS_PENDIENTE)) {
                calendar.setTime(hoy);
                int diaHoy = calendar.get(Calendar.DAY_OF_YEAR);
                int anioHoy = calendar.get(Calendar.YEAR);
                calendar.setTime(pago.getDate());
                int diaFecha = calendar.get(Calendar.DAY_OF_YEAR);
                // Counts the installment as overdue when its year is earlier, or when it falls on
                // an earlier day of the same year. For example, due on day 364 of last year with
                // today on day 5 passes through the year test.
                if (anioHoy > calendar.get(Calendar.YEAR) || diaHoy > diaFecha) {
                    pago.setStatus_pago(Payments.STATUS_PAGADO);
                    // The whole amount is written as abono, whatever the user typed; the typed
                    // amount was already checked against the loan's overdue balance in
                    // validateAmount.
                    pago.setDate_pago(hoy);
                    pago.setId_debtcollector(PreferencesManager.getInstance().getIdDebcollector());
                    pago.setAbono(pago.getAmount());
                    mHelper.abonarACuota(pago);
                }
            }
        }
    }

    /**
     * Spreads mSaldoVigente over the unpaid installments in list order, settling each fully while
     * money remains and the last one partly. For example, 150 against two pending installments of
     * 100 pays the first, puts 50 on the second as partial, and stops at the third because the
     * balance is then -50.
     */
    public void pagarCuotaVigente() {
        java.util.Date hoy = new GregorianCalendar().getTime();
        ArrayList<Payments> listPayments = mLoan.getPayments();
        if (listPayments == null || listPayments.isEmpty())
            return;
        float saldoAbonoActual = mSaldoVigente;
        for (Payments pago : listPayments) {
            //Condiciones para saltar a la siguiente cuota
            if (pago.getStatus_pago() != Payments.STATUS_PAGADO || pago.getAbono() < pago.getAmount()) {                        //CUOTAS NO PAGADAS
                int cuotaTotalAAbonar = 0;
                // What is still owed on this installment, e.g. amount 100 with abono 30 leaves 70.
                double saldoPendienteEnCuota = pago.getAmount() - pago.getAbono();
                BigDecimal bd1 = new BigDecimal(Functions.getStringFloatToDB((float) saldoPendienteEnCuota));
                bd1.setScale(2, BigDecimal.ROUND_HALF_UP);
                saldoPendienteEnCuota = bd1.doubleValue();
                BigDecimal bd = new BigDecimal(Functions.getStringFloatToDB(saldoAbonoActual));
                bd.setScale(2, BigDecimal.ROUND_HALF_UP);
                saldoAbonoActual = bd.floatValue();
                //1.Extra mayor a Saldo Pendiente en cuota
                if (saldoAbonoActual > saldoPendienteEnCuota) {
                    saldoAbonoActual -= saldoPendienteEnCuota;
                    cuotaTotalAAbonar = 1;
                } //2.Saldo Actual igual a Saldo en la Cuota. Cuota totalmente Liquidada, pero no se le sumara la diferencia a la siguiente
                else if (PaymentsAddGui.nearlyEqual(saldoAbonoActual, (float) saldoPendienteEnCuota, 1e-7f)) {
                    saldoAbonoActual -= saldoPendienteEnCuota;
                    cuotaTotalAAbonar = 1;
                } //3.Saldo Menor a Saldo Pendiente en cuota pagar cuota parcialmente
                else if (saldoAbonoActual > 0 && saldoAbonoActual < saldoPendienteEnCuota) {
                    cuotaTotalAAbonar = 2;
                } else if (saldoAbonoActual <= 0) {
                    break;
                }
                //PAGAR CUOTA
                if (cuotaTotalAAbonar == 1) {
                    pago.setStatus_pago(Payments.STATUS_PAGADO);
                    pago.setAbono(pago.getAmount());
                    pago.setDate_pago(hoy);
                    pago.setId_debtcollector(PreferencesManager.getInstance().getIdDebcollector());
                    mHelper.abonarACuota(pago);
                } else if (cuotaTotalAAbonar == 2) {
                    pago.setStatus_pago(Payments.STATUS_PARCIAL);
                    pago.setAbono(pago.getAbono() + saldoAbonoActual);
                    pago.setDate_pago(hoy);
                    pago.setId_debtcollector(PreferencesManager.getInstance().getIdDebcollector());
                    mHelper.abonarACuota(pago);
                    // The balance goes to zero or below here, so the loop ends at the next unpaid
                    // installment.
                    saldoAbonoActual -= saldoPendienteEnCuota;
                }
            }
        }
    }

    /**
     * Type 4: every pending, late or partial installment is set fully paid today with abono equal
     * to its amount. Paid installments are left as they are.
     */
    public void pagarDeudaCompleta() {
        java.util.Date hoy = new GregorianCalendar().getTime();
        ArrayList<Payments> listPayments = mLoan.getPayments();
        if (listPayments == null || listPayments.isEmpty())
            return;
        for (Payments pago : listPayments) {
            if (pago.getStatus_pago() == Payments.STATUS_PENDIENTE || pago.getStatus_pago() == Payments.STATUS_MORA || pago.getStatus_pago() == Payments.STATUS_PARCIAL) {
                pago.setStatus_pago(Payments.STATUS_PAGADO);
                pago.setAbono(pago.getAmount());
                pago.setDate_pago(hoy);
                pago.setId_debtcollector(PreferencesManager.getInstance().getIdDebcollector());
                mHelper.abonarACuota(pago);
            }
        }
    }

    /**
     * Type 5: spreads the amount typed by the user over the unpaid installments in list order. The
     * rules are the same as in pagarCuotaVigente, only starting from the given amount instead of
     * mSaldoVigente.
     */
    public void abonarDeudaParcial(float saldoAbonoActual) {
        mLoan.getValorCuota();
        java.util.Date hoy = new GregorianCalendar().getTime();
        ArrayList<Payments> listPayments = mLoan.getPayments();
        if (listPayments == null || listPayments.isEmpty())
            return;
        for (Payments pago : listPayments) {
            //Condiciones para saltar a la siguiente cuota
            if (pago.getStatus_pago() != Payments.STATUS_PAGADO || pago.getAbono() < pago.getAmount()) {                        //CUOTAS NO PAGADAS
                int cuotaTotalAAbonar = 0;
                double saldoPendienteEnCuota = pago.getAmount() - pago.getAbono();
                BigDecimal bd1 = new BigDecimal(Functions.getStringFloatToDB((float) saldoPendienteEnCuota));
                bd1.setScale(2, BigDecimal.ROUND_HALF_UP);
                saldoPendienteEnCuota = bd1.doubleValue();
                BigDecimal bd = new BigDecimal(Functions.getStringFloatToDB(saldoAbonoActual));
                bd.setScale(2, BigDecimal.ROUND_HALF_UP);
                saldoAbonoActual = bd.floatValue();
                //1.Extra mayor a Saldo Pendiente en cuota
                if (saldoAbonoActual > saldoPendienteEnCuota) {
                    saldoAbonoActual -= saldoPendienteEnCuota;
                    cuotaTotalAAbonar = 1;
                } //2.Saldo Actual igual a Saldo en la Cuota. Cuota totalmente Liquidada, pero no se le sumara la diferencia a la siguiente
                else if (PaymentsAddGui.nearlyEqual(saldoAbonoActual, (float) saldoPendienteEnCuota, 1e-7f)) {
                    saldoAbonoActual -= saldoPendienteEnCuota;
                    cuotaTotalAAbonar = 1;
                } //3.Saldo Menor a Saldo Pendiente en cuota pagar cuota parcialmente
                else if (saldoAbonoActual > 0 && saldoAbonoActual < saldoPendienteEnCuota) {
                    cuotaTotalAAbonar = 2;
                } else if (saldoAbonoActual <= 0) {
                    break;
                }
                //PAGAR CUOTA
                if (cuotaTotalAAbonar == 1) {
                    pago.setStatus_pago(Payments.STATUS_PAGADO);
                    pago.setAbono(pago.getAmount());
                    pago.setDate_pago(hoy);
                    pago.setId_debtcollector(PreferencesManager.getInstance().getIdDebcollector());
                    mHelper.abonarACuota(pago);
                } else if (cuotaTotalAAbonar == 2) {
                    pago.setStatus_pago(Payments.STATUS_PARCIAL);
                    pago.setAbono(pago.getAbono() + saldoAbonoActual);
                    pago.setDate_pago(hoy);
                    pago.setId_debtcollector(PreferencesManager.getInstance().getIdDebcollector());
                    mHelper.abonarACuota(pago);
                    saldoAbonoActual -= saldoPendienteEnCuota;
                }
            }
        }
    }

    /**
     * Cross-fades between the form and the progress indicator. Visibility is set both before the
     * fade and when it ends, so the final state holds even if an animation is cut short.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
        formView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPayCancel:
                // The caller receives RESULT_CANCELED with no extras, and nothing is written.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btnPayOk:
                submitPayments();
                break;
        }
    }

    /**
     * The steps run in this order: block cancelled loans, validate, apply the payment to
     * installments, update the loan's debt, record the movement and the payment, refresh stored
     * totals, return the result.
     */
    private void submitPayments(){
        if (mLoan.getStatus_prestamo() == Loan.STATUS_CANCELADO) {
            Toast.makeText(this, getString(R.string.str_prestamo_cancelado), Toast.LENGTH_LONG).show();
            return;
        }
        // Redraws the total from saldoAPagar and moraAgregada before validation.
        actualizarTotalAPagar();
        // validateFields returns true when the text parses, while validateAmount returns true when
        // the amount is rejected; only when both pass does the payment go through.
        if (!validateFields())
            txtAmount.setError(getString(R.string.str_btn_es_requerido));
        else if (validateAmount())
            txtAmount.setError("Error");
        else {
            float saldoAbonoActual = Float.valueOf(txtAmount.getText().toString());
            float mora = 0f;
            try {
                // A mora field that fails to parse counts as no late charge rather than blocking
                // the payment.
                mora = Float.valueOf(txtAmountMora.getText().toString());
            }catch (NumberFormatException e){}
            switch(tipoDePago) {
                case 1: pagarCuotasVencidas(); break;
                case 2: pagarCuotaVigente(); break;
                // Overdue installments are marked paid first, so the current-installment pass
                // skips them and spends mSaldoVigente only on those still unpaid.
                case 3: pagarCuotasVencidas(); pagarCuotaVigente(); break;
                case 4: pagarDeudaCompleta(); break;
                case 5: abonarDeudaParcial(saldoAbonoActual); break;
            }
            // The new debt is the balance passed in by the caller minus the typed amount,
            // excluding mora; e.g. 1000 − 150 leaves 850 saved on the loan.
            BigDecimal bd1 = new BigDecimal(Functions.getStringFloatToDB(mDeudaTotal-saldoAbonoActual));
            bd1.setScale(2, BigDecimal.ROUND_HALF_UP);
            float deudaTotal = bd1.floatValue();
            mLoanHelper.updateLastSycn(mIdLoan, deudaTotal, mLoan.getId_customer());

            // The cash movement records the amount plus the late charge, e.g. 150 + 5 = 155, while
            // Pagos keeps them apart as capital and otros.
            float abonoEnMovimiento = saldoAbonoActual+mora;
            Movimiento movimiento = new Movimiento(0, getString(R.string.str_btn_abono)+ " - " + mLoan.getCustomer_name().toUpperCase(), c.getTime(), abonoEnMovimiento, 0f,
                    PreferencesManager.getInstance().getIdDebcollector(), PreferencesManager.getInstance().getIdRouteSelected(), 1, "P");
            movimiento.setId_entity(mIdLoan);
            movimientoHelper.agregarMovimiento(movimiento);

            Pagos pagos = new Pagos(mIdLoan, c.getTime(), abonoEnMovimiento);
            pagos.setCapital(saldoAbonoActual);
            pagos.setOtros(mora);
            pagos.setBalance(deudaTotal);
            // The id of the new Pagos row goes back to the caller as idPago, together with the
            // print flag for a receipt.
            int id = pagosHelper.InsertNew(pagos);

            PreferencesManager.getInstance().updateLastUpdate();//UPDATE DATE LAST UPDATE
            // Only the amount without mora is passed to setBaseAddValue.
            PreferencesManager.getInstance().setBaseAddValue(saldoAbonoActual);
            PreferencesManager.getInstance().setTotalPorCobrar((float)mLoanHelper.getTotalPorCobrar());
            PreferencesManager.getInstance().setTotalPrestado((float)mLoanHelper.getTotalPrestado());
            Intent returnIntent = new Intent();
            Bundle extras = new Bundle();
            extras.putInt("id",mIdLoan);
            extras.putFloat("abono", saldoAbonoActual);
            extras.putInt("idPago", id);
            extras.putBoolean("imprimir", swtImprimirComprobante.isChecked());
            returnIntent.putExtras(extras);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Returns false when the amount text does not parse as a float, and true otherwise.
     */
    private boolean validateFields() {
        try {
            Float.valueOf(txtAmount.getText().toString());
        } catch (NumberFormatException e) {
            return false;
        }
        return !txtAmount.getText().toString().isEmpty();
    }

    /**
     * Returns true when the typed amount must be rejected. For types 1 to 4, the amount formatted
     * to two decimals must equal the matching balance on the loan. For type 5, any amount from
     * just above 0 up to the loan's balance is accepted, or any amount when a late charge is set.
     */
    private boolean validateAmount(){
        float saldoAbonoActual = Float.valueOf(txtAmount.getText().toString());
        BigDecimal bd1 = new BigDecimal(Functions.getStringFloatToDB(mLoan.getSaldo()));
        bd1.setScale(2, BigDecimal.ROUND_HALF_UP);
        float deudaTotal = bd1.floatValue();
        boolean isValidAmount = false;
        boolean isEqualAmountPayment = false;
        switch (tipoDePago) {
            // With no type selected (0) the match is taken as true, so only the positive-amount
            // check applies.
            default:
                isEqualAmountPayment = true;
                break;
            case 1:
                isEqualAmountPayment = Functions.GetFloatValueWithTwoDecimals(saldoAbonoActual).equalsIgnoreCase(Functions.GetFloatValueWithTwoDecimals(mLoan.getSaldoVencido())); break;
            case 2:
                if (!isActivoRedondeoAutomatico)
                    isEqualAmountPayment = Functions.GetFloatValueWithTwoDecimals(saldoAbonoActual).equalsIgnoreCase(Functions.GetFloatValueWithTwoDecimals(mLoan.getSaldoVigente()));
                else {
                    // With rounding on, amounts with the same ceiling match; e.g. 45.20 typed
                    // against 45.60 owed both give 46 and pass.
                    if (Math.ceil(saldoAbonoActual) != Math.ceil(mLoan.getSaldoVigente()))
                        isEqualAmountPayment = false;
                    else
                        isEqualAmountPayment = true;
                }
                break;
            case 3:
                isEqualAmountPayment = Functions.GetFloatValueWithTwoDecimals(saldoAbonoActual).equalsIgnoreCase(Functions.GetFloatValueWithTwoDecimals(mLoan.getSaldoTotal())); break;
            case 4:
                isEqualAmountPayment = Functions.GetFloatValueWithTwoDecimals(saldoAbonoActual).equalsIgnoreCase(Functions.GetFloatValueWithTwoDecimals(mLoan.getSaldo())); break;
            case 5:
                float mora = 0f;
                try {
                    mora = Float.valueOf(txtAmountMora.getText().toString());
                }catch (NumberFormatException e) {}
                // A free amount passes when it is positive and not above the loan's balance, or
                // when a late charge is set even if the amount is zero.
                if ((saldoAbonoActual > 0 && saldoAbonoActual <= deudaTotal) || mora > 0) //Si es mayor a 0
                    isEqualAmountPayment = true;
                else
                    isEqualAmountPayment = false;
                break;
        }
        actualizarTotalAPagar();
        // An accepted type 5 returns here, so the greater-than-0.001 rule below does not apply to
        // it.
        if (tipoDePago == 5 && isEqualAmountPayment)
            return false;
        // Amounts of 0.001 or less fail even when they match a zero balance.
        isValidAmount = saldoAbonoActual > 0.001 && isEqualAmountPayment;
        return !isValidAmount;
    }

    /**
     * Sets tipoDePago and loads the matching balance into the amount field. Picking Otro sets type
     * 5 and clears the field to zero for a free amount; saldoAPagar is left unchanged.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        switch(view.getId()) {
            case R.id.rbSaldoVencido:
                if (checked) {
                    tipoDePago = 1; saldoAPagar = mSaldoVencido;
                    // String.format uses the device locale, so a comma separator is replaced with
                    // a dot.
                    txtAmount.setText(String.format("%.2f", saldoAPagar).replace(',', '.'));
                }
                break;
            case R.id.rbSaldoVigente:
                if (checked) {
                    tipoDePago = 2; saldoAPagar = mSaldoVigente;
                    txtAmount.setText(String.format("%.2f", saldoAPagar).replace(',', '.'));
                }
                break;
            case R.id.rbSaldoTotal:
                if (checked) {
                    tipoDePago = 3; saldoAPagar = mSaldoTotal;
                    txtAmount.setText(String.format("%.2f", saldoAPagar).replace(',', '.'));
                }
                break;
            case R.id.rbDeudaTotal:
                if (checked) {
                    tipoDePago = 4; saldoAPagar = mDeudaTotal;
                    txtAmount.setText(String.format("%.2f", saldoAPagar).replace(',', '.'));
                }
                break;
            case R.id.rbOtro:
                if (checked) {
                    tipoDePago = 5;
                    txtAmount.setFocusable(true);
                    txtAmount.setText(Functions.GetFloatValueWithTwoDecimals(0f));
                }
                break;
        }
        actualizarTotalAPagar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The Up arrow behaves like Back, so no result is set here.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Compares floats by relative error. Equal values, including matching infinities, pass at
     * once. If either value is zero, or both are tiny, the absolute difference must be below
     * epsilon times Float.MIN_NORMAL, so with epsilon 1e-7 a nonzero value never equals zero.
     * Otherwise the difference divided by the sum of magnitudes must be below epsilon; 10 and 11
     * give 1/21 ≈ 0.048 and fail.
     */
    public static boolean nearlyEqual(float a, float b, float epsilon) {
        final float absA = Math.abs(a);
        final float absB = Math.abs(b);
        final float diff = Math.abs(a - b);

        if (a == b) { // shortcut, handles infinities
            return true;
        } else if (a == 0 || b == 0 || (absA + absB < Float.MIN_NORMAL)) {
            // a or b is zero or both are extremely close to it
            // relative error is less meaningful here
            return diff < (epsilon * Float.MIN_NORMAL);
        } else { // use relative error
            // Capping the sum at Float.MAX_VALUE keeps the divisor finite when both magnitudes are
            // huge.
            return diff / Math.min((absA + absB), Float.MAX_VALUE) < epsilon;
        }
    }

    /**
     * Opens a date picker that starts at c's current date. The chosen date is shown in etDate as
     * dd/MM/yyyy, copied into dia, mes and anio, and stored in c, which then supplies the payment
     * date in submitPayments.
     */
    private void obtenerFecha(final TextView etDate){
        int mes = c.get(Calendar.MONTH);
        int dia = c.get(Calendar.DAY_OF_MONTH);
        int anio = c.get(Calendar.YEAR);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                final int mesActual = monthOfYear + 1;
                //Formateo el día obtenido: antepone el 0 si son menores de 10
                String diaFormateado = (dayOfMonth < 10)? CERO + String.valueOf(dayOfMonth):String.valueOf(dayOfMonth);
                //Formateo el mes obtenido: antepone el 0 si son menores de 10
                String mesFormateado = (mesActual < 10)? CERO + String.valueOf(mesActual):String.valueOf(mesActual);
                //Muestro la fecha con el formato deseado
                etDate.setText(diaFormateado + BARRA + mesFormateado + BARRA + year);
                PaymentsAddGui.this.anio = year;
                PaymentsAddGui.this.mes = monthOfYear;
                PaymentsAddGui.this.dia = dayOfMonth;
                // Calendar.set with year, month and day changes only those fields, so c keeps its
                // earlier time of day.
                c.set(year, monthOfYear, dayOfMonth);
            }
        } ,anio, mes, dia).show();
    }

    /**
     * Total shown = amount part + late charge, e.g. 120.5 + 5 displays 125.50, with a dot even in
     * comma locales.
     */
    private void actualizarTotalAPagar() {
        float totalAPagar = saldoAPagar + moraAgregada;
        lblTotalAPagar.setText(String.format("%.2f", totalAPagar).replace(',', '.'));
    }

    /**
     * Keeps the total in step with edits: the amount field is redrawn on focus changes, and the
     * mora field on focus changes and on the keyboard action.
     */
    private void setEventActualizarTotal() {
        txtAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Fires on both gaining and losing focus; a valid number is redrawn with two
                // decimals and becomes saldoAPagar. Text that does not parse shows an error and
                // resets the field to 0.
                try {
                    float amount = Float.parseFloat(txtAmount.getText().toString());
                    txtAmount.setText(String.format("%.2f", amount).replace(',', '.'));
                    saldoAPagar = amount;
                    actualizarTotalAPagar();
                } catch (NumberFormatException e) {
                    txtAmount.setError("Monto invalido");
                    txtAmount.setText("0");
                }
            }
        });
        txtAmountMora.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateMoraAgregadaTextField();
            }
        });
        txtAmountMora.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                updateMoraAgregadaTextField();
                // Returning false lets the keyboard's default action still run after the update.
                return false;
            }
        });
    }

    /**
     * Parses the mora field into moraAgregada and redraws the total. Text that does not parse
     * marks the field with an error and resets it to 0, leaving moraAgregada unchanged.
     */
    public void updateMoraAgregadaTextField() {
        try {
            final float amount = Float.parseFloat(txtAmountMora.getText().toString());
            txtAmountMora.setText(String.format("%.2f", amount).replace(',', '.'));
            moraAgregada = amount;
            actualizarTotalAPagar();
        } catch (NumberFormatException e) {
            txtAmountMora.setError("Monto invalido");
            txtAmountMora.setText("0");
        }
    }

    /**
     * Needs mAdView to exist, so it is called only on the free-user path of onCreate.
     */
    private void loadBanner() {
        // Create an ad request.
        AdRequest adRequest =
                new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        // Set the adaptive ad size to the ad view.
        mAdView.setAdSize(adSize);
        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
    }

    /**
     * Width in dp is screen pixels divided by density, e.g. 1080 / 2.625 ≈ 411, and it is used to
     * ask for an anchored adaptive banner for the current orientation.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The cast to int drops any fraction, so the width never exceeds the screen.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

}
