/*
 * Runs sign-in and route choice on one screen. iniciarSesion checks the fields and calls
 * LoanWS.loginCobrador, which answers through loginCorrect, loginIncorrect or noAccessNetwork.
 * loginCorrect saves the collector profile and plan limits and then requests the collector's
 * routes, which getRutasSuccessfull lists after hiding the login form. Tapping a route saves it
 * and hands off to SyncronizerActivity. btnLogin stays disabled from the request until one of
 * those three login callbacks runs.
 */
package com.braralor.myloans.guis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.R;
import com.braralor.myloans.adapters.RoutesAdapter;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.web.JsonEntities.JsonDebCollector;
import com.braralor.myloans.web.JsonEntities.JsonRoutes;
import com.braralor.myloans.web.LoanWS;
import com.google.gson.Gson;

/**
 * Log in, then pick one of the collector's routes. The chosen route is stored whole as JSON under
 * KEY_ROUTE and SyncronizerActivity downloads its data.
 */
public class LoginActivity extends AppCompatActivity {

    EditText etUsername, etPassword;
    Button btnLogin;
    TextView tvForgotPassword, tvSelectRoute;
    ListView lvRoutes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must run before any callback reaches PreferencesManager.getInstance.
        PreferencesManager.initializeInstance(getApplicationContext());

        etUsername = findViewById(R.id.etLoginUsername);
        etPassword = findViewById(R.id.etLoginPassword);
        btnLogin = findViewById(R.id.btnLogin);
        tvForgotPassword = findViewById(R.id.tvForgotPassword);
        tvSelectRoute = findViewById(R.id.tvSelectRoute);
        lvRoutes = findViewById(R.id.lvRoutes);

        // Filled in when RegisterActivity's sign-up opens this screen.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Only the extras that are present are copied into the fields.
            if (extras.getString("username") != null) etUsername.setText(extras.getString("username"));
            if (extras.getString("password") != null) etPassword.setText(extras.getString("password"));
        }

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iniciarSesion();
            }
        });

        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ResetPasswordActivity.class));
            }
        });

        lvRoutes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is whatever RoutesAdapter returns for the row, cast to JsonRoutes.
                seleccionarRuta((JsonRoutes) parent.getItemAtPosition(position));
            }
        });
    }

    private void iniciarSesion() {
        String username = etUsername.getText().toString().trim();
        // The username is trimmed, but the password is sent exactly as typed, spaces included.
        String password = etPassword.getText().toString();

        // Validation stops at the first empty field, so only one error shows at a time, and the
        // username is checked first.
        if (username.isEmpty()) {
            etUsername.setError(getString(R.string.str_btn_es_requerido));
            return;
        }
        if (password.isEmpty()) {
            etPassword.setError(getString(R.string.str_btn_es_requerido));
            return;
        }

        // Prevents a second login request while the first is pending.
        btnLogin.setEnabled(false);
        new LoanWS(this).loginCobrador(username, password, this);
    }

    private void seleccionarRuta(JsonRoutes route) {
        // commit writes the whole route as JSON synchronously, before SyncronizerActivity is
        // started.
        PreferencesManager.getInstance().getPreferences().edit()
                .putString(PreferencesManager.KEY_ROUTE_ID, new Gson().toJson(route))
                .commit();

        startActivity(new Intent(this, SyncronizerActivity.class));
        // Closing this screen means that going back from the sync screen does not return to the
        // login form.
        finish();
    }

    public void loginCorrect(Context context, JsonDebCollector debCollector) {
        // Stored the way PreferencesManager.getDebcollector reads it back.
        PreferencesManager.getInstance().getPreferences().edit()
                .putString(PreferencesManager.KEY_USER_JSON, new Gson().toJson(debCollector))
                .commit();
        // Both limits come from the account status sent with the login answer.
        PreferencesManager.getInstance().setLimiteClientes(debCollector.getStatus_account().getClientes());
        PreferencesManager.getInstance().setLimitePrestamos(debCollector.getStatus_account().getPrestamos());

        // The button is free again from here; a failed routes request reports noAccessNetwork.
        btnLogin.setEnabled(true);
        new LoanWS(this).obtenerRutasPorCobrador(debCollector.getId(), this);
    }

    public void loginIncorrect() {
        btnLogin.setEnabled(true);
        Toast.makeText(this, getString(R.string.str_ses_login_incorrect), Toast.LENGTH_LONG).show();
    }

    public void noAccessNetwork() {
        btnLogin.setEnabled(true);
        Toast.makeText(this, getString(R.string.str_no_data_connection), Toast.LENGTH_LONG).show();
    }

    public void getRutasSuccessfull(JsonRoutes[] routes) {
        // A null or empty route list keeps the login form visible, shows a toast and lists
        // nothing.
        if (routes == null || routes.length == 0) {
            Toast.makeText(this, getString(R.string.str_ses_no_routes), Toast.LENGTH_LONG).show();
            return;
        }

        // Swaps the login form for the route prompt and list.
        findViewById(R.id.layoutLoginForm).setVisibility(View.GONE);
        tvSelectRoute.setVisibility(View.VISIBLE);
        lvRoutes.setVisibility(View.VISIBLE);
        lvRoutes.setAdapter(new RoutesAdapter(this, routes));
    }
}
