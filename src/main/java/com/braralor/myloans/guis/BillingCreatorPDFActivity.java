/*
 * Renders a payment receipt as a PDF through the PDF creator base activity and lets the user share
 * the saved file. onCreate sets up the database helpers and the preferences singleton, then starts
 * createPDF, which draws the header from getHeaderView and the body from getBodyViews.
 * getBodyViews first calls ShowSale, which reads the payment id from the launch intent, loads that
 * payment, its loan and the loan's customer, and copies the payment figures into reciboCobro; the
 * rest of the body reads those fields. onNextClicked sends the generated file to other apps
 * through a FileProvider content URI.
 */
package com.braralor.myloans.guis;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.braralor.myloans.R;
import com.braralor.myloans.db.entities.Customers;
import com.braralor.myloans.db.entities.Loan;
import com.braralor.myloans.db.entities.Pagos;
import com.braralor.myloans.db.helpers.CustomersHelper;
import com.braralor.myloans.db.helpers.LoanHelper;
import com.braralor.myloans.db.helpers.PagosHelper;
import com.braralor.myloans.models.ReciboCobro;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;
import com.tejpratapsingh.pdfcreator.activity.PDFCreatorActivity;
import com.tejpratapsingh.pdfcreator.utils.PDFUtil;
import com.tejpratapsingh.pdfcreator.views.PDFBody;
import com.tejpratapsingh.pdfcreator.views.PDFHeaderView;
import com.tejpratapsingh.pdfcreator.views.PDFTableView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFLineSeparatorView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFTextView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFVerticalView;

import java.io.File;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

public class BillingCreatorPDFActivity extends PDFCreatorActivity {
    /**
     * Receipt values for the current payment, created in onCreate and filled by SetCustomer,
     * SetDate and SetTotal before getBodyViews reads them.
     */
    ReciboCobro reciboCobro;
    TextView lblRMonto, lblRTotal, lblRDate, lblRCustomer, lblRCustomerCi, lblRmora, lblMonto, lblTotal;
    LoanHelper loanHelper;
    /**
     * Set by ShowSale; getBodyViews also reads the loan directly for its total, instalment value,
     * instalment count and loan date.
     */
    Loan loan;
    Pagos mPago;
    PagosHelper pagosHelper;
    /**
     * Owner of the loan, looked up in SetCustomer; the body prints its name, identification and
     * address from this record.
     */
    private Customers pCustomer;
    CustomersHelper customerHelper;
    Button btnPrint, btnCompartir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loanHelper = new LoanHelper(this);
        customerHelper = new CustomersHelper(this);
        pagosHelper = new PagosHelper(this);

        // Shows the up arrow in the action bar.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Initialized before createPDF because the header and body read company data, the currency
        // symbol and the closing ticket text through this singleton.
        PreferencesManager.initializeInstance(this);


