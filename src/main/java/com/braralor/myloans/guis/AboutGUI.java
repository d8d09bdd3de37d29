/*
 * Shows the app name and the installed version name on the about screen.
 */
package com.braralor.myloans.guis;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braralor.myloans.R;

/**
 * Acerca de: nombre de la aplicacion y su version.
 */
public class AboutGUI extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        String version;
        try {
            // Reading the app's own package info can throw NameNotFoundException, in which case
            // "-" is shown as the version.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "-";
        }
        ((TextView) findViewById(R.id.txtAppName)).setText(getString(R.string.app_name));
        ((TextView) findViewById(R.id.txtAppVersion)).setText(getString(R.string.str_misc_acerca_version, version));
    }
}
