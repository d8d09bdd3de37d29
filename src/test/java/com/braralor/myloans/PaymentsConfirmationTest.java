/*
 * Walks the plan purchase path from Home through Premium and PaymentMethod to
 * PaymentsConfirmation. It checks that the chosen plan, the method and the amount are shown, and
 * that a refused confirmation leaves the account on plan 0 with the button usable again. A second
 * test opens CurrentPlan and ConfirmationActivity directly with their extras. Both tests start
 * from a collector logged in by MiscTestBase.
 */
package com.braralor.myloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.braralor.myloans.guis.CurrentPlan;
import com.braralor.myloans.guis.Home;
import com.braralor.myloans.guis.payments.ConfirmationActivity;
import com.braralor.myloans.guis.payments.PaymentMethod;
import com.braralor.myloans.guis.payments.PaymentsConfirmation;
import com.braralor.myloans.preferences.PreferencesManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Plans. The licence server refuses every plan, so the account stays free. */
public class PaymentsConfirmationTest extends MiscTestBase {

    /**
     * Reads the text of a view by id; the cast throws ClassCastException if that view is not a
     * TextView.
     */
    private static String shown(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void chosenPlanGoesToConfirmationAndTheRefusalIsShown() throws Exception {
        loggedIn(0);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.main_premium);
        Premium premium = next(home, Premium.class);

        // The extras Premium hands to PaymentMethod for the preselected yearly plan.
        Intent choose = new Intent(premium, PaymentMethod.class);
        choose.putExtra("monto", "90");
        choose.putExtra("concepto", premium.getString(R.string.plan_12meses_concepto));
        choose.putExtra("idPlan", 4);
        // PaymentMethod is built straight from these extras rather than by tapping a plan in
        // Premium.
        PaymentMethod method = Robolectric.buildActivity(PaymentMethod.class, choose).setup().get();
        // No method is changed before continuing, and the confirmation then names the deposit
        // method, so deposit is the default choice.
        method.findViewById(R.id.btnPayContinuar).performClick();
        PaymentsConfirmation confirm = next(method, PaymentsConfirmation.class);
        assertEquals(premium.getString(R.string.plan_12meses_concepto), shown(confirm, R.id.txtPlanElegido));
        assertEquals(confirm.getString(R.string.str_misc_metodo_deposito), shown(confirm, R.id.txtMetodoPago));
        // The amount is the "monto" extra unchanged, after a "US$ " prefix.
        assertEquals("US$ 90", shown(confirm, R.id.txtMontoPago));

        confirm.findViewById(R.id.btnConfirmarPago).performClick();

        // The trailing space is part of the server's text, and both comparisons below need it to
        // match exactly.
        String refusal = "En estos momentos estamos teniendo problemas tecnicos. ";
        // The answer arrives asynchronously, so waitFor polls until the toast appears;
        // String.valueOf turns a missing toast into "null" instead of throwing.
        assertTrue(waitFor(() -> refusal.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertEquals(refusal, shown(confirm, R.id.txtRespuestaPago));
        // After a refusal the confirm button is enabled again, so the user can retry.
        assertTrue(confirm.findViewById(R.id.btnConfirmarPago).isEnabled());
        // Plan 0 is kept after the refusal.
        assertEquals(0, PreferencesManager.getInstance().getDebcollector().getStatus_account().getPlan());
    }

    @Test
    public void currentPlanAndPaymentDetailScreensOpen() throws Exception {
        loggedIn(0);
        CurrentPlan plan = Robolectric.buildActivity(CurrentPlan.class).setup().get();
        // The collector has no customers yet, so the count is 0 against the limit of 25.
        assertEquals("Gratis", shown(plan, R.id.txtTypeSuscription));
        assertEquals("0/25", shown(plan, R.id.txtCountCustomers));

        Intent details = new Intent(context(), ConfirmationActivity.class);
        // Only response.id is checked on screen; the state field is present in the JSON as well.
        details.putExtra("PaymentDetails", "{\"response\":{\"id\":\"PAY-1\",\"state\":\"approved\"}}");
        details.putExtra("PaymentAmount", "15");
        ConfirmationActivity confirmation = Robolectric.buildActivity(ConfirmationActivity.class, details).setup().get();
        assertEquals("PAY-1", shown(confirmation, R.id.paymentId));
        // The "PaymentAmount" extra is shown followed by " USD".
        assertEquals("15 USD", shown(confirmation, R.id.paymentAmount));
    }
}
