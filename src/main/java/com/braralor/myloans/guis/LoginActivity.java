package com.braralor.myloans.guis;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.braralor.myloans.web.JsonEntities.JsonDebCollector;
import com.braralor.myloans.web.JsonEntities.JsonRoutes;

/**
 * Placeholder screen: a later issue fills it in.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getClass().getSimpleName());
        setContentView(text);
    }

    public void loginCorrect(Context context, JsonDebCollector debCollector) {
    }

    public void loginIncorrect() {
    }

    public void noAccessNetwork() {
    }

    public void getRutasSuccessfull(JsonRoutes[] routes) {
    }
}
