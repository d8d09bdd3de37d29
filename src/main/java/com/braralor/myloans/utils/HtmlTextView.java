package com.braralor.myloans.utils;

import android.content.Context;
import android.text.Html;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that renders its text as HTML.
 */
public class HtmlTextView extends AppCompatTextView {
    public HtmlTextView(Context context){
        super(context);
        init();
    }

    /**
     * Runs once in the constructor. Text set afterwards is not converted.
     */
    private void init(){
        setText(Html.fromHtml(getText().toString(), Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY));
    }
}
