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
