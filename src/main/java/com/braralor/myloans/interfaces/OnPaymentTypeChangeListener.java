/*
 * Callback contract whose single method hands its implementer an int count and a boolean flag.
 */
package com.braralor.myloans.interfaces;

public interface OnPaymentTypeChangeListener{
    void OnPaymentTypeChange(int numeroCuotas, boolean isFnialChange);
}
