// Stand-in for the pdfcreator library (com.tejpratapsingh.pdfcreator): an AppCompatActivity that
// builds a PDF from the header and body blocks its subclass supplies. createPDF lays the blocks
// out on A4 pages (the header repeated on each page), saves <fileName>.pdf in the app's files
// directory, shows the blocks as a preview and enables a "Next" button that hands the saved file
// to onNextClicked.
package com.tejpratapsingh.pdfcreator.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.tejpratapsingh.pdfcreator.utils.PDFUtil;
import com.tejpratapsingh.pdfcreator.views.PDFBody;
import com.tejpratapsingh.pdfcreator.views.PDFHeaderView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class PDFCreatorActivity extends AppCompatActivity {
    private LinearLayout preview;
    private Button nextButton;
    private File savedPDFFile;

    /** The header drawn at the top of page pageIndex (counted from 0). */
    protected abstract PDFHeaderView getHeaderView(int pageIndex);

    /** The blocks of the document body, in order. */
    protected abstract PDFBody getBodyViews();

    /** Called when the user presses Next after the PDF has been saved. */
    protected abstract void onNextClicked(File savedPDFFile);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        preview = new LinearLayout(this);
        preview.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        preview.setPadding(pad, pad, pad, pad);
        scroll.addView(preview);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        nextButton = new Button(this);
        nextButton.setText("Next");
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (savedPDFFile != null) {
                    onNextClicked(savedPDFFile);
                }
            }
        });
        root.addView(nextButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds and saves the PDF now, then reports to the listener: pdfGenerationSuccess with the
     * saved file, or pdfGenerationFailure with the exception that stopped it.
     */
    protected void createPDF(String fileName, PDFUtil.PDFUtilListener listener) {
        File saved;
        try {
            saved = buildPDF(fileName);
        } catch (Exception e) {
            if (listener != null) {
                listener.pdfGenerationFailure(e);
            }
            return;
        }
        savedPDFFile = saved;
        if (nextButton != null) {
            nextButton.setEnabled(true);
        }
        if (listener != null) {
            listener.pdfGenerationSuccess(saved);
        }
    }

    private File buildPDF(String fileName) throws Exception {
        float density = getResources().getDisplayMetrics().density;
        int width = Math.round((PDFUtil.PAGE_WIDTH - 2 * PDFUtil.PAGE_MARGIN) * density);
        int height = Math.round((PDFUtil.PAGE_HEIGHT - 2 * PDFUtil.PAGE_MARGIN) * density);

        PDFBody body = getBodyViews();
        List<View> bodyViews = new ArrayList<>();
        if (body != null) {
            for (PDFView block : body.getChildViewList()) {
                bodyViews.add(measure(block.getView(), width));
            }
        }

        // Fill pages: each starts with its header, and body blocks follow while they fit. A block
        // taller than a whole page still gets a page of its own (cut at the bottom).
        List<List<View>> pages = new ArrayList<>();
        View firstHeader = null;
        int next = 0;
        do {
            List<View> page = new ArrayList<>();
            int used = 0;
            PDFHeaderView header = getHeaderView(pages.size());
            if (header != null) {
                View headerView = measure(header.getView(), width);
                if (firstHeader == null) {
                    firstHeader = headerView;
                }
                page.add(headerView);
                used = headerView.getHeight();
            }
            int onPage = 0;
            while (next < bodyViews.size()
                    && (onPage == 0 || used + bodyViews.get(next).getHeight() <= height)) {
                View view = bodyViews.get(next++);
                page.add(view);
                used += view.getHeight();
                onPage++;
            }
            pages.add(page);
        } while (next < bodyViews.size());

        File file = new File(getFilesDir(), fileName.endsWith(".pdf") ? fileName : fileName + ".pdf");
        PDFUtil.writePages(pages, density, file);

        preview.removeAllViews();
        if (firstHeader != null) {
            preview.addView(firstHeader);
        }
        for (View view : bodyViews) {
            preview.addView(view);
        }
        return file;
    }

    /** Measures at the page content width with free height and lays the view out at (0, 0). */
    private static View measure(View view, int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }
}
