/*
 * Pins the exact HTML that the static createHtmlPrintCode builds from item text. The one-argument
 * form wraps the item in a div with a 2.5in max-width. Passing false gives a bare div.
 */
package com.dorvorio.cbs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PrinterServiceTest {

    /**
     * Every barcode image ends with this suffix, which sets it 0.7cm high and 70% of the line
     * wide.
     */
    private static final String IMG_STYLE = " style='height: 0.7cm; width: 70%' />";

    @Test
    void htmlPrintCodeWrapsTheItemAndRewritesEntitiesBreaksQuotesFileNamesAndPipes() {
        // Trace: &amp; becomes &#38;, &nbsp; becomes &#160;, the escaped br becomes a real br tag,
        // and the pipe becomes &#160;.
        assertEquals("<html><div style='max-width: 2.5in;'>a&#38;b&#160;<br />&#160;x</div></html>",
                PrinterService.createHtmlPrintCode("a&amp;b&nbsp;&lt;br&gt;|x"));
        // Double quotes inside a style become single quotes. The two-character sequence becomes
        // the bullet entity &#8226;, and the img loses data-filename and is self-closed.
        assertEquals("<html><div><span style='font-family:'Arial''>&#8226;</span><img src=\"a\" /></div></html>",
                PrinterService.createHtmlPrintCode("<span style='font-family: \"Arial\"'>Â·</span><img src=\"a\" data-filename=\"b.png\">", false));
    }

    @Test
    void barcodeFontsBecomeBarcodeImages() {
        // The font name is removed but the empty font-family declaration stays. The asterisks, the
        // @ and the newline are dropped, so code39 receives 123.
        assertEquals("<html><div><span style=\"font-family: \"><img src='123' type='code39'" + IMG_STYLE + "</span></div></html>",
                PrinterService.createHtmlPrintCode("<span style=\"font-family: 3 of 9 Barcode\">*12@3*\n</span>", false));
        // Here the whole font-family declaration is removed, and the @ stays in the code128 data.
        assertEquals("<html><div><span style=\"\"><img src='A@1' type='code128'" + IMG_STYLE + "</span></div></html>",
                PrinterService.createHtmlPrintCode("<span style=\"font-family: Code128bWin\">*A@1*</span>", false));
    }

    @Test
    void embeddedRtfIsTurnedIntoHtml() {
        String code = PrinterService.createHtmlPrintCode("<span>\\viewkind4\\uc1\\pard Hello\\par </span>", false);
        assertFalse(code.contains("viewkind"), code);
        // Whitespace is collapsed so the check does not depend on the line breaks the RTF
        // converter emits.
        assertTrue(code.replaceAll("\\s+", " ").contains("<span style=\"color: #000000\"> Hello </span>"), code);
    }
}
