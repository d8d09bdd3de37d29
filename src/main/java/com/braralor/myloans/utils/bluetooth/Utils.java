package com.braralor.myloans.utils.bluetooth;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Byte helpers for the ESC/POS receipt printer.
 */
public final class Utils {

    /**
     * A sample line of Spanish characters, ready to be written as is: ESC t 2 selects code page
     * PC850 (Multilingual), then "Ñandú: áéíóú ¿¡" follows in PC850 bytes. PC850 keeps ASCII in
     * 0x20-0x7E, so plain text printed afterwards is unaffected. The caller adds the line feed.
     */
    public static final byte[] UNICODE_TEXT = {
            0x1B, 0x74, 0x02,                               // ESC t 2: code page PC850
            (byte) 0xA5, 'a', 'n', 'd', (byte) 0xA3, ':', ' ', // "Ñandú: "
            (byte) 0xA0, (byte) 0x82, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, ' ', // "áéíóú "
            (byte) 0xA8, (byte) 0xAD                        // "¿¡"
    };

    /** Luminance (0-255) below which a pixel is printed as a black dot. */
    private static final int THRESHOLD = 128;

    private Utils() {
    }

    /**
     * Converts the bitmap to a monochrome ESC/POS raster image command, GS v 0 in normal mode:
     * 1D 76 30 00 xL xH yL yH followed by the image data, one bit per dot, most significant bit
     * leftmost, each row padded to a whole byte. x is the row width in bytes and y the height in
     * dots. A pixel whose luminance is below 128 is printed; transparent pixels count as white
     * paper. Returns null for a null or empty bitmap.
     */
    public static byte[] decodeBitmap(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        int bytesPerRow = (width + 7) / 8;

        byte[] command = new byte[8 + bytesPerRow * height];
        command[0] = 0x1D;
        command[1] = 0x76;
        command[2] = 0x30;
        command[3] = 0x00;
        command[4] = (byte) (bytesPerRow & 0xFF);
        command[5] = (byte) ((bytesPerRow >> 8) & 0xFF);
        command[6] = (byte) (height & 0xFF);
        command[7] = (byte) ((height >> 8) & 0xFF);

        int[] row = new int[width];
        int offset = 8;
        for (int y = 0; y < height; y++) {
            bmp.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if (isBlack(row[x])) {
                    command[offset + (x >> 3)] |= (byte) (0x80 >> (x & 7));
                }
            }
            offset += bytesPerRow;
        }
        return command;
    }

    private static boolean isBlack(int pixel) {
        int alpha = Color.alpha(pixel);
        if (alpha < THRESHOLD) {
            return false;
        }
        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587
                + Color.blue(pixel) * 114) / 1000;
        return luminance < THRESHOLD;
    }
}
