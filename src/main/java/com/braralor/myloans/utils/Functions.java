package com.braralor.myloans.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formatting helpers shared by the screens and the database helpers.
 */
public class Functions {

    @SuppressLint("SimpleDateFormat")
    public static String GetDate(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * Unparseable text becomes the current time.
     */
    @SuppressLint("SimpleDateFormat")
    public static Date GetDate(String date, String format) {
        try {
            return new SimpleDateFormat(format).parse(date);
        } catch (ParseException e) {
            return new Date();
        }
    }

    /**
     * The value as SQL takes it: a plain decimal with a dot, e.g. 1250.5f gives "1250.5".
     */
    public static String getStringFloatToDB(float value) {
        return new BigDecimal(String.valueOf(value)).toPlainString();
    }

    /**
     * Two decimals with a dot and no grouping, e.g. "1250.50", so the screens can read it back.
     */
    public static String GetFloatValueWithTwoDecimals(float value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Loads the image file scaled down by a power of two to about the requested size.
     */
    public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
