package com.braralor.myloans.guis.payments;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Placeholder screen: a later issue fills it in.
 */
public class PaymentsConfirmation extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getClass().getSimpleName());
        setContentView(text);
    }

    public void userSuscriptionFailed(String message) {
    }

    public void noAccessNetwork() {
    }

    public void successSuscribe(Context context, String response) {
    }
}
