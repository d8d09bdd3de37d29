/*
 * Form to create or edit one customer, backed by CustomersHelper. onCreate loads the customer
 * named by the "id" extra or leaves it null for a new one; saveCustomer checks the name, copies
 * every field from the form, then inserts or updates, and both save and delete mark the change
 * with updateLastUpdate. Both paths end with RESULT_OK and finish, so the caller can tell that
 * data changed. Permission to delete is read from the stored collector twice: when the button is
 * shown and again when the delete runs.
 */
package com.braralor.myloans.guis;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.R;
import com.braralor.myloans.db.entities.Customers;
import com.braralor.myloans.db.helpers.CustomersHelper;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.web.JsonEntities.JsonDebCollector;

import java.util.Date;

/**
 * Alta y edicion de un cliente. Con el extra "id" edita ese cliente; sin el, crea uno nuevo en la
 * ruta seleccionada. El borrado es logico (deleteCustomers) y solo se ofrece si el cobrador tiene
 * pe_cliente_editar = 1.
 */
public class CustomerGUI extends AppCompatActivity {

    CustomersHelper customersHelper;
    Customers customer;
    EditText txtNombre, txtIdentificacion, txtNumero, txtTelefono, txtTelefonoCasa, txtEmail,
            txtDireccion, txtRefNombre, txtRefDireccion, txtRefTelefono;
    Button btnGuardarCliente, btnEliminarCliente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer);
        // Needed before canEdit and saveCustomer call PreferencesManager.getInstance.
        PreferencesManager.initializeInstance(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        customersHelper = new CustomersHelper(this);
        GetFields();

        Bundle extras = getIntent().getExtras();
        // Extras without an "id" key are treated like no extras, so the form opens for a new
        // customer.
        if (extras != null && extras.containsKey("id")) {
            customer = customersHelper.SelectById(extras.getInt("id"));
            // An id with no matching row closes the screen; the return stops the listeners from
            // being attached to a screen that is finishing.
            if (customer == null) {
                Toast.makeText(this, getString(R.string.str_cus_no_encontrado), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            ShowCustomer();
        }
        // The title is chosen after the lookup because a null customer at this point means a new
        // one.
        getSupportActionBar().setTitle(getString(customer == null ? R.string.str_cus_titulo_nuevo : R.string.str_cus_titulo_editar));

        btnGuardarCliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCustomer();
            }
        });

        // Delete shows only for an existing customer and a collector with pe_cliente_editar = 1;
        // with 0, or with no stored collector, it stays hidden.
        btnEliminarCliente.setVisibility(customer != null && canEdit() ? View.VISIBLE : View.GONE);
        btnEliminarCliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
    }

    void GetFields() {
        txtNombre = findViewById(R.id.txtNombre);
        txtIdentificacion = findViewById(R.id.txtIdentificacion);
        txtNumero = findViewById(R.id.txtNumero);
        txtTelefono = findViewById(R.id.txtTelefono);
        txtTelefonoCasa = findViewById(R.id.txtTelefonoCasa);
        txtEmail = findViewById(R.id.txtEmail);
        txtDireccion = findViewById(R.id.txtDireccion);
        txtRefNombre = findViewById(R.id.txtRefNombre);
        txtRefDireccion = findViewById(R.id.txtRefDireccion);
        txtRefTelefono = findViewById(R.id.txtRefTelefono);
        btnGuardarCliente = findViewById(R.id.btnGuardarCliente);
        btnEliminarCliente = findViewById(R.id.btnEliminarCliente);
    }

    void ShowCustomer() {
        txtNombre.setText(customer.getName());
        txtIdentificacion.setText(customer.getIdentification());
        txtNumero.setText(customer.getNumero());
        txtTelefono.setText(customer.getTlf());
        txtTelefonoCasa.setText(customer.getTlfHome());
        txtEmail.setText(customer.getEmail());
        txtDireccion.setText(customer.getAddress());
        txtRefNombre.setText(customer.getRefName());
        txtRefDireccion.setText(customer.getRefAddress());
        txtRefTelefono.setText(customer.getRefTlf());
    }

    /**
     * No stored collector counts as no permission.
     */
    boolean canEdit() {
        JsonDebCollector debCollector = PreferencesManager.getInstance().getDebcollector();
        return debCollector != null && debCollector.getPe_cliente_editar() == 1;
    }

    /**
     * Trimming makes a name of only spaces fail the required check, and every field is saved
     * without leading or trailing spaces.
     */
    String text(EditText field) {
        return field.getText().toString().trim();
    }

    void saveCustomer() {
        // Clears the error left from an earlier failed attempt before checking again.
        txtNombre.setError(null);
        if (TextUtils.isEmpty(text(txtNombre))) {
            txtNombre.setError(getString(R.string.str_btn_es_requerido));
            txtNombre.requestFocus();
            return;
        }

        // Taken before customer is assigned below, since after that it is never null; the same
        // flag later picks insert or update and the message.
        boolean nuevo = (customer == null);
        if (nuevo) {
            customer = new Customers();
            // A new customer goes to the route selected in preferences, with status 1, last update
            // 1 and coordinates 0, 0.
            customer.setRouteID(PreferencesManager.getInstance().getIdRouteSelected());
            customer.setStatus(1);
            customer.setCreated(new Date());
            customer.setLastUpdated(1);
            customer.setLatitud(0d);
            customer.setLongitud(0d);
        }

        // Every field is overwritten from the form, so a cleared box saves an empty string rather
        // than keeping the old value.
        customer.setName(text(txtNombre));
        customer.setIdentification(text(txtIdentificacion));
        customer.setNumero(text(txtNumero));
        customer.setTlf(text(txtTelefono));
        customer.setTlfHome(text(txtTelefonoCasa));
        customer.setEmail(text(txtEmail));
        customer.setAddress(text(txtDireccion));
        customer.setRefName(text(txtRefNombre));
        customer.setRefAddress(text(txtRefDireccion));
        customer.setRefTlf(text(txtRefTelefono));

        if (nuevo) {
            // The id returned by Insert is written back to the object.
            customer.setId_customer(customersHelper.Insert(customer));
            // The customer limit is updated only when a customer is added, not on edits.
            PreferencesManager.getInstance().actualizarLimiteClientes();
        } else {
            customersHelper.UpdateById(customer);
        }
        // Marca el cambio para la proxima sincronizacion.
        PreferencesManager.getInstance().updateLastUpdate();

        Toast.makeText(this, getString(nuevo ? R.string.str_cus_guardado : R.string.str_cus_actualizado), Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Choosing no only closes the dialog; nothing is deleted.
     */
    void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.str_cus_eliminar))
                .setMessage(getString(R.string.str_cus_eliminar_desc))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCustomer();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    void deleteCustomer() {
        // Permission is checked again at delete time against the collector currently stored.
        if (!canEdit()) return;
        customersHelper.deleteCustomers(customer);
        PreferencesManager.getInstance().updateLastUpdate();
        Toast.makeText(this, getString(R.string.str_cus_eliminado), Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes without setting a result, so the caller gets RESULT_CANCELED unless
        // a save or delete happened.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
