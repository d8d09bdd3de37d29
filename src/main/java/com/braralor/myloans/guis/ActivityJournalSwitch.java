/*
 * Shows today's work journal and lets the collector start or end it on the server. onCreate first
 * draws the journal already stored in preferences, then asks JornadaWS for today's journal,
 * passing this activity; getDataSuccessfull stores a valid answer under KEY_USER_JORNADA and
 * redraws, getDataError only shows a message. Both buttons send the collector id, today's date as
 * yyyy-MM-dd, the current time as HH:mm:ss and the last known location. Every screen state comes
 * from getEstatusJornada, read from the stored journal, so preferences are the shared state
 * between the server answers and the buttons.
 */
package com.braralor.myloans.guis;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.R;
import com.braralor.myloans.preferences.PreferencesManager;
import com.braralor.myloans.utils.Functions;
import com.braralor.myloans.web.JornadaWS;
import com.braralor.myloans.web.JsonEntities.JsonJornada;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Jornada laboral del dia: muestra su estado y registra el ingreso y la salida en el servidor.
 * La jornada recibida se guarda en KEY_USER_JORNADA, donde Home.validUserJournal la lee.
 */
public class ActivityJournalSwitch extends AppCompatActivity {

    /**
     * The three states that decide the status text, which times are shown and which button is
     * enabled.
     */
    public enum EstatusJornada { FUERA_DE_JORNADA, JORNADA_ACTIVA, JORNADA_FINALIZADA }

    TextView txtEstadoJornada, txtHoraIngreso, txtHoraSalida;
    Button btnIniciarJornada, btnFinalizarJornada;
    JornadaWS jornadaWS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferencesManager.initializeInstance(getApplicationContext());
        setContentView(R.layout.journal_switch);

        txtEstadoJornada    = findViewById(R.id.txtEstadoJornada);
        txtHoraIngreso      = findViewById(R.id.txtHoraIngreso);
        txtHoraSalida       = findViewById(R.id.txtHoraSalida);
        btnIniciarJornada   = findViewById(R.id.btnIniciarJornada);
        btnFinalizarJornada = findViewById(R.id.btnFinalizarJornada);

        jornadaWS = new JornadaWS(this);

