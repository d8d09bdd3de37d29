/*
 * Lists the customers whose status is 1, narrowed by the search text, and passes a tapped customer
 * either back to the calling activity as a result or on to CustomerGUI. loadCustomers is the
 * single refresh path: each keystroke and each onResume rebuild the list and replace the adapter
 * that the item listener reads from. The new-customer menu item goes through newCustomer, which
 * checks the account status kept by PreferencesManager before choosing which screen to open, so
 * onCreate must initialise PreferencesManager first.
 */
package com.braralor.myloans.guis;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.R;
import com.braralor.myloans.adapters.CustomerAdapter;
import com.braralor.myloans.db.entities.Customers;
import com.braralor.myloans.db.helpers.CustomersHelper;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.web.JsonEntities.JsonStatus;

import java.util.ArrayList;
import java.util.Date;

/**
 * Lista de clientes activos con busqueda por nombre o numero. Abierta con el extra action = getId
 * (desde LoanGUI) devuelve el cliente tocado con los extras id, name, dni y address; si no, abre
 * el cliente en CustomerGUI.
 */
public class CustomerListGUI extends AppCompatActivity {

    /**
     * Runs the local customer queries: the list searches and the active count used by the plan
     * limit.
     */
    CustomersHelper customersHelper;
    ListView lvCustomers;
    EditText txtBuscarCliente;
    TextView lblSinClientes;
    /**
     * Replaced on every loadCustomers call; the click listener reads this field at tap time, so
     * positions match the list on screen.
     */
    CustomerAdapter adapter;
    /**
     * Null when the intent has no extras or no "action" key; only the exact value "getId" puts
     * selectCustomer in result mode.
     */
    String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_list);
        PreferencesManager.initializeInstance(this);

        getSupportActionBar().setTitle(getString(R.string.str_cus_titulo_lista));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        customersHelper = new CustomersHelper(this);
        Bundle extras = getIntent().getExtras();
        action = (extras != null) ? extras.getString("action") : null;

        lvCustomers = findViewById(R.id.lvCustomers);
        lblSinClientes = findViewById(R.id.lblSinClientes);
        txtBuscarCliente = findViewById(R.id.txtBuscarCliente);

        txtBuscarCliente.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reloads on every character typed or deleted, so each change runs a fresh
                // database query.
                loadCustomers();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        lvCustomers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectCustomer(adapter.getItem(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Se recarga al volver de CustomerGUI, asi aparecen los clientes nuevos o editados.
        loadCustomers();
    }

    /**
     * Blank or whitespace-only text lists everyone through SelectAll; otherwise the trimmed text
     * goes to SelectByName, so "  casa " is searched as "casa".
     */
    void loadCustomers() {
        String texto = txtBuscarCliente.getText().toString().trim();
        Customers[] encontrados = texto.isEmpty() ? customersHelper.SelectAll() : customersHelper.SelectByName(texto);

        // Solo se listan los clientes activos.
        ArrayList<Customers> activos = new ArrayList<>();
        for (Customers customer : encontrados) {
            // Matches with any other status are dropped, so a search can match rows and still show
            // the empty label.
            if (customer.getStatus() == 1) activos.add(customer);
        }

        adapter = new CustomerAdapter(this, activos);
        lvCustomers.setAdapter(adapter);
        lblSinClientes.setVisibility(activos.isEmpty() ? View.VISIBLE : View.GONE);
    }

    void selectCustomer(Customers customer) {
        // Written this way round so that a null action falls to the else branch instead of
        // throwing.
        if ("getId".equals(action)) {
            Intent data = new Intent();
            data.putExtra("id", customer.getId_customer());
            data.putExtra("name", customer.getName());
            data.putExtra("dni", customer.getIdentification());
            data.putExtra("address", customer.getAddress());
            setResult(RESULT_OK, data);
            finish();
        } else {
            Intent intent = new Intent(this, CustomerGUI.class);
            intent.putExtra("id", customer.getId_customer());
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_customer_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_nuevo) {
            newCustomer();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same plan limit as the Home tile for CustomerGUI: on the free plan the active customers may
     * not reach the limit, and an expired paid plan cannot add customers.
     */
    void newCustomer() {
        boolean bloqueado = false;
        try {
            JsonStatus status = PreferencesManager.getInstance().getDebcollector().getStatus_account();
            // Status 3 blocks adding customers whatever the plan.
            if (status.getStatus() == 3) {
                bloqueado = true;
            } else if (status.getPlan() == 0) {
                // On the free plan the screen is blocked once the active count reaches the limit:
                // with a limit of 10, nine active customers still allow a new one and ten block
                // it.
                bloqueado = customersHelper.getCountRecordsActive() >= status.getLimite();
            } else {
                // On a paid plan the screen is blocked when the expiry date lies before the
                // current moment.
                bloqueado = status.getVencimiento().before(new Date());
            }
        } catch (NullPointerException ex) {
            // Sin datos de la cuenta se abre la pantalla, como hace Home.
        }

        Intent intent = new Intent(this, bloqueado ? SuspendedServiceActivity.class : CustomerGUI.class);
        // If a SuspendedServiceActivity is already in the task, the activities above it are closed
        // instead of another copy being stacked.
        if (bloqueado) intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
