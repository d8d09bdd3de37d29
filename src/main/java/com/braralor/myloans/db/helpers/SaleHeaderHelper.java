package com.braralor.myloans.db.helpers;

import android.content.Context;

/**
 * Database helper kept by the loan screen; it holds no queries of its own yet.
 */
public class SaleHeaderHelper extends AppHelper {

    public SaleHeaderHelper(Context context) {
    }
}
