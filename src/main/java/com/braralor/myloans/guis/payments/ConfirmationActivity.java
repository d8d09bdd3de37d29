/*
 * Shows the result of a completed payment. onCreate parses the "PaymentDetails" string extra as
 * JSON, takes its nested "response" object and passes it with the "PaymentAmount" extra to
 * showDetails, which fills three text views in activity_confirmation.
 */
package com.braralor.myloans.guis.payments;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation);

        Intent intent = getIntent();

        try {
            // If the JSON is malformed or has no "response" object, JSONException goes to the
            // catch, which shows its message in a short toast and leaves the views unfilled.
            JSONObject jsonDetails = new JSONObject(intent.getStringExtra("PaymentDetails"));

            //show the payment details
            showDetails(jsonDetails.getJSONObject("response"), intent.getStringExtra("PaymentAmount"));

        } catch (JSONException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * A missing "id" or "state" key throws before the amount view is set, and onCreate's catch
     * reports it.
     */
    private void showDetails(JSONObject jsonDetails, String paymentAmount) throws JSONException {
        TextView textViewId = findViewById(R.id.paymentId);
        TextView textViewStatus = findViewById(R.id.paymentStatus);
        TextView textViewAmount = findViewById(R.id.paymentAmount);

        textViewId.setText(jsonDetails.getString("id"));
        textViewStatus.setText(jsonDetails.getString("state"));
        // The amount text is used as received with " USD" appended, so "10.00" shows as "10.00
        // USD" and a null extra shows as "null USD".
        textViewAmount.setText(paymentAmount + " USD");
    }

}
