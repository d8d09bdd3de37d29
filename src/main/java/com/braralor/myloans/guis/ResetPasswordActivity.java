/*
 * Carries state between asynchronous LoanWS callbacks. The e-mail captured on the send-code click
 * is reused by enviarToken and restablecerClave, and the code returned by enviarToken is held in
 * token until restablecer compares it with what the user typed. The send-code button stays
 * disabled from the click until the code arrives or a failure callback runs.
 */
package com.braralor.myloans.guis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.R;
import com.braralor.myloans.web.LoanWS;

/**
 * Forgotten password: the e-mail is checked (recuperarUsuario), a code is sent to it
 * (enviarToken), and once the user types that code and a new password the password is changed
 * (restablecerClave).
 */
public class ResetPasswordActivity extends AppCompatActivity {

    EditText etEmail, etToken, etPassword;
    Button btnSendCode, btnReset;
    TextView tvMessage;
    LinearLayout layoutToken;

    /**
     * Captured only when the send-code button is pressed; editing the e-mail box afterwards
     * changes nothing until that button is pressed again.
     */
    String email = null;
    /**
     * Null until a code arrives, and cleared on each new send so a code from an earlier request no
     * longer matches.
     */
    String token = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        etEmail = findViewById(R.id.etResetEmail);
        etToken = findViewById(R.id.etResetToken);
        etPassword = findViewById(R.id.etResetPassword);
        btnSendCode = findViewById(R.id.btnSendCode);
        btnReset = findViewById(R.id.btnResetPassword);
        tvMessage = findViewById(R.id.tvResetMessage);
        layoutToken = findViewById(R.id.layoutResetToken);

        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String valor = etEmail.getText().toString().trim();
                if (valor.isEmpty()) {
                    etEmail.setError(getString(R.string.str_btn_es_requerido));
                    return;
                }
                email = valor;
                token = null;
                btnSendCode.setEnabled(false);
                new LoanWS(ResetPasswordActivity.this).recuperarUsuario(email, ResetPasswordActivity.this);
            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restablecer();
            }
        });
    }

    private void restablecer() {
        // Trimmed like the stored code, so typing " 1234 " matches a stored "1234".
        String codigo = etToken.getText().toString().trim();
        String password = etPassword.getText().toString();

        if (codigo.isEmpty()) {
            etToken.setError(getString(R.string.str_btn_es_requerido));
            return;
        }
        if (password.isEmpty()) {
            etPassword.setError(getString(R.string.str_btn_es_requerido));
            return;
        }
        // With no code received yet, any input is refused locally and no request is made.
        if (token == null || !token.equals(codigo)) {
            mostrarMensaje(getString(R.string.str_ses_code_incorrect));
            return;
        }

        // Re-enabled only by userRecoveryFailed or noAccessNetwork; on success the screen
        // finishes.
        btnReset.setEnabled(false);
        new LoanWS(this).restablecerClave(email, password, token, this);
    }

    private void mostrarMensaje(String message) {
        tvMessage.setText(message);
        tvMessage.setVisibility(View.VISIBLE);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void noAccessNetwork() {
        // Both buttons come back, since either request might have been pending.
        btnSendCode.setEnabled(true);
        btnReset.setEnabled(true);
        Toast.makeText(this, getString(R.string.str_no_data_connection), Toast.LENGTH_LONG).show();
    }

    public void userRecoveryFailed(String message) {
        btnSendCode.setEnabled(true);
        btnReset.setEnabled(true);
        mostrarMensaje(message);
    }

    public void userRecoverySuccessfull(Context context) {
        // This is the second step: it uses the e-mail stored at click time, and btnSendCode stays
        // disabled until the code arrives.
        new LoanWS(this).enviarToken(email, this);
    }

    public void userTokenSendedSuccessfull(Context context, String token) {
        this.token = token.trim();
        btnSendCode.setEnabled(true);
        layoutToken.setVisibility(View.VISIBLE);
        mostrarMensaje(getString(R.string.str_ses_code_sent));
    }

    public void passwordResetSuccessfull(Context context) {
        Toast.makeText(this, getString(R.string.str_ses_password_reset), Toast.LENGTH_LONG).show();

        Intent intent = new Intent(this, LoginActivity.class);
        // With CLEAR_TOP, an existing LoginActivity in the task is brought forward and the screens
        // above it are closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
