// Stand-in for the pdfcreator library (com.tejpratapsingh.pdfcreator): the ordered list of blocks
// that make up the document body. It is not a view itself; PDFCreatorActivity places the blocks
// one under another and starts a new page when the next block does not fit.
package com.tejpratapsingh.pdfcreator.views;

import com.tejpratapsingh.pdfcreator.views.basic.PDFView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PDFBody {
    private final List<PDFView> children = new ArrayList<>();

    public PDFBody addView(PDFView view) {
        children.add(view);
        return this;
    }

    public List<PDFView> getChildViewList() {
        return Collections.unmodifiableList(children);
    }
}
