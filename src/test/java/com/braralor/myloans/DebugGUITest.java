/*
 * Checks the debug screen: after two loans are created through the MiscTestBase helpers, opening
 * DebugGUI fills txtLog with a JSON array holding one entry per loan, Carla's first and Dario's
 * second.
 */
package com.braralor.myloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.braralor.myloans.guis.DebugGUI;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The debug dump of all loans, opened by an explicit intent. */
public class DebugGUITest extends MiscTestBase {

    @Test
    public void debugScreenDumpsEveryLoanAsJson() throws Exception {
        loggedIn(0);
        newLoan("Carla", 300f, 10f);
        newLoan("Dario", 700f, 10f);

        // The intent names the activity by package and class strings instead of a class literal.
        Intent intent = new Intent().setClassName("com.braralor.myloans", "com.braralor.myloans.guis.DebugGUI");
        DebugGUI screen = Robolectric.buildActivity(DebugGUI.class, intent).setup().get();

        JSONArray dump = new JSONArray(((EditText) screen.findViewById(R.id.txtLog)).getText().toString());
        assertEquals(2, dump.length());
        assertTrue(dump.getString(0).contains("\"customer_name\":\"Carla\""));
        assertTrue(dump.getString(1).contains("\"amount\":700"));
    }
}
