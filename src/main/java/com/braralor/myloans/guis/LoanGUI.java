/*
 * Runs the screen that creates a loan for a customer and can print a receipt for it on a Bluetooth
 * printer. onCreate fills the form from stored preferences and opens the customer picker at once,
 * and the chosen customer comes back through onActivityResult. calcularTotales validates the form,
 * computes the total and the average installment, and builds a preview Loan of the chosen type
 * whose payment table gives the due date. Saving either calls loanSalve directly or first prints
 * on a worker thread, and the main-thread handler then calls loanSalve. loanSalve stores the loan,
 * its payments and cash movements, updates totals kept in preferences, and closes the screen.
 */
package com.braralor.myloans.guis;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.braralor.myloans.R;
import com.braralor.myloans.SettingsActivity;
import com.braralor.myloans.db.entities.Customers;
import com.braralor.myloans.db.entities.Loan;
import com.braralor.myloans.db.entities.LoanDairy;
import com.braralor.myloans.db.entities.LoanFortnights;
import com.braralor.myloans.db.entities.LoanMonth;
import com.braralor.myloans.db.entities.LoanUnico;
import com.braralor.myloans.db.entities.LoanWeek;
import com.braralor.myloans.db.entities.Movimiento;
import com.braralor.myloans.db.entities.Payments;
import com.braralor.myloans.db.helpers.LoanHelper;
import com.braralor.myloans.db.helpers.MovimientoHelper;
import com.braralor.myloans.db.helpers.PaymentHelper;
import com.braralor.myloans.db.helpers.SaleHeaderHelper;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;
import com.braralor.myloans.utils.bluetooth.DeviceListActivity;
import com.braralor.myloans.utils.bluetooth.PrinterCommands;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * A single activity holds the form fields, the last computed amounts (monto, intereses, total,
 * fecha, vencimiento) and the printer connection state. calcularTotales, loanSalve and printBill
 * all read these fields, so the order of calls matters: totals are computed before a receipt is
 * printed or a loan is stored.
 */
public class LoanGUI extends AppCompatActivity {

    /**
     * Log tag used for the Bluetooth connection and printing messages below.
     */
    private static final String TAG = "PAYMENT-PRINT";
    /**
     * BARRA and CERO are used to build zero-padded dd/MM/yyyy and HH:mm texts by hand in
     * obtenerFecha and getDateTime.
     */
    private static final String BARRA="/";
    private static final String CERO="0";


    /**
     * Request codes told apart in onActivityResult. REQUEST_ENABLE_BT leads to the device list,
     * REQUEST_CONNECT_DEVICE retries the print, and CUSTOMER_ADD_REQUEST returns the picked
     * customer.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int CUSTOMER_ADD_REQUEST = 1000;
    private static final int REQUEST_CONNECT_DEVICE = 11;
    /**
     * Passed to requestPermission and checked again in onRequestPermissionsResult for the
     * Bluetooth permission prompt.
     */
    private final int REQUEST_PERMISSION_BLUETOOTH = 1;


    /**
     * Stays null until the customer picker returns RESULT_OK. ValidateSaveSale refuses to go on
     * without it, which keeps calcularTotales and loanSalve from reading a null customer.
     */
    Customers customer;
    /**
     * Holds one of the TIPO_* constants. It is updated by the loan type spinner listener and read
     * by the pay-days dialog, ValidateSaveSale and loanSalve.
     */
    private int tipoCobro;
    private Spinner spnTipoCobro;
    private Spinner spnTipoAplicacionInteres;
    ArrayAdapter<CharSequence> adapterDiasCobros;
    TextView txtCuotas,txtInteres,lblCustomer,lblCustomerAddress;
    EditText txtCuotaPromedio;
    /**
     * Weekdays excluded from daily schedules, stored as strings of Calendar.DAY_OF_WEEK numbers.
     * checkDayIgnore parses each entry with Integer.parseInt, and seven entries block saving a
     * daily loan.
     */
    Set<String> daysIgnored;
    /**
     * Principal parsed by calcularTotales or calcularPretotales. loanSalve stores this field
     * rather than reading the text again, so it must have run calcularTotales first.
     */
    float monto=0;
    private Switch swtImprimirComprobante;
    private ProgressDialog mPrintBillProgressDialog;
    private BluetoothSocket mBluetoothSocket;
    private View mLoanFormView;
    private View mProgressView;
    private Button btnSaveSale,btnCalcLoan;
    Button mDisc, mPrint, mScan;
    /**
     * Characters per receipt line. textoDosColumnas splits this width between its two columns, and
     * the 32-dot separator in printBill matches it.
     */
    int columnScale = 32;
    Context context;
    TextView txtAmount;

    LoanHelper loanHelper;
    SaleHeaderHelper saleHeaderHelper;
    private PaymentHelper cuotasHelpers;
    private MovimientoHelper movimientoHelper;
    BluetoothDevice  mBluetoothDevice;
    BluetoothAdapter mBluetoothAdapter;
    private ProgressDialog mBluetoothConnectProgressDialog;
    AddAction addAction;
    /**
     * Preferred collection days shared by the pay-days dialog, the spinner label and every Loan
     * built here through setDaysPayments. Changes made in the dialog go straight into this object.
     */
    private DayPayments daysPayments;
    /**
     * When true, loanSalve marks the first generated installment as paid on the start date, and
     * the payment table is generated with the same flag.
     */
    private boolean isPrimerPagoAutomaticoActivo=false;


    private View btnSelectFechaVencimiento;
    private View btnSelectFechaInicio;
    private View btnDiasDePagos;
    private View formDiasDePago;
    private View layout_mora;
    private EditText txtDiasDePago;
    private EditText txtMoraDiasGracia;

    private Switch swtAplicarMora;
    private EditText txtInteresesMora;

    /**
     * Start and due dates. obtenerFecha and establecerFecha set them from the pickers. For types
     * other than TIPO_UNICO, calcularTotales replaces vencimiento with the date computed from the
     * payment table.
     */
    private Date fecha;
    private Date vencimiento;
    private TextView txtFechaFin;
    private TextView txtFechaInicio;
    /**
     * Shared calendar used only to seed the date picker with the current fecha or vencimiento.
     * mes, dia and anio hold the last date picked, and establecerFecha reads them.
     */
    public final Calendar c = Calendar.getInstance();
    int mes = c.get(Calendar.MONTH);
    int dia = c.get(Calendar.DAY_OF_MONTH);
    int anio = c.get(Calendar.YEAR);

    /**
     * Request code with its own branch in onActivityResult, which shows an update toast and starts
     * a print.
     */
    private final int REQ_CODE_RESULT = 12;

    /**
     * 0 applies the interest rate once. 1 multiplies it by the number of installments in
     * calcularTotales and loanSalve.
     */
    private int tipoAplicacionInteres=0;

    private CircularImageView imageViewCustomer;
    /**
     * Runs on the main thread and receives the messages from the print thread. Message 1 opens the
     * non-cancelable printing dialog; any other message closes it and saves the loan only if it is
     * still showing. printBill and imprimirRecibo each send 0 after a good print, and only the
     * first one finds the dialog open, so the loan is saved once.
     */
    private Handler mHandlerPrintBill = new Handler () {
        public void  handleMessage(Message msg) {
            if (msg.what == 1) {
                mPrintBillProgressDialog=ProgressDialog.show(LoanGUI.this, getString(R.string.str_imprimiendo_recibo),getString(R.string.str_imprimiendo_recibo_desc), true, false);
            } else {
                if (mPrintBillProgressDialog!=null && mPrintBillProgressDialog.isShowing ()) {
                    mPrintBillProgressDialog.dismiss();
                    loanSalve(); //Guardamos el prestamo.

                }
            }
        }
    };

    private boolean isSameDayActive=false;

    /**
     * Spinner positions for the loan type. The stored tipo_prestamo is the position plus one (1 to
     * 5), which printBill maps back to a label, so the order of the spinner's entry array must
     * match these values.
     */
    public static final int TIPO_DIARIO=0;
    public static final int TIPO_SEMANAL=1;
    public static final int TIPO_QUINCENAL=2;
    public static final int TIPO_MENSUAL=3;
    public static final int TIPO_UNICO=4;

    /***IMPRIMIR COMPROBANTE***/
    private static OutputStream outputStream;

    /**
     * Interest rate and loan total from the last calcularTotales run. loanSalve stores total as it
     * was computed there.
     */
    float intereses = 0;
    float total = 0;
    /**
     * Preview loan built by calcularTotales. printBill reads it for the receipt; it is static, so
     * it outlives this activity instance.
     */
    private static Loan loanImpresion;

    //Logica Bluetooth
    private    UUID applicationUUID =  UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");


