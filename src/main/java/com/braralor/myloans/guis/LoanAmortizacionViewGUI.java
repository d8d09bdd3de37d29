/*
 * Shows one loan's installment schedule and lets a collector take a new payment, cancel the latest
 * one, or print a receipt on a Bluetooth printer. The loan, its customer and its installments are
 * loaded from the database through the helper classes, and the list is refreshed after every
 * change. A payment saved in PaymentsAddGui comes back through onActivityResult, which reloads the
 * loan, opens the PDF receipt and can fill reciboCobro and start printing. Printing connects and
 * writes on a background thread and reports back to the main thread through Handler messages. A
 * failure there leads to a dialog that starts device selection, whose result in turn triggers
 * printing.
 */
package com.braralor.myloans.guis;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.braralor.myloans.R;
import com.braralor.myloans.adapters.PaymentsAdapter;
import com.braralor.myloans.db.entities.Customers;
import com.braralor.myloans.db.entities.Loan;
import com.braralor.myloans.db.entities.Movimiento;
import com.braralor.myloans.db.entities.Pagos;
import com.braralor.myloans.db.entities.Payments;
import com.braralor.myloans.db.helpers.CustomersHelper;
import com.braralor.myloans.db.helpers.LoanHelper;
import com.braralor.myloans.db.helpers.MovimientoHelper;
import com.braralor.myloans.db.helpers.PagosHelper;
import com.braralor.myloans.db.helpers.PaymentHelper;
import com.braralor.myloans.models.ReciboCobro;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;
import com.braralor.myloans.utils.bluetooth.DeviceListActivity;
import com.braralor.myloans.utils.bluetooth.PrinterCommands;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The activity is its own long-click listener, but onItemLongClick only consumes the event.
 * Bluetooth state (adapter, device, socket and the static outputStream) is shared between the
 * print thread and the UI callbacks.
 */
