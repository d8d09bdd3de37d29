/*
 * A text view that renders any String given to setText as HTML markup, so tags show as styled
 * text; other CharSequence values pass through unchanged.
 */
package com.braralor.myloans.utils;

import android.content.Context;
import android.text.Html;

import androidx.appcompat.widget.AppCompatTextView;

public class HtmlTextView extends AppCompatTextView {
    public HtmlTextView(Context context){
        super(context);
        init();
    }

    /**
     * Runs once in the constructor. Text set afterwards is converted by setText.
     */
    private void init(){
        setText(Html.fromHtml(getText().toString(), Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY));
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Only String is converted, so a Spanned result passed back in, as init does, is not
        // parsed twice.
        super.setText(text instanceof String ? Html.fromHtml((String) text, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY) : text, type);
    }
}