    /**
     * Bound to the main looper, so the worker thread can post to it. Any message, whatever its
     * what value, closes the printing dialog through showDialogBluetoothConnect and offers to pick
     * a printer.
     */
    Handler mHandlerError=new Handler (Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            showDialogBluetoothConnect();
        }
    };


    /**
     * Order matters here. GetFields and Events must run before the helpers and listeners are set
     * up, and every preference read below goes through the PreferencesManager singleton, which
     * initializeInstance sets up before it is used.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.loan);
        GetFields();
        Events();

        getSupportActionBar().setHomeButtonEnabled (true);
        getSupportActionBar().setDisplayHomeAsUpEnabled (true);

        saleHeaderHelper = new SaleHeaderHelper (this);
        loanHelper = new LoanHelper (this);
        cuotasHelpers = new PaymentHelper (this);
        movimientoHelper = new MovimientoHelper(this);
        mProgressView = findViewById (R.id.loan_progressbar);
        mLoanFormView = findViewById (R.id.loan_form);
        formDiasDePago=findViewById(R.id.formDiasDePago);

        //** FECHAS **//

        final Calendar c = new GregorianCalendar ();
        // Both dates start as the current moment. vencimiento keeps that value until a due date is
        // picked or calcularTotales computes one.
        fecha = c.getTime();
        vencimiento = c.getTime();

        txtFechaInicio=findViewById(R.id.txtFecha);
        txtFechaFin=findViewById(R.id.txtVencimiento);
        txtFechaInicio.setText(Functions.GetDate(fecha,"dd/MM/yyyy"));
        txtFechaFin.setText(Functions.GetDate(fecha,"dd/MM/yyyy"));
        btnSelectFechaVencimiento=findViewById(R.id.btnSelectFechaVencimiento);
        btnSelectFechaInicio=findViewById(R.id.btnSelectFechaInicio);

        btnDiasDePagos=findViewById(R.id.btnDiasDePagos);
        txtDiasDePago=findViewById(R.id.txtDiasDePago);
        context=this;
        // One adapter for the weekday names is shared by the pay-days dialog spinner and the
        // weekly label. Its item at index n stands for day of week n+1.
        adapterDiasCobros = ArrayAdapter.createFromResource(this, R.array.list_preference_day_cobros, android.R.layout.simple_spinner_item);
        adapterDiasCobros.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        PreferencesManager.initializeInstance(this);
        // Opens a dialog for the preferred collection days of the current loan type. Only the
        // section for the weekly, fortnightly or monthly type is made visible, prefilled from
        // daysPayments.
        btnDiasDePagos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LayoutInflater li = LayoutInflater.from(context);
                View promptsView = li.inflate(R.layout.promts_day_payment, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setView(promptsView);

                final View formDayWeek=promptsView.findViewById(R.id.form_day_week);
                final View formDaysFortnight=promptsView.findViewById(R.id.form_days_fortnight);
                final View formDayMonth=promptsView.findViewById(R.id.form_day_month);


                final EditText txtDayFirstFortnight=promptsView.findViewById(R.id.txtDayFirstFortnight);
                final EditText txtDaySecondFortnight=promptsView.findViewById(R.id.txtDaySecondFortnight);
                final EditText txtDayOfMonth=promptsView.findViewById(R.id.txtDayOfMonth);

                txtDayOfMonth.setText(""+daysPayments.getDayOfMonth());
                txtDayFirstFortnight.setText(""+daysPayments.getDayFirstFortnight());
                txtDaySecondFortnight.setText(""+daysPayments.getDaySecondFortnight());

                final Spinner spnDayOfWeek = promptsView.findViewById(R.id.spnDayOfWeek);
                spnDayOfWeek.setAdapter(adapterDiasCobros);
                // The spinner index is the day of week minus one. For example, DAY_OF_WEEK 4
                // selects index 3.
                spnDayOfWeek.setSelection(daysPayments.getDayOfWeek()-1);

                //Elegimos los campos a mostrar en caso de que sea semanal,quincenal o mensual
                if(tipoCobro==TIPO_SEMANAL){  formDayWeek.setVisibility(View.VISIBLE);formDaysFortnight.setVisibility(View.GONE);formDayMonth.setVisibility(View.GONE);}
                else if(tipoCobro==TIPO_QUINCENAL){  formDayWeek.setVisibility(View.GONE);formDaysFortnight.setVisibility(View.VISIBLE);formDayMonth.setVisibility(View.GONE);}
                else if(tipoCobro==TIPO_MENSUAL){  formDayWeek.setVisibility(View.GONE);formDaysFortnight.setVisibility(View.GONE);formDayMonth.setVisibility(View.VISIBLE);}
                // setup a dialog window
                alertDialogBuilder.setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog,int id) {
                                        // Only a fully parsed and in-range input changes
                                        // daysPayments and the label. Any error leaves both as
                                        // they were and shows the toast.
                                        try {
                                            //1 = domingo y 7 = sabado
                                            if (tipoCobro == TIPO_SEMANAL) {
                                                //obtenemos el id
                                                daysPayments.setDayOfWeek(spnDayOfWeek.getSelectedItemPosition() + 1);
                                                txtDiasDePago.setText(adapterDiasCobros.getItem(spnDayOfWeek.getSelectedItemPosition()));
                                            } else if (tipoCobro == TIPO_QUINCENAL) {
                                                // Both fortnight days are parsed before either is
                                                // stored, so if the second text is not a number the
                                                // first day stays unchanged too.
                                                int dayFirstFortnight =  Integer.parseInt(txtDayFirstFortnight.getText().toString().trim());
                                                int daySecondFortnight =  Integer.parseInt(txtDaySecondFortnight.getText().toString().trim());
                                                // A day above 31 is turned into the same
                                                // NumberFormatException that non-numeric text
                                                // raises, so both end in the one toast.
                                                if (dayFirstFortnight > 31 || daySecondFortnight > 31)
                                                    throw new NumberFormatException("Error");

                                                daysPayments.setDayFirstFortnight(dayFirstFortnight);
                                                daysPayments.setDaySecondFortnight(daySecondFortnight);
                                                txtDiasDePago.setText(daysPayments.getDayFirstFortnight() + " - " + daysPayments.getDaySecondFortnight());

                                            } else if (tipoCobro == TIPO_MENSUAL) {
                                                int dayOfMonth = Integer.parseInt(txtDayOfMonth.getText().toString().trim());
                                                if (dayOfMonth > 31)
                                                    throw new NumberFormatException("Error");

                                                daysPayments.setDayOfMonth(dayOfMonth);
                                                txtDiasDePago.setText(daysPayments.getDayOfMonth() + "");
                                            }
                                        }catch (NumberFormatException nfe){
                                            Toast.makeText(getApplicationContext(), "Inserte un dia valido.", Toast.LENGTH_SHORT).show();

                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.cancel();
                                    }
                                });
                // Mostramos el AlertDialog
                alertDialogBuilder.create().show();
            }
        });


        // Code 1 makes obtenerFecha write the picked date into fecha, code 2 into vencimiento.
        btnSelectFechaInicio.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                obtenerFecha(txtFechaInicio, 1);
            }
        });

        btnSelectFechaVencimiento.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                obtenerFecha(txtFechaFin, 2);
            }
        });

        txtInteres =findViewById(R.id.txtIntereses);
        // The default rate comes from preferences ("20" if unset). A preference can also lock the
        // field so the rate cannot be edited.
        txtInteres.setText(PreferencesManager.getInstance().getPreferences().getString("default_interesting","20"));

        txtInteres.setEnabled(PreferencesManager.getInstance().getPreferences().getBoolean("interesting_customizable",true));

        txtAmount =findViewById(R.id.txtAmount);
        // Closes the soft keyboard when the enter key or the save action is sent from the amount
        // field. It returns true so the event is used up there.
        txtAmount.setOnEditorActionListener (new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_NULL) {
                    // Capture soft enters in a single line EditText that is the last EditText or one with
                    // imeOptions set to actionDone or actionNext.
                    hideKeyPad();
                    return true;
                } else if (actionId == R.id.action_loan_salve) {
                    // Capture soft enters in other single line EditTexts
                    hideKeyPad();
                    return true;
                } else {
                    return false;
                }
            }
        });
        imageViewCustomer=findViewById(R.id.imgCustomer);
        // Opens the customer list in "getId" mode. Setting addAction first lets onActivityResult
        // accept the returned extras. onCreate triggers this same click at its end.
        imageViewCustomer.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                Intent intent = new Intent(LoanGUI.this,CustomerListGUI.class);
                addAction=AddAction.CUSTOMER;
                Bundle extras = new Bundle();
                extras.putString("action","getId");
                intent.putExtras(extras);
                startActivityForResult(intent, CUSTOMER_ADD_REQUEST);
            }
        });


        //Tipo Cobro
        spnTipoCobro=findViewById(R.id.spnTipoCobro);
        // The entries of this array are read by position, so their order must match TIPO_DIARIO to
        // TIPO_UNICO.
        ArrayAdapter<CharSequence> adapterTipoDeCobro = ArrayAdapter.createFromResource(this, R.array.list_preference_loan_type_entries, android.R.layout.simple_spinner_item);
        adapterTipoDeCobro.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnTipoCobro.setAdapter(adapterTipoDeCobro);
        spnTipoCobro.setEnabled(PreferencesManager.getInstance().getPreferences().getBoolean("loan_type_changed",true)); //Establecemos si se puede cambiar o no el spinner
        // The stored type is a string index, for example "3" for monthly. setSelection runs before
        // the listener below is attached.
        tipoCobro=Integer.parseInt(PreferencesManager.getInstance().getPreferences().getString("loan_type","0")); //establecemos su valor por defecto

        spnTipoCobro.setSelection(tipoCobro);

        final boolean pref_dias_personalizados = PreferencesManager.getInstance().getPreferences().getBoolean("same_day_payment",true);

        // When a type is picked, this sets which fields can be edited and whether the pay-days row
        // is shown. Daily loans never show the row. The weekly, fortnightly and monthly types show
        // it only when the same_day_payment preference is on, with a label taken from
        // daysPayments.
        spnTipoCobro.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener () {
            @Override
            public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
               // TIPO_UNICO: exactly one installment, the installment count is
               // locked, and the due date can be picked by hand. All other types get their due
               // date from calcularTotales.
               if(position==TIPO_UNICO){ txtFechaFin.setEnabled(true);txtCuotas.setText("1");txtCuotas.setEnabled(false);btnSelectFechaVencimiento.setEnabled(true);formDiasDePago.setVisibility(View.GONE);}
               else{
                   txtFechaFin.setEnabled(false);btnSelectFechaVencimiento.setEnabled(false);txtCuotas.setEnabled(true);

                   //Evaluamos si es el tipo diario
                   if(position==TIPO_DIARIO){
                       formDiasDePago.setVisibility(View.GONE);
                   }else if(pref_dias_personalizados){
                       formDiasDePago.setVisibility(View.VISIBLE);
                        switch (position){
                            case TIPO_SEMANAL:
                                txtDiasDePago.setText(adapterDiasCobros.getItem(daysPayments.getDayOfWeek()-1).toString());
                                break;
                            case TIPO_QUINCENAL:
                                txtDiasDePago.setText(daysPayments.getDayFirstFortnight()+" - "+daysPayments.getDaySecondFortnight());
                                break;
                            case TIPO_MENSUAL:
                                txtDiasDePago.setText(""+daysPayments.getDayOfMonth());
                                break;
                        }
                   }else formDiasDePago.setVisibility(View.GONE);
               }
                // Set only after the views are adjusted. The dialog and loanSalve read tipoCobro,
                // not the spinner.
                tipoCobro=position;
            }
            @Override
            public void onNothingSelected (AdapterView<?> parent) {}
        });
        //Spinner tipo de aplicacione de interes
        spnTipoAplicacionInteres=findViewById(R.id.spnTipoAplicacionInteres);

        ArrayAdapter<CharSequence> adapterTipoAplicacionInteres = ArrayAdapter.createFromResource(this, R.array.list_aplicacion_interes, android.R.layout.simple_spinner_item);
        adapterTipoAplicacionInteres.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnTipoAplicacionInteres.setAdapter(adapterTipoAplicacionInteres);
        // Loaded the same way as the loan type: a string index from preferences, which a
        // preference may also lock.
        tipoAplicacionInteres=Integer.parseInt(PreferencesManager.getInstance().getPreferences().getString("aplicacion_interes","0")); //establecemos su valor por defecto

        spnTipoAplicacionInteres.setSelection(tipoAplicacionInteres);
        spnTipoAplicacionInteres.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener () {
            @Override
            public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {

                tipoAplicacionInteres=position;
            }
            @Override
            public void onNothingSelected (AdapterView<?> parent) {}
        });
        spnTipoAplicacionInteres.setEnabled(PreferencesManager.getInstance().getPreferences().getBoolean("aplicacion_interes_changed",true));

        txtCuotas =findViewById(R.id.txtCuotas);
        txtCuotaPromedio=findViewById(R.id.txtCuotaPromedio);

        // If the preference was never written, day 1 is ignored, so daily schedules skip the day
        // that Calendar numbers 1.
        final Set<String> DEFAULT_VALUE = new HashSet<String>(Arrays.asList("1"));
        daysIgnored = PreferencesManager.getInstance().getPreferences().getStringSet(SettingsActivity.LoanPreferenceFragment.PREF_KEY_WEEKDAYS, DEFAULT_VALUE);
        // Taken from preferences, so the dialog starts from the saved days.
        daysPayments=PreferencesManager.getInstance().getDayPaymentsSettins();

        swtImprimirComprobante=findViewById(R.id.swtImprimirComprobante);
        // Turns receipt printing on by default when the printer preference is on. The switch
        // decides whether saving goes through imprimirRecibo.
        swtImprimirComprobante.setChecked(PreferencesManager.getInstance().getPreferences().getBoolean("pref_printer_is_enabled",false));
        isPrimerPagoAutomaticoActivo=PreferencesManager.getInstance().getPreferences().getBoolean("pref_primer_pago_automatico",false);


        layout_mora=findViewById(R.id.layout_mora);
        swtAplicarMora=findViewById(R.id.swtAplicarMora);
        // Late-fee fields start from preferences, and their section is shown only while the switch
        // is on. The values are still parsed and stored when the switch is off.
        final boolean isMoraActiva = PreferencesManager.getInstance().getPreferences().getBoolean("KEY_MORA_ACTIVA",false);
        swtAplicarMora.setChecked(isMoraActiva);

        txtMoraDiasGracia =findViewById(R.id.txtMoraDiasGracia);
        txtMoraDiasGracia.setText(PreferencesManager.getInstance().getPreferences().getString("KEY_MORA_DIAS_GRACIA","0"));

        txtInteresesMora=findViewById(R.id.txtInteresesMora);
        txtInteresesMora.setText(PreferencesManager.getInstance().getPreferences().getString("KEY_MORA_TASA_INTERES","0"));

        if(isMoraActiva){
           layout_mora.setVisibility(View.VISIBLE);
        }else{
            layout_mora.setVisibility(View.GONE);
        }

        swtAplicarMora.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    layout_mora.setVisibility(View.VISIBLE);
                }else{
                    layout_mora.setVisibility(View.GONE);
                }
            }

        });

        // Opens the customer picker as soon as the form is built. If it is cancelled, customer
        // stays null and saving is refused until one is picked.
        imageViewCustomer.callOnClick();

    }

    /**
     * getCurrentFocus returns null when no view has focus. The NullPointerException that follows
     * is caught, so the call then does nothing.
     */
    protected void hideKeyPad() {
       try{ InputMethodManager ipm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
        if (getCurrentFocus().getWindowToken() != null)
            ipm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS );

       }catch(NullPointerException e){} //Cuando no hay nada presente en el foco no arroja excepcion critica
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.menu_loan_actions, menu );
        return true;
    }



    /**
     * The Up button and other items are passed on to super.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        int id =item.getItemId();

        // With printing on, a valid loan is saved only by the handler after a successful print,
        // not here; an invalid one goes to loanSalve, which shows the errors.
        if(id==R.id.loan_save) {
            if(swtImprimirComprobante.isChecked() && ValidateSaveSale()){
                calcularTotales();
                imprimirRecibo();
            }else loanSalve();
        }

        return super.onOptionsItemSelected( item );
    }


    /**
     * Does nothing unless ValidateSaveSale passes, so every parse below has valid text. Apart from
     * updating the total, average installment and due date fields, it leaves the preview loan in
     * loanImpresion. It builds that loan from the spinner position, not from tipoCobro.
     */
    private void calcularTotales(){
        TextView txtTotalLoan = findViewById(R.id.txtTotalLoan);

        if (ValidateSaveSale ()) {
            this.monto = Float.parseFloat (txtAmount.getText().toString());
            this.intereses = Float.parseFloat (txtInteres.getText().toString());
            int nro_cuotas = Integer.parseInt (txtCuotas.getText().toString());
            // Worked example: monto 1000, rate 20, 10 installments. Mode 0 gives tasa 20, a total
            // of 1200 and an average of 120.00. Mode 1 gives tasa 200, a total of 3000 and an
            // average of 300.00.
            float tasa = (tipoAplicacionInteres==1)?(this.intereses*nro_cuotas):this.intereses;

            total = (this.monto + ( this.monto * (tasa / 100) ) );


            // The amount field is rewritten in its two-decimal form, so the next parse reads the
            // same value.
            txtAmount.setText( Functions.GetFloatValueWithTwoDecimals (monto) );
            txtTotalLoan.setText (Functions.GetFloatValueWithTwoDecimals (total));

            // nro_cuotas is at least 1 because ValidateSaveSale rejects smaller counts, so this
            // division never divides by zero.
            txtCuotaPromedio.setText (Functions.GetFloatValueWithTwoDecimals (total / nro_cuotas));

            final Calendar c = new GregorianCalendar(); //Fecha Actual
            c.setTime(fecha);

            if(c.get(Calendar.YEAR)>3000){ //Quitamos este numerito en caso de ser +1900 al año
                c.set(Calendar.YEAR, c.get (Calendar.YEAR)-1900);
            }

            // Picks the Loan subclass that holds the schedule rules for the type. Only the daily
            // loan gets the set of ignored weekdays.
            int tipo_prestamo=spnTipoCobro.getSelectedItemPosition();
            Loan loan=null;
            switch (tipo_prestamo){
                case TIPO_DIARIO : LoanDairy loanDairy=new LoanDairy();
                                   loan=loanDairy;
                                   loanDairy.setDaysIgnored(this.daysIgnored);
                break;
                case TIPO_SEMANAL : loan=new LoanWeek();
                    break;
                case TIPO_QUINCENAL : loan=new LoanFortnights();
                    break;
                case TIPO_MENSUAL : loan=new LoanMonth();
                    break;
                case TIPO_UNICO : loan=new LoanUnico();
                    break;
                default:break;
            }
            // Days payments are attached before the schedule is generated, because the weekly,
            // fortnightly and monthly tables depend on them.
            loan.setDaysPayments(daysPayments);
            Calendar calendarAux = new GregorianCalendar(); //Fecha Actual
            calendarAux.setTime(fecha);
            if(calendarAux.get(Calendar.YEAR)>3000){ //Quitamos este numerito en caso de ser +1900 al año
                calendarAux.set(Calendar.YEAR, c.get (Calendar.YEAR));
            }
            this.fecha= calendarAux.getTime();
            // Every type gets the preview loan that printBill reads through loanImpresion. A
            // single-payment loan (TIPO_UNICO) gets no payment table; its due date is the one
            // picked in the dialog.
            if(tipo_prestamo==TIPO_UNICO){
                c.setTime(vencimiento);
                if(c.get(Calendar.YEAR)>3000){ //Quitamos este numerito en caso de ser +1900 al año
                    c.set(Calendar.YEAR, c.get (Calendar.YEAR)-1900);
                }
                 vencimiento=c.getTime();
            }

            // The preview carries collector id 0 and a customer copy with id 0. It serves only the
            // receipt and the on-screen due date; loanSalve builds its own loan for storage.
            loan.setAmortizado(tipoAplicacionInteres);

            loan.setTipo_amortizacion(1);
            loan.setDue_date (vencimiento);
            loan.setDate_sale (fecha);
            loan.setAmount (this.monto);
            loan.setInterested (this.monto * (tasa / 100));
            loan.setTasa_interes (this.intereses);
            loan.setCantidad_cuotas (nro_cuotas);
            // Converts the zero-based spinner position to the stored type code, for example
            // TIPO_MENSUAL 3 becomes 4.
            loan.setTipo_prestamo(tipo_prestamo+1);
            loan.setId_debcollector (0);
            loan.setTotal (total);
            loan.setCustomer_name (customer.getName ());
            loan.setDaysPayments(daysPayments);


            // Types with a schedule generate their payment table here only to get the due date,
            // which then replaces any picked vencimiento. For TIPO_UNICO the picked date stays.
            if(tipo_prestamo!=TIPO_UNICO){
                switch (tipo_prestamo){
                    case TIPO_DIARIO :  ((LoanDairy) loan).generarTablaDePagos(isPrimerPagoAutomaticoActivo);
                            break;
                    case TIPO_SEMANAL : ((LoanWeek) loan).generarTablaDePagos(isPrimerPagoAutomaticoActivo);
                        break;
                    case TIPO_QUINCENAL : ((LoanFortnights) loan).generarTablaDePagos(isPrimerPagoAutomaticoActivo);
                        break;
                    case TIPO_MENSUAL :((LoanMonth) loan).generarTablaDePagos(isPrimerPagoAutomaticoActivo);
                        break;
                    case TIPO_UNICO : ((LoanUnico) loan).generarTablaDePagos(isPrimerPagoAutomaticoActivo);
                        break;
                    default:break;
                }
                vencimiento = loan.cacularFechaDeVencimiento();
            }
            loanImpresion=loan;
            // The customer's name and identification are copied so printBill can print them from
            // the static preview.
            loan.setCustomers (new Customers(0,customer.getName(),customer.getIdentification()));


            txtFechaFin.setText(Functions.GetDate(vencimiento,"dd/MM/yyyy"));
        }
    }

    /**
     * Recomputes only the total, applying the rate once whatever the installment count or
     * application mode, for example 500 at 10 gives 550. It runs only when validarPrecalculo saw
     * both fields filled, but it does not check that they are numeric.
     */
    private void calcularPretotales(){
        TextView txtTotalLoan = findViewById(R.id.txtTotalLoan);

            this.monto = Float.parseFloat (txtAmount.getText().toString());
            this.intereses = Float.parseFloat (txtInteres.getText().toString());


            total = (this.monto + ( (this.intereses / 100) * this.monto ) );

            txtAmount.setText( Functions.GetFloatValueWithTwoDecimals (this.monto) );
            txtTotalLoan.setText (Functions.GetFloatValueWithTwoDecimals (total));

    }


    /**
     * Each request code continues a flow started elsewhere. The customer picker fills the
     * customer, Bluetooth enabling leads to the device list, and a picked device or
     * REQ_CODE_RESULT starts the print again.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult (requestCode, resultCode, data);

        switch (requestCode) {
            case CUSTOMER_ADD_REQUEST:
                // Both checks are needed. addAction is set only by the customer clicks, and data
                // is null when the picker is closed without a result.
                if (data != null && addAction == AddAction.CUSTOMER) {
                    if (resultCode == RESULT_OK) {
                        Bundle b = data.getExtras ();
                        SetCustomer (b);
                    }
                } break;

            // Bluetooth was just turned on at the user's request, so the flow goes on to choosing
            // a printer.
            case REQUEST_ENABLE_BT:

                if (resultCode == RESULT_OK) {
                    ListPairedDevices ();
                    Intent connectIntent = new Intent (this, DeviceListActivity.class);
                    startActivityForResult (connectIntent, REQUEST_CONNECT_DEVICE);
                } else {
                    Toast.makeText (this, getString(R.string.str_bluetooth_no_activo), Toast.LENGTH_SHORT).show ();
                }
                break;


            // The device list was closed with a choice, so printing is tried again. imprimirRecibo
            // looks up the printer address from preferences.
            case REQUEST_CONNECT_DEVICE:
            if (resultCode == Activity.RESULT_OK) {
                imprimirRecibo();
            }
            break;

            case REQ_CODE_RESULT:
                    if (resultCode == Activity.RESULT_OK) {
                        Toast.makeText(this,getString(R.string.str_prestamo_actualizado),Toast.LENGTH_SHORT).show();
                        imprimirRecibo();
                    }
                    break;
        }
    }

        /**
         * Wires the calculate and save buttons. Save follows the same rule as the menu item: with
         * printing on and a valid form, the loan is stored only after the print.
         */
        void Events() {

            btnCalcLoan = findViewById(R.id.btnCalcLoan);
            btnCalcLoan.setTextColor(Color.WHITE);
            btnSaveSale = findViewById (R.id.btnSaveSale);
            btnSaveSale.setTextColor(Color.WHITE);
            btnCalcLoan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calcularTotales();
                }
            });

            btnSaveSale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(swtImprimirComprobante.isChecked() && ValidateSaveSale()){
                        calcularTotales();
                        imprimirRecibo();
                    }else loanSalve();
                }
            });
    }


    /**
     * Makes the button open the given activity in "getId" mode. addAction becomes CUSTOMER only
     * for the add-customer button, and the request code used is 0.
     */
    void StartActivity (ImageButton btn, final Class<?> activity) {
        btn.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                if (v.getId() == R.id.btnAddCustomer) {
                    addAction=AddAction.CUSTOMER;
                }

                Intent intent = new Intent(LoanGUI.this,activity);

                Bundle extras = new Bundle();
                extras.putString("action","getId");
                intent.putExtras(extras);

                startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * Reads the "id", "name", "dni" and "address" extras returned by the customer list. The
     * address is shown but not kept in customer.
     */
    void SetCustomer (Bundle extras) {
        int id = extras.getInt ("id");
        String name = extras.getString ("name");
        customer = new Customers (id,name);
        customer.setIdentification (extras.getString ("dni"));
        lblCustomer.setText (customer.getName ());
        String address=extras.getString ("address");
        lblCustomerAddress.setText (address);
    }


    /**
     * The null check makes repeated calls harmless, because the labels are looked up and colored
     * only once.
     */
    void GetFields () {
        if (lblCustomer == null) {
            lblCustomer = findViewById (R.id.txtCustomerId);
            lblCustomerAddress =findViewById (R.id.lblCustomerAddress);
            lblCustomer.setTextColor(Color.WHITE);
            lblCustomerAddress.setTextColor(Color.WHITE);
        }
    }

    /**
     * Stores the loan only when the form is valid. It then builds a fresh Loan of type tipoCobro
     * with the real collector id and late-fee settings, inserts it, inserts each generated
     * payment, and records a cash movement. The screen closes on success. Any exception thrown
     * from the payment insertions onward is caught and reported with a toast, and the screen stays
     * open.
     */
    void loanSalve() {
        int nro_cuotas;
        float interesMora;
        int diasGracia;
        if (!ValidateSaveSale ()) {
            ShowErrorSaveSale();
            return;
        }

        // Amount, total and due date are computed again from the fields, so a change made after
        // tapping calculate is what gets stored.
        calcularTotales();

        Loan loan=null;

        final Calendar c = new GregorianCalendar(); //Fecha Actual
        c.setTime(fecha);
        // Safe to parse here only because ValidateSaveSale passed above; ValidateSaveSale already
        // rejected counts below 1.
        nro_cuotas = Integer.parseInt (txtCuotas.getText().toString());

        // Switches on tipoCobro, kept by the spinner listener, to choose the Loan subclass. The
        // cast inside the try below depends on the same value.
        switch (tipoCobro){
            case TIPO_DIARIO : LoanDairy loanDairy=new LoanDairy();
                loan=loanDairy;
                loanDairy.setDaysIgnored(this.daysIgnored);
                break;
            case TIPO_SEMANAL : loan=new LoanWeek();
                break;
            case TIPO_QUINCENAL : loan=new LoanFortnights();
                break;
            case TIPO_MENSUAL : loan=new LoanMonth();
                break;
            case TIPO_UNICO : loan=new LoanUnico();
                break;
            default:break;
        }

        // The real customer id is stored here, unlike the preview loan, which uses 0.
        loan.setId_customer (customer.getId_customer());

        final Calendar c1 = new GregorianCalendar(); //Fecha Actual
        c1.setTime(fecha);
        if(c1.get(Calendar.YEAR)>3000){ //Quitamos este numerito en caso de ser +1900 al año
            c1.set(Calendar.YEAR, c.get (Calendar.YEAR));
        }
        this.fecha= c1.getTime();

        float interes_porcentaje = Float.parseFloat (txtInteres.getText().toString());
        this.intereses = interes_porcentaje;


        // Same rule as in calcularTotales. With mode 1, a rate of 5 over 12 installments stores
        // interest of monto × 60/100, while tasa_interes keeps 5.
        interes_porcentaje=(tipoAplicacionInteres==1) ?(interes_porcentaje*nro_cuotas):interes_porcentaje;
        if(tipoAplicacionInteres==1) //Tipo amortizado
            loan.setAmortizado(1);
        loan.setDue_date (vencimiento);
        loan.setDate_sale (fecha);

        loan.setAmount (monto);
        loan.setInterested (monto * (interes_porcentaje/100));
        loan.setTasa_interes (this.intereses);
        loan.setCantidad_cuotas (nro_cuotas);
        loan.setTipo_prestamo (tipoCobro + 1);
        loan.setId_debcollector (PreferencesManager.getInstance().getIdDebcollector());
        loan.setTotal (total);
        loan.setCustomer_name (customer.getName ());
        loan.setDaysPayments(daysPayments);

        // Both fields were checked as numbers in ValidateSaveSale. The grace days are parsed as a
        // float and cut to an int, so "2.9" becomes 2.
        interesMora = Float.parseFloat (txtInteresesMora.getText().toString());
        diasGracia=(int)Float.parseFloat (txtMoraDiasGracia.getText().toString());

        /**
         * Datos de mora del prestamo.
         */
        loan.setMora_activa((swtAplicarMora.isChecked())?1:0);
        loan.setTipo_mora(0);
        loan.setInteres_mora(interesMora);
        loan.setDias_gracia(diasGracia);


        // The id returned by the insert is put on the loan before the payment table is generated
        // and its rows are inserted.
        int id_loan=loanHelper.InsertNewLoan (loan);
        loan.setId_loan(id_loan);

        /***INICIO INSERTANDO CUOTASS DEL PRESTAMO*****/
        try {

            switch (tipoCobro){
                case TIPO_DIARIO :  ((LoanDairy) loan).generarTablaDePagos(isPrimerPagoAutomaticoActivo);
                    break;
                case TIPO_SEMANAL : ((LoanWeek) loan).generarTablaDePagos(isPrimerPagoAutomaticoActivo);
                    break;
                case TIPO_QUINCENAL : ((LoanFortnights) loan).generarTablaDePagos(isPrimerPagoAutomaticoActivo);
                    break;
                case TIPO_MENSUAL :((LoanMonth) loan).generarTablaDePagos(isPrimerPagoAutomaticoActivo);
                    break;
                case TIPO_UNICO : ((LoanUnico) loan).generarTablaDePagos(isPrimerPagoAutomaticoActivo);
                    break;
                default:break;

            }

            // The payments are inserted in table order. Each one gets its new id, and the first is
            // kept for the automatic first payment below.
            Payments primerPago=null;

            for (Payments cuota:loan.getPayments ()
            ) {
                cuota.setId_payment (cuotasHelpers.InsertNewPayment (cuota));
                if(primerPago==null) primerPago=cuota;

            }

            // Records the principal handed out as a movement of type "PR", using the collector and
            // route ids from preferences.
            movimientoHelper.agregarMovimiento (new Movimiento (0, "PRESTAMO - "+customer.getName(),  new Date(), 0f, monto, PreferencesManager.getInstance().getIdDebcollector(), PreferencesManager.getInstance().getIdRouteSelected(), 1, "PR"));

            /**
             * Insertamos el primer pago
             */
            if(isPrimerPagoAutomaticoActivo) {
                // The first installment is paid in full, dated on the loan's start date, and
                // applied through the payment helper.
                primerPago.setAbono(primerPago.getAmount());
                primerPago.setStatus_pago(Payments.STATUS_PAGADO);
                primerPago.setDate_pago(fecha);
                primerPago.setId_debtcollector(PreferencesManager.getInstance().getIdDebcollector());

                cuotasHelpers.abonarACuota(primerPago);

                // The remaining balance is kept at two decimals, rounded half up. For example, a
                // total of 1200 minus a first installment of 120 gives 1080.00 for updateLastSycn.
                BigDecimal bigDecimal=new BigDecimal(Functions.getStringFloatToDB(loan.getTotal()-primerPago.getAbono()));
                bigDecimal=bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);

                float newCapitalAmortizado=bigDecimal.floatValue();

                loanHelper.updateLastSycn(id_loan,newCapitalAmortizado, loan.getId_customer());

                Movimiento movimientoPrimerPago=new Movimiento(0,getString(R.string.str_btn_abono)+" - "+loan.getCustomer_name().toUpperCase(),new Date(),primerPago.getAbono(),0f,PreferencesManager.getInstance().getIdDebcollector(), PreferencesManager.getInstance().getIdRouteSelected(),1,"P");
                movimientoPrimerPago.setId_entity(id_loan);
                movimientoHelper.agregarMovimiento(movimientoPrimerPago);
            }
            /**
             * Actualiza la ultima modificacion el valor del prestamo en las preferencias
             */
            PreferencesManager.getInstance().updateLastUpdate();
            // The lent amount is taken off the base value, and the totals to collect and lent are
            // recomputed from the database rather than adjusted by hand.
            PreferencesManager.getInstance().setBaseAddValue(-monto);

            PreferencesManager.getInstance().setTotalPorCobrar((float)loanHelper.getTotalPorCobrar());
            PreferencesManager.getInstance().setTotalPrestado((float)loanHelper.getTotalPrestado());
            PreferencesManager.getInstance().actualizarLimitePrestamos();

            /**FINALIZO INSERTANDO CUOTASS DEL PRESTAMO */
            Toast.makeText(this, "Se ha creado correctamente", Toast.LENGTH_LONG).show();

            // Reached only when every step above worked. The activity then closes.
            finish();

        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Ha ocurrido un problema al crear el prestamo.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the date from the anio, mes and dia fields, so the time is midnight. Code 1 sets the
     * start date; any other code sets the due date.
     */
    private void establecerFecha(int tipoFecha){
        Calendar cal = new GregorianCalendar(anio,mes,dia);//Capturo la fecha
        if(tipoFecha==1){this.fecha=cal.getTime();} //Establesco fecha
        else {this.vencimiento=cal.getTime();}

    }

    /**
     * True when both amount and interest have text. It does not check that the text is numeric.
     */
    boolean validarPrecalculo(){
        boolean cancel=false;
          if(  TextUtils.isEmpty(txtAmount.getText())){cancel=true;}
          else if(TextUtils.isEmpty(txtInteres.getText()))cancel=true;

          return !cancel;
    }

    /**
     * Metodo que valida los datos minimos necesarios para la venta
     * y dentro de las campos del formulario.
     *
     * @return Boolean
     */
    boolean ValidateSaveSale () {
        // Clears the old errors, then checks each field in order: installments, interest, amount,
        // the two late-fee fields, and the customer. focusView ends at the last field that failed.
        // The method returns false as soon as any check fails.
        txtAmount.setError (null);
        lblCustomer.setError (null);
        txtCuotas.setError(null);
        View focusView = null;
        // Un prestamo diario con los 7 dias ignorados no se puede guardar
        boolean cancel = (tipoCobro==TIPO_DIARIO && getDaysIngoredCount()==7);

          // An installment count must be present and at least 1, so later divisions by the count
          // never see zero.
          if (TextUtils.isEmpty (txtCuotas.getText())) {
            txtCuotas.setError (getString (R.string.str_btn_es_requerido));
              focusView = txtCuotas;
            cancel = true;
          }
          else if(Integer.parseInt(txtCuotas.getText().toString().trim())<1){
              txtCuotas.setError (getString (R.string.str_btn_es_requerido));
              focusView = txtCuotas;
              cancel = true;
          }

          if (TextUtils.isEmpty (txtInteres.getText())) {
            txtInteres.setError (getString (R.string.str_btn_es_requerido));
            focusView = txtInteres;
            cancel = true;
          }
          else {
            try {
              Float.parseFloat (txtInteres.getText().toString());
            } catch (Exception e) {
              txtInteres.setError (getString (R.string.str_btn_es_requerido));
              focusView = txtInteres;
              cancel = true;
            }
          }

        if (TextUtils.isEmpty (txtAmount.getText())) {
            txtAmount.setError (getString (R.string.str_btn_es_requerido));
            focusView = txtAmount;
            cancel = true;
        }
        else {
            try {
                Float.parseFloat (txtAmount.getText().toString());
            } catch (Exception e) {
                txtAmount.setError (getString (R.string.str_btn_es_requerido));
                focusView = txtAmount;
                cancel = true;
            }
        }

        // Both late-fee fields must parse as numbers even when the late fee is switched off,
        // because loanSalve parses them either way.
        for (EditText campoMora : new EditText[]{txtInteresesMora, txtMoraDiasGracia}) {
            try {
                Float.parseFloat (campoMora.getText().toString());
            } catch (Exception e) {
                campoMora.setError (getString (R.string.str_btn_es_requerido));
                focusView = campoMora;
                cancel = true;
            }
        }

        // No customer view can take focus, so the save button gets it instead.
        if(customer==null){
            lblCustomer.setError(getString (R.string.str_btn_es_requerido));
            focusView = btnSaveSale;
            cancel = true;
        }


            if (cancel) {

                // With seven ignored days, the toast replaces moving the focus whatever field
                // failed. This is also the only way to fail with focusView still null, when a
                // daily loan is refused for that reason alone.
                if(getDaysIngoredCount()==7) Toast.makeText (this, getString(R.string.days_ignored_alert), Toast.LENGTH_LONG).show();
                else
                    focusView.requestFocus();

                return !cancel;

            } else return true;

}

    /*** CALENDARIO  ***/

    private void obtenerFecha(final TextView etDate, final int tipoFecha){
        // The picker opens on the date currently held for that field, using the shared calendar c.
        if(tipoFecha==1) {
            c.setTime(this.fecha);
        }else {
            c.setTime(this.vencimiento);
        }
        int mesActual = c.get(Calendar.MONTH);
        int diaActual = c.get(Calendar.DAY_OF_MONTH);
        int anioActual = c.get(Calendar.YEAR);
        DatePickerDialog recogerFecha = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                 // Zero-pads the day and the one-based month, so day 5 of month index 8 shows as
                 // "05/09/" followed by the year.
                 String diaFormateado = (dayOfMonth < 10)? CERO + String.valueOf(dayOfMonth):String.valueOf(dayOfMonth);
                 String mesFormateado = (month+1 < 10)? CERO + String.valueOf(month+1):String.valueOf(month+1);
                 etDate.setText(diaFormateado + BARRA + mesFormateado + BARRA + year);
                 // The picked values go into the shared fields first, because establecerFecha
                 // reads them rather than taking arguments.
                 anio=year;mes=month;dia=dayOfMonth;
                        establecerFecha(tipoFecha);
            }

            }, anioActual, mesActual, diaActual);
            //Muestro el widget
            recogerFecha.show();
    }
    /**
     * Clears the chosen customer and the amount so the next save is refused until a new customer
     * is picked.
     */
    void ResetGUI () {
        customer=null;
        lblCustomer.setText (getString (R.string.text_customer));
        monto=0;
    }

    /**
     * Holds the preferred collection days for each loan type. When isEnable is false, the weekly
     * and monthly getters return days taken from fechaInicio, or from today if it is unset,
     * instead of the stored values. The fortnight days and the day counts are always returned as
     * stored.
     */
    public static   class DayPayments{
        private int typePayment=0;
        private int dayOfWeek=6;
        private int dayOfMonth=30;
        private int dayFirstFortnight=15;
        private int daySecondFortnight=30;
        private boolean isEnable=false;
        private Date fechaInicio=null;
        private int diasAlMes=30;
        private int diasQuincenales=15;

        public void setFechaInicio(Date fechaInicio) {
            this.fechaInicio = fechaInicio;
        }

        public int getTypePayment() {
            return typePayment;
        }

        public void setTypePayment(int typePayment) {
            this.typePayment = typePayment;
        }

        /**
         * Uses Calendar numbering from 1 to 7, so when the class is disabled and the reference
         * date falls on day of week 4, it returns 4 and the fixed dayOfWeek (default 6) is
         * ignored.
         */
        public int getDayOfWeek() {
            Calendar c = new GregorianCalendar(); //Fecha Actual
            if(this.fechaInicio!=null)
                c.setTime(this.fechaInicio);

           if(!getIsEnable())return c.get(Calendar.DAY_OF_WEEK);
            else return dayOfWeek;
        }

        public void setDayOfWeek(int dayOfWeek) { this.dayOfWeek = dayOfWeek;}

        /**
         * When disabled it returns the reference date's day of month, for example 17, instead of
         * the default 30.
         */
        public int getDayOfMonth() {
            Calendar c = new GregorianCalendar(); //Fecha Actual
            if(this.fechaInicio!=null)
                c.setTime(this.fechaInicio);

            if(!getIsEnable()){
                return c.get(Calendar.DAY_OF_MONTH);
            }
            else return dayOfMonth;
        }

        public void setDayOfMonth(int dayOfMonth) {
            this.dayOfMonth = dayOfMonth;
        }

        public int getDayFirstFortnight() {
            return dayFirstFortnight;
        }

        public void setDayFirstFortnight(int dayFirstFortnight) {
            this.dayFirstFortnight = dayFirstFortnight;
        }

        public int getDaySecondFortnight() {
            return daySecondFortnight;
        }

        public void setDaySecondFortnight(int daySecondFortnight) {
            this.daySecondFortnight = daySecondFortnight;
        }

        public void setIsEnable(boolean b) {this.isEnable=b;}

        public boolean getIsEnable() {return this.isEnable;

        }

        public int getDiasAlMes() {
            return diasAlMes;
        }

        public void setDiasAlMes(int diasAlMes) {
            this.diasAlMes = diasAlMes;
        }

        public int getDiasQuincenales() {
            return diasQuincenales;
        }

        public void setDiasQuincenales(int diasQuincenales) {
            this.diasQuincenales = diasQuincenales;
        }
    }



    private class SpinnerTipoCobro extends Activity implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }

    /**
     * A null set counts as empty. ValidateSaveSale compares the count with 7.
     */
    private int getDaysIngoredCount(){
        if(this.daysIgnored!=null)
            return this.daysIgnored.size();
        else return 0;
    }

    /**
     * Each stored string is parsed as an int and compared with a Calendar.DAY_OF_WEEK value. An
     * entry that is not a number makes parseInt throw.
     */
    private boolean checkDayIgnore(int day){

        if(this.daysIgnored!=null){
            for (String dayString: this.daysIgnored
                 ) {

                if(day==Integer.parseInt(dayString))return true;


            }
        }
        return false;
    }

    /**
     * Steps forward one day at a time and counts only days whose weekday is not ignored. With
     * Sunday ignored, starting on a Friday with 2 payments, Saturday counts as 1, Sunday is
     * skipped and Monday counts as 2, so Monday is returned.
     */
    private Date calcularFechaVencimientoPagoDiario(Date date,int cantDiasPago){
        Calendar calendarFechaActual = new GregorianCalendar(); //Fecha Actual
        calendarFechaActual.setTime(date);
        for (int row=0;row<cantDiasPago;row++){
            // Going past the last day of the year works because a GregorianCalendar is lenient by
            // default and rolls into the next year.
            calendarFechaActual.set(Calendar.DAY_OF_YEAR,calendarFechaActual.get(Calendar.DAY_OF_YEAR)+1);
            if(checkDayIgnore(calendarFechaActual.get(Calendar.DAY_OF_WEEK)))
                row--;
        }
        return calendarFechaActual.getTime();
    }

    /**
     * Text watcher that refreshes the preview total whenever the watched text becomes non-empty
     * and both amount and interest have text.
     */
    private class ChangedLoanListener implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (s != null && s.length() > 0) {

                if(validarPrecalculo()){
                    calcularPretotales();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Shows the progress UI and hides the loan form.
     */
    private void showProgress(final boolean show) {
        // Sets visibility both right away and when the animation ends, so the final state holds
        // even if the fade is interrupted.
        int shortAnimTime = getResources ().getInteger(android.R.integer.config_shortAnimTime);

        mLoanFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mLoanFormView.animate().setDuration(shortAnimTime)
                .alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoanFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime)
                .alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Tells onActivityResult which pick it is waiting for. CUSTOMER is set before the customer
     * list opens.
     */
    enum AddAction {
        CUSTOMER,
        PRODUCT
    }


    /**
     * Prints on a background thread, because connecting the socket blocks. Every UI change goes
     * through handlers. A good print ends with message 0 to mHandlerPrintBill, which saves the
     * loan. A failure ends with a message to mHandlerError, which offers to choose a printer
     * instead of saving.
     */
    private void imprimirRecibo(){

            Thread t = new Thread () {
                public void run() {
                    try {

                        // Asks the main thread to show the printing dialog. Its presence is what
                        // later allows the save.
                        mHandlerPrintBill.sendEmptyMessage(1);

                        mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
                        // The printer address comes from preferences. getRemoteDevice throws
                        // IllegalArgumentException for a malformed address, which the second catch
                        // handles.
                        mBluetoothDevice =  mBluetoothAdapter.getRemoteDevice(PreferencesManager.getInstance().getPrinterDeviceAddress());


                        // From Android 12 on, BLUETOOTH_CONNECT must be granted at runtime before
                        // the socket is created. Without it the request is shown, nothing is
                        // printed on this attempt, and the printing dialog gives way to the
                        // printer prompt, from which the print is tried again after granting.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                requestPermission(Manifest.permission.BLUETOOTH_CONNECT,REQUEST_PERMISSION_BLUETOOTH);
                                mHandlerError.sendEmptyMessage(1);
                                return;
                            }
                        }

                        mBluetoothSocket = mBluetoothDevice
                                .createRfcommSocketToServiceRecord(applicationUUID);
                        // Discovery is cancelled before connecting, since an ongoing scan slows an
                        // RFCOMM connection.
                        mBluetoothAdapter.cancelDiscovery();
                        mBluetoothSocket.connect();
                        mHandler.sendEmptyMessage(0);
                        printBill();
                        // A second save message after printBill's own. By then the dialog is
                        // closed, so this one does not save again.
                        mHandlerPrintBill.sendEmptyMessage(0);
                        closeSocket(mBluetoothSocket);
                    } catch (IOException eConnectException) {
                        Log.d(TAG, "CouldNotConnectToSocket", eConnectException);
                        closeSocket(mBluetoothSocket);
                        mHandlerError.sendEmptyMessage(1);
                        return;
                    } catch (IllegalArgumentException e) {
                        // Sends what 2 rather than 1, but mHandlerError treats every message the
                        // same, so the user gets the same printer prompt.
                        Log.d(TAG, "CouldNotConnectToSocket", e);
                        closeSocket(mBluetoothSocket);
                        mHandlerError.sendEmptyMessage(2);
                    }
                }
            };
            t.start();
    }

    /**
     * Main-thread prompt after a failed connection or print. It closes the printing dialog first,
     * and choosing yes goes into the Bluetooth enable and device picking flow.
     */
    private void showDialogBluetoothConnect(){
        AlertDialog.Builder builder = new AlertDialog.Builder(LoanGUI.this, android.R.style.Theme_Material_Dialog_Alert);

        if (mPrintBillProgressDialog!=null && mPrintBillProgressDialog.isShowing ()) {
            mPrintBillProgressDialog.dismiss();
        }

        builder.setTitle(getString(R.string.str_impresion_recibo))
                .setMessage(getString(R.string.str_no_se_ha_conectado_con_impresora))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts the chain that ends in onActivityResult with
                        // REQUEST_CONNECT_DEVICE, which retries the print.
                        scanDevicesToConnect();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /******* CODIGO IMPRESION DE COMPROBANTES ********/
    protected void printBill() {
        //print command
        if(mBluetoothSocket==null){
           // Without a socket there is nothing to print to, so the user is sent to pick a device.
           // No save message is sent from this branch.
           scanDevicesToConnect();

        }else {

        // Stored in the static outputStream that printCustom, printCustom2, printNewLine and
        // printWhiteLine all write to, so it must be set before any of them run.
        try {
            outputStream = mBluetoothSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            outputStream = null;
        }
            String BILL_NAME = "";

            // Waits one second on the print thread after connecting, before the first bytes are
            // written.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                    outputStream=mBluetoothSocket.getOutputStream();
                    // Sets the printer's text mode before anything else is written. printCustom
                    // then sets size and alignment again for each line.
                    byte[] printformat = new byte[] {0x1B,0x21,0x03};
                    outputStream.write(printformat);

                    /**Nombre de la tienda **/
                    printCustom(PreferencesManager.getInstance().getPreferences().getString("pref_company_name","Empresa Ejemplo"), 3,1);
                    // The address and phone lines are printed only when their preferences hold
                    // text other than spaces.
                    if(!PreferencesManager.getInstance().getPreferences().getString("pref_company_address","").trim().isEmpty())
                    printCustom(PreferencesManager.getInstance().getPreferences().getString("pref_company_address","Calle Ejemplo 123, Ciudad Ejemplo"), 0, 1);
                    if(!PreferencesManager.getInstance().getPreferences().getString("pref_company_tlf","").trim().isEmpty())
                        printCustom(PreferencesManager.getInstance().getPreferences().getString("pref_company_tlf","+00-000 000 0000"), 0, 1);


                    // US format with exactly two decimals, so an amount of 1234.5 prints as
                    // "1,234.50" after the currency symbol.
                    NumberFormat formatter = NumberFormat.getInstance(Locale.US);
                    formatter.setMaximumFractionDigits(2);
                    formatter.setMinimumFractionDigits(2);

                    NumberFormat formatterCurrency = NumberFormat.getCurrencyInstance(Locale.US);
                    formatterCurrency.setMaximumFractionDigits(1);
                    formatterCurrency.setMinimumFractionDigits(1);

                    /***RECIBO DE COBRO***/
                    printNewLine();
                    printCustom("* * * * * * * * * * * * * * * *",1,1);
                    printCustom(getString(R.string.str_btn_comprobante_nuevo_prestamo),2,1);
                    printCustom("* * * * * * * * * * * * * * * *",1,1);
                    // Null means the current time. The date and time printed at the foot of the
                    // receipt are the moment of printing.
                    String date[] = getDateTime(null);

                    if(PreferencesManager.getInstance().getPreferences().getBoolean("pref_text_print_contra",false)) {
                        printNewLine();
                        printCustom(PreferencesManager.getInstance().getPreferences().getString("pref_text_description_contract","Establezca el texto de su contrato"), 1, 0);
                        printNewLine();
                    }
                    /**
                     * Imprimimos los datos del cliente
                     */
                    String BILL_NIT_DNI;
                    // If the preview loan has no customer, both name and identification print as
                    // empty strings instead of stopping the print.
                    try {
                        BILL_NAME=loanImpresion.getCustomers().getName().toUpperCase();
                        BILL_NIT_DNI=loanImpresion.getCustomers().getIdentification();
                    }catch (NullPointerException npe){
                        BILL_NIT_DNI="";
                        Log.e(TAG,"Error al obtener el nombre del cliente");
                    }
                    printCustom(getString(R.string.prompt_fname)+": "+BILL_NAME,1,0);

                    printCustom(getString(R.string.str_impr_dni)+": "+BILL_NIT_DNI,1,0);

                    // Prints the principal (getAmount), not the total with interest, even though
                    // the label says total.
                    printCustom(getString(R.string.str_total_prestamo)+PreferencesManager.getInstance().getSymbolCurrency()+formatter.format(loanImpresion.getAmount()),1,0);

                    String tipoPago="";
                    // Maps the stored code back to a label. For example 4, which came from
                    // TIPO_MENSUAL, prints the monthly label. Any other code leaves the label
                    // empty.
                    switch (loanImpresion.getTipo_prestamo()) {
                        case 5: tipoPago = getString (R.string.str_tipo_pago_unico);
                            break;
                        case 4: tipoPago = getString (R.string.str_tipo_pago_mensual);
                            break;
                        case 3: tipoPago = getString (R.string.str_tipo_pago_quincenal);
                            break;
                        case 2: tipoPago = getString (R.string.str_tipo_pago_semanal);
                            break;
                        case 1: tipoPago = getString (R.string.str_tipo_pago_diario);
                            break;
                    }
                    printCustom(getString(R.string.str_modo_pago)+tipoPago,1,0);
                    printCustom(getString(R.string.str_btn_valor_de_cuota)+": "+PreferencesManager.getInstance().getSymbolCurrency()+formatter.format(loanImpresion.getValorCuota()),1,0);
                    printCustom(getString(R.string.str_btn_quantidade_de_parcelas)+": "+loanImpresion.getCantidad_cuotas(),1,0);
                    printNewLine();
                    printCustom("Firma: ______________________",1,0);
                    printCustom("Tel:   ______________________",1,0);
                    // A string of 32 null characters with each replaced by a dot gives a separator
                    // line as wide as columnScale.
                    printCustom2(new String(new char[32]).replace("\0", "."),1,1);

                    printNewLine();
                    printCustom(PreferencesManager.getInstance().getPreferences().getString("pref_text_final_ticket", "Gracias por confiar en nosotros."),1,1);

                    // printCustom2 does not end the line, so the feeds that follow both end it and
                    // advance the paper past the tear bar.
                    printCustom2(getString(R.string.str_impreso)+date[0]+" "+date[1],1,0);

                    printNewLine();
                    printNewLine();
                    printWhiteLine();printWhiteLine();


                    // The bytes are flushed before the dialog is closed, so the save that follows
                    // happens after the receipt was sent.
                    outputStream.flush();
                    Message msg = new Message();
                    msg.what = 0;
                    mHandlerPrintBill.sendMessage(msg);

            } catch (IOException e) {
                e.printStackTrace();
                // The printer prompt closes the printing dialog first, so the save message that
                // imprimirRecibo sends next finds no dialog and the loan is not saved.
                mHandlerError.sendEmptyMessage(1);
            }
        }
    }


    /**
     * Turns the whole Bluetooth adapter off, not just this connection. On Android 12 and later it
     * first needs the connect permission; if that is missing it asks for it and returns.
     */
    private void disconnectDevice(){

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.BLUETOOTH_CONNECT,REQUEST_PERMISSION_BLUETOOTH);
                return;
            }
        }
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.disable();
    }

    /**
     * If Bluetooth is off, asks the system to turn it on and goes on in onActivityResult. If it is
     * on, logs the paired devices and opens the device list. On a device with no adapter it does
     * nothing.
     */
    private void scanDevicesToConnect() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter ();
        if (mBluetoothAdapter != null)
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        requestPermission(Manifest.permission.BLUETOOTH_CONNECT,REQUEST_PERMISSION_BLUETOOTH);
                        return;
                    }
                }

                // The answer arrives as REQUEST_ENABLE_BT in onActivityResult, which then opens
                // the device list.
                startActivityForResult (enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                ListPairedDevices ();
                Intent connectIntent = new Intent(this, DeviceListActivity.class);
                startActivityForResult (connectIntent, REQUEST_CONNECT_DEVICE);
            }
    }



    /**
     * Closes any open printer socket when the activity is destroyed. A failure to close is only
     * logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (mBluetoothSocket != null) {
                    mBluetoothSocket.close();
            }
        }catch (Exception e){
            Log.e("Tag", "Exe ", e);
        }


    }

    /**
     * Closes the socket and returns RESULT_CANCELED to the caller, then finishes without calling
     * super.
     */
    @Override
    public void onBackPressed() {
        try {
            if (mBluetoothSocket != null) {
                mBluetoothSocket.close();
            }
        }catch (Exception e){
            Log.e("Tag", "Exe ", e);
        }

        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Only logs the name and address of each bonded device. It does not pick one.
     */
    private void ListPairedDevices () {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.BLUETOOTH_CONNECT,REQUEST_PERMISSION_BLUETOOTH);
                return;
            }
        }

        // Depends on mBluetoothAdapter having been set by scanDevicesToConnect or imprimirRecibo
        // before this call.
        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter.getBondedDevices ();
        if (mPairedDevices.size () > 0) {
            for (BluetoothDevice mDevice : mPairedDevices) {
                Log.v (TAG, "PairedDevices: " + mDevice.getName () + "  " + mDevice.getAddress ());
            }
        }
    }



    /**
     * Closes the connect progress dialog and shows a toast only when that dialog is showing;
     * otherwise the message has no effect.
     */
    private Handler mHandler = new Handler () {
        public void handleMessage(Message msg) {

            if (mBluetoothConnectProgressDialog!=null && mBluetoothConnectProgressDialog.isShowing ()) {
                mBluetoothConnectProgressDialog.dismiss();
                Toast.makeText (LoanGUI.this, "DeviceConnected", Toast.LENGTH_SHORT).show();

            }
        }
    };

    /**
     * Connects to mBluetoothDevice on the calling thread and blocks until connected or failed. The
     * device must already be set. On failure the socket is closed and nothing else is reported.
     */
    public void run() {
        try {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    requestPermission(Manifest.permission.BLUETOOTH_CONNECT,REQUEST_PERMISSION_BLUETOOTH);
                    return;
                }
            }


            mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord (applicationUUID);
            mBluetoothAdapter.cancelDiscovery ();
            mBluetoothSocket.connect ();
            mHandler.sendEmptyMessage (0);
        } catch (IOException eConnectException) {
            Log.d(TAG, "CouldNotConnectToSocket", eConnectException);
            closeSocket(mBluetoothSocket);
            return;
        }
    }

    /**
     * The dialog cannot be cancelled, so it stays until code dismisses it.
     */
    void  showPrintBillProgressDialog (Context c) {
        mPrintBillProgressDialog = ProgressDialog.show(c, "Imprimiendo ...", "Espere mientras se realiza la impresion del recibo ...", true);
        mPrintBillProgressDialog.setCancelable(false);
    }

    /**
     * Accepts null and closes any created socket, connected or not. "SocketClosed" is logged in
     * either case.
     */
    private void closeSocket (BluetoothSocket nOpenSocket) {
        try {
            if (nOpenSocket!=null) {
                nOpenSocket.close();
            }
            Log.d(TAG, "SocketClosed");
        } catch (IOException ex) {
            Log.d(TAG, "CouldNotCloseSocket");
        }
    }


    /**
     * The connect dialog is closed when the activity pauses. The printing dialog is left for its
     * handler.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mBluetoothConnectProgressDialog!=null && mBluetoothConnectProgressDialog.isShowing ()) {
            mBluetoothConnectProgressDialog.dismiss();
        }
    }


    // print custom
    private void printCustom(String msg, int size, int align) {
        //Print config "mode"
        byte[] cc = new byte[]{0x1B,0x21,0x03};  // 0- normal size text
        byte[] bb = new byte[]{0x1B,0x21,0x08};  // 1- only bold text
        byte[] bb2 = new byte[]{0x1B,0x21,0x20}; // 2- bold with medium text
        byte[] bb3 = new byte[]{0x1B,0x21,0x10}; // 3- bold with large text
        try {
            // A size outside 0 to 3 writes no mode command, so the text keeps the previous mode.
            // An alignment outside 0 to 2 likewise keeps the previous alignment.
            switch (size){
                case 0:
                    outputStream.write(cc);
                    break;
                case 1:
                    outputStream.write(bb);
                    break;
                case 2:
                    outputStream.write(bb2);
                    break;
                case 3:
                    outputStream.write(bb3);
                    break;
            }

            switch (align){
                case 0:
                    //left align
                    outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    break;
                case 1:
                    //center align
                    outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                    break;
                case 2:
                    //right align
                    outputStream.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    break;
            }
            // Text goes out as bytes in the default charset and is followed by a newline, so each
            // call prints one line.
            outputStream.write(msg.getBytes());
            outputStream.write('\n');
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as printCustom but writes no trailing newline, so whatever is written next continues on
     * the same printed line.
     */
    private void printCustom2(String msg, int size, int align) {
        //Print config "mode"
        byte[ ] cc = new byte[]{0x1B,0x21,0x03};  // 0- normal size text
        byte[ ] bb = new byte[]{0x1B,0x21,0x08};  // 1- only bold text
        byte[] bb2 = new byte[]{0x1B,0x21,0x20}; // 2- bold with medium text
        byte[] bb3 = new byte[]{0x1B,0x21,0x10}; // 3- bold with large text
        try {
            switch (size){
                case 0:
                    outputStream.write(cc);
                    break;
                case 1:
                    outputStream.write(bb);
                    break;
                case 2:
                    outputStream.write(bb2);
                    break;
                case 3:
                    outputStream.write(bb3);
                    break;
            }

            switch (align){
                case 0:
                    //left align
                    outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    break;
                case 1:
                    //center align
                    outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                    break;
                case 2:
                    //right align
                    outputStream.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    break;
            }
            outputStream.write(msg.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fixed-width line. With shares 0.5 and 0.5 of 32 columns, the format is
     * "%-16.16s%16.16s%n": the first text is left-aligned in 16 characters, the second
     * right-aligned in 16, and longer texts are cut.
     */
    private String textoDosColumnas(String col1,String col2,double col1Percentage,double col2Percentage){
        long column1Format = Math.round(( columnScale * col1Percentage));
        long column2Format = Math.round((columnScale*col2Percentage));

        // Doubled percent signs become literal ones, so the widths are filled in first and the
        // second String.format applies the texts.
        String columnFormat = String.format("%%-%d.%ds%%%d.%ds%%n", column1Format, column1Format, column2Format, column2Format);
        return String.format(columnFormat, col1, col2);
    }


    // print new line
    private void printNewLine() {
        // Sends the printer's feed command from PrinterCommands, while printWhiteLine just writes
        // a newline byte.
        try {
            outputStream.write(PrinterCommands.FEED_LINE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void printWhiteLine() {
        try {
            outputStream.write('\n');
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns {"dd/MM/yyyy", "HH:mm"} with leading zeros added by hand. For example, 9 hours and 5
     * minutes give "09:05". The month is made one-based.
     */
    private String[] getDateTime(Date date) {
        String dateTime[] = new String[2];


        final Calendar c = Calendar.getInstance();
        if(date!=null) c.setTime(date);
        dateTime[0] = (c.get(Calendar.DAY_OF_MONTH) < 10? CERO + c.get(Calendar.DAY_OF_MONTH):c.get(Calendar.DAY_OF_MONTH)) + BARRA + ( c.get(Calendar.MONTH) + 1 < 10 ? CERO+(c.get(Calendar.MONTH) + 1) : (c.get(Calendar.MONTH) + 1)) + BARRA + c.get(Calendar.YEAR);
        dateTime[1] = (c.get(Calendar.HOUR_OF_DAY) < 10?CERO+c.get(Calendar.HOUR_OF_DAY):c.get(Calendar.HOUR_OF_DAY))  + ":" + (c.get(Calendar.MINUTE) < 10?CERO+c.get(Calendar.MINUTE):c.get(Calendar.MINUTE));
        return dateTime;
    }

    /**
     * Only reports the user's choice with a toast. An interrupted print, save or disconnect is not
     * restarted here, so the user has to start it again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);

        // Only the first grant result is checked, though two permissions are requested together.
        if (requestCode == REQUEST_PERMISSION_BLUETOOTH) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission Granted!", Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Always asks for BLUETOOTH_CONNECT and BLUETOOTH_SCAN together under the given request code,
     * whatever permission is passed in.
     */
    private void requestPermission(String permission,int requestCode) {

        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.BLUETOOTH_SCAN}, requestCode);
    }

    /**
     * Empty. When validation fails, the only feedback is the field errors, focus and toast set by
     * ValidateSaveSale.
     */
    void ShowErrorSaveSale() {}

}
