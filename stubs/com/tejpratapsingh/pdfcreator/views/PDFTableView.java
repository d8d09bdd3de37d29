// Stand-in for the pdfcreator library (com.tejpratapsingh.pdfcreator): a table made of a header
// row followed by data rows. Each row is a horizontal strip whose cells share its width equally.
package com.tejpratapsingh.pdfcreator.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tejpratapsingh.pdfcreator.views.basic.PDFTextView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFView;

public class PDFTableView extends PDFView {
    public PDFTableView(Context context, PDFTableRowView headerRow, PDFTableRowView firstRow) {
        super(linearLayout(context, LinearLayout.VERTICAL));
        addRow(headerRow);
        addRow(firstRow);
    }

    public PDFTableView addRow(PDFTableRowView row) {
        addView(row);
        return this;
    }

    public static class PDFTableRowView extends PDFView {
        public PDFTableRowView(Context context) {
            super(linearLayout(context, LinearLayout.HORIZONTAL));
        }

        /** Adds a cell; every cell gets an equal share of the row width. */
        public PDFTableRowView addToRow(PDFTextView cell) {
            cell.setLayout(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            addView(cell);
            return this;
        }
    }
}
