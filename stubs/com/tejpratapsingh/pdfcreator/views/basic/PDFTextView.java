// Stand-in for the pdfcreator library (com.tejpratapsingh.pdfcreator): a block holding one
// TextView, with a text size picked from PDF_TEXT_SIZE. getView gives the TextView itself so the
// caller can set gravity, typeface and so on.
package com.tejpratapsingh.pdfcreator.views.basic;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

public class PDFTextView extends PDFView {
    /** Text sizes in sp; on the PDF page one sp becomes one point. */
    public enum PDF_TEXT_SIZE {
        H1(24), H3(16), P(11);

        final float sp;

        PDF_TEXT_SIZE(float sp) {
            this.sp = sp;
        }
    }

    public PDFTextView(Context context, PDF_TEXT_SIZE size) {
        super(new TextView(context));
        getView().setTextSize(TypedValue.COMPLEX_UNIT_SP, size.sp);
        getView().setTextColor(Color.BLACK);
    }

    @Override
    public TextView getView() {
        return (TextView) super.getView();
    }

    public PDFTextView setText(CharSequence text) {
        getView().setText(text);
        return this;
    }
}
