/*
 * Shows the app's first screen with two buttons: one opens the registration screen and the other
 * opens the login screen. The two button fields are the only state. This activity never calls
 * finish, so pressing back from either screen returns here.
 */
package com.braralor.myloans;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.guis.LoginActivity;
import com.braralor.myloans.guis.RegisterActivity;

public class WellcomeActivity extends AppCompatActivity {

    Button btnGoLogin = null;
    Button btnGoRegister = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would return null
        // and setTextColor would throw.
        setContentView(R.layout.activity_wellcome);

        btnGoLogin = findViewById(R.id.btnGoLogin);
        btnGoLogin.setTextColor(Color.WHITE);

        // The register button's view id is btnCreateAccount, not a name matching the field.
        btnGoRegister = findViewById(R.id.btnCreateAccount);
        btnGoRegister.setTextColor(Color.WHITE);

        btnGoRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new RegisterActivity on top of this screen, built from the
                // application context.
                Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                startActivity(intent);
            }

        });


        btnGoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
            }

        });
    }
}
