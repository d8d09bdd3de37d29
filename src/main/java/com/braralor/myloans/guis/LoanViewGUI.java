/*
 * Shows one loan, chosen by the "id" intent extra, with its customer, dates, amounts, installment
 * counts and status, and offers actions on it: cancelling, deleting, reordering, opening the
 * payment and amortization tables, and recording a payment in PaymentsAddGui. When a payment
 * screen returns RESULT_OK, the loan is reloaded and BillingCreatorPDFActivity opens for the new
 * payment. If that result asks for printing, the payment is copied into reciboCobro and a receipt
 * is sent to a Bluetooth printer over an RFCOMM socket on a background thread. The print helpers
 * all write to the shared static outputStream, which printBill must set before any of them run.
 * Handlers created with the activity carry progress, success and failure signals from the printing
 * thread back to dialogs and toasts, and free users get a banner ad sized to the screen width.
 */
package com.braralor.myloans.guis;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.braralor.myloans.R;
import com.braralor.myloans.db.entities.Customers;
import com.braralor.myloans.db.entities.Loan;
import com.braralor.myloans.db.entities.Pagos;
import com.braralor.myloans.db.entities.Payments;
import com.braralor.myloans.db.helpers.CustomersHelper;
import com.braralor.myloans.db.helpers.LoanHelper;
import com.braralor.myloans.db.helpers.PagosHelper;
import com.braralor.myloans.models.ReciboCobro;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;
import com.braralor.myloans.utils.bluetooth.DeviceListActivity;
import com.braralor.myloans.utils.bluetooth.PrinterCommands;
import com.braralor.myloans.utils.bluetooth.UnicodeFormatter;
import com.braralor.myloans.utils.bluetooth.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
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
 * Runnable is implemented through run(), which only opens and connects the printer socket. The
 * long-click listener consumes every long click without acting on it.
 */
public class LoanViewGUI extends AppCompatActivity implements AdapterView.OnItemLongClickListener, Runnable {

    /**
     * Value labels, looked up once by GetFields and filled by ShowSale's helpers each time the
     * loan is reloaded.
     */
    TextView lblCustomer, lblDate, lblTasaInteres, lblCantidadCuotas, lblStatus, lblTipoCobro, lblDueDate, lblTotal, lblIntereses, lblMonto, lblDebe, lblValorCuota, lblCuotasPagadas;
    /**
     * Section title labels, looked up and coloured by setStyles.
     */
    TextView tvTitle1, tvTitle2, tvTitle3, tvTitle4, tvTitle5, tvTitle6, tvTitle7, tvTitle8, tvTitle9, tvTitle10, tvTitle11, tvTitle12;
    /**
     * Loan currently shown, loaded together with its payments. It stays null until ShowSale finds
     * intent extras, and the menu and popup actions read it without a null check.
     */
    Loan loan;
    LoanHelper loanHelper;
    CustomersHelper customerHelper;
    PagosHelper pagosHelper;
    CircularImageView imageView;
    /**
     * Customer of the loan, set by SetCustomer. The image tap handler and the printed receipt both
     * read it.
     */
    private Customers customer;
    private FrameLayout adContainerView;
    /**
     * Stays null when the user is not a free user, because then no ad view is created.
     */
    AdView mAdView = null;
    String result = null;
    /**
     * Static, so every instance of this activity shares it. The reorder dialog sets it on the main
     * thread, and the worker thread started there then reads and increments it.
     */
    static int order;


    //########BLUETOOTH VARS###################


    Button mPrint, mDisc, mScan;
    private ProgressDialog mBluetoothConnectProgressDialog;

    /**
     * Device and adapter are assigned on the printing thread in imprimirRecibo. run() reads
     * mBluetoothDevice, so it needs that device set first.
     */
    BluetoothDevice mBluetoothDevice;
    BluetoothAdapter mBluetoothAdapter;
    private static final String TAG = "PAYMENT-PRINT";
    /**
     * Payment most recently loaded by SetTotalRecibo for the receipt.
     */
    Pagos mPago;

    /**
     * Amounts and date printed on the receipt. SetTotalRecibo has to fill it before printBill
     * reads it, or the receipt shows its initial values.
     */
    ReciboCobro reciboCobro = new ReciboCobro();

    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord by both imprimirRecibo and
     * run.
     */
    private UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Created by imprimirRecibo or run and closed by closeSocket, onDestroy and onBackPressed.
     * printBill treats null as having no printer connection.
     */
    private BluetoothSocket mBluetoothSocket;
    /**
     * Request codes told apart in onActivityResult, together with REQ_CODE_RESULT. All three
     * values must stay distinct.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private ProgressDialog mPrintBillProgressDialog;
    /**
     * Static so that the static resetPrint can write to it. Every print helper writes here, and
     * each would throw a NullPointerException if printBill had not assigned it yet.
     */
    private static OutputStream outputStream;