        // A fresh receipt, so its fields hold defaults until ShowSale loads a payment.
        reciboCobro = new ReciboCobro();
        // The listener only reports the outcome with a toast; sharing happens later in
        // onNextClicked, which receives the saved file.
        createPDF("Recibo", new PDFUtil.PDFUtilListener() {
            @Override
            public void pdfGenerationSuccess(File savedPDFFile) {
                Toast.makeText(BillingCreatorPDFActivity.this, "PDF Creado", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void pdfGenerationFailure(Exception exception) {
                Toast.makeText(BillingCreatorPDFActivity.this, "PDF NO Se pudo crear.", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    protected PDFHeaderView getHeaderView(int pageIndex) {
        // Stacks company name, address and phone, an empty spacer line, a white then a black rule
        // and the receipt title in one vertical view, then closes with another black rule; nothing
        // depends on pageIndex, so each page gets the same header.
        PDFHeaderView headerView = new PDFHeaderView(getApplicationContext());

        String companyName, companyAddress, cellphone;
        // Falls back to a placeholder company name when the preference was never saved.
        companyName = PreferencesManager.getInstance().getPreferences().getString("pref_company_name", "Example Company");
        // Address and phone print only when the stored value is non-blank after trimming, so a
        // value of "  " gives an empty line; otherwise the second lookup returns that stored
        // value.
        companyAddress = (!PreferencesManager.getInstance().getPreferences().getString("pref_company_address", "").trim().isEmpty()) ? PreferencesManager.getInstance().getPreferences().getString("pref_company_address", "Calle Ejemplo 123, Ciudad Ejemplo") : "";
        cellphone = (!PreferencesManager.getInstance().getPreferences().getString("pref_company_tlf", "").trim().isEmpty()) ? PreferencesManager.getInstance().getPreferences().getString("pref_company_tlf", "+00-555 000 0000") : "";
        PDFVerticalView verticalView = new PDFVerticalView(getApplicationContext());
        PDFTextView textView = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.H1);
        SpannableString contentCompanyName = new SpannableString(companyName);
        contentCompanyName.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, contentCompanyName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(contentCompanyName);
        // Full width with zero weight, so the centred gravity below centres the text across the
        // page width.
        textView.setLayout(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0f));
        textView.getView().setGravity(Gravity.CENTER_HORIZONTAL);//some textView properties like setting gravity will be effective on text
        textView.getView().setTypeface(textView.getView().getTypeface(), Typeface.BOLD);
        verticalView.addView(textView);
        PDFTextView textView2 = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        SpannableString contentCompanyAddress = new SpannableString(companyAddress);
        contentCompanyAddress.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, contentCompanyAddress.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView2.setText(contentCompanyAddress);
        textView2.setLayout(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0f));
        textView2.getView().setGravity(Gravity.CENTER_HORIZONTAL);//some textView properties like setting gravity will be effective on text
        textView2.getView().setTypeface(textView2.getView().getTypeface(), Typeface.NORMAL);
        verticalView.addView(textView2);
        PDFTextView textView3 = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        SpannableString contentCompanyCel = new SpannableString(cellphone);
        contentCompanyCel.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, contentCompanyCel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView3.setText(contentCompanyCel);
        textView3.setLayout(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0f));
        textView3.getView().setGravity(Gravity.CENTER_HORIZONTAL);//some textView properties like setting gravity will be effective on text
        textView3.getView().setTypeface(textView2.getView().getTypeface(), Typeface.NORMAL);
        verticalView.addView(textView3);
        // An empty text line that only adds vertical space above the rules.
        PDFTextView textViewSaltoSpace2 = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        SpannableString contentSaltoSpace2 = new SpannableString("");
        contentSaltoSpace2.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, contentSaltoSpace2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewSaltoSpace2.setText(contentSaltoSpace2);
        textViewSaltoSpace2.setLayout(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0f));
        textViewSaltoSpace2.getView().setGravity(Gravity.CENTER_HORIZONTAL);//some textView properties like setting gravity will be effective on text
        textViewSaltoSpace2.getView().setTypeface(textView2.getView().getTypeface(), Typeface.NORMAL);
        verticalView.addView(textViewSaltoSpace2);
        // A white rule adds a gap before the black rule below it.
        verticalView.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.WHITE));
        verticalView.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));
        PDFTextView textViewReceiptTitle = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.H3);
        // Receipt title comes from a string resource, so it follows the app's language.
        SpannableString contentReceiptTitle = new SpannableString(getString(R.string.str_btn_recibo_de_pago));
        contentReceiptTitle.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, contentReceiptTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewReceiptTitle.setText(contentReceiptTitle);
        textViewReceiptTitle.setLayout(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0f));
        textViewReceiptTitle.getView().setGravity(Gravity.CENTER_HORIZONTAL);//some textView properties like setting gravity will be effective on text
        textViewReceiptTitle.getView().setTypeface(textViewReceiptTitle.getView().getTypeface(), Typeface.BOLD);
        verticalView.addView(textViewReceiptTitle);
        headerView.addView(verticalView);
        headerView.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));

        return headerView;
    }

    @Override
    protected PDFBody getBodyViews() {
        // ShowSale must run first: it loads loan, pCustomer and reciboCobro, which every later
        // line reads.
        ShowSale();
        PDFBody pdfBody = new PDFBody();
        // Without extras ShowSale has finished the screen and loaded nothing, so the body stays empty.
        if (isFinishing()) return pdfBody;
        // mf prints money with US grouping and exactly two decimals, e.g. 1234.5 becomes
        // "1,234.50"; the currency symbol is added separately from preferences.
        NumberFormat mf = NumberFormat.getInstance(Locale.US);
        mf.setMaximumFractionDigits(2);
        mf.setMinimumFractionDigits(2);

        // mformat prints instalment counts: a US currency format with its symbol blanked and
        // exactly one decimal, rounding half-even, so 3 prints as "3.0" and 2.25 as "2.2"; results
        // are trimmed where used.
        DecimalFormat mformat = (DecimalFormat) DecimalFormat.getCurrencyInstance(Locale.US);
        DecimalFormatSymbols mfdolarsymb = mformat.getDecimalFormatSymbols();
        mfdolarsymb.setCurrencySymbol(""); // Don't use null.
        mformat.setDecimalFormatSymbols(mfdolarsymb);
        mformat.setMaximumFractionDigits(1);
        mformat.setMinimumFractionDigits(1);

        PDFTextView titleCustomer = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.H3);
        titleCustomer.setText(getString(R.string.str_cliente));
        pdfBody.addView(titleCustomer);
        pdfBody.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.WHITE));
        // Customer
        PDFTextView customer = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        // Customer lines come from the record loaded in SetCustomer, not from reciboCobro.
        customer.setText("Sr(a) " + pCustomer.getName());
        pdfBody.addView(customer);
        // ci
        PDFTextView tvcustomerCi = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        tvcustomerCi.setText(getString(R.string.str_impr_dni) + ": " + pCustomer.getIdentification());
        pdfBody.addView(tvcustomerCi);
        // address
        PDFTextView tvcustomerAddress = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        tvcustomerAddress.setText(getString(R.string.str_btn_direccion) + ": " + pCustomer.getAddress());
        pdfBody.addView(tvcustomerAddress);
        // Date
        PDFTextView lblRDate = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        // Payment date from the payment record, printed as day/month/year.
        lblRDate.setText(getString(R.string.text_date_sale) + " " + Functions.GetDate(reciboCobro.fechaPago, "dd/MM/yyyy"));
        pdfBody.addView(lblRDate);
        PDFTextView blankLine = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        blankLine.setText(" ");
        pdfBody.addView(blankLine);
        // Recibo Abonado
        PDFTextView tvreciboAbonado = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        // Amount paid, copied from the payment's getCapital value in SetTotal, with the stored
        // currency symbol in front.
        tvreciboAbonado.setText(getString(R.string.str_recibo_abonado) + PreferencesManager.getInstance().getSymbolCurrency() + mf.format(reciboCobro.montoAbonado));
        tvreciboAbonado.getView().setGravity(Gravity.CENTER_HORIZONTAL);
        pdfBody.addView(tvreciboAbonado);
        // Mora
        PDFTextView tvMora = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        // Late charge, copied from the payment's getOtros value in SetTotal.
        tvMora.setText(" " + getString(R.string.str_impr_mora) + ": " + PreferencesManager.getInstance().getSymbolCurrency() + mf.format(reciboCobro.mora));
        tvMora.getView().setGravity(Gravity.CENTER_HORIZONTAL);
        pdfBody.addView(tvMora);
        // Monto
        PDFTextView tvMonto = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        // Payment total under an uppercased label.
        tvMonto.setText(" " + getString(R.string.total_sale).toUpperCase() + PreferencesManager.getInstance().getSymbolCurrency() + mf.format(reciboCobro.total));
        tvMonto.getView().setGravity(Gravity.CENTER_HORIZONTAL);
        pdfBody.addView(tvMonto);
        // Balance
        PDFTextView tvBalance = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        // Balance as stored on the payment record.
        tvBalance.setText(" " + getString(R.string.str_saldo).toUpperCase() + ": " + PreferencesManager.getInstance().getSymbolCurrency() + mf.format(reciboCobro.balance));
        tvBalance.getView().setGravity(Gravity.CENTER_HORIZONTAL);
        pdfBody.addView(tvBalance);

        // Header row of the table, with empty cells
        String[] columnTitles = new String[]{"1", "2"};
        PDFTableView.PDFTableRowView rowTop = new PDFTableView.PDFTableRowView(this.getApplicationContext());
        for (String title : columnTitles) {
            PDFTextView pdfTextViewChild = new PDFTextView(this.getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
            pdfTextViewChild.setText("");
            rowTop.addToRow(pdfTextViewChild);
        }

        // Instalments covered so far, from how much of the loan total is gone: total 1200, balance
        // 700 and instalment value 100 give (1200 - 700) / 100 = 5.0.
        float mCuotasPagadas = (loan.getTotal() - reciboCobro.balance) / loan.getValorCuota();
        // Instalments this payment covers: 300 paid at 100 per instalment gives 3.0.
        float mCuotasAbonadas = reciboCobro.montoAbonado / loan.getValorCuota();
        // Cuotas Pagadas|  value
        PDFTableView.PDFTableRowView rowCuotasp = new PDFTableView.PDFTableRowView(this.getApplicationContext());
        PDFTextView tvCuotasp = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        tvCuotasp.setText(getString(R.string.str_btn_cuotas_pagadas) + ": ");
        rowCuotasp.addToRow(tvCuotasp);
        PDFTextView tvCuotaspValue = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        // Prints paid count, the resource text, then the loan's instalment count, e.g. "5.0",
        // text, "12.0"; the count also passes through mformat, so it too gets one decimal.
        tvCuotaspValue.setText(mformat.format(mCuotasPagadas).trim() + getString(R.string.str_recibo_de) + mformat.format(loan.getCantidad_cuotas()).trim());
        tvCuotaspValue.setLayout(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0f));
        // END gravity right-aligns the values in the second column.
        tvCuotaspValue.getView().setGravity(Gravity.END);
        rowCuotasp.addToRow(tvCuotaspValue);

        // Two-column table
        PDFTableView pdfTableView = new PDFTableView(this.getApplicationContext(), rowTop, rowCuotasp);
        // Cuotas Abonadas
        PDFTableView.PDFTableRowView rowCuotasa = new PDFTableView.PDFTableRowView(this.getApplicationContext());
        PDFTextView tvCuotasa = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        tvCuotasa.setText(getString(R.string.str_btn_cuotas_abononadas) + ": ");
        rowCuotasa.addToRow(tvCuotasa);
        PDFTextView tvCuotasaValue = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        tvCuotasaValue.setText(mformat.format(mCuotasAbonadas).trim());
        tvCuotasaValue.setLayout(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0f));
        tvCuotasaValue.getView().setGravity(Gravity.END);
        rowCuotasa.addToRow(tvCuotasaValue);
        pdfTableView.addRow(rowCuotasa);
        // Dia Prestado
        PDFTableView.PDFTableRowView rowDayPrestado = new PDFTableView.PDFTableRowView(this.getApplicationContext());
        PDFTextView tvDayP = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        tvDayP.setText(getString(R.string.str_btn_dia_prestado) + ": ");
        rowDayPrestado.addToRow(tvDayP);
        PDFTextView tvDayPValue = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        // Date the loan was made, taken from the loan record.
        tvDayPValue.setText(Functions.GetDate(loan.getDate_sale(), "dd/MM/yyyy"));
        tvDayPValue.setLayout(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0f));
        tvDayPValue.getView().setGravity(Gravity.END);
        rowDayPrestado.addToRow(tvDayPValue);
        pdfTableView.addRow(rowDayPrestado);
        pdfBody.addView(pdfTableView);

        // Black rule separating the figures from the closing text.
        pdfBody.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));
        // Text final del recibo.
        PDFTextView tv_final_ticket = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        // Closing text saved in preferences, falling back to the default string resource when none
        // was saved.
        tv_final_ticket.setText(PreferencesManager.getInstance().getPreferences().getString("pref_text_final_ticket", getString(R.string.str_recibo_final_defecto)));
        pdfBody.addView(tv_final_ticket);
        // Generado
        PDFTextView tv_generado = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        // Generation date is today's date, which can differ from the payment date printed above.
        tv_generado.setText(getString(R.string.str_recibo_generado) + Functions.GetDate(new Date(), "dd/MM/yyyy"));
        pdfBody.addView(tv_generado);

        return pdfBody;
    }

    /**
     * Receives the saved PDF and offers it through a chooser. The authority, package name plus
     * ".provider", must match a FileProvider declared in the manifest, or getUriForFile throws
     * IllegalArgumentException.
     */
    @Override
    protected void onNextClicked(File savedPDFFile) {
        // Send PDF File
        Intent i = new Intent(Intent.ACTION_SEND);
        Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", savedPDFFile);
        // MIME type is guessed from the file name's extension and is null when the extension is
        // not recognised.
        i.setDataAndType(fileUri, URLConnection.guessContentTypeFromName(savedPDFFile.getName()));
        // The grant flags let the receiving app open the content URI without its own storage
        // permission.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Some targets read the file from EXTRA_STREAM rather than the intent data, so the URI is
        // set in both.
        i.putExtra(Intent.EXTRA_STREAM, fileUri);
        startActivity(Intent.createChooser(i, "Share File"));
    }

    /**
     * Loads the receipt data for the payment whose id arrives as the int extra "id"; Bundle.getInt
     * returns 0 when that key is absent. Order matters: the loan is fetched by the payment's loan
     * id, and SetCustomer needs the loan. With no extras at all it shows a toast and finishes,
     * which getBodyViews detects through isFinishing.
     */
    void ShowSale() {
        Bundle extra = getIntent().getExtras();
        if (extra != null) {

            int id_pago = extra.getInt("id");

            mPago =  pagosHelper.SelectById(id_pago);
            loan = loanHelper.SelectByIdWithPayments(mPago.getId_loan());
            SetCustomer();
            SetDate();
            SetTotal();

        } else {
            Toast.makeText(this, "No se pudo cargar el pago.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Requires loan to be loaded; copies the customer's name and identification into the receipt
     * and keeps the record for the address line.
     */
    void SetCustomer() {
        pCustomer = customerHelper.SelectById(loan.getId_customer());
        reciboCobro.customerName = pCustomer.getName();
        reciboCobro.customerDNI = pCustomer.getIdentification();
    }

    /**
     * Receipt date is the payment's own date.
     */
    void SetDate() {
        reciboCobro.fechaPago = mPago.getDate();
    }

    /**
     * Copies the payment figures into the receipt; fechaPago is set here as well as in SetDate,
     * both from the same mPago value.
     */
    void SetTotal() {
        reciboCobro.montoAbonado = mPago.getCapital();
        reciboCobro.total = mPago.getTotal();
        reciboCobro.mora = mPago.getOtros();
        reciboCobro.balance = mPago.getBalance();
        reciboCobro.fechaPago = mPago.getDate();
    }

}
