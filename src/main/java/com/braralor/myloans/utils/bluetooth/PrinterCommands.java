package com.braralor.myloans.utils.bluetooth;

/**
 * ESC/POS command bytes written straight to the printer's output stream by the print helpers of
 * the loan and payment screens.
 */
public final class PrinterCommands {

    private static final byte ESC = 0x1B;
    private static final byte LF = 0x0A;

    /** LF: prints the buffer and feeds one line. */
    public static final byte[] FEED_LINE = {LF};

    /** ESC a 0: left justification. */
    public static final byte[] ESC_ALIGN_LEFT = {ESC, 0x61, 0x00};

    /** ESC a 1: centering. */
    public static final byte[] ESC_ALIGN_CENTER = {ESC, 0x61, 0x01};

    /** ESC a 2: right justification. */
    public static final byte[] ESC_ALIGN_RIGHT = {ESC, 0x61, 0x02};

    /** ESC E 0: turns emphasized (bold) mode off. */
    public static final byte[] ESC_CANCEL_BOLD = {ESC, 0x45, 0x00};

    /** ESC r 0: selects print color 1, the default (black) color. */
    public static final byte[] ESC_FONT_COLOR_DEFAULT = {ESC, 0x72, 0x00};

    /**
     * Puts font and alignment back to the power-on defaults: ESC ! 0 (font A, normal width and
     * height, no emphasis, no underline) followed by ESC a 0 (left justification). Only ESC
     * commands are used, despite the FS in the name, because FS commands exist only on Kanji /
     * Chinese printer models and other printers may print them as text.
     */
    public static final byte[] FS_FONT_ALIGN = {ESC, 0x21, 0x00, ESC, 0x61, 0x00};

    private PrinterCommands() {
    }
}
