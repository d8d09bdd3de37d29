package com.braralor.myloans.guis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.Premium;
import com.braralor.myloans.R;

/**
 * Shown when the account may not add more customers or loans (free-plan limit reached, plan
 * expired or account suspended). It offers the plans.
 */
public class SuspendedServiceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suspended_service);

        findViewById(R.id.btnSuspendedPlans).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SuspendedServiceActivity.this, Premium.class));
                finish();
            }
        });

        findViewById(R.id.btnSuspendedBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
