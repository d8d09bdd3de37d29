package com.braralor.myloans;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Placeholder screen: a later issue fills it in.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getClass().getSimpleName());
        setContentView(text);
    }

    public static class LoanPreferenceFragment {
        public static final String PREF_KEY_WEEKDAYS = "pref_key_weekdays";
    }
}