    /**
     * Bound to the main looper so the failure dialog is built on the UI thread even when the
     * message comes from the printing thread. The message value is ignored: 1 for an IOException
     * and 2 for a bad address both show the same dialog.
     */
    Handler mHandlerError = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            showDialogBluetoothConnect();
        }
    };

    /**
     * Posted after a socket connects. It toasts only when the connect progress dialog exists and
     * is showing, and it ignores the message content.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mBluetoothConnectProgressDialog != null && mBluetoothConnectProgressDialog.isShowing()) {
                mBluetoothConnectProgressDialog.dismiss();

                Toast.makeText(LoanViewGUI.this, "DeviceConnected", Toast.LENGTH_SHORT).show();

            }
        }
    };

    /**
     * what == 1 opens an indeterminate progress dialog that cannot be cancelled. Any other value
     * dismisses it if it is showing. printBill sends 0 when it has flushed the receipt.
     */
    private Handler mHandlerPrintBill = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                mPrintBillProgressDialog = ProgressDialog.show(LoanViewGUI.this, LoanViewGUI.this.getString(R.string.str_imprimiendo_recibo), LoanViewGUI.this.getString(R.string.str_imprimiendo_recibo_desc), true, false);
            } else {
                if (mPrintBillProgressDialog != null && mPrintBillProgressDialog.isShowing()) {
                    mPrintBillProgressDialog.dismiss();
                }
            }
        }
    };


    /**
     * The order of steps matters here. GetFields and the imageView lookup come before ShowSale,
     * because SetCustomer writes to lblCustomer and imageView. The helpers and PreferencesManager
     * are set up before ShowSale, because it queries the database and reads the currency symbol.
     * setStyles runs after GetFields, because it colours lblCustomer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loan_view);

        GetFields();
        imageView = findViewById(R.id.imgCustomer);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An image path equal to the text "null" marks a customer without a picture, and
                // the tap then does nothing.
                if (customer != null && !customer.getImg_path().equals("null")) {

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // Hands the raw file path, as a file URI with a generic image type, to
                    // whichever app handles viewing.
                    intent.setDataAndType(Uri.parse("file://" + customer.getImg_path()), "image/*");
                    startActivity(intent);
                }
            }
        });
        loanHelper = new LoanHelper(this);
        customerHelper = new CustomersHelper(this);
        pagosHelper = new PagosHelper(this);
        // The Up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home and
        // leads to onBackPressed.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        PreferencesManager.initializeInstance(this);
        ShowSale();
        setStyles();
        Events();

        adContainerView = findViewById(R.id.ad_view_container);

        // Only free users get the banner. For everyone else the container is hidden, so it takes
        // no layout space.
        if (PreferencesManager.getInstance().isFreeUser()) {
            // Initialize the Mobile Ads SDK.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            // Create an ad.
            mAdView = new AdView(this);
            // The ad view must be in the container before loadBanner runs, because getAdSize sizes
            // it from the window width.
            mAdView.setAdUnitId(getString(R.string.adaptive_banner_ad_unit_id));
            adContainerView.addView(mAdView);
            loadBanner();
        } else {
            adContainerView.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the loan on every resume, so changes made in child screens show up on return. On
     * first launch this runs after onCreate's own ShowSale, so the loan is loaded twice.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        ShowSale();
    }

    private void setStyles() {
        tvTitle1 = findViewById(R.id.tvTitle1);
        tvTitle2 = findViewById(R.id.tvTitle2);
        tvTitle3 = findViewById(R.id.tvTitle3);
        tvTitle4 = findViewById(R.id.tvTitle4);
        tvTitle5 = findViewById(R.id.tvTitle5);
        tvTitle6 = findViewById(R.id.tvTitle6);
        tvTitle7 = findViewById(R.id.tvTitle7);
        tvTitle8 = findViewById(R.id.tvTitle8);
        tvTitle9 = findViewById(R.id.tvTitle9);
        tvTitle10 = findViewById(R.id.tvTitle10);
        tvTitle11 = findViewById(R.id.tvTitle11);
        tvTitle12 = findViewById(R.id.tvTitle12);
        lblCustomer.setTextColor(Color.WHITE);
        tvTitle12.setTextColor(Color.parseColor("#004621"));
        tvTitle11.setTextColor(Color.parseColor("#004621"));
        tvTitle10.setTextColor(Color.parseColor("#004621"));
        tvTitle9.setTextColor(Color.parseColor("#004621"));
        tvTitle8.setTextColor(Color.parseColor("#004621"));
        tvTitle7.setTextColor(Color.parseColor("#004621"));
        tvTitle6.setTextColor(Color.parseColor("#004621"));
        tvTitle5.setTextColor(Color.parseColor("#004621"));
        tvTitle4.setTextColor(Color.parseColor("#004621"));
        tvTitle3.setTextColor(Color.parseColor("#004621"));
        tvTitle2.setTextColor(Color.parseColor("#004621"));
        tvTitle1.setTextColor(Color.parseColor("#004621"));
    }

    /**
     * The null check on lblCustomer turns repeated calls into no-ops, so the views are looked up
     * only once.
     */
    void GetFields() {
        if (lblCustomer == null) {
            lblCustomer = findViewById(R.id.lblCustomer);
            lblDate = findViewById(R.id.lblDate);
            lblTotal = findViewById(R.id.lblTotal);
            lblIntereses = findViewById(R.id.lblIntereses);
            lblMonto = findViewById(R.id.lblMonto);
            lblDueDate = findViewById(R.id.lblDueDate);
            lblDebe = findViewById(R.id.lblDeuda);
            lblTasaInteres = findViewById(R.id.lblTasaIntereses);
            lblCantidadCuotas = findViewById(R.id.lblCuotas);
            lblStatus = findViewById(R.id.lblEstatusPrestamo);
            lblTipoCobro = findViewById(R.id.lblTipoCobro);
            lblValorCuota = findViewById(R.id.lblValorCuota);
            lblCuotasPagadas = findViewById(R.id.lblCuotasPagadas);

        }
    }

    /**
     * Without intent extras nothing is loaded and loan keeps its previous value, which is null on
     * the first run. A missing "id" key reads as 0.
     */
    void ShowSale() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // The payments must come with the loan, because SetTotal counts the paid ones.
            loan = loanHelper.SelectByIdWithPayments(b.getInt("id"));
            SetCustomer();
            SetDate();
            SetTotal();
        }
    }

    /**
     * Looks up the customer by the loan's customer id and shows the name and, if there is one, a
     * photo.
     */
    void SetCustomer() {
        customer = customerHelper.SelectById(loan.getId_customer());
        lblCustomer.setText(customer.getName());

        if (!customer.getImg_path().equals("null")) {
            // Decodes the photo with a target size of 100 by 100 instead of loading it at full
            // resolution.
            Bitmap bitmap = Functions.decodeSampledBitmapFromResource(customer.getImg_path(), 100, 100);

            imageView.setImageBitmap(bitmap);
            if (bitmap != null) {
                bitmap.isRecycled();
            }
        }
    }

    void SetDate() {
        // Both dates are shown as day-month-year with dashes.
        lblDate.setText(Functions.GetDate(loan.getDate_sale(), "dd-MM-yyyy"));
        lblDueDate.setText(Functions.GetDate(loan.getDue_date(), "dd-MM-yyyy"));
    }

    /**
     * Each money label gets a leading space, the currency symbol from preferences and the
     * two-decimal text of the amount, for example " " + "$" + the formatted 1500.
     */
    void SetTotal() {
        lblTotal.setText(" " + PreferencesManager.getInstance().getSymbolCurrency() + Functions.GetFloatValueWithTwoDecimals(loan.getTotal()));
        lblIntereses.setText(" " + PreferencesManager.getInstance().getSymbolCurrency() + Functions.GetFloatValueWithTwoDecimals(loan.getInterested()));
        lblMonto.setText(" " + PreferencesManager.getInstance().getSymbolCurrency() + Functions.GetFloatValueWithTwoDecimals(loan.getAmount()));
        lblDebe.setText(" " + PreferencesManager.getInstance().getSymbolCurrency() + Functions.GetFloatValueWithTwoDecimals(loan.getSaldo()));
        lblCantidadCuotas.setText(String.valueOf(loan.getCantidad_cuotas()));
        lblTasaInteres.setText(Functions.GetFloatValueWithTwoDecimals(loan.getTasa_interes()) + "%");
        String estatus = "";
        // A status matching none of the four constants leaves the label empty.
        switch (loan.getStatus_prestamo()) {

            case Loan.STATUS_CANCELADO:
                estatus = getString(R.string.str_status_prestamo_cancelado);
                break;
            case Loan.STATUS_ELIMINADO:
                estatus = getString(R.string.str_status_prestamo_eliminado);
                break;
            case Loan.STATUS_PAGADO:
                estatus = getString(R.string.str_status_prestamo_pagado);
                break;
            case Loan.STATUS_VIGENTE:
                estatus = getString(R.string.str_status_prestamo_vigente);
                break;
        }

        lblStatus.setText(estatus);

        String tipoCobro = "";
        // Codes 1 to 5 choose one of five string resources. Any other code leaves the label empty.
        // Case 5 is last, so its missing break changes nothing.
        switch (loan.getTipo_prestamo()) {
            case 1:
                tipoCobro = getString(R.string.str_tipo_pago_diario);
                break;
            case 2:
                tipoCobro = getString(R.string.str_tipo_pago_semanal);
                break;
            case 3:
                tipoCobro = getString(R.string.str_tipo_pago_quincenal);
                break;
            case 4:
                tipoCobro = getString(R.string.str_tipo_pago_mensual);
                break;
            case 5:
                tipoCobro = getString(R.string.str_tipo_pago_unico);

        }
        lblTipoCobro.setText(tipoCobro);

        // Counts only payments whose status equals Payments.STATUS_PAGADO. For example, 12
        // installments with 3 marked paid shows "3".
        int cuotasPagadas = 0;
        for (Payments payment : loan.getPayments()) {
            if (payment.getStatus_pago() == Payments.STATUS_PAGADO) {
                cuotasPagadas++;
            }
        }
        lblCuotasPagadas.setText(String.valueOf(cuotasPagadas));
        // The installment value has no leading space, unlike the amounts above.
        lblValorCuota.setText(PreferencesManager.getInstance().getSymbolCurrency() + Functions.GetFloatValueWithTwoDecimals(loan.getValorCuota()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.loan_view_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home item closes the screen. The "new" item opens the payment screen. Any other id
        // goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_nuevo: {
                // A cancelled loan cannot take a new payment from this menu item. Unlike
                // recibirPago, this path does not check whether the balance is below 0.01.
                if (loan.getStatus_prestamo() == Loan.STATUS_CANCELADO) {
                    Toast.makeText(LoanViewGUI.this, getString(R.string.str_prestamo_cancelado), Toast.LENGTH_LONG).show();
                    return true;
                }

                Intent i = new Intent(LoanViewGUI.this, PaymentsAddGui.class);

                Bundle b = new Bundle();
                // PaymentsAddGui receives the loan id and four balances under these keys.
                b.putInt("ID", loan.getId_loan());
                b.putFloat("saldo_total", loan.getSaldoTotal());
                b.putFloat("saldo_vencido", loan.getSaldoVencido());
                b.putFloat("cuota_vigente", loan.getSaldoVigente());
                b.putFloat("deuda_total", loan.getSaldo());


                i.putExtras(b);

                // REQ_CODE_RESULT routes the answer to the reload, PDF and print branch of
                // onActivityResult.
                startActivityForResult(i, REQ_CODE_RESULT);
            }

            return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Request code for the payment screen. It must differ from REQUEST_CONNECT_DEVICE (1) and
     * REQUEST_ENABLE_BT (2).
     */
    private final int REQ_CODE_RESULT = 12;


    /**
     * Sets up the loan options button. The popup menu is rebuilt on every click, so permission and
     * status checks always use current values.
     */
    void Events() {
        final Button btnOpcionesPestamo = findViewById(R.id.btnLoanOptions);
        btnOpcionesPestamo.setTextColor(Color.WHITE);
        btnOpcionesPestamo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(LoanViewGUI.this, btnOpcionesPestamo);
                popup.getMenuInflater().inflate(R.menu.menu_loan_options, popup.getMenu());

                // Any value of pe_prestamo other than 1 hides the cancel and delete entries for
                // this debt collector.
                boolean noPermissionLoan = PreferencesManager.getInstance().getDebcollector().getPe_prestamo() != 1;
                if (noPermissionLoan) {
                    popup.getMenu().findItem(R.id.itemCancelarPrestamo).setVisible(false);
                    popup.getMenu().findItem(R.id.itemEliminarPrestamo).setVisible(false);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // On a cancelled loan only the payment table and delete entries go
                        // through. Every other entry, including the amortization table and
                        // reordering, just shows a toast.
                        if (loan.getStatus_prestamo() == Loan.STATUS_CANCELADO &&
                                (item.getItemId() != R.id.itemVerTablaDePagos && item.getItemId() != R.id.itemEliminarPrestamo)) {
                            Toast.makeText(LoanViewGUI.this, getString(R.string.str_prestamo_cancelado), Toast.LENGTH_LONG).show();
                            return true;
                        }
                        switch (item.getItemId()) {
                            case R.id.itemCancelarPrestamo:
                                cancelarPrestamo();
                                break;
                            case R.id.itemEliminarPrestamo:
                                eliminarPrestamo();
                                break;
                            case R.id.itemRecibirPago:
                                recibirPago();
                                break;
                            case R.id.itemVerTablaDePagos:
                                Intent i = new Intent(getApplicationContext(), PaymentListViewGUI.class);
                                i.putExtra("id", loan.getId_loan());
                                startActivity(i);
                                break;
                            case R.id.itemVerTablaDeAmortizacion:
                                Intent intent = new Intent(getApplicationContext(), LoanAmortizacionViewGUI.class);
                                intent.putExtra("id", loan.getId_loan());
                                startActivity(intent);
                                break;
                            case R.id.itemCambiarOrden:
                                cambiarPosicionDelPrestamo();
                                break;
                        }
                        return true;
                    }
                });

                popup.show();
            }
        });
    }

    /**
     * Asks for confirmation before deleting. After the delete, onBackPressed closes any printer
     * socket and finishes with RESULT_CANCELED.
     */
    @SuppressWarnings("deprecation")
    private void eliminarPrestamo() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(getString(R.string.str_eliminar_prestamo))
                .setMessage(getString(R.string.str_eliminar_prestamo_desc))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        loanHelper.deleteLoan(loan);
                        // Records the time of the last change through the preferences manager
                        // after each change to loans: delete, cancel and reorder.
                        PreferencesManager.getInstance().updateLastUpdate();
                        onBackPressed();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Asks for a new position number and moves the loan there. The database writes run on a new
     * thread. For example, if the user enters 3 and SelectAllByOrder(3) returns loans A, B and
     * then the selected loan, the selected loan becomes 3, A becomes 4, B becomes 5, and the loop
     * stops when it reaches the selected loan.
     */
    private void cambiarPosicionDelPrestamo() {
        // Kept in a final local so the dialog and thread callbacks keep the loan that was on
        // screen when the dialog opened.
        final Loan loanSelected = loan;
        // get the prompt view
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.promts, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        //Asignamos la View del prompt al alertdialog
        alertDialogBuilder.setView(promptView);

        final EditText userInput = promptView.findViewById(R.id.editTextDialogUserInput);
        final TextView tvPosicionActual = promptView.findViewById(R.id.tvPosActual);
        // Shows the loan's current position next to the input.
        tvPosicionActual.setText(loanSelected.getOrder() + "");

        // Configuración de los componentes
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    result = userInput.getText().toString();
                                    // Non-numeric input throws NumberFormatException. The catch
                                    // tells the user, and nothing is reordered or stamped.
                                    order = Integer.parseInt(result);

                                    // updateLastUpdate below runs on the main thread as soon as
                                    // this thread starts, so it can run before the position writes
                                    // are done.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The list is read before the selected loan's order
                                            // changes, so the query sees the old positions.
                                            ArrayList<Loan> prestamos = loanHelper.SelectAllByOrder(order);
                                            changePosition(loanSelected, order);

                                            // shift the following loans one position down until the selected one is reached
                                            for (Loan loan : prestamos) {
                                                if (loanSelected.getId_loan() != loan.getId_loan()) {
                                                    // Each loan before the selected one moves one
                                                    // position further, starting right after the number
                                                    // entered.
                                                    order++;
                                                    changePosition(loan, order);
                                                } else {
                                                    break;
                                                }
                                            }
                                        }
                                    }).start();

                                    PreferencesManager.getInstance().updateLastUpdate();
                                } catch (Exception exception) {
                                    Toast.makeText(LoanViewGUI.this, getString(R.string.str_btn_es_requerido), Toast.LENGTH_SHORT).show();
                                }

                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // Create an alert dialog
        AlertDialog alertD = alertDialogBuilder.create();

        alertD.show();
    }

    /**
     * Updates the in-memory order first, because updatePosition persists the loan object it is
     * given.
     */
    private void changePosition(Loan loan, int newPosition) {
        loan.setOrder(newPosition);
        loanHelper.updatePosition(loan);
    }
    /**
     * Asks for confirmation, then cancels the loan in the database. The status label keeps its old
     * text until ShowSale runs again, for example on the next resume.
     */
    @SuppressWarnings("deprecation")
    private void cancelarPrestamo() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(getString(R.string.str_cancelar_prestamo))
                .setMessage(getString(R.string.str_cancelar_prestamo_desc))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        loanHelper.cancelLoan(loan);
                        PreferencesManager.getInstance().updateLastUpdate();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

    /**
     * A total balance below 0.01 counts as paid off. For example, 0.004 shows the toast and 0.01
     * opens the payment screen.
     */
    private void recibirPago() {
        if (loan.getSaldoTotal() < 0.01f) {
            Toast.makeText(LoanViewGUI.this, getString(R.string.str_prestamo_saldo_cancelado), Toast.LENGTH_LONG).show();
            return;
        }

        Intent i = new Intent(LoanViewGUI.this, PaymentsAddGui.class);

        Bundle b = new Bundle();
        b.putInt("ID", loan.getId_loan());
        b.putFloat("saldo_total", loan.getSaldoTotal());
        b.putFloat("saldo_vencido", loan.getSaldoVencido());
        b.putFloat("cuota_vigente", loan.getSaldoVigente());
        b.putFloat("deuda_total", loan.getSaldo());

        i.putExtras(b);

        startActivityForResult(i, REQ_CODE_RESULT);
    }

    /**
     * Runs the whole print job off the main thread. If the printer preference is off (it defaults
     * to false), the thread returns before any dialog appears.
     */
    private void imprimirRecibo() {
        new Thread() {
            public void run() {
                if (!PreferencesManager.getInstance().getPreferences().getBoolean("pref_printer_is_enabled", false)) {
                    return;
                }
                try {
                    // Message 1 opens the printing progress dialog. printBill's final message 0 or
                    // the failure dialog closes it.
                    mHandlerPrintBill.sendEmptyMessage(1);
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // The printer is chosen by the address saved in preferences, not by the device
                    // list's result. An invalid address makes getRemoteDevice throw
                    // IllegalArgumentException, which the second catch handles.
                    mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(PreferencesManager.getInstance().getPrinterDeviceAddress());
                    mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(applicationUUID);
                    // Discovery is cancelled before connect, because an ongoing discovery slows
                    // the connection.
                    mBluetoothAdapter.cancelDiscovery();
                    mBluetoothSocket.connect();
                    mHandler.sendEmptyMessage(0);
                    printBill();
                    // The socket is closed after each receipt, so every print job connects again.
                    closeSocket(mBluetoothSocket);
                } catch (IOException eConnectException) {
                    Log.d(TAG, "CouldNotConnectToSocket", eConnectException);
                    closeSocket(mBluetoothSocket);
                    mHandlerError.sendEmptyMessage(1);
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, "CouldNotConnectToSocket", e);
                    closeSocket(mBluetoothSocket);
                    mHandlerError.sendEmptyMessage(2);
                }

            }
        }.start();
    }

    /**
     * Offers to look for a printer after a failed connection or write. The progress dialog is
     * dismissed first so the two dialogs do not overlap. "Yes" leads to scanDevicesToConnect.
     */
    @SuppressWarnings("deprecation")
    private void showDialogBluetoothConnect() {
        AlertDialog.Builder al = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(getString(R.string.str_impresion_recibo))
                .setMessage(getString(R.string.str_no_se_ha_conectado_con_impresora))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        scanDevicesToConnect();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);

        if (mPrintBillProgressDialog != null && mPrintBillProgressDialog.isShowing())
            mPrintBillProgressDialog.dismiss();
        al.show();
    }

    /**
     * With no socket it starts the device search instead of printing. Otherwise it waits one
     * second, writes the header, customer, amounts, installment counts and footer, flushes, and
     * signals the handler to close the progress dialog.
     */
    protected void printBill() {
        if (mBluetoothSocket == null) {
            scanDevicesToConnect();
        } else {
            OutputStream opstream = null;
            try {
                opstream = mBluetoothSocket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputStream = opstream;

            //print command

            try {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                opstream = mBluetoothSocket.getOutputStream();
                outputStream = opstream;

                // Initial print mode bytes. They match the normal-size entry in printCustom.
                byte[] printformat = {0x1B, 0x21, 0x03};
                outputStream.write(printformat);

                String pref_company_name = PreferencesManager.getInstance().getPreferences().getString("pref_company_name", "Example Lending");
                printCustom(pref_company_name, 3, 1);
                String pref_company_address = PreferencesManager.getInstance().getPreferences().getString("pref_company_address", "");
                // Address and phone lines print only when the stored value is not blank. In that
                // case getString returns the stored value, so the fallback texts never print.
                if (!pref_company_address.trim().isEmpty())
                    printCustom(PreferencesManager.getInstance().getPreferences().getString("pref_company_address", "Example Street 1, Example City"), 0, 1);
                String pref_company_tlf = PreferencesManager.getInstance().getPreferences().getString("pref_company_tlf", "");
                if (!pref_company_tlf.trim().isEmpty())
                    printCustom(PreferencesManager.getInstance().getPreferences().getString("pref_company_tlf", "+00-000 000 0000"), 0, 1);

                // US format with exactly two decimals and grouping. For example, 1234.5 prints as
                // "1,234.50".
                NumberFormat formatShort = NumberFormat.getInstance(Locale.US);
                formatShort.setMaximumFractionDigits(2);
                formatShort.setMinimumFractionDigits(2);

                // US currency format with an empty symbol and exactly one decimal. For example,
                // 2.5 gives "2.5", and the trim calls strip any padding.
                DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance(Locale.US);
                DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

                symbols.setCurrencySymbol("");
                formatter.setDecimalFormatSymbols(symbols);

                formatter.setMaximumFractionDigits(1);
                formatter.setMinimumFractionDigits(1);

                printNewLine();


                printCustom("* * * * * * * * * * * * * * * *", 1, 1);
                printCustom(LoanViewGUI.this.getString(R.string.str_btn_recibo_de_pago), 2, 1);
                printCustom("* * * * * * * * * * * * * * * *", 1, 1);


                // A null date means now. This pair becomes the "printed" timestamp at the foot of
                // the receipt.
                String[] dateTime = getDateTime(null);
                printCustom(getString(R.string.str_cliente), 1, 0);
                printCustom("Sr(a) " + customer.getName(), 1, 0);

                printCustom(getString(R.string.str_impr_dni) + ": " + customer.getIdentification(), 1, 0);
                // The receipt date comes from the payment stored in reciboCobro, not from the
                // current time.
                printCustom(getString(R.string.text_date_sale) + ": " + getDateTime(reciboCobro.fechaPago)[0], 1, 0);
                printNewLine();
                printCustom(getString(R.string.str_btn_abono) + ": " + PreferencesManager.getInstance().getSymbolCurrency() + formatShort.format(reciboCobro.montoAbonado), 1, 1);
                printCustom(getString(R.string.str_impr_mora) + " " + PreferencesManager.getInstance().getSymbolCurrency() + formatShort.format(reciboCobro.mora), 1, 1);
                printCustom(getString(R.string.total_sale) + " " + PreferencesManager.getInstance().getSymbolCurrency() + formatShort.format(reciboCobro.total), 1, 1);
                printCustom(getString(R.string.str_saldo) + ": " + PreferencesManager.getInstance().getSymbolCurrency() + formatShort.format(reciboCobro.balance), 1, 1);
                printNewLine();
                // Installments covered so far, from the paid part of the total. For example, total
                // 1200, balance 800 and installment 100 give 4.0, and with 12 installments the
                // pending line reads "8.0 de 12.0". A zero installment value gives Infinity or NaN
                // in float arithmetic, not an exception.
                float totalCoutasPagadas = (loan.getTotal() - loan.getBalance()) / loan.getValorCuota();
                // Installments covered by this payment alone. For example, 250 paid against an
                // installment of 100 prints "2.5".
                float cuotasAbonadasHoy = reciboCobro.montoAbonado / loan.getValorCuota();
                // Each label and value pair fills a 32-character line split 16/16. Line endings
                // come from the %n in textoDosColumnas, because printCustom2 adds none.
                printCustom2(textoDosColumnas(LoanViewGUI.this.getString(R.string.str_btn_cuotas_pendientes) + ": ", (formatter.format(loan.getCantidad_cuotas() - totalCoutasPagadas)).trim() + " de " + (formatter.format(loan.getCantidad_cuotas())).trim(), 0.50, 0.50), 1, 1);
                printCustom2(textoDosColumnas(LoanViewGUI.this.getString(R.string.str_btn_cuotas_pagas) + ": ", (formatter.format(totalCoutasPagadas).trim()) + " de " + (formatter.format(loan.getCantidad_cuotas())).trim(), 0.50, 0.50), 1, 1);
                printCustom2(textoDosColumnas(LoanViewGUI.this.getString(R.string.str_btn_cuotas_abononadas_hoy) + ":", formatter.format(cuotasAbonadasHoy).trim(), 0.50, 0.50), 1, 0);
                printCustom2(textoDosColumnas(LoanViewGUI.this.getString(R.string.str_btn_dia_prestado) + ": ", getDateTime(loan.getDate_sale())[0], 0.50, 0.50), 1, 1);
                // Builds 32 NUL characters and turns each into a dot, giving a separator as wide
                // as the line.
                printCustom2(new String(new char[32]).replace("\0", "."), 1, 1);
                printNewLine();
                printCustom(PreferencesManager.getInstance().getPreferences().getString("pref_text_final_ticket", "Gracias por confiar en nosotros."), 1, 1);
                printCustom2(LoanViewGUI.this.getString(R.string.str_impreso) + " " + dateTime[0] + " " + dateTime[1], 1, 0);

                // Four feed commands advance the paper after the last line.
                printNewLine();
                printNewLine();
                printNewLine();
                printNewLine();
                outputStream.flush();
                Message msg = new Message();
                msg.what = 0;
                mHandlerPrintBill.sendMessage(msg);

            } catch (IOException ex) {
                ex.printStackTrace();
                mHandlerError.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Turns off the whole Bluetooth adapter, not only the printer socket.
     */
    private void disconnectDevice() {
        if (mBluetoothAdapter != null) {

            mBluetoothAdapter.disable();
        }
    }

    /**
     * Three outcomes: with no adapter it returns silently. With the adapter off it asks the user
     * to enable it under REQUEST_ENABLE_BT. Otherwise it logs the paired devices and opens the
     * device list under REQUEST_CONNECT_DEVICE.
     */
    private void scanDevicesToConnect() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null == mBluetoothAdapter) {
            // Device does not support Bluetooth
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
            ListPairedDevices();
            Intent connectIntent = new Intent(LoanViewGUI.this, DeviceListActivity.class);
            startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);

        }
    }

    /**
     * Closes a printer socket left open. Close errors are only logged, so destruction goes on.
     */
    @Override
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
     * Closes any printer socket and always finishes with RESULT_CANCELED without calling the
     * superclass. The home item and the delete action also end here.
     */
    @Override
    public void onBackPressed() {
        try {
            if (mBluetoothSocket != null)
                mBluetoothSocket.close();
        } catch (Exception e) {
            Log.e("Tag", "Exe ", e);
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Returning true consumes the long click, so no other handling follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        return true;
    }

    /**
     * Result chain: REQUEST_ENABLE_BT with OK opens the device list. REQUEST_CONNECT_DEVICE with
     * OK starts printing. REQ_CODE_RESULT with OK reloads the loan, opens the PDF and may print.
     * The device list's returned intent is not read, because imprimirRecibo takes the address from
     * preferences.
     */
    @Override
    public void onActivityResult(int mRequestCode, int mResultCode,
                                 Intent mDataIntent) {
        super.onActivityResult(mRequestCode, mResultCode, mDataIntent);

        switch (mRequestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (mResultCode == RESULT_OK) {
                    imprimirRecibo();
                }
                break;

            case REQUEST_ENABLE_BT:
                if (mResultCode == RESULT_OK) {
                    ListPairedDevices();
                    Intent connectIntent = new Intent(LoanViewGUI.this,
                            DeviceListActivity.class);
                    startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
                } else {
                    // The user declined to enable Bluetooth, so nothing is printed.
                    Toast.makeText(this, getString(R.string.str_bluetooth_no_activo), Toast.LENGTH_SHORT).show();
                }
                break;
            case REQ_CODE_RESULT: {
                // A payment was saved. Its id comes back as "idPago" in the result extras, which
                // must be present whenever the result is OK.
                if (mResultCode == RESULT_OK) {
                    Toast.makeText(this, getString(R.string.str_prestamo_actualizado), Toast.LENGTH_SHORT).show();
                    ShowSale();
                    Intent i = new Intent(LoanViewGUI.this, BillingCreatorPDFActivity.class);

                    Bundle b = new Bundle();
                    b.putInt("id", mDataIntent.getExtras().getInt("idPago"));
                    i.putExtras(b);
                    startActivity(i);
                    if (mDataIntent.getExtras().getBoolean("imprimir")) {
                        // SetTotalRecibo runs on the main thread before imprimirRecibo starts its
                        // thread, so reciboCobro is filled before printBill reads it.
                        SetTotalRecibo(mDataIntent.getExtras().getInt("idPago"));
                        imprimirRecibo();
                    }
                }
            }
            break;
        }
    }

    /**
     * Only logs the name and address of each bonded device. mBluetoothAdapter must already be set,
     * which both callers ensure.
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
     * Connects a socket to mBluetoothDevice and tells mHandler on success. On failure it closes
     * the socket and returns without further signal.
     */
    @Override
    public void run() {
        try {

            mBluetoothSocket = mBluetoothDevice
                    .createRfcommSocketToServiceRecord(applicationUUID);
            mBluetoothAdapter.cancelDiscovery();
            mBluetoothSocket.connect();
            mHandler.sendEmptyMessage(0);
        } catch (IOException eConnectException) {
            Log.d(TAG, "CouldNotConnectToSocket",
                    eConnectException);
            closeSocket(mBluetoothSocket);
            return;
        }
    }

    /**
     * Closes any socket that was created, connected or not. "SocketClosed" is logged even when
     * there was none.
     */
    private void closeSocket(BluetoothSocket nOpenSocket) {
        try {
            if (nOpenSocket != null)
                nOpenSocket.close();
            Log.d(TAG, "SocketClosed");
        } catch (IOException ex) {
            Log.d(TAG, "CouldNotCloseSocket");
        }
    }

    /**
     * Writes the int as four big-endian bytes, prints each byte in hex to standard output, and
     * returns the lowest byte. For example, 0x1234 gives bytes 00 00 12 34 and returns 0x34.
     */
    public static byte intToByteArray(int value) {
        byte[] b = ByteBuffer.allocate(4).putInt(value).array();

        for (int k = 0; k < b.length; k++) {
            System.out.println("Selva  [" + k + "] = " + "0x"
                    + UnicodeFormatter.byteToHex(b[k]));
        }

        return b[3];
    }

    /**
     * Returns the int as four big-endian bytes. For example, 1 gives {0, 0, 0, 1}. flip changes
     * only the buffer's position and limit, not the backing array that array() returns.
     */
    public byte[] sel(int i) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.putInt(i);
        ((Buffer) byteBuffer).flip();
        return byteBuffer.array();
    }

    /*print text*/
    private void printCustom(String msg, int size, int align) {
        //Print config "mode"
        byte[] cc = new byte[]{0x1B, 0x21, 0x03};  // 0- normal size text
        byte[] bb = new byte[]{0x1B, 0x21, 0x08};  // 1- only bold text
        byte[] bb2 = new byte[]{0x1B, 0x21, 0x20}; // 2- bold with medium text
        byte[] bb3 = new byte[]{0x1B, 0x21, 0x10}; // 3- bold with large text
        // Size 0 to 3 picks one of the mode sequences above, and align 0 to 2 picks an alignment
        // command. Values outside those ranges write no command for that setting. The text goes
        // out in the platform default charset, followed by byte 10 to end the line.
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
            outputStream.write(10);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as printCustom except that no line feed follows the text. Callers either pass text that
     * already ends in a line separator or follow it with printNewLine.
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
            outputStream.write(msg.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Characters per printed line, used by textoDosColumnas to size its columns.
     */
    int lineWidth = 32;

    /**
     * Splits lineWidth by the two ratios, rounded. For example, 0.5 and 0.5 give 16 and 16,
     * producing "%-16.16s%16.16s%n": the first text left-aligned and the second right-aligned,
     * each padded or cut to 16, then a line separator.
     */
    private String textoDosColumnas(String col1, String col2,
                                    double relInicial, double relFinal) {

        long tamCol1 = Math.round(lineWidth * relInicial);
        long tamCol2 = Math.round(lineWidth * relFinal);

        return String.format("%-" + tamCol1 + "." + tamCol1 + "s"
                + "%" + tamCol2 + "." + tamCol2 + "s%n", col1, col2);
    }

    /*print photo*/
    public void printPhoto(int img) {
        // Decodes a drawable resource. If decoding gives null, it only logs. Otherwise it centers,
        // sends the bytes Utils.decodeBitmap builds, and feeds a line through printText(byte[]).
        try {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                    img);
            if (bmp != null) {
                byte[] command = Utils.decodeBitmap(bmp);
                outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                printText(command);
            } else {
                Log.e("Print Photo error", "the file isn't exists");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PrintTools", "the file isn't exists");
        }
    }

    /*print unicode*/
    public void printUnicode() {
        // Centers, then writes Utils.UNICODE_TEXT through printText. It needs outputStream already
        // set.
        try {
            outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
            printText(Utils.UNICODE_TEXT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Write errors are printed and swallowed, so printBill keeps going after a failed feed.
     */
    private void printNewLine() {
        try {
            outputStream.write(PrinterCommands.FEED_LINE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the default colour, font, left alignment and bold-off commands, then a line feed, to
     * the shared static stream.
     */
    public static void resetPrint() {
        try {
            outputStream.write(PrinterCommands.ESC_FONT_COLOR_DEFAULT);
            outputStream.write(PrinterCommands.FS_FONT_ALIGN);
            outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
            outputStream.write(PrinterCommands.ESC_CANCEL_BOLD);
            outputStream.write(10);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the text in the platform default charset without a line feed.
     */
    private void printText(String msg) {
        try {
            // Print normal text
            outputStream.write(msg.getBytes());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes raw bytes, then feeds one line.
     */
    private void printText(byte[] msg) {
        try {
            // Print normal text
            outputStream.write(msg);
            printNewLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pads between the two strings so the line is 31 characters. For example, "Total" and "10.00"
     * get 21 spaces between them. A pair already 31 characters or longer is joined unchanged.
     */
    private String leftRightAlign(String str1, String str2) {
        String ans = str1 + str2;
        if (ans.length() < 31) {
            int n = (31 - (str1.length() + str2.length()));
            ans = str1 + new String(new char[n]).replace("\0", " ") + str2;
        }
        return ans;
    }

    /**
     * Returns {date, time} as zero-padded "dd/MM/yyyy" and "HH:mm". Calendar months start at 0,
     * hence the +1. For example, day 5, month index 2, hour 9 and minute 7 give "05/03/<year>" and
     * "09:07".
     */
    private String[] getDateTime(Date dt) {
        final Calendar c = Calendar.getInstance();
        if (dt != null)
            c.setTime(dt);
        String dateTime[] = new String[2];
        dateTime[0] = (c.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + c.get(Calendar.DAY_OF_MONTH) : c.get(Calendar.DAY_OF_MONTH)) + "/" + (c.get(Calendar.MONTH) + 1 < 10 ? "0" + (c.get(Calendar.MONTH) + 1) : (c.get(Calendar.MONTH) + 1)) + "/" + c.get(Calendar.YEAR);
        dateTime[1] = (c.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + c.get(Calendar.HOUR_OF_DAY) : c.get(Calendar.HOUR_OF_DAY)) + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" + c.get(Calendar.MINUTE) : c.get(Calendar.MINUTE));
        return dateTime;
    }

    /**
     * Loads the payment by id and copies its total, capital (as the amount paid), other charges
     * (as mora), balance and date into reciboCobro for printBill.
     */
    void SetTotalRecibo(int id) {
        mPago = pagosHelper.SelectById(id);
        reciboCobro.total = mPago.getTotal();
        reciboCobro.montoAbonado = mPago.getCapital();
        reciboCobro.mora = mPago.getOtros();
        reciboCobro.balance = mPago.getBalance();
        reciboCobro.fechaPago = mPago.getDate();

    }

    /**
     * Loads a banner ad.
     */
    private void loadBanner() {
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Get the adaptive ad size.
        AdSize adSize = getAdSize();

        // Set the adaptive ad size on the ad view.
        mAdView.setAdSize(adSize);

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
    }

    /**
     * Converts the display width from pixels to density-independent units, truncated to an int.
     * For example, 1080 px at density 3.0 gives 360. It then asks for an anchored adaptive banner
     * of that width for the current orientation.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
}
