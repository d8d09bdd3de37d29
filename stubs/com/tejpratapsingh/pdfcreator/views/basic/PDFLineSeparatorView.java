// Stand-in for the pdfcreator library (com.tejpratapsingh.pdfcreator): a full-width thin
// horizontal line (2 dp high) whose colour is its background colour.
package com.tejpratapsingh.pdfcreator.views.basic;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class PDFLineSeparatorView extends PDFView {
    public PDFLineSeparatorView(Context context) {
        super(new View(context));
        int height = Math.max(1, Math.round(2 * context.getResources().getDisplayMetrics().density));
        setLayout(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        getView().setBackgroundColor(Color.BLACK);
    }

    public PDFLineSeparatorView setBackgroundColor(int color) {
        getView().setBackgroundColor(color);
        return this;
    }
}
