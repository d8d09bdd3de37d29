// Stand-in for the pdfcreator library (com.tejpratapsingh.pdfcreator): the block drawn at the top
// of every PDF page; a vertical stack of child blocks.
package com.tejpratapsingh.pdfcreator.views;

import android.content.Context;
import android.widget.LinearLayout;

import com.tejpratapsingh.pdfcreator.views.basic.PDFView;

public class PDFHeaderView extends PDFView {
    public PDFHeaderView(Context context) {
        super(linearLayout(context, LinearLayout.VERTICAL));
    }
}
