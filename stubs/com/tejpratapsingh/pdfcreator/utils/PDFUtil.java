// Stand-in for the pdfcreator library (com.tejpratapsingh.pdfcreator): draws already laid-out
// views onto A4 pages with android.graphics.pdf.PdfDocument and saves the document to a file.
// Where PdfDocument does not work (its native part is missing on a plain JVM, e.g. Robolectric)
// the pages are written by PDFTextFallback instead. PDFUtilListener is how
// PDFCreatorActivity.createPDF reports the outcome.
package com.tejpratapsingh.pdfcreator.utils;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class PDFUtil {
    /** A4 in PDF points (1/72 inch), with the same margin on every side. */
    public static final int PAGE_WIDTH = 595;
    public static final int PAGE_HEIGHT = 842;
    public static final int PAGE_MARGIN = 36;

    public interface PDFUtilListener {
        void pdfGenerationSuccess(File savedPDFFile);

        void pdfGenerationFailure(Exception exception);
    }

    private PDFUtil() {
    }

    /**
     * Writes one page per list entry. The views of a page are measured and laid out in pixels at
     * the given density and are drawn top to bottom inside the margins, scaled so that one dp
     * becomes one point.
     */
    public static void writePages(List<List<View>> pages, float density, File target) throws IOException {
        try {
            writeWithPdfDocument(pages, density, target);
            if (isPdf(target)) {
                return;
            }
        } catch (RuntimeException | UnsatisfiedLinkError unavailable) {
            // PdfDocument has no working native part here; fall through to the text writer.
        }
        PDFTextFallback.write(pages, density, target);
    }

    private static boolean isPdf(File file) throws IOException {
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            return in.read(head) == 4 && "%PDF".equals(new String(head, StandardCharsets.US_ASCII));
        }
    }

    private static void writeWithPdfDocument(List<List<View>> pages, float density, File target)
            throws IOException {
        PdfDocument document = new PdfDocument();
        try {
            for (int i = 0; i < pages.size(); i++) {
                PdfDocument.Page page = document.startPage(
                        new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, i + 1).create());
                Canvas canvas = page.getCanvas();
                float top = PAGE_MARGIN;
                for (View view : pages.get(i)) {
                    canvas.save();
                    canvas.translate(PAGE_MARGIN, top);
                    canvas.scale(1f / density, 1f / density);
                    view.draw(canvas);
                    canvas.restore();
                    top += view.getHeight() / density;
                }
                document.finishPage(page);
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            try (OutputStream out = new FileOutputStream(target)) {
                document.writeTo(out);
            }
        } finally {
            document.close();
        }
    }
}
