/*
 * Shows one loan's payments in a list and drives three actions from it: recording a new payment
 * through PaymentsAddGui, cancelling the most recent active payment, and printing a receipt on a
 * Bluetooth printer. ShowSale loads the loan (with its payments) and its customer from the "id"
 * extra and refills the adapter; it runs again after each change so the list and the loan fields
 * stay current. A returned new payment opens its billing detail and, when asked, copies the
 * payment into reciboCobro and prints it. Printing runs on a background thread that opens an
 * RFCOMM socket to the stored printer address and writes through the shared static outputStream.
 * Connection failures go through Handlers to a dialog that starts device selection, whose results
 * come back through onActivityResult and retry the print.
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
import android.view.MenuInflater;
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
import com.braralor.myloans.adapters.PagosAdapter;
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
 * Every menu handler reads loan, so loan must be loaded by ShowSale before the user can pick an
 * option.
 */
public class PaymentListViewGUI extends AppCompatActivity implements AdapterView.OnItemLongClickListener {
    TextView lblHeaderStatus, lblHeaderAmount, lblHeaderDate;
    PagosHelper pagosHelper;
    PagosAdapter pagosAdapter;
    Pagos mPago;
    CustomersHelper customerHelper;
    LoanHelper loanHelper;
    Loan loan;
    /**
     * Filled only by SetTotalRecibo and read by printBill, so a reprint after reconnecting uses
     * the values of the last payment loaded into it.
     */
    ReciboCobro reciboCobro = new ReciboCobro();
    private Customers customers;
    /**
     * Value 12 keeps the add-payment result apart from the Bluetooth request codes 1 and 2, which
     * share the same onActivityResult switch.
     */
    private final int REQ_CODE_RESULT = 12;
    MovimientoHelper movimientoHelper;

    private static final int REQUEST_CONNECT_DEVICE = 1;

    private static final int REQUEST_ENABLE_BT = 2;
    Button mDisc, mPrint, mScan;

    BluetoothAdapter mBluetoothAdapter;
    /**
     * Service record UUID that both imprimirRecibo and run use when they create the RFCOMM socket.
     */
    private UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private ProgressDialog mBluetoothConnectProgressDialog;
    private ProgressDialog mPrintBillProgressDialog;
    private BluetoothSocket mBluetoothSocket;
    BluetoothDevice mBluetoothDevice;

    /**
     * Static and shared by printBill and every print helper; printBill assigns it, and the helpers
     * assume it is already set.
     */
    private static OutputStream outputStream;
    private static final String TAG = "PAYMENT-PRINT";
    //
    // ADD SECTION AD MOB
    //
    private FrameLayout adContainerView;
    AdView mAdView = null;


