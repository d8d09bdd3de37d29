/*
 * Holds the PayPal client id as one public static constant, read through the class name.
 */
package com.braralor.myloans.guis.payments;

public class PayPalConfig {

    public static final String PAYPAL_CLIENT_ID =
            "YOUR_PAYPAL_CLIENT_ID";

}
