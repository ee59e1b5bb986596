package com.dorvorio.cbs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TagConverterServiceTest {

    private final TagConverterService tags = new TagConverterService();

    /** Writes each ESC or GS command with its letter and numeric parameter, a newline as '/', and a run of padding as '_'. */
    static String show(String codes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < codes.length(); i++) {
            char c = codes.charAt(i);
            if (c == TagConverterService.ESC || c == TagConverterService.GS) {
                sb.append(c == TagConverterService.ESC ? "{ESC " : "{GS ").append(codes.charAt(++i)).append(' ').append((int) codes.charAt(++i)).append('}');
            } else {
                sb.append(c == '\n' ? '/' : c);
            }
        }
        return sb.toString().replaceAll(" {2,}", "_");
    }

    /** The ESC * bit image of a module pattern: a bar is a column of byte 127, a space an empty one. */
    static String image(String modules) {
        return "\u001b*\0" + (char) modules.length() + "\0" + modules.replace('1', (char) 127).replace('0', '\0');
    }

    @Test
    void u200AndU220CutAfterTheFirstLineFromTheThirdLabelAndPrintTheSecondOfThreeLarge() {
        String four = "{ESC 3 14}{ESC J 3}{ESC ! 1}A_/%s{ESC ! 1}B_/{ESC ! 1}C_/{ESC ! 1}D_/{ESC J 6}";
        assertEquals(String.format(four, ""), show(tags.getU200Formatting("A\nB\nC\nD", 2, false)));
        assertEquals(String.format(four, "{GS V 1}"), show(tags.getU200Formatting("A\nB\nC\nD", 3, false)));
        assertEquals("{ESC 3 14}{ESC J 3}{ESC ! 1}A_/{ESC ! 49}B C_/{ESC ! 1}_/{ESC J 6}", show(tags.getU200Formatting("A\nB    C", 2, false)));
        assertEquals("{ESC 3 12}{ESC J 3}{ESC ! 1}A_/{GS V 1}{ESC ! 49}B_/{ESC ! 1}C_/{ESC J 6}", show(tags.getU220Formatting("A\nB\nC", 3, false)));
    }

    @Test
    void u200DoubleCutsFromTheSecondLabelAndSpacesTheFourthLine() {
        assertEquals("{ESC 3 16}{ESC ! 1}A_/{GS V 1}{ESC ! 1}B_/{ESC ! 1}C_/{ESC 3 58}{ESC ! 1}D_/", show(tags.getU200DoubleFormatting("A\nB\nC\nD", 2, false)));
        assertEquals("{ESC 3 16}{ESC ! 1}A_/{ESC ! 49}B_/{ESC ! 1}C_/{ESC J 45}", show(tags.getU200DoubleFormatting("A\nB\nC", 1, false)));
    }

    @Test
    void sp500CutsAfterTheSecondLineAndFeedsBeforeAndAfterTheCutOfALargeLine() {
        assertEquals("{ESC 3 16}{ESC ! 1}A_/{ESC ! 1}B_/{GS V 1}{ESC ! 1}C_/{ESC 3 22}{ESC ! 1}D_/", show(tags.getSP500Formatting("A\nB\nC\nD", 2, false)));
        assertEquals("{ESC 3 16}{ESC ! 1}A_/{ESC ! 49}B_C_/{ESC K 14}{GS V 1}{ESC J 14}{ESC 3 22}{ESC ! 1}_/", show(tags.getSP500Formatting("A\nB    C", 2, false)));
    }

    @Test
    void sp500DoubleAndBixolonDoubleCutBeforeTheSecondLine() {
        for (String text : new String[] { "A\nB\nC\nD", "A\nB\nC" }) {
            assertEquals(show(tags.getSP500DoubleFormatting(text, 2, false)), show(tags.getBixolonDoubleFormatting(text, 2, false)));
        }
        assertEquals("{ESC 3 15}{ESC ! 1}A_/{GS V 1}{ESC ! 1}B_/{ESC ! 1}C_/{ESC 3 57}{ESC ! 1}D_/", show(tags.getSP500DoubleFormatting("A\nB\nC\nD", 2, false)));
        assertEquals("{ESC 3 15}{ESC ! 1}A_/{ESC K 14}{GS V 1}{ESC J 14}{ESC ! 49}B_/{ESC 3 57}{ESC ! 1}C_/", show(tags.getSP500DoubleFormatting("A\nB\nC", 2, false)));
    }

    @Test
    void bixolonCutsAfterTheSecondLineOrLast() {
        assertEquals("{ESC 3 18}{ESC ! 1}A_/{ESC ! 1}B_/{GS V 1}{ESC ! 1}C_/{ESC 3 22}{ESC ! 1}D_/", show(tags.getBixolonFormatting("A\nB\nC\nD", 2, false)));
        assertEquals("{ESC 3 18}{ESC ! 1}A_/{ESC ! 49}B_/{ESC 3 22}{ESC ! 1}C_/{GS V 1}", show(tags.getBixolonFormatting("A\nB\nC", 2, false)));
    }

    @Test
    void endOfJobCodesFeedAndCutPerModel() {
        String last = "{GS V 1}{ESC 3 60}{ESC d 1}";
        assertEquals("{ESC 3 18}{ESC d 1}{GS V 1}{ESC 3 68}{ESC d 1}{GS V 1}{ESC 3 68}{ESC d 1}" + last, show(tags.endU200Printing()));
        assertEquals("{ESC 3 12}{ESC d 1}{GS V 1}{ESC 3 70}{ESC d 1}{GS V 1}{ESC 3 70}{ESC d 1}" + last, show(tags.endU220Printing()));
        assertEquals("{ESC 3 16}{ESC d 1}{GS V 1}{ESC 3 108}{ESC d 1}" + last, show(tags.endU200DoublePrinting()));
        assertEquals("{ESC 3 32}{ESC d 1}{GS V 1}{ESC 3 73}{ESC d 1}" + last, show(tags.endSP500Printing()));
        assertEquals("{GS V 1}{ESC 3 108}{ESC d 1}" + last, show(tags.endSP500DoublePrinting()));
        assertEquals("{ESC 3 73}{ESC d 1}{GS V 1}{ESC 3 73}{ESC d 1}" + last, show(tags.endBixolonPrinting()));
        assertEquals("{ESC 3 6}{ESC d 1}{GS V 1}{ESC 3 106}{ESC d 1}" + last, show(tags.endBixolonDoublePrinting()));
    }

    @Test
    void linesAreStrippedOfHtmlAndFittedAndASingleLineStopsAfterIt() {
        String html = "<div><b>A</b></div>\n<p> </p>\n<div>" + "x".repeat(50) + "</div>\n<p>&nbsp;C</p>";
        assertEquals("{ESC 3 14}{ESC J 3}{ESC ! 1}A_/{ESC ! 49}" + "x".repeat(20) + "/{ESC ! 1} C_/{ESC J 6}", show(tags.getU200Formatting(html, 1, true)));
        assertEquals("{ESC 3 14}{ESC J 3}{ESC ! 1}A_/", show(tags.getU200Formatting("A", 1, false)));
    }

    @Test
    void barcodeLinesBecomeCode128OrInterleaved2Of5BitImages() {
        // Code 128 set B: start, 'A', 'B', check symbol (104 + 33 + 2 * 34) % 103 = 102, stop.
        String code128 = image("11010010000" + "10100011000" + "10001011000" + "11110101110" + "1100011101011");
        String label = tags.getU200Formatting("A\n|||AB", 1, false);
        assertEquals("\u001b3\u000e\u001bJ\u0003\u001b!\u0001A" + " ".repeat(39) + "\n" + code128 + "\u001bJ\u000e" + code128 + "\u001bJ\u0001" + code128
                + "\u001bJ\u0012\u001b!\u0001" + " ".repeat(40) + "\n\u001bJ\u0006", label);
        // Digits only: Interleaved 2 of 5, an odd count padded with a leading zero ("5" is "05").
        String twoOfFive = image("1010" + "100010111000111010" + "11101");
        assertTrue(tags.getSP500Formatting("A\n|||5", 1, false).contains(twoOfFive));
    }
}
