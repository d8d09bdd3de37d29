// Stand-in for the pdfcreator library (com.tejpratapsingh.pdfcreator): the base of all PDF
// building blocks. Each block wraps one real Android View, which is both shown in the preview
// and drawn onto the PDF page.
package com.tejpratapsingh.pdfcreator.views.basic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PDFView {
    private final View view;

    protected PDFView(View view) {
        this.view = view;
        view.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Makes the LinearLayout that group blocks use as their view. */
    protected static LinearLayout linearLayout(Context context, int orientation) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(orientation);
        return layout;
    }

    public View getView() {
        return view;
    }

    public PDFView setLayout(LinearLayout.LayoutParams layoutParams) {
        view.setLayoutParams(layoutParams);
        return this;
    }

    /** Appends a child block; only blocks whose view is a ViewGroup can hold children. */
    public PDFView addView(PDFView child) {
        if (!(view instanceof ViewGroup)) {
            throw new IllegalStateException(getClass().getSimpleName() + " cannot hold child views");
        }
        ((ViewGroup) view).addView(child.getView());
        return this;
    }
}
