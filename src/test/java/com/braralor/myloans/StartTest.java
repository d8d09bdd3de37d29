/*
 * Checks under Robolectric where a new user goes from Home. Home leads to WellcomeActivity, and
 * that screen's two buttons each open a screen: one opens login and the other opens register. Both
 * clicks are made on the same welcome instance.
 */
package com.braralor.myloans;

import static org.junit.Assert.assertTrue;

import com.braralor.myloans.guis.Home;
import com.braralor.myloans.guis.LoginActivity;
import com.braralor.myloans.guis.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void newUserReachesWelcomeWhoseButtonsOpenLoginAndRegister() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        WellcomeActivity welcome = next(home, WellcomeActivity.class);
        welcome.findViewById(R.id.btnGoLogin).performClick();
        assertTrue(next(welcome, LoginActivity.class) != null);
        welcome.findViewById(R.id.btnCreateAccount).performClick();
        assertTrue(next(welcome, RegisterActivity.class) != null);
    }
}