        btnIniciarJornada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the start with the current date, time and location; the screen itself
                // changes only when a stored journal changes state in getDataSuccessfull.
                jornadaWS.iniciarJornada(PreferencesManager.getInstance().getIdDebcollector(), hoy(),
                        Functions.GetDate(new Date(), "HH:mm:ss"), ubicacion(), ActivityJournalSwitch.this);
            }
        });
        btnFinalizarJornada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jornadaWS.finalizarJornada(PreferencesManager.getInstance().getIdDebcollector(), hoy(),
                        Functions.GetDate(new Date(), "HH:mm:ss"), ubicacion(), ActivityJournalSwitch.this);
            }
        });

        // Drawing the stored journal before the network call gives the screen a state right away,
        // even if the request fails.
        mostrarJornada();
        jornadaWS.obtenerJornada(PreferencesManager.getInstance().getIdDebcollector(), hoy(), this);
    }

    private String hoy() {
        return Functions.GetDate(new Date(), "yyyy-MM-dd");
    }

    /** "latitud,longitud" de la ultima ubicacion conocida, o vacio sin permiso o sin ubicacion. */
    private String ubicacion() {
        try {
            // GPS is tried first and the network provider only when GPS has no fix; a missing
            // permission, no location or any exception all give an empty string.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (l == null) l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (l != null) return l.getLatitude() + "," + l.getLongitude();
            }
        } catch (Exception e) {
            // sin ubicacion
        }
        return "";
    }

    /**
     * Same reading as Home.validUserJournal: a journal of today with an exit time is finished, with
     * only an entry time it is active; anything else is out of journal.
     */
    private static EstatusJornada getEstatusJornada(JsonJornada jornada) {
        // A missing journal or one without a date counts as out of journal, so the start button is
        // enabled.
        if (jornada == null || jornada.getFecha() == null) return EstatusJornada.FUERA_DE_JORNADA;
        Calendar hoy = new GregorianCalendar();
        Calendar dia = new GregorianCalendar();
        dia.setTime(jornada.getFecha());
        // Year and day of year are compared in the device's calendar: a journal dated yesterday,
        // even one with both times, counts as out of journal, so a new one can start today.
        if (hoy.get(Calendar.YEAR) != dia.get(Calendar.YEAR) || hoy.get(Calendar.DAY_OF_YEAR) != dia.get(Calendar.DAY_OF_YEAR))
            return EstatusJornada.FUERA_DE_JORNADA;
        // The exit time is checked first, so a journal holding both times counts as finished, not
        // active.
        if (jornada.getHora_salida() != null) return EstatusJornada.JORNADA_FINALIZADA;
        if (jornada.getHora_ingreso() != null) return EstatusJornada.JORNADA_ACTIVA;
        return EstatusJornada.FUERA_DE_JORNADA;
    }

    private void mostrarJornada() {
        JsonJornada jornada = PreferencesManager.getInstance().getJornada();
        EstatusJornada estatus = getEstatusJornada(jornada);
        switch (estatus) {
            case JORNADA_ACTIVA:
                txtEstadoJornada.setText(getString(R.string.str_misc_jornada_activa));
                break;
            case JORNADA_FINALIZADA:
                txtEstadoJornada.setText(getString(R.string.str_misc_jornada_finalizada));
                break;
            default:
                txtEstadoJornada.setText(getString(R.string.str_misc_jornada_fuera));
        }
        // Any status other than out of journal implies a non-null journal dated today, so the
        // getters below are never reached on a null; times from other days show "-".
        boolean deHoy = estatus != EstatusJornada.FUERA_DE_JORNADA;
        txtHoraIngreso.setText(getString(R.string.str_misc_jornada_ingreso, deHoy && jornada.getHora_ingreso() != null ? jornada.getHora_ingreso() : "-"));
        txtHoraSalida.setText(getString(R.string.str_misc_jornada_salida, deHoy && jornada.getHora_salida() != null ? jornada.getHora_salida() : "-"));
        // At most one button is enabled: start only when out of journal, end only when active, and
        // neither once the day's journal is finished.
        btnIniciarJornada.setEnabled(estatus == EstatusJornada.FUERA_DE_JORNADA);
        btnFinalizarJornada.setEnabled(estatus == EstatusJornada.JORNADA_ACTIVA);
    }

    public void getDataSuccessfull(String response) {
        // The status before storing the answer is kept so a toast shows only on a change: active
        // before and finished after shows the finished toast, while reopening the screen on an
        // already finished day shows none.
        EstatusJornada antes = getEstatusJornada(PreferencesManager.getInstance().getJornada());
        try {
            // Surrounding spaces are trimmed before parsing; a parse error shows the connection
            // message, but the screen is still redrawn from what was stored before.
            JsonJornada jornada = new Gson().fromJson(response.trim(), JsonJornada.class);
            // An empty answer ({}) means there is no journal for the day: the stored one is kept.
            if (jornada != null && jornada.getFecha() != null) {
                PreferencesManager.getInstance().getPreferences().edit()
                        .putString(PreferencesManager.KEY_USER_JORNADA, new Gson().toJson(jornada)).commit();
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.str_no_data_connection), Toast.LENGTH_LONG).show();
        }
        EstatusJornada despues = getEstatusJornada(PreferencesManager.getInstance().getJornada());
        if (despues != antes && despues == EstatusJornada.JORNADA_ACTIVA) {
            Toast.makeText(this, getString(R.string.str_misc_jornada_iniciada), Toast.LENGTH_SHORT).show();
        } else if (despues != antes && despues == EstatusJornada.JORNADA_FINALIZADA) {
            Toast.makeText(this, getString(R.string.str_misc_jornada_terminada), Toast.LENGTH_SHORT).show();
        }
        mostrarJornada();
    }

    /**
     * The stored journal and the screen stay as they were.
     */
    public void getDataError() {
        Toast.makeText(this, getString(R.string.str_no_data_connection), Toast.LENGTH_LONG).show();
    }
}
