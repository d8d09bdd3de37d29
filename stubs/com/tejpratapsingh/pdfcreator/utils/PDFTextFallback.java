// Stand-in for the pdfcreator library (com.tejpratapsingh.pdfcreator): a second way to write the
// PDF, used by PDFUtil only when android.graphics.pdf.PdfDocument cannot produce a file (as on a
// plain JVM under Robolectric, where its native part is missing). It walks the laid-out views and
// writes, with Apache PDFBox, each TextView's lines at their places and each solid-colour
// background (such as a line separator) as a filled rectangle.
package com.tejpratapsingh.pdfcreator.utils;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.File;
import java.io.IOException;
import java.util.List;

final class PDFTextFallback {
    private final PDType1Font regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private final PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    private final float density;
    private PDPageContentStream out;

    private PDFTextFallback(float density) {
        this.density = density;
    }

    static void write(List<List<View>> pages, float density, File target) throws IOException {
        new PDFTextFallback(density).writeAll(pages, target);
    }

    private void writeAll(List<List<View>> pages, File target) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (List<View> views : pages) {
                PDPage page = new PDPage(new PDRectangle(PDFUtil.PAGE_WIDTH, PDFUtil.PAGE_HEIGHT));
                document.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    out = stream;
                    float top = 0;
                    for (View view : views) {
                        drawView(view, 0, top);
                        top += view.getHeight();
                    }
                }
            }
            document.save(target);
        }
    }

    /** Draws a view whose parent's top-left corner is at (x, y) page-content pixels. */
    private void drawView(View view, float x, float y) throws IOException {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        float left = x + view.getLeft();
        float top = y + view.getTop();
        if (view.getBackground() instanceof ColorDrawable) {
            int color = ((ColorDrawable) view.getBackground()).getColor();
            if (Color.alpha(color) > 0) {
                setColor(color);
                out.addRect(pageX(left), pageY(top + view.getHeight()),
                        view.getWidth() / density, view.getHeight() / density);
                out.fill();
            }
        }
        // Only TextView text and solid ColorDrawable backgrounds reach the page; images, other
        // drawables and custom drawing are skipped, whereas the PdfDocument path in PDFUtil draws
        // each view in full through its Canvas.
        if (view instanceof TextView) {
            drawText((TextView) view, left, top);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                drawView(group.getChildAt(i), left, top);
            }
        }
    }

    private void drawText(TextView view, float left, float top) throws IOException {
        Layout layout = view.getLayout();
        CharSequence text = view.getText();
        if (text == null || text.length() == 0) {
            return;
        }
        Typeface typeface = view.getTypeface();
        boolean isBold = (typeface != null && typeface.isBold()) || view.getPaint().isFakeBoldText();
        // Every text is set in Helvetica or Helvetica Bold, whatever the TextView's typeface,
        // unlike Canvas drawing, which uses the view's own font.
        PDType1Font font = isBold ? bold : regular;
        float size = view.getTextSize() / density;
        int lines = layout == null ? 1 : layout.getLineCount();
        int gravity = Gravity.getAbsoluteGravity(view.getGravity(), view.getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        float innerLeft = left + view.getPaddingLeft();
        float innerWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        setColor(view.getCurrentTextColor());
        for (int i = 0; i < lines; i++) {
            String line = layout == null ? text.toString()
                    : text.subSequence(layout.getLineStart(i), layout.getLineEnd(i)).toString();
            // Characters that the Helvetica encoding lacks come out as '?', where Canvas drawing
            // would render them.
            line = encodable(font, line.replace('\n', ' ').trim());
            if (line.isEmpty()) {
                continue;
            }
            float baseline = top + view.getExtendedPaddingTop()
                    + (layout == null ? view.getTextSize() : layout.getLineBaseline(i));
            float textWidth = font.getStringWidth(line) / 1000f * size;
            float lineX = pageX(innerLeft);
            if (gravity == Gravity.CENTER_HORIZONTAL) {
                lineX += (innerWidth / density - textWidth) / 2;
            } else if (gravity == Gravity.RIGHT) {
                lineX += innerWidth / density - textWidth;
            }
            out.beginText();
            out.setFont(font, size);
            out.newLineAtOffset(lineX, pageY(baseline));
            out.showText(line);
            out.endText();
        }
    }

    /** Replaces characters the standard font cannot encode with '?'. */
    private static String encodable(PDType1Font font, String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            String c = String.valueOf(text.charAt(i));
            try {
                font.encode(c);
                result.append(c);
            } catch (IllegalArgumentException | IOException e) {
                result.append('?');
            }
        }
        return result.toString();
    }

    /** Sets the fill colour, used both for rectangles and for text. */
    private void setColor(int color) throws IOException {
        // Alpha is dropped here, so a partly transparent colour is drawn fully opaque, unlike
        // Canvas drawing, which blends it.
        out.setNonStrokingColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
    }

    private float pageX(float px) {
        return PDFUtil.PAGE_MARGIN + px / density;
    }

    private float pageY(float px) {
        return PDFUtil.PAGE_HEIGHT - PDFUtil.PAGE_MARGIN - px / density;
    }
}