    /**
     * Backing list handed to PagosAdapter the first time setPayments runs.
     */
    ArrayList<Pagos> pagos = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payments_list);

        GetFields();

        loanHelper = new LoanHelper(this);
        customerHelper = new CustomersHelper(this);
        movimientoHelper = new MovimientoHelper(this);
        pagosHelper = new PagosHelper(this);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Button btnPaymentOptions = findViewById(R.id.btnPaymentOptions);

        btnPaymentOptions.setTextColor(Color.WHITE);

        // The popup listener and the free-user check below both call
        // PreferencesManager.getInstance(), so it is initialised first.
        PreferencesManager.initializeInstance(this);

        btnPaymentOptions.setOnClickListener(view -> {
            PopupMenu popup = new PopupMenu(PaymentListViewGUI.this, btnPaymentOptions);
            //Inflating the Popup using xml file
            popup.getMenuInflater()
                    .inflate(R.menu.menu_payments_options, popup.getMenu());

            // The cancel-payment entry stays visible only when getPe_pago() returns exactly 1; any
            // other value hides it.
            boolean hideOptions = !(PreferencesManager.getInstance().getDebcollector().getPe_pago() == 1);

            if (hideOptions) {
                MenuItem itemCancelarPago = popup.getMenu().findItem(R.id.itemCancelarPago);
                itemCancelarPago.setVisible(false);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Checked when an item is clicked rather than when the menu is built, and it
                    // blocks both entries for a cancelled loan.
                    if (loan.getStatus_prestamo() == Loan.STATUS_CANCELADO) {
                        Toast.makeText(PaymentListViewGUI.this, getString(R.string.str_prestamo_cancelado), Toast.LENGTH_LONG).show();
                        return true;
                    }
                    switch (item.getItemId()) {
                        case R.id.itemRecibirPago2:
                            recibirPago();
                            break;
                        case R.id.itemCancelarPago:
                            cancelarUltimoPago();
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
            popup.show();
        });

        adContainerView = findViewById(R.id.ad_view_container);

        // Free users get a banner created in code; for everyone else the ad container is removed
        // from the layout.
        if (PreferencesManager.getInstance().isFreeUser()) {
            // Initialize the Mobile Ads SDK.

            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            mAdView = new AdView(this);
            mAdView.setAdUnitId(getString(R.string.adaptive_banner_ad_unit_id));
            // The view is attached before loadBanner, which needs the window display to size the
            // banner.
            adContainerView.addView(mAdView);
            loadBanner();

        } else {
            adContainerView.setVisibility(View.GONE);
        }

        ShowSale();
    }


    private void setStyles() {
        lblHeaderDate = this.findViewById(R.id.lblHeaderDate);
        lblHeaderAmount = this.findViewById(R.id.lblHeaderAmount);
        lblHeaderStatus = this.findViewById(R.id.lblHeaderStatus);

        lblHeaderAmount.setTextColor(Color.WHITE);
        lblHeaderDate.setTextColor(Color.WHITE);
        lblHeaderStatus.setTextColor(Color.WHITE);

    }

    void GetFields() {

    }

    /**
     * Reads the "id" extra, loads the loan with its payments and then its customer, and refreshes
     * the list; without extras nothing is loaded or changed.
     */
    void ShowSale() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            loan = loanHelper.SelectByIdWithPayments(extras.getInt("id"));
            customers = customerHelper.SelectById(loan.getId_customer());
            setPayments();
        }
    }

    /**
     * Creates the adapter and the item-click listener only once; later calls reuse them and just
     * clear and re-add the loan's payments, so reloads after a payment or cancellation keep the
     * same ListView wiring.
     */
    void setPayments() {
        if (pagosAdapter == null) {
            pagosAdapter = new PagosAdapter(this, pagos);
            ListView historicPayments = findViewById(R.id.lstPaymentsList);
            historicPayments.setAdapter(pagosAdapter);

            historicPayments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mostrarDetallePago(position);
                }
            });

        }
        pagosAdapter.clear();

        for (Pagos pago : loan.getPagos()) {
            // The adapter is notified after each added payment, not once at the end.
            pagosAdapter.add(pago);
            pagosAdapter.notifyDataSetChanged();
        }
    }

    //
    // SHOW THE DETAIL OF THE SELECTED PAYMENT
    //
    private void mostrarDetallePago(int position) {

        Intent showPaymentBillingDetail = new Intent(PaymentListViewGUI.this, BillingCreatorPDFActivity.class);
        Bundle bundle = new Bundle();

        // Passes the tapped payment's own id, not its list position, to the billing detail screen.
        bundle.putInt("id", pagosAdapter.getItem(position).getId());

        showPaymentBillingDetail.putExtras(bundle);
        startActivity(showPaymentBillingDetail);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.loan_view_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Applies the same cancelled-loan check and builds the same extras as recibirPago before
        // starting PaymentsAddGui.
        if (id == R.id.action_nuevo) {
            // validar si el prestamo se encuentra cancelado
            if (loan.getStatus_prestamo() == Loan.STATUS_CANCELADO) {
                Toast.makeText(this, getString(R.string.str_prestamo_cancelado), Toast.LENGTH_LONG).show();
                return true;
            }

            Intent addPayment = new Intent(PaymentListViewGUI.this, PaymentsAddGui.class);
            Bundle bundle = new Bundle();
            // Keys read by PaymentsAddGui: "ID" is the loan id, and the four floats are the loan's
            // current balances.
            bundle.putInt("ID", loan.getId_loan());
            bundle.putFloat("saldo_total", loan.getSaldoTotal());
            bundle.putFloat("saldo_vencido", loan.getSaldoVencido());
            bundle.putFloat("cuota_vigente", loan.getSaldoVigente());
            bundle.putFloat("deuda_total", loan.getSaldo());
            addPayment.putExtras(bundle);
            // The result comes back in the REQ_CODE_RESULT branch of onActivityResult.
            startActivityForResult(addPayment, REQ_CODE_RESULT);

            return true;
        } else if (id == android.R.id.home) {
            // onBackPressed closes any open printer socket and reports RESULT_CANCELED before
            // finishing.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    // DeviceListActivity returned OK; imprimirRecibo reads the printer address
                    // from preferences, not from the returned data.
                    imprimirRecibo();
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth was just switched on, so the flow continues straight to device
                    // selection, as scanDevicesToConnect does when it is already on.
                    ListPairedDevices();
                    Intent connectIntent = new Intent(PaymentListViewGUI.this, DeviceListActivity.class);
                    startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
                } else {
                    Toast.makeText(PaymentListViewGUI.this, getString(R.string.str_bluetooth_no_activo), Toast.LENGTH_SHORT).show();
                }
                break;
            case REQ_CODE_RESULT:
                // A payment was saved: the loan is reloaded, the new payment's detail is shown,
                // and it is printed if the "imprimir" flag is set.
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, getString(R.string.str_prestamo_actualizado), Toast.LENGTH_SHORT).show();
                    ShowSale();
                    Intent showPaymentBillingDetail = new Intent(PaymentListViewGUI.this, BillingCreatorPDFActivity.class);
                    Bundle bundle = new Bundle();
                    // Expects data with an "idPago" extra whenever the result is RESULT_OK.
                    bundle.putInt("id", data.getExtras().getInt("idPago"));
                    showPaymentBillingDetail.putExtras(bundle);
                    startActivity(showPaymentBillingDetail);
                    if (data.getExtras().getBoolean("imprimir")) {
                        // Must run before imprimirRecibo so that reciboCobro holds this payment's
                        // total, capital, surcharge, balance and date.
                        SetTotalRecibo(data.getExtras().getInt("idPago"));
                        imprimirRecibo();
                    }
                }
                break;
        }
    }

    /**
     * REALIZA LA CANCELACION DEL ULTIMO PAGO
     */
    private void cancelarUltimoPago() {

        // All cancellation work happens only after the user confirms; the negative button leaves
        // everything unchanged.
        new AlertDialog.Builder(PaymentListViewGUI.this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(getString(R.string.str_cancelar_pago))
                .setMessage(getString(R.string.str_cancelar_pago_desc))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // seleccionamos el ultimo pago registrado y activo
                        Pagos lastPayment = null;
                        // Keeps overwriting lastPayment, so it ends as the last ACTIVE entry in
                        // list order; with statuses active, cancelled, active, cancelled it picks
                        // the third entry.
                        for (Pagos tmpPago : loan.getPagos()) {
                            if (tmpPago.getStatus_pago() == Pagos.STATUS_ACTIVO) {
                                lastPayment = tmpPago;
                            }
                        }
                        // Installments are reversed by the payment's capital first, then the
                        // payment record itself is cancelled.
                        if (lastPayment != null) {
                            // se cancelan los pagos de amorizacion relacionados con este pago
                            cancelarPagosAmorizacion(lastPayment.getCapital());
                            // se cancela el pago
                            PagosHelper pagosHelper = new PagosHelper(getApplicationContext());
                            pagosHelper.cancelarPago(lastPayment);
                            // actualizamos el nuevo saldo del prestamo
                            loanHelper.updateLastSycn(loan.getId_loan(), loan.getBalance() + lastPayment.getCapital(), loan.getId_customer());
                            // se agrega un nuevo registro en la tabla de movimientos
                            Movimiento tmpMovimiento = new Movimiento(0, getString(R.string.str_abono_cancelado) + "- " + loan.getCustomer_name().toUpperCase(),
                                    lastPayment.getDate(), 0, lastPayment.getTotal(),
                                    PreferencesManager.getInstance().getIdDebcollector(), PreferencesManager.getInstance().getIdRouteSelected(),
                                    1, "P");
                            tmpMovimiento.setId_entity(lastPayment.getId_loan());
                            movimientoHelper.agregarMovimiento(tmpMovimiento);
                            // actualizamos la fecha de ultima actualizacion porque se cancelo el pago
                            PreferencesManager.getInstance().updateLastUpdate();
                            // se muestra el mensaje de ok
                            Toast.makeText(getApplicationContext(), getString(R.string.str_cancelado_ultimo_pago), Toast.LENGTH_LONG).show();
                            // Reloading from the database makes loan.getPagos() and the balance
                            // reflect the cancellation before any further action.
                            ShowSale();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.str_no_hay_pagos_para_cancelar), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * CANCELACION DE LAS CUOTAS AMORIZACIONES RELACIONADAS CON ESTE PAGO
     */
    public void cancelarPagosAmorizacion(float mTotalPagado) {

        PaymentHelper paymentHelper = new PaymentHelper(getApplicationContext());
        ArrayList<Payments> amorizaciones = loan.getPayments();
        if (amorizaciones != null && !amorizaciones.isEmpty()) {
            // navegamos hacia atras las cuotas para ir cancelando las cuotas y actualizar los estados
            // eso significa que cancelamos las ultimas cuotas que se pagaron
            int index = amorizaciones.size() - 1;
            while (index >= 0) {
                Payments payments = amorizaciones.get(index);
                double mAbono = payments.getAbono();

                if (payments.getStatus_pago() == Payments.STATUS_PAGADO || payments.getStatus_pago() == Payments.STATUS_PARCIAL ||
                        payments.getAbono() > 0) {

                    // Both amounts go through Functions.getStringFloatToDB and BigDecimal before
                    // they are compared.
                    BigDecimal bigDecimalAbono = new BigDecimal(Functions.getStringFloatToDB((float) mAbono));
                    bigDecimalAbono.setScale(2, BigDecimal.ROUND_HALF_UP);
                    mAbono = bigDecimalAbono.doubleValue();

                    BigDecimal bigDecimalMTotalPagado = new BigDecimal(Functions.getStringFloatToDB(mTotalPagado));
                    bigDecimalMTotalPagado.setScale(2, BigDecimal.ROUND_HALF_UP);
                    mTotalPagado = bigDecimalMTotalPagado.floatValue();

                    // The tolerance check makes an amount equal to the installment's abono take
                    // the full-reversal path, so that installment becomes pending instead of
                    // partial with zero.
                    if ((mTotalPagado > mAbono) || PaymentsAddGui.nearlyEqual(mTotalPagado, (float) mAbono, 0.0000001f)) {
                        // la cuota vuelve a quedar pendiente
                        payments.setStatus_pago(Payments.STATUS_PENDIENTE);
                        // Full reversal: for example, with 150 left and an abono of 100, the
                        // installment goes back to pending with no abono, is saved through
                        // cancelarPago, and 50 remains.
                        payments.setAbono(0);
                        payments.setDate_pago(null);
                        payments.setId_debtcollector(PreferencesManager.getInstance().getIdDebcollector());
                        paymentHelper.cancelarPago(payments);
                        // reducimos el monto de la nota de cobro porque cancelamos un pago relacionado
                        mTotalPagado -= mAbono;
                    } else if (mTotalPagado > 0 && mTotalPagado < mAbono) {
                        // la cuota queda con un abono parcial
                        payments.setStatus_pago(Payments.STATUS_PARCIAL);
                        // Partial reversal: with 50 left and an abono of 100, the abono becomes 50
                        // and is saved through abonarACuota; the remaining amount then drops by
                        // the full 100 to -50, so the next counted installment ends the loop.
                        payments.setAbono(payments.getAbono() - mTotalPagado);
                        payments.setDate_pago(null);
                        payments.setId_debtcollector(PreferencesManager.getInstance().getIdDebcollector());
                        paymentHelper.abonarACuota(payments);
                        // reducimos el monto de la nota de cobro porque cancelamos un pago relacionado
                        mTotalPagado -= mAbono;
                    } else if (mTotalPagado <= 0) {
                        break;
                    }
                }
                index--;
            }
        }
    }

    /**
     * RECIBIR PAGOS METHOD
     */
    private void recibirPago() {
        // Starts PaymentsAddGui with the same extras as the action_nuevo menu item; the result is
        // handled under REQ_CODE_RESULT.
        Intent addPayment = new Intent(PaymentListViewGUI.this, PaymentsAddGui.class);
        Bundle bundle = new Bundle();
        bundle.putInt("ID", loan.getId_loan());
        bundle.putFloat("saldo_total", loan.getSaldoTotal());
        bundle.putFloat("saldo_vencido", loan.getSaldoVencido());
        bundle.putFloat("cuota_vigente", loan.getSaldoVigente());
        bundle.putFloat("deuda_total", loan.getSaldo());
        addPayment.putExtras(bundle);
        startActivityForResult(addPayment, REQ_CODE_RESULT);
    }


    //
    //
    //  PRINTER OPTIONS TO PRINT THE PAYMENTS RECEIPT
    //
    //
    Handler mHandlerError = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            showDialogBluetoothConnect();
        }
    };

    /**
     * Created while the activity is built, so it is bound to that thread's looper; what 1 shows
     * the non-cancellable printing dialog, and any other value dismisses it if it is showing.
     */
    private Handler mHandlerPrintBill = new Handler() {
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                mPrintBillProgressDialog = ProgressDialog.show(PaymentListViewGUI.this, getString(R.string.str_imprimiendo_recibo),
                        getString(R.string.str_imprimiendo_recibo_desc), true, false);
            } else {
                if (mPrintBillProgressDialog != null && mPrintBillProgressDialog.isShowing()) {
                    mPrintBillProgressDialog.dismiss();
                }
            }
        }
    };

    /**
     * The toast appears only when the connect progress dialog was showing and has just been
     * dismissed.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (mBluetoothConnectProgressDialog != null && mBluetoothConnectProgressDialog.isShowing()) {
                mBluetoothConnectProgressDialog.dismiss();
                Toast.makeText(PaymentListViewGUI.this, "DeviceConnected", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * IMPRIMIR RECIBO DE PAGO EN UN THREAD PARA NO BLOQUEAR EL HILO PRINCIPAL (HILO DE UI).
     */
    private void imprimirRecibo() {
        // Connecting and writing to the socket block, so the whole print runs on a new thread, and
        // UI changes are posted through the Handlers.
        new Thread() {
            @Override
            public void run() {
                // With the printer preference off or missing, nothing is printed and no dialog
                // appears.
                boolean printIsActive = PreferencesManager.getInstance().getPreferences().getBoolean("pref_printer_is_enabled", false);

                if (printIsActive) {
                    try {
                        mHandlerPrintBill.sendEmptyMessage(1);
                        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        // getRemoteDevice throws IllegalArgumentException for an address that is
                        // not a valid Bluetooth address, which the second catch handles.
                        mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(PreferencesManager.getInstance().getPrinterDeviceAddress());
                        mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(applicationUUID);
                        // Discovery is stopped before connect because an active scan slows down
                        // the RFCOMM connection.
                        mBluetoothAdapter.cancelDiscovery();
                        mBluetoothSocket.connect();

                        mHandler.sendEmptyMessage(0);
                        // printBill runs on this same thread with the socket connected; the socket
                        // is closed as soon as it returns.
                        printBill();
                        closeSocket(mBluetoothSocket);
                    } catch (IOException eConnectException) {
                        Log.d(TAG, "CouldNotConnectToSocket", eConnectException);
                        closeSocket(mBluetoothSocket);
                        mHandlerError.sendEmptyMessage(1);
                    } catch (IllegalArgumentException eConnectException) {
                        Log.d(TAG, "CouldNotConnectToSocket", eConnectException);
                        closeSocket(mBluetoothSocket);
                        mHandlerError.sendEmptyMessage(2);
                    }
                }
            }
        }.start();

    }

    private void showDialogBluetoothConnect() {

        AlertDialog.Builder builder = new AlertDialog.Builder(PaymentListViewGUI.this, android.R.style.Theme_Material_Dialog_Alert);
        // The printing progress dialog is dismissed first so that it does not stay on screen over
        // the alert.
        if (mPrintBillProgressDialog != null && mPrintBillProgressDialog.isShowing()) {
            mPrintBillProgressDialog.dismiss();
        }
        builder.setTitle(getString(R.string.str_impresion_recibo))
                .setMessage(getString(R.string.str_no_se_ha_conectado_con_impresora))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepting starts enable-and-select, which leads back to imprimirRecibo
                        // through onActivityResult.
                        scanDevicesToConnect();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    //print commands
    protected void printBill() {
        // When called from imprimirRecibo the socket has just connected, so the write path is the
        // one normally taken.
        if (mBluetoothSocket == null) {
            // se inicializa disposisivo
            scanDevicesToConnect();
        } else {
            // vamos a imprimir el recibo
            try {
                try {
                    outputStream = mBluetoothSocket.getOutputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                    outputStream = null;
                }
                // Waits one second after getting the stream and before writing the first bytes.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                outputStream = mBluetoothSocket.getOutputStream();
                // The same three bytes that printCustom sends for size 0.
                byte[] printformat = {0x1B, 0x21, 0x03};
                outputStream.write(printformat);

                printCustom(PreferencesManager.getInstance().getPreferences().getString("pref_company_name", "Empresa Ejemplo"), 3, 1);
                // Address and phone lines are printed only when the stored value is not blank; the
                // company name is always printed.
                if (!PreferencesManager.getInstance().getPreferences().getString("pref_company_address", "").trim().isEmpty()) {
                    printCustom(PreferencesManager.getInstance().getPreferences().getString("pref_company_address", "Calle Ejemplo 123, Ciudad Ejemplo"), 0, 1);
                }
                if (!PreferencesManager.getInstance().getPreferences().getString("pref_company_tlf", "").trim().isEmpty()) {
                    printCustom(PreferencesManager.getInstance().getPreferences().getString("pref_company_tlf", "+00-000 000 0000"), 0, 1);
                }

                // Money values use US separators with exactly two decimals; for example, 1234.5
                // prints as "1,234.50".
                NumberFormat formatter = NumberFormat.getInstance(Locale.US);
                formatter.setMaximumFractionDigits(2);
                formatter.setMinimumFractionDigits(2);

                // A currency format with the symbol blanked and one decimal, used for installment
                // counts; for example, 12 prints as "12.0", and trim() strips any leftover
                // spacing.
                DecimalFormat formatAmor = (DecimalFormat) NumberFormat.getCurrencyInstance(Locale.US);
                DecimalFormatSymbols symbolsAmor = formatAmor.getDecimalFormatSymbols();
                symbolsAmor.setCurrencySymbol("");
                formatAmor.setDecimalFormatSymbols(symbolsAmor);
                formatAmor.setMaximumFractionDigits(1);
                formatAmor.setMinimumFractionDigits(1);

                printNewLine();
                // COMIENZA LOS DATOS DEL CLIENTE
                printCustom("* * * * * * * * * * * * * * * *", 1, 1);
                printCustom(getString(R.string.str_btn_recibo_de_pago), 2, 1);
                printCustom("* * * * * * * * * * * * * * * *", 1, 1);

                // The current date and time, used in the "printed" footer line.
                String[] tmpDateTime = getDateTime(null);

                printCustom(getString(R.string.str_cliente), 1, 0);
                printCustom("Sr(a) " + customers.getName(), 1, 0);
                printCustom("DNI: " + customers.getIdentification(), 1, 0);
                printCustom(getString(R.string.text_date_sale) + ": " + getDateTime(reciboCobro.fechaPago)[0], 1, 0);
                printNewLine();

                printCustom(getString(R.string.str_btn_abono) + ": " + PreferencesManager.getInstance().getSymbolCurrency() + formatter.format(reciboCobro.montoAbonado), 1, 1);
                printCustom(getString(R.string.str_impr_mora) + " " + PreferencesManager.getInstance().getSymbolCurrency() + formatter.format(reciboCobro.mora), 1, 1);
                printCustom(getString(R.string.total_sale) + " " + PreferencesManager.getInstance().getSymbolCurrency() + formatter.format(reciboCobro.total), 1, 1);
                printCustom(getString(R.string.str_saldo) + ": " + PreferencesManager.getInstance().getSymbolCurrency() + formatter.format(reciboCobro.balance), 1, 1);
                printNewLine();

                // COMIENZA ABONOS A CUOTAS
                float mCuotasPagas = (loan.getTotal() - loan.getBalance()) / loan.getValorCuota();
                float mCuotasHoy = reciboCobro.montoAbonado / loan.getValorCuota();

                // Each row is split into two 16-character columns by textoDosColumnas, with the
                // label on the left and the value on the right.
                printCustom2(textoDosColumnas(getString(R.string.str_btn_cuotas_pendientes) + ": ",
                        formatAmor.format((loan.getCantidad_cuotas() - mCuotasPagas)).trim() + " de " + formatAmor.format(loan.getCantidad_cuotas()).trim(), 0.50, 0.50), 1, 1);
                printCustom2(textoDosColumnas(getString(R.string.str_btn_cuotas_pagas) + ": ",
                        formatAmor.format(mCuotasPagas).trim() + " de " + formatAmor.format(loan.getCantidad_cuotas()).trim(), 0.50, 0.50), 1, 1);
                printCustom2(textoDosColumnas(getString(R.string.str_btn_cuotas_abononadas_hoy) + ":",
                        formatAmor.format(mCuotasHoy).trim(), 0.50, 0.50), 1, 0);
                printCustom2(textoDosColumnas(getString(R.string.str_btn_dia_prestado) + ": ",
                        getDateTime(loan.getDate_sale())[0], 0.50, 0.50), 1, 1);

                // A new char array is filled with '\0', so the replace turns it into exactly 32
                // dots, the full line width.
                char[] charArray = new char[32];
                printCustom2(new String(charArray).replace("\0", "."), 1, 1);
                printNewLine();
                // COMIENZO DEL TICKET LEYENDA FINAL
                printCustom(PreferencesManager.getInstance().getPreferences().getString("pref_text_final_ticket", "Gracias por confiar en nosotros."), 1, 1);
                // printCustom2 adds no newline, so the printNewLine calls below end this line.
                printCustom2(getString(R.string.str_impreso) + " " + tmpDateTime[0] + " " + tmpDateTime[1], 1, 0);
                printNewLine();
                printNewLine();
                printWhiteLine();
                printWhiteLine();
                // Flushes the bytes to the printer before posting what 0, which dismisses the
                // printing dialog.
                outputStream.flush();

                Message msg = new Message();
                msg.what = 0;
                mHandlerPrintBill.sendMessage(msg);

            } catch (IOException e) {
                e.printStackTrace();
                // The printing dialog is not dismissed here; showDialogBluetoothConnect dismisses
                // it when the error is handled.
                mHandlerError.sendEmptyMessage(1);
            }
        }
    }

    private void disconnectDevice() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.disable();
        }
    }

    /**
     * Does nothing on a device with no Bluetooth adapter. Otherwise it first asks to enable
     * Bluetooth (REQUEST_ENABLE_BT), or, if it is already on, logs the paired devices and opens
     * DeviceListActivity (REQUEST_CONNECT_DEVICE).
     */
    private void scanDevicesToConnect() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            } else {
                ListPairedDevices();
                Intent connectIntent = new Intent(PaymentListViewGUI.this, DeviceListActivity.class);
                startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Closes any printer socket left open when the activity is destroyed.
            if (mBluetoothSocket != null)
                mBluetoothSocket.close();
        } catch (Exception e) {
            Log.e("Tag", "Exe ", e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            if (mBluetoothSocket != null)
                mBluetoothSocket.close();
        } catch (Exception e) {
            Log.e("Tag", "Exe ", e);
        }
        // The activity finishes here itself, without the superclass back handling, always
        // reporting RESULT_CANCELED to its caller.
        this.setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void ListPairedDevices() {
        // Only logs the name and address of each paired device; it selects nothing.
        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter.getBondedDevices();
        if (mPairedDevices.size() > 0) {
            for (BluetoothDevice mDevice : mPairedDevices) {
                Log.v(TAG, "PairedDevices: " + mDevice.getName() + "  " + mDevice.getAddress());
            }
        }
    }

    /**
     * Connects using the device stored in mBluetoothDevice, so that field must already be set, as
     * imprimirRecibo does. On failure it only closes the socket and returns, with no dialog.
     */
    public void run() {
        try {
            mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(applicationUUID);
            mBluetoothAdapter.cancelDiscovery();
            mBluetoothSocket.connect();
            mHandler.sendEmptyMessage(0);
        } catch (IOException eConnectException) {
            Log.d(TAG, "CouldNotConnectToSocket", eConnectException);
            closeSocket(mBluetoothSocket);
            return;
        }
    }

    void showPrintBillProgressDialog(Context context) {
        mPrintBillProgressDialog = ProgressDialog.show(context, "Imprimiendo ...", "Espere mientras se realiza la impresion del recibo ...", true);
        mPrintBillProgressDialog.setCancelable(false);
    }

    /**
     * Null-tolerant; a failure to close is logged and otherwise ignored.
     */
    private void closeSocket(BluetoothSocket nOpenSocket) {
        try {
            // Closes any created socket, connected or not, and logs "SocketClosed" either way.
            if (nOpenSocket != null)
                nOpenSocket.close();
            Log.d(TAG, "SocketClosed");
        } catch (IOException ex) {
            Log.d(TAG, "CouldNotCloseSocket");
        }
    }

    /**
     * Writes the style bytes for size 0 to 3, then the alignment command for align 0 to 2, then
     * the text and a newline. A value outside those ranges sends no command, so the previous mode
     * stays in effect. Write errors are only printed, so printBill carries on with the next line.
     */
    private void printCustom(String msg, int size, int align) {
        //Print config "mode"
        byte[] cc = new byte[]{0x1B, 0x21, 0x03};  // 0- normal size text
        byte[] bb = new byte[]{0x1B, 0x21, 0x08};  // 1- bold text
        byte[] bb2 = new byte[]{0x1B, 0x21, 0x20}; // 2- double width text
        byte[] bb3 = new byte[]{0x1B, 0x21, 0x10}; // 3- double height text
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
            outputStream.write(msg.getBytes());
            outputStream.write('\n');
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returning true marks any long press as handled.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }

    /**
     * Same style and alignment handling as printCustom but with no trailing newline; rows from
     * textoDosColumnas already end with their own line separator.
     */
    private void printCustom2(String msg, int size, int align) {
        //Print config "mode"
        byte[] cc = new byte[]{0x1B, 0x21, 0x03};  // 0- normal size text
        byte[] bb = new byte[]{0x1B, 0x21, 0x08};  // 1- bold text
        byte[] bb2 = new byte[]{0x1B, 0x21, 0x20}; // 2- double width text
        byte[] bb3 = new byte[]{0x1B, 0x21, 0x10}; // 3- double height text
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
            outputStream.write(msg.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Characters per printed line, shared by textoDosColumnas and matched by the 32-dot separator.
     */
    int columnWidth = 32;

    /**
     * Builds a format string from the width fractions; with 0.5 and 0.5 it becomes
     * "%-16.16s%16.16s%n". The label is left-justified and cut to 16 characters, the value is
     * right-justified in 16, and the row ends with the line separator.
     */
    private String textoDosColumnas(String col1, String col2, double columna1, double columna2) {
        String table_row = "%-";
        long firstColumnWidth = Math.round(columnWidth * columna1);
        table_row += firstColumnWidth;
        table_row += ".";
        table_row += firstColumnWidth;
        table_row += "s%";
        table_row += (Math.round(columnWidth * columna2));
        table_row += ".";
        table_row += (Math.round(columnWidth * columna2));
        table_row += "s%n";
        return String.format(table_row, col1, col2);
    }

    /**
     * Sends PrinterCommands.FEED_LINE, whereas printWhiteLine sends a bare newline byte.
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
     * Returns the date (dd/MM/yyyy) and the time (HH:mm) of the given date, or of now if it is null.
     */
    private String[] getDateTime(Date date) {
        // Fields are padded by hand: day 5 with Calendar month 2 gives "05/03", since MONTH is
        // zero-based, and hour 9 with minute 7 gives "09:07"; the year is not padded.
        Calendar instance = Calendar.getInstance();
        if (date != null) {
            instance.setTime(date);
        }
        String tmpDate = (instance.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + instance.get(Calendar.DAY_OF_MONTH) : instance.get(Calendar.DAY_OF_MONTH))
                + "/" + (instance.get(Calendar.MONTH) + 1 < 10 ? "0" + (instance.get(Calendar.MONTH) + 1) : (instance.get(Calendar.MONTH) + 1)) + "/" +
                instance.get(Calendar.YEAR);

        String tmpTime = (instance.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + instance.get(Calendar.HOUR_OF_DAY) : instance.get(Calendar.HOUR_OF_DAY)) + ":" +
                (instance.get(Calendar.MINUTE) < 10 ? "0" + instance.get(Calendar.MINUTE) : instance.get(Calendar.MINUTE));

        return new String[]{tmpDate, tmpTime};
    }

    void SetTotalRecibo(int idPago) {
        // se obtiene los datos del pago para mostrarlos en el recibo
        mPago = pagosHelper.SelectById(idPago);
        reciboCobro.total = mPago.getTotal();
        reciboCobro.montoAbonado = mPago.getCapital();
        reciboCobro.mora = mPago.getOtros();
        reciboCobro.balance = mPago.getBalance();
        reciboCobro.fechaPago = mPago.getDate();
    }


    //
    // ADD SECTION FOR AD MOB BANNER ADAPTER
    //
    private void loadBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        // The adaptive size has to be set on the AdView before loadAd is called.
        mAdView.setAdSize(adSize);
        mAdView.loadAd(adRequest);
    }

    private AdSize getAdSize() {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Screen width in density-independent units, truncated; for example, 1080 pixels at
        // density 2.75 gives 392.
        int adWidth = (int) (widthPixels / density);

        // Asks for an anchored adaptive banner sized for that width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


}
