/*
 * Checks that five fields are filled and that the e-mail looks valid, then sends them with the
 * device's ANDROID_ID to LoanWS.registro. The button stays disabled until a failure callback
 * re-enables it.
 */
package com.braralor.myloans.guis;

import android.os.Bundle;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.R;
import com.braralor.myloans.web.LoanWS;

/**
 * Account sign-up. LoanWS.registro answers through registerFailed or noAccessNetwork; on success
 * LoanWS itself opens LoginActivity with the username and password as extras.
 */
public class RegisterActivity extends AppCompatActivity {

    EditText etFirstName, etLastName, etUsername, etEmail, etPassword;
    TextView tvMessage;
    Button btnRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        etFirstName = findViewById(R.id.etRegFirstName);
        etLastName = findViewById(R.id.etRegLastName);
        etUsername = findViewById(R.id.etRegUsername);
        etEmail = findViewById(R.id.etRegEmail);
        etPassword = findViewById(R.id.etRegPassword);
        tvMessage = findViewById(R.id.tvRegMessage);
        btnRegister = findViewById(R.id.btnRegister);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registrar();
            }
        });
    }

    private void registrar() {
        // Hides the message left by an earlier failed attempt.
        tvMessage.setVisibility(View.GONE);

        // The single | evaluates every isFilled call, so each empty field gets its error at once;
        // with || only the first empty one would be marked.
        if (!isFilled(etFirstName) | !isFilled(etLastName) | !isFilled(etUsername)
                | !isFilled(etEmail) | !isFilled(etPassword)) {
            return;
        }

        String email = etEmail.getText().toString().trim();
        // Checked on the trimmed text, and that same trimmed value is what gets sent.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etEmail.setError(getString(R.string.str_ses_email_invalid));
            return;
        }

        // Settings.Secure.ANDROID_ID identifies the device to the registration request.
        String device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        btnRegister.setEnabled(false);
        // The first name, last name, username and e-mail are trimmed; the password is sent
        // untouched.
        new LoanWS(this).registro(
                etFirstName.getText().toString().trim(),
                etLastName.getText().toString().trim(),
                etUsername.getText().toString().trim(),
                email,
                etPassword.getText().toString(),
                device_id,
                this);
    }

    private boolean isFilled(EditText editText) {
        // Whitespace-only text counts as empty, and the error is set here as a side effect of the
        // check.
        if (editText.getText().toString().trim().isEmpty()) {
            editText.setError(getString(R.string.str_btn_es_requerido));
            return false;
        }
        return true;
    }

    public void registerFailed(String message) {
        btnRegister.setEnabled(true);
        // The server's message stays in tvMessage after the toast fades.
        tvMessage.setText(message);
        tvMessage.setVisibility(View.VISIBLE);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void noAccessNetwork() {
        // Re-enabled so the user can retry once the connection is back.
        btnRegister.setEnabled(true);
        Toast.makeText(this, getString(R.string.str_no_data_connection), Toast.LENGTH_LONG).show();
    }
}
