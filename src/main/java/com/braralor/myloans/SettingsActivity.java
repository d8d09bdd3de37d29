package com.braralor.myloans;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Configuracion: una preferencia por cada clave que la app lee de las SharedPreferences por
 * defecto (res/xml/preferences_loan.xml).
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new LoanPreferenceFragment())
                    .commit();
        }
    }

    public static class LoanPreferenceFragment extends PreferenceFragment {
        public static final String PREF_KEY_WEEKDAYS = "pref_key_weekdays";

        /** Keys that PreferencesManager.getDayPaymentsSettins and LoanGUI parse as whole numbers. */
        private static final String[] KEYS_NUMERICAS = {"dayOfWeek", "firtsFortnigths", "secondFortnigths",
                "dayOfMonth", "pref_dias_al_mes", "pref_dias_quincenas", "KEY_MORA_DIAS_GRACIA"};

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_loan);

            // A value that is not a whole number would make the readers throw, so it is refused.
            Preference.OnPreferenceChangeListener soloNumeros = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue.toString().matches("\\d+")) return true;
                    Toast.makeText(getActivity(), getString(R.string.str_misc_pref_numero_invalido), Toast.LENGTH_SHORT).show();
                    return false;
                }
            };
            for (String key : KEYS_NUMERICAS) {
                findPreference(key).setOnPreferenceChangeListener(soloNumeros);
            }
        }
    }
}