public class LoanAmortizacionViewGUI extends AppCompatActivity
        implements AdapterView.OnItemLongClickListener {
    /**
     * Null until ShowSale finds an "id" extra. Most handlers below read it without a null check.
     */
    Loan loan;
    CustomersHelper customerHelper;
    LoanHelper loanHelper;
    MovimientoHelper movimientoHelper;
    PagosHelper pagosHelper;
    private FrameLayout adContainerView;

    TextView lblHeaderDate, lblHeaderAmount, lblHeaderStatus;

    private Customers customer;



    /**
     * Created once in setPayments over paymentses, then cleared and refilled on every reload.
     */
    PaymentsAdapter paymentsAdapter;

    // Bluetooth Variables
    private static final String TAG = "PAYMENT-PRINT";
    /**
     * Request codes for the Bluetooth flows, told apart in onActivityResult from REQ_CODE_RESULT
     * (12).
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    Button mScan, mPrint, mDisc;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Printable characters per line. textoDosColumnas splits it by ratio, so 32 with 0.5 and 0.5
     * gives two 16-character columns.
     */
    int lineWidth = 32;
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord when opening the printer socket.
     */
    private UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private ProgressDialog mBluetoothConnectProgressDialog;
    private ProgressDialog mPrintBillProgressDialog;
    private BluetoothSocket mBluetoothSocket;
    BluetoothDevice mBluetoothDevice;
    /**
     * Bound to the main looper, so the print thread can post here. Any message, whatever its what
     * value (1 for I/O, 2 for a bad address), opens the reconnect dialog.
     */
    Handler mHandlerError = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            showDialogBluetoothConnect();
        }

    };
    /**
     * Static, so it is shared by every instance. printBill must assign it before printCustom,
     * printCustom2, printNewLine or printWhiteLine write to it.
     */
    private static OutputStream outputStream;
    Pagos mPago;
    /**
     * Filled by SetTotalRecibo and read by printBill, so it must be filled before imprimirRecibo
     * runs.
     */
    ReciboCobro reciboCobro = new ReciboCobro();

    /**
     * Helpers and the PreferencesManager instance are set up before ShowSale, because ShowSale and
     * the menus depend on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        /** Called when the activity is first created. */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loan_view_amortizacion);
        GetFields();

        loanHelper = new LoanHelper(this);
        customerHelper = new CustomersHelper(this);

        movimientoHelper = new MovimientoHelper(this);
        pagosHelper = new PagosHelper(this);

        // Inicializar las preferencias compartidas.
        PreferencesManager.initializeInstance(this);

        // getSupportActionBar() is used without a null check, so the layout's theme must provide
        // an action bar.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //set styles
        final Button btnPaymentOptions = findViewById(R.id.btnPaymentOptions);
        btnPaymentOptions.setTextColor(Color.WHITE);

        // The popup menu is built fresh on each click, so the permission check runs again every
        // time it opens.
        btnPaymentOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(
                        LoanAmortizacionViewGUI.this,
                        btnPaymentOptions);
                popupMenu.getMenuInflater().inflate(R.menu.menu_payments_options, popupMenu.getMenu());

                /**
                 * Si el usuario no tiene el permiso para cancelar el ultimo abono
                 * no se mostrará la opcion de cancelar el abono
                 */
                boolean noPermissionCancel = PreferencesManager.getInstance().getDebcollector().getPe_pago() != 1;
                // Any value of getPe_pago() other than 1 hides the cancel item. Receiving a
                // payment stays available.
                if (noPermissionCancel){
                    popupMenu.getMenu().findItem(R.id.itemCancelarPago).setVisible(false);
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // A cancelled loan blocks both menu actions before the switch is reached,
                        // and the click still counts as handled.
                        if(loan.getStatus_prestamo() == Loan.STATUS_CANCELADO){
                            Toast.makeText(LoanAmortizacionViewGUI.this, getString(R.string.str_prestamo_cancelado), Toast.LENGTH_LONG).show();
                            return true;
                        }
                        switch (item.getItemId()) {
                            case R.id.itemCancelarPago:
                                cancelarUltimoPago();
                                break;
                            case R.id.itemRecibirPago2:
                                recibirPago();
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();//showing popup menu
            }
        }); //closing the setOnClickListener method


        adContainerView = findViewById(R.id.ad_view_container);

        // Only free users get the banner. Otherwise the container is hidden, and mAdView stays
        // null with loadBanner never called.
        if (PreferencesManager.getInstance().isFreeUser()) {

            // Initialize the Google Mobile Ads SDK on a background thread.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            // Create an ad.
            mAdView = new AdView(this);
            // The view is added to its container before loadBanner sets its size and starts the
            // request.
            mAdView.setAdUnitId(getString(R.string.adaptive_banner_ad_unit_id));
            adContainerView.addView(mAdView);

            // Start loading the ad in the background.
            loadBanner();

        } else {
            adContainerView.setVisibility(View.GONE);
        }

        // ShowSale runs before setStyles. setStyles only looks up and colors the header labels, so
        // the order between them does not affect the data.
        ShowSale();
        setStyles();
    }

    private void setStyles() {
        lblHeaderDate = findViewById(R.id.lblHeaderDate);
        lblHeaderAmount = findViewById(R.id.lblHeaderAmount);
        lblHeaderStatus = findViewById(R.id.lblHeaderStatus);

        lblHeaderAmount.setTextColor(Color.WHITE);
        lblHeaderDate.setTextColor(Color.WHITE);
        lblHeaderStatus.setTextColor(Color.WHITE);
    }

    /*Mostrar los datos del prestamo*/
    void ShowSale() {

        // Obtener los valores del Intent o del Bundle
        Bundle bundle = getIntent().getExtras();
        // With no extras nothing loads, and loan and customer keep their previous values (null on
        // first creation).
        if (bundle != null) {
            // Obtener el préstamo desde la base de datos.
            loan = loanHelper.SelectByIdWithPayments(bundle.getInt("id"));
            // The customer is fetched by the loan's foreign key. printBill later prints its name
            // and identification from this object.
            customer = customerHelper.SelectById(loan.getId_customer());
            setPayments();

        }
    }

    void GetFields() {
    }

    /**
     * Rebuilds the list from loan.getPayments(). An empty schedule leaves an empty list after the
     * clear.
     */
    void setPayments() {

        // paymentses is a field initializer, so it already exists when onCreate reaches here on
        // the first call. Later calls reuse the same adapter and ListView binding.
        if (paymentsAdapter == null) {
            paymentsAdapter = new PaymentsAdapter(this, paymentses);
            ListView list_payments = findViewById(R.id.lstPaymentsList);
            list_payments.setAdapter(paymentsAdapter);
        }
        this.paymentsAdapter.clear();

        // notifyDataSetChanged runs once per added installment, so the list refreshes as each
        // entry is appended.
        for (Payments payment : loan.getPayments()) {
            this.paymentsAdapter.add(payment);
            this.paymentsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.loan_view_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_nuevo) {
            // Same cancelled-loan guard as the popup menu. It stops PaymentsAddGui from opening
            // for a closed loan.
            if(loan.getStatus_prestamo() == Loan.STATUS_CANCELADO){
                Toast.makeText(this, getString(R.string.str_prestamo_cancelado), Toast.LENGTH_LONG).show();
                return true;
            }
            // Bundle keys and values match recibirPago, so both entry points open PaymentsAddGui
            // with the same balances.
            Intent intent = new Intent(this, PaymentsAddGui.class);
            Bundle bundle = new Bundle();
            bundle.putInt("ID", loan.getId_loan());
            bundle.putFloat("saldo_total", loan.getSaldoTotal());
            bundle.putFloat("saldo_vencido", loan.getSaldoVencido());
            bundle.putFloat("cuota_vigente", loan.getSaldoVigente());
            bundle.putFloat("deuda_total", loan.getSaldo());

            intent.putExtras(bundle);

            // Under REQ_CODE_RESULT a saved payment reloads the loan and opens its detail.
            startActivityForResult(intent, REQ_CODE_RESULT);
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The three request codes form one flow. Enabling Bluetooth leads to device selection, a
        // chosen device leads to printing, and a saved payment can lead to printing too.
        switch (requestCode) {
            // Any result other than RESULT_OK, such as backing out of the device list, prints
            // nothing.
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK)
                    imprimirRecibo();
                break;
            // After the user enables Bluetooth, the same device list that scanDevicesToConnect
            // opens is launched here.
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    ListPairedDevices();
                    Intent connectIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
                } else {
                    Toast.makeText(this, getString(R.string.str_bluetooth_no_activo), Toast.LENGTH_SHORT)
                            .show();

                }
                break;
            // data is read without a null check, so PaymentsAddGui must return "idPago" and
            // "imprimir" extras with RESULT_OK.
            case REQ_CODE_RESULT:
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, getString(R.string.str_prestamo_actualizado), Toast.LENGTH_SHORT).show();

                    // Reloading first lets the list show the new payment even while the PDF
                    // activity starts on top.
                    ShowSale();
                    Intent intent = new Intent(this, BillingCreatorPDFActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", data.getExtras().getInt("idPago"));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // SetTotalRecibo must run before imprimirRecibo, because the print thread
                    // reads reciboCobro.
                    if (data.getExtras().getBoolean("imprimir")) {
                        SetTotalRecibo(data.getExtras().getInt("idPago"));
                        imprimirRecibo();
                    }
                }
                break;
        }
    }

    /**
     * Passed to startActivityForResult in onOptionsItemSelected and recibirPago.
     */
    private final int REQ_CODE_RESULT = 12;

    /**
     * Stays null for paying users, since only the free-user branch in onCreate creates it.
     */
    AdView mAdView = null;

    /**
     * Cancelar el ultimo pago en este prestamo.
     */
    private void cancelarUltimoPago() {
        // Nothing changes until the user confirms. The negative button only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);

        builder.setTitle(getString(R.string.str_cancelar_pago))
                .setMessage(getString(R.string.str_cancelar_pago_desc))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Pagos payment = null;
                        // The loop keeps overwriting, so the last STATUS_ACTIVO entry in list
                        // order is chosen, not the first.
                        for(Pagos pago :loan.getPagos()){
                            if (pago.getStatus_pago() == Pagos.STATUS_ACTIVO){
                                payment = pago;
                            }
                        }
                        // With no active payment, only a toast is shown and no data is touched.
                        if (payment != null) {

                            // Order matters. The installments are reverted by the payment's capital
                            // (its late fee never went onto them) first, then the payment record is
                            // cancelled, then the loan balance grows by that capital, e.g. balance
                            // 400 plus capital 150 stores 550. A
                            // movement then records the reversal, and ShowSale reloads the loan so
                            // the list shows the reverted installments.
                            cancelarPagosAmorizacion(payment.getCapital());
                            new PagosHelper(getApplicationContext()).
                                    cancelarPago(payment);
                            // loan still holds the balance from before the cancellation, because
                            // the in-memory object is not reloaded until ShowSale below.
                            loanHelper.updateLastSycn(loan.getId_loan(),
                                    loan.getBalance() + payment.getCapital(), loan.getId_customer());

                            // Dated with the payment's own date and carrying its total, the
                            // collector id and the selected route from preferences.
                            Movimiento mov = new Movimiento(0,
                                    getString(R.string.str_abono_cancelado)  + "- " + loan.getCustomer_name().toUpperCase(),
                                    payment.getDate(), 0f, payment.getTotal(),
                                    PreferencesManager.getInstance().getIdDebcollector(),
                                    PreferencesManager.getInstance().getIdRouteSelected(), 1, "P");
                            // The movement points at the loan id, not at the payment id.
                            mov.setId_entity(payment.getId_loan());
                            movimientoHelper.agregarMovimiento(mov);
                            /**
                             * Fecha de actualizacion del IDCobrador.
                             */
                            PreferencesManager.getInstance().updateLastUpdate();

                            // ShowSale reloads the loan, so the next cancel sees this payment as
                            // no longer active.
                            Toast.makeText(getApplicationContext(), getString(R.string.str_cancelado_ultimo_pago), Toast.LENGTH_LONG).show();
                            ShowSale();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.str_no_hay_pagos_para_cancelar),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Walks the schedule from the last installment back to the first and undoes up to amount of
     * paid money. It clears whole installments while the amount covers them and reduces one to
     * partial when it does not. Example with 150: the last installment's abono of 100 goes back to
     * pending and 50 is left. The one before, with abono 100, becomes partial with 50, mount turns
     * to -50, and the next installment with money on it returns at once.
     */
    public void cancelarPagosAmorizacion(float amount) {

        PaymentHelper helper = new PaymentHelper(getApplicationContext());
        float mount = amount;
        // A null or empty schedule changes nothing.
        ArrayList<Payments> amortizaciones = loan.getPayments();
        if (amortizaciones != null && !amortizaciones.isEmpty()) {
            for (int i = amortizaciones.size() - 1; i >= 0; i--) {
                // Only installments that are paid, partial or carry some abono take part. Pending
                // ones with no abono are skipped without using up any of the amount.
                Payments payment = amortizaciones.get(i);

                /** Si el status del pago es totalmente pagado , entonces revierta el ultimo monto cobrado */
                if (payment.getStatus_pago() == Payments.STATUS_PAGADO || payment.getStatus_pago() == Payments.STATUS_PARCIAL || payment.getAbono() > 0) {
                    /* Bigdecimal segun esto es mejor para operaciones con coma flotante(float) */
                    BigDecimal bdAbono = new BigDecimal(Functions.getStringFloatToDB(payment.getAbono()));
                    bdAbono.setScale(2, BigDecimal.ROUND_HALF_UP);
                    BigDecimal bdAmount = new BigDecimal(Functions.getStringFloatToDB(mount));
                    bdAmount.setScale(2, BigDecimal.ROUND_HALF_UP);

                    // mount is rebuilt from its DB string form on each qualifying installment,
                    // before it is compared with the abono.
                    mount = bdAmount.floatValue();

                    //usar doulbe por si la diferencia entre ellos es grande
                    double dAbono = bdAbono.doubleValue();
                    // Both sides are compared as doubles, and PaymentsAddGui.nearlyEqual with
                    // tolerance 0.0000001f covers float noise when they match.
                    double dAmount = mount;


                    // Si el monto cubre todo el abono de la cuota, la cuota vuelve a pendiente y se descuenta el abono del monto
                    if (dAmount > dAbono || PaymentsAddGui.nearlyEqual(mount, (float) dAbono, 0.0000001f)) {
                        // An amount at least equal to the abono empties this installment and
                        // carries the rest to the earlier one. Each change is written through
                        // PaymentHelper.cancelarPago.
                        mount -= dAbono;
                        payment.setStatus_pago(Payments.STATUS_PENDIENTE);
                        payment.setAbono(0);
                        payment.setDate_pago(null);
                        payment.setId_debtcollector(PreferencesManager.getInstance().getIdDebcollector());
                        helper.cancelarPago(payment);
                    } else if (mount > 0 && dAmount < dAbono) {
                        // Si el monto es menor al abono, la cuota queda como parcial con el abono reducido
                        payment.setStatus_pago(Payments.STATUS_PARCIAL);
                        // The installment keeps what is left: an abono of 80 reverted by 50 keeps
                        // 30. The row is written through abonarACuota rather than cancelarPago.
                        payment.setAbono(payment.getAbono() - mount);
                        payment.setDate_pago(null);
                        payment.setId_debtcollector(PreferencesManager.getInstance().getIdDebcollector());
                        helper.abonarACuota(payment);
                        // This makes mount negative (50 − 80 = −30), so the next installment with
                        // money on it falls into the mount <= 0 branch and the method returns.
                        mount = (float) (dAmount - dAbono);
                    } else if (mount <= 0) {
                        // Si el monto posee un valor 0 , entonces no se hacen mas operaciones.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Same extras as the action-bar entry, but without the cancelled-loan check here. The popup
     * menu checks that before calling.
     */
    private void recibirPago() {

        Intent intent = new Intent(this, PaymentsAddGui.class);
        Bundle bundle = new Bundle();
        bundle.putInt("ID", loan.getId_loan());
        bundle.putFloat("saldo_total", loan.getSaldoTotal());
        bundle.putFloat("saldo_vencido", loan.getSaldoVencido());
        bundle.putFloat("cuota_vigente", loan.getSaldoVigente());
        bundle.putFloat("deuda_total", loan.getSaldo());

        intent.putExtras(bundle);

        startActivityForResult(intent, REQ_CODE_RESULT);
    }

    /**
     * @Descripcion Este metodo verifica si se puede imprimir , si lo puede hacer entonces imprime el recibo.
     */
    private void imprimirRecibo() {

        // Connecting and writing happen off the main thread. All dialog work is handed to handlers
        // bound to the main looper.
        new Thread() {
            public void run() {
                // With the printer preference off, the thread ends without any message, dialog or
                // connection.
                if (PreferencesManager.getInstance().getPreferences().getBoolean("pref_printer_is_enabled", false)) {
                    try {
                        // what 1 shows the non-cancelable progress dialog. printBill sends 0 to
                        // dismiss it on success.
                        mHandlerPrintBill.sendEmptyMessage(1);

                        // getRemoteDevice throws IllegalArgumentException for a malformed stored
                        // address, and the second catch handles that.
                        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        mBluetoothDevice = mBluetoothAdapter
                                .getRemoteDevice(PreferencesManager.getInstance()
                                        .getPrinterDeviceAddress());

                        // Discovery is cancelled before connect(), and connect() blocks this
                        // thread until it succeeds or throws IOException.
                        mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(applicationUUID);
                        mBluetoothAdapter.cancelDiscovery();
                        mBluetoothSocket.connect();

                        // Dismisses the connect progress dialog only if one is showing. Nothing
                        // here creates that dialog.
                        mHandler.sendEmptyMessage(0);
                        printBill();
                        // The socket is closed right after the receipt is written, so each print
                        // opens a new connection.
                        closeSocket(mBluetoothSocket);
                    } catch (IOException eConnectException) {
                        // Connection failures close whatever socket was created and route to the
                        // reconnect dialog.
                        Log.d(TAG, "CouldNotConnectToSocket", eConnectException);
                        closeSocket(mBluetoothSocket);
                        mHandlerError.sendEmptyMessage(1);
                        return;
                    } catch (IllegalArgumentException e) {
                        // what 2 reaches the same handler, which does not look at what, so the
                        // user sees the same dialog.
                        Log.d(TAG, "CouldNotConnectToSocket", e);
                        closeSocket(mBluetoothSocket);
                        mHandlerError.sendEmptyMessage(2);
                        return;
                    }
                }
            }
        }.start();
    }

    private void showDialogBluetoothConnect() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        // Ocultar el dialogo de impresion si sigue visible.
        if (mPrintBillProgressDialog != null && mPrintBillProgressDialog.isShowing()) {
            // The print dialog is dismissed first, so the question is not hidden behind a stuck
            // progress dialog.
            mPrintBillProgressDialog.dismiss();
        }

        // Yes starts device selection, and its result ends up printing again through
        // REQUEST_CONNECT_DEVICE.
        builder.setTitle(getString(R.string.str_impresion_recibo))
                .setMessage(getString(R.string.str_no_se_ha_conectado_con_impresora))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        scanDevicesToConnect();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Uses the no-argument Handler, which binds to the looper of the creating thread. That is the
     * main thread when the activity is built.
     */
    private Handler mHandlerPrintBill = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only what 1 opens the dialog. Every other value, including the 0 printBill sends at
            // the end, dismisses it if it is visible.
            if (msg.what == 1) {
                mPrintBillProgressDialog = ProgressDialog.show(LoanAmortizacionViewGUI.this,
                        getString(R.string.str_imprimiendo_recibo), getString(R.string.str_imprimiendo_recibo_desc), true, false);
            } else {
                if (mPrintBillProgressDialog != null && mPrintBillProgressDialog.isShowing()) {
                    mPrintBillProgressDialog.dismiss();
                }
            }
        }
    };

    /*
     * Print Bill
     */
    protected void printBill() {
        // Runs on the print thread after a successful connect, so this null branch is only reached
        // if the socket field was never set.
        if (mBluetoothSocket == null) {
            scanDevicesToConnect();
        } else {
            OutputStream opstream = null;
            try {
                opstream = mBluetoothSocket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The stream is assigned to the shared static field, because the print helpers below
            // write through outputStream, not through a parameter.
            outputStream = opstream;

            try {
                try {
                    // A fixed one-second pause comes before the first byte is written. An
                    // interrupt is only logged, and printing goes on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                outputStream = mBluetoothSocket.getOutputStream();
                // The same mode sequence printCustom writes for size 0.
                byte[] printformat = {0x1B, 0x21, 0x03};
                outputStream.write(printformat);

                // Printing Text
                printCustom(PreferencesManager.getInstance().getPreferences().getString("pref_company_name", "MiEmpresa"), 3, 1);
                // Address and phone lines print only when their stored value is non-blank.
                if (!PreferencesManager.getInstance().getPreferences().getString("pref_company_address", "").trim().isEmpty()) {
                    printCustom(PreferencesManager.getInstance().getPreferences().getString("pref_company_address", "Calle Principal 100, Ciudad Ejemplo"), 0, 1);
                }
                if (!PreferencesManager.getInstance().getPreferences().getString("pref_company_tlf", "").trim().isEmpty()) {
                    printCustom(PreferencesManager.getInstance().getPreferences().getString("pref_company_tlf", "+00-000 000 0000"), 0, 1);
                }

                // Amounts use US grouping with exactly two decimals, so 1234.5 prints as
                // "1,234.50", after the currency symbol from preferences.
                NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
                numberFormat.setMaximumFractionDigits(2);
                numberFormat.setMinimumFractionDigits(2);

                // A currency format with its symbol blanked and one decimal, used for installment
                // counts. It turns 6 into "6.0", and trim removes any padding.
                DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getCurrencyInstance(Locale.US);
                DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
                symbols.setCurrencySymbol("");
                decimalFormat.setDecimalFormatSymbols(symbols);
                decimalFormat.setMaximumFractionDigits(1);
                decimalFormat.setMinimumFractionDigits(1);

                printNewLine();
                // Size 1 is centered bold text. The star rows frame the receipt title.
                printCustom("* * * * * * * * * * * * * * * *", 1, 1);
                printCustom(getString(R.string.str_btn_recibo_de_pago), 2, 1);
                printCustom("* * * * * * * * * * * * * * * *", 1, 1);

                // A null date means the current time, used for the "printed at" line near the end.
                String[] dateTime = getDateTime(null);

                printCustom(getString(R.string.str_cliente), 1, 0);
                // customer is set only by ShowSale when the Intent carried extras.
                printCustom("Sr(a) " + customer.getName(), 1, 0);

                printCustom("DNI: " + customer.getIdentification(), 1, 0);

                // The receipt date comes from the payment in reciboCobro.fechaPago. Only the date
                // part (index 0) is printed.
                printCustom(getString(R.string.text_date_sale) + ": " + getDateTime(reciboCobro.fechaPago)[0], 1, 0);

                printNewLine();

                // Four centered lines with paid capital, late fee, total and remaining balance,
                // all from reciboCobro.
                printCustom(getString(R.string.str_btn_abono) + ": " + PreferencesManager.getInstance().getSymbolCurrency() + numberFormat.format(reciboCobro.montoAbonado), 1, 1);
                printCustom(getString(R.string.str_impr_mora) + " " + PreferencesManager.getInstance().getSymbolCurrency() + numberFormat.format(reciboCobro.mora), 1, 1);
                printCustom(getString(R.string.total_sale) + " " + PreferencesManager.getInstance().getSymbolCurrency() + numberFormat.format(reciboCobro.total), 1, 1);
                printCustom(getString(R.string.str_saldo) + ": " + PreferencesManager.getInstance().getSymbolCurrency() + numberFormat.format(reciboCobro.balance), 1, 1);

                printNewLine();

                // Paid installments are derived from money paid over installment value. Total
                // 1000, balance 400 and value 100 give 6. Today's count is today's capital over
                // the same value.
                float cuotasPagadas = (loan.getTotal() - loan.getBalance()) / loan.getValorCuota();
                float cuotasAbonadasHoy = reciboCobro.montoAbonado / loan.getValorCuota();

                // The pending count is the number of installments minus paid ones. With 10
                // installments and 6 paid this prints "4.0 de 10.0" in the right column.
                printCustom2(textoDosColumnas(getString(R.string.str_btn_cuotas_pendientes) + ": ", decimalFormat.format(loan.getCantidad_cuotas() - cuotasPagadas).trim() + " de " + decimalFormat.format(loan.getCantidad_cuotas()).trim(), 0.5d, 0.5d), 1, 1);
                printCustom2(textoDosColumnas(getString(R.string.str_btn_cuotas_pagas) + ": ", decimalFormat.format(cuotasPagadas).trim() + " de " + decimalFormat.format(loan.getCantidad_cuotas()).trim(), 0.5d, 0.5d), 1, 1);
                // printCustom2 adds no newline of its own. The line break comes from the %n at the
                // end of textoDosColumnas.
                printCustom2(textoDosColumnas(getString(R.string.str_btn_cuotas_abononadas_hoy) + ":", decimalFormat.format(cuotasAbonadasHoy).trim(), 0.5d, 0.5d), 1, 0);
                printCustom2(textoDosColumnas(getString(R.string.str_btn_dia_prestado) + ": ", getDateTime(loan.getDate_sale())[0], 0.5d, 0.5d), 1, 1);

                // A 32-character row of dots, built from a zero-filled char array whose NUL
                // characters are replaced. The length matches lineWidth.
                String linea = new String(new char[32]).replace("\0", ".");

                printCustom2(linea, 1, 1);

                printNewLine();

                printCustom(PreferencesManager.getInstance().getPreferences().getString("pref_text_final_ticket", "Gracias por confiar en nosotros."), 1, 1);
                // The current date and time from the earlier getDateTime(null) call.
                printCustom2(getString(R.string.str_impreso) + " " + dateTime[0] + " " + dateTime[1], 1, 0);
                printNewLine();
                printNewLine();
                // Trailing blank lines feed the paper past the print head before the stream is
                // flushed.
                printWhiteLine();

                printWhiteLine();

                outputStream.flush();

                // what 0 makes mHandlerPrintBill dismiss the progress dialog on the main thread.
                Message message = new Message();
                message.what = 0;
                mHandlerPrintBill.sendMessage(message);

            } catch (IOException ex) {
                ex.printStackTrace();
                mHandlerError.sendEmptyMessage(1);
            }
        }

    }

    private void disconnectDevice() {
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.disable();

    }

    /**
     * The connect-success handler. It only dismisses mBluetoothConnectProgressDialog and shows a
     * toast if that dialog is visible.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (mBluetoothConnectProgressDialog != null) {
                if (mBluetoothConnectProgressDialog.isShowing()) {
                    mBluetoothConnectProgressDialog.dismiss();
                    Toast.makeText(LoanAmortizacionViewGUI.this, "DeviceConnected", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Called from the reconnect dialog. The flow continues in onActivityResult.
     */
    private void scanDevicesToConnect() {
        //Initialize the Buetooth module
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth gets a null default adapter, and then nothing happens.
        if (mBluetoothAdapter != null) {
            // If Bluetooth is off, the system enable request runs first, and its result reaches
            // the REQUEST_ENABLE_BT branch.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent,
                        REQUEST_ENABLE_BT);
            } else {
                // Paired devices are only logged. The actual choice happens in DeviceListActivity.
                ListPairedDevices();
                Intent connectIntent = new Intent(LoanAmortizacionViewGUI.this,
                        DeviceListActivity.class);
                startActivityForResult(connectIntent,
                        REQUEST_CONNECT_DEVICE);
            }
        }
    }

    /**
     * Closes any socket still open when the activity is destroyed. Errors while closing are only
     * logged.
     */
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mBluetoothSocket != null)
                mBluetoothSocket.close();
        } catch (Exception e) {
            Log.e("Tag", "Exe ", e);
        }
    }

    /**
     * Closes the socket and finishes with RESULT_CANCELED without calling super, so the caller
     * always gets a cancel result from this screen.
     */
    @Override
    public void onBackPressed() {
        try {
            if (mBluetoothSocket != null)
                mBluetoothSocket.close();
        } catch (Exception e) {
            Log.e("Tag", "Exe ", e);
        }
        this.setResult(Activity.RESULT_CANCELED); //no devolvemos datos
        this.finish();
    }

    /**
     * Needs mBluetoothAdapter to be set already. Both callers run after scanDevicesToConnect has
     * assigned it.
     */
    private void ListPairedDevices() {
        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter
                .getBondedDevices();
        if (mPairedDevices.size() > 0) {
            for (BluetoothDevice mDevice : mPairedDevices) {
                Log.v(TAG, "PairedDevices: " + mDevice.getName() + "  "
                        + mDevice.getAddress());
            }
        }
    }

    /**
     * Connects to mBluetoothDevice on whichever thread calls it. That device must be set first,
     * and failures only close the socket.
     */
    public void run() {
        try {
            mBluetoothSocket = mBluetoothDevice
                    .createRfcommSocketToServiceRecord(applicationUUID);
            mBluetoothAdapter.cancelDiscovery();
            mBluetoothSocket.connect();
            mHandler.sendEmptyMessage(0);
        } catch (IOException eConnectException) {
            Log.d(TAG, "CouldNotConnectToSocket", eConnectException);
            closeSocket(mBluetoothSocket);
            return;
        }
    }

    /**
     * Shows an indeterminate progress dialog and then makes it non-cancelable. This is a separate
     * path from the dialog opened by mHandlerPrintBill.
     */
    void showPrintBillProgressDialog(Context context) {
        mPrintBillProgressDialog = ProgressDialog.show(context,
                "Imprimiendo ...", "Espere mientras se realiza la impresion del recibo ...", true);
        mPrintBillProgressDialog.setCancelable(false);
    }

    private void closeSocket(BluetoothSocket nOpenSocket) {
        try {
            // Any created socket is closed, connected or not; a close failure is only logged.
            if (nOpenSocket != null)
                nOpenSocket.close();
            Log.d(TAG, "SocketClosed");
        } catch (IOException ex) {
            Log.d(TAG, "CouldNotCloseSocket");
        }
    }

    /**
     * Writes a mode sequence chosen by size (0 to 3), then an alignment command (0 left, 1 center,
     * 2 right), then the text and a newline. A size or align outside those values writes no
     * command, so the printer keeps its previous setting.
     */
    private void printCustom(String msg, int size, int align) {
        //Print config "mode"
        byte[] cc = new byte[]{0x1B, 0x21, 0x03};  // 0- normal size text
        byte[] bb = new byte[]{0x1B, 0x21, 0x08};  // 1- only bold text
        byte[] bb2 = new byte[]{0x1B, 0x21, 0x20}; // 2- bold with medium text
        byte[] bb3 = new byte[]{0x1B, 0x21, 0x10}; // 3- bold with large text
        try {
            switch (size) {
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

            // Alignment is sent after the text mode and before the text, so it applies to this
            // line.
            switch (align) {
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
            // getBytes uses the platform default charset, so non-ASCII characters become several
            // bytes on the printer.
            outputStream.write(msg.getBytes());
            outputStream.write('\n');
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as printCustom but without the trailing newline. Callers pass text that already ends in
     * one, or rely on the next line's own break.
     */
    private void printCustom2(String msg, int size, int align) {
        //Print config "mode"
        byte[] cc = new byte[]{0x1B, 0x21, 0x03};  // 0- normal size text
        byte[] bb = new byte[]{0x1B, 0x21, 0x08};  // 1- only bold text
        byte[] bb2 = new byte[]{0x1B, 0x21, 0x20}; // 2- bold with medium text
        byte[] bb3 = new byte[]{0x1B, 0x21, 0x10}; // 3- bold with large text
        try {
            switch (size) {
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

            switch (align) {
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
            // Write failures are only logged, so a broken stream lets printBill go on until flush
            // throws.
            outputStream.write(msg.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param col1    El texto que se va a mostrar en la primera columna.
     * @param col2    El texto que se va a mostrar en la segunda columna
     * @param ratio1  La anchura proporcional de la columna izquierda
     * @param ratio2  La anchura proporcional de la columna derecha,
     * @return nuevo string dónde la anchura total de la string está formateada
     * y el texto está distribuído en dos columnas.
     */
    private String textoDosColumnas(String col1, String col2, double ratio1, double ratio2) {
        // Widths are rounded shares of lineWidth. With 32 and 0.5 each column is 16 characters.
        long width1 = Math.round(lineWidth * ratio1);
        long width2 = Math.round(lineWidth * ratio2);

        // Builds "%-16.16s%16.16s%n". col1 is left-aligned and cut or padded to 16, col2 is
        // right-aligned and cut to 16, so "abc" and "4.0 de 10.0" fill exactly 32 characters
        // before the line break.
        return String.format("%-" + width1 + "." + width1 + "s%" + width2 + "." + width2 + "s%n", col1, col2);
    }

    /**
     * Writes the printer's feed command from PrinterCommands, unlike printWhiteLine, which writes
     * a plain newline.
     */
    private void printNewLine() {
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
     * Returns {day/month/year, hour:minute}, using the given date or the current time when it is
     * null.
     */
    private String[] getDateTime(Date da) {
        String time[] = new String[2];
        final Calendar c = Calendar.getInstance();
        if (da != null) {
            c.setTime(da);
        }
        // Values under 10 get a leading zero, so minute 7 becomes "07" and hour 9 becomes "09".
        String min = c.get(Calendar.MINUTE) < 10 ? ("0" + c.get(Calendar.MINUTE)) : "" + c.get(Calendar.MINUTE);
        String hour = c.get(Calendar.HOUR_OF_DAY) < 10 ? ("0" + c.get(Calendar.HOUR_OF_DAY)) : "" + c.get(Calendar.HOUR_OF_DAY);

        String day = c.get(Calendar.DAY_OF_MONTH) < 10 ? ("0" + c.get(Calendar.DAY_OF_MONTH)) : "" + c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so 1 is added before padding: index 2 becomes "03".
        String month = (c.get(Calendar.MONTH) + 1) < 10 ? ("0" + (c.get(Calendar.MONTH) + 1)) : "" + (c.get(Calendar.MONTH) + 1);

        // The year is not padded. The result has the form dd/MM/yyyy and HH:mm in the 24-hour
        // clock.
        time[0] = day + "/" + month + "/" + c.get(Calendar.YEAR);
        time[1] = hour + ":" + min;
        return time;
    }

    /**
     * @param key Este key no es igual al id del recibo de cuota.
     * @Descripcion Para la impresion de recibo es necesario tener tenga el monto abonado.
     */
    void SetTotalRecibo(int key) {
        //Obtener el pago
        mPago = pagosHelper.SelectById(key);

        reciboCobro.total = mPago.getTotal();//TOTAL DE LA CUOTA.

        reciboCobro.montoAbonado = mPago.getCapital();//MONTO ABONADO

        // The late fee shown on the receipt comes from the payment's otros field.
        reciboCobro.mora = mPago.getOtros();

        reciboCobro.balance = mPago.getBalance();//MONTO RESTANTE
        // printBill prints only the date part of this value as the receipt date.
        reciboCobro.fechaPago = mPago.getDate();
    }


    /**
     * Returning true marks the long click as handled, and nothing else happens.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }


    /**
     * Declared here but initialized when the instance is built, so it already exists by the time
     * setPayments hands it to the adapter.
     */
    ArrayList<Payments> paymentses = new ArrayList<>();

    /**
     * mAdView must already exist and be attached, because the size is set before the request is
     * sent.
     */
    private void loadBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        // The adaptive size is set once per load, from the screen width measured at that moment.
        mAdView.setAdSize(adSize);
        mAdView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Width in density-independent units, truncated: 1080 px at density 2.625 gives 411.
        int adWidth = (int) (widthPixels / density);

        // The SDK picks a banner height for that width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

}
