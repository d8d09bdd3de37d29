// Stand-in for the pdfcreator library (com.tejpratapsingh.pdfcreator): a block that stacks its
// children top to bottom (a vertical LinearLayout).
package com.tejpratapsingh.pdfcreator.views.basic;

import android.content.Context;
import android.widget.LinearLayout;

public class PDFVerticalView extends PDFView {
    public PDFVerticalView(Context context) {
        super(linearLayout(context, LinearLayout.VERTICAL));
    }
}
