/*
 * Shows one kind of loan list, chosen by the launching intent, and fills it page by page from
 * LoanHelper as the user scrolls to the bottom. onResume empties the adapter and loads the first
 * page, so the list is rebuilt on first display and on every return. After that, the scroll
 * listener calls loadPage, which moves the cargados offset forward and sets hayMas from the length
 * of the page. selectPage maps the query kind to one of three LoanHelper queries that take the
 * same offset and limit.
 */
package com.braralor.myloans.guis;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.R;
import com.braralor.myloans.adapters.LoanAdapter;
import com.braralor.myloans.db.entities.Loan;
import com.braralor.myloans.db.helpers.LoanHelper;
import com.braralor.myloans.preferences.PreferencesManager;

import java.util.ArrayList;

/**
 * Listas de prestamos que abre Home con el extra TIPO_CONSULTA: 1 cobros del dia, 2 cobros
 * atrasados, 3 todos los prestamos. Carga por paginas al llegar al final de la lista; un toque
 * abre el prestamo en LoanViewGUI.
 */
public class main extends AppCompatActivity {

    public static final int CONSULTA_COBROS_DIA = 1;
    public static final int CONSULTA_ATRASADOS = 2;
    public static final int CONSULTA_TODOS = 3;
    /**
     * Rows asked for per query; a shorter page means the query has no more rows.
     */
    static final int PAGE_SIZE = 20;

    LoanHelper loanHelper;
    LoanAdapter adapter;
    ListView lvLoans;
    TextView lblSinPrestamos;
    ArrayList<Loan> prestamos = new ArrayList<>();
    int tipoConsulta;
    /**
     * Offset of the next query. It also counts loans skipped below for lacking a customer, so it
     * stays aligned with the rows the query returns.
     */
    int cargados = 0;
    /**
     * False once a page comes back short, so scrolling stops querying.
     */
    boolean hayMas = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loan_list);
        PreferencesManager.initializeInstance(this);

        loanHelper = new LoanHelper(this);
        // Without the extra, or with an unknown value, the default branches show all loans.
        tipoConsulta = getIntent().getIntExtra(Home.KEY_TIPO_CONSULTA, CONSULTA_TODOS);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (tipoConsulta == CONSULTA_COBROS_DIA) getSupportActionBar().setTitle(getString(R.string.str_cus_cobros_dia));
        else if (tipoConsulta == CONSULTA_ATRASADOS) getSupportActionBar().setTitle(getString(R.string.str_cus_cobros_atrasados));
        else getSupportActionBar().setTitle(getString(R.string.str_cus_prestamos));

        lvLoans = findViewById(R.id.lvLoans);
        lblSinPrestamos = findViewById(R.id.lblSinPrestamos);
        adapter = new LoanAdapter(this, prestamos, tipoConsulta);
        lvLoans.setAdapter(adapter);

        lvLoans.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(main.this, LoanViewGUI.class);
                intent.putExtra("id", adapter.getItem(position).getId_loan());
                startActivity(intent);
            }
        });

        lvLoans.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible. The totalItemCount check keeps an empty list
                // from querying on every scroll event; the first page comes from onResume instead.
                if (hayMas && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadPage();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Al volver del detalle los estados y saldos pueden haber cambiado: se empieza de nuevo.
        adapter.clear();
        cargados = 0;
        hayMas = true;
        loadPage();
    }

    void loadPage() {
        ArrayList<Loan> pagina = selectPage(cargados, PAGE_SIZE);
        cargados += pagina.size();
        // Example: 45 matching loans give pages of 20, 20 and 5, leaving cargados at 45 and hayMas
        // false. With exactly 40 loans, a fourth query returns nothing and ends it.
        hayMas = pagina.size() == PAGE_SIZE;
        for (Loan loan : pagina) {
            // LoanAdapter necesita el cliente; el de un cliente eliminado (status 0) no se carga.
            if (loan.getCustomers() != null) adapter.add(loan);
        }
        // Checked after every page, so the empty message shows only while no loan with a customer
        // has been added.
        lblSinPrestamos.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    ArrayList<Loan> selectPage(int offset, int limit) {
        switch (tipoConsulta) {
            case CONSULTA_COBROS_DIA:
                return loanHelper.selectAllWithPaymentsForCurrentDay(offset, limit);
            case CONSULTA_ATRASADOS:
                return loanHelper.selectAllWithPaymentsDelayeds(offset, limit);
            default:
                return loanHelper.selectAllWithPayments(offset, limit);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this screen instead of starting a parent activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
