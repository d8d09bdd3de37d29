package com.braralor.myloans.db.helpers;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date conversion shared by the helpers: the database keeps dates as "yyyy-MM-dd HH:mm:ss".
 */
public class AppHelper {

    @SuppressLint("SimpleDateFormat")
    String GetDate(Date date) {
        // A cleared date (a partly undone installment has none) is written as the text null.
        if (date == null) return null;
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * Unparseable text becomes the current time.
     */
    @SuppressLint("SimpleDateFormat")
    Date GetDate(String str_date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str_date);
        } catch (ParseException e) {
            return new Date();
        }
    }
}
