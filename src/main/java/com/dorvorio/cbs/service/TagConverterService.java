package com.dorvorio.cbs.service;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service; it has no instance fields, so each result depends only on the
 * arguments and the static fields.
 */
@Service
public class TagConverterService {

    /**
     * Shared by every method; input text, parsed lines, barcode bit strings and, in some end
     * methods, the whole command string are logged at info level.
     */
    private static final Logger log = LogManager.getLogger(TagConverterService.class);

    /**
     * Character count for lines printed with ESC ! 1; resizeLine cuts or pads text to exactly this
     * many characters.
     */
    private static final int NORMAL_WIDTH = 40;
    /**
     * Width for the large second line printed with ESC ! 49, which in ESC/POS also sets double
     * width and double height, so half of NORMAL_WIDTH fits on the line.
     */
    public static final int SHORT_WIDTH = 20;
    /**
     * Layout names kept as plain strings; they are public and not final, so other code can
     * reassign them, and no method in this class reads them.
     */
    public static String U200_FORMAT = "u200";
    public static String U200_DOUBLE_FORMAT = "u200Double";
    public static String U220_FORMAT = "u220";
    public static String U220_DOUBLE_FORMAT = "u220Double";
    public static String SP500_FORMAT = "sp500";
    public static String SP500_DOUBLE_FORMAT = "sp500Double";
    public static String BIXOLON_FORMAT = "bixolon";
    public static String BIXOLON_DOUBLE_FORMAT = "bixolonDouble";
    /**
     * Control characters that open the commands built here: ESC for ESC 3, ESC J, ESC K, ESC !,
     * ESC d and ESC *, GS for the GS V 1 partial cut, and NUL as a zero parameter byte and an
     * empty image column.
     */
    public static char ESC = 0x1B;
    public static char NUL = 0x0;
    public static char GS = 0x1D;

    public String getU200Formatting(String text, int itemCnt, boolean isHtml) {

        // Filled inside the try so that, when something fails, the commands appended so far are
        // still returned.
        StringBuilder sb = new StringBuilder();
        try {
            String[] lines = getLines(text, isHtml);
            // set line spacing to double
            sb.append(ESC).append("3").append((char) 14);
            // raise paper
            sb.append(ESC).append("J").append((char) 3);

            // Now actually print
            // First line is normal
            sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[0], NORMAL_WIDTH)).append('\n');

            // Four or more lines select the all-narrow layout; exactly two or three select the
            // layout with a large or barcode second line.
            if (lines.length > 3) {
                log.info("Length > 3");
                if (itemCnt > 2) {
                    // cut
                    sb.append(GS).append('V').append((char) 1);
                }
                // Line 2
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[1], NORMAL_WIDTH)).append('\n');
                // Line 3 is normal
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[2], NORMAL_WIDTH)).append('\n');
                // Line 4 is normal
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[3], NORMAL_WIDTH)).append('\n');
                // Move up 6 clicks
                sb.append(ESC).append("J").append((char) 6);
            } else {
                log.info("Length else");
                if (itemCnt > 2) {
                    sb.append(GS).append('V').append((char) 1);
                }
                // The marker is tested after trim, and getESCPOSCode128 drops the first three
                // characters, so "  |||ABC" encodes "ABC". The same strip is sent three times with
                // feeds of 14 and 1 units between copies and 18 after, because each ESC * mode 0
                // strip is only 8 dots tall.
                if (lines[1].trim().startsWith("|||")) {
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 14);
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 1);
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 18);
                } else {
                    // replaceDoubleSpaces runs before resizeLine, so the collapsed text is what
                    // gets measured against SHORT_WIDTH; "A   B" becomes "A B" followed by 17
                    // spaces.
                    sb.append(ESC).append("!").append((char) 49).append(resizeLine(replaceDoubleSpaces(lines[1]), SHORT_WIDTH)).append('\n');
                }
                // lines.length is 2 or 3 here; with two lines a line of 40 spaces is printed, so
                // both cases print the same number of lines.
                if (lines.length == 2) {
                    // Nothing
                    sb.append(ESC).append("!").append((char) 1).append(resizeLine("", NORMAL_WIDTH)).append('\n');
                } else {
                    // Line 3 is normal
                    sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[2], NORMAL_WIDTH)).append('\n');
                }
                // Move up 6 clicks
                sb.append(ESC).append("J").append((char) 6);
            }

        } catch (Exception e) {
            // Any exception, including a null text or too few lines, is logged and swallowed, and
            // the caller receives the partial command string instead of an error.
            log.error("Error creating U200 text", e);
        }

        return sb.toString();
    }

    /**
     * Builds the fixed u200 closing sequence: one line fed at spacing 18, then two at 68, each
     * followed by a partial cut, then setLineSpacing. No input is involved, so every call returns
     * the same string.
     */
    public String endU200Printing() {
        log.info("Printing u200 end");
        StringBuilder sb = new StringBuilder();
        // Set line spacing back to normal
        sb.append(ESC).append("3").append((char) 18);
        // ESC d 1 prints what is buffered and feeds one line at the spacing just set, so the ESC 3
        // value before each call decides how far the paper moves before the next cut.
        sb.append(printAndFeed());
        // Partial cut
        sb.append(GS).append('V').append((char) 1);
        sb.append(ESC).append("3").append((char) 68);
        sb.append(printAndFeed());
        // Partial cut
        sb.append(GS).append('V').append((char) 1);
        sb.append(ESC).append("3").append((char) 68);
        sb.append(printAndFeed());
        // Partial cut
        sb.append(GS).append('V').append((char) 1);
        // Ends at spacing 60, so text sent afterwards is not fed at the 68-unit spacing used for
        // the last feed.
        sb.append(setLineSpacing());
        return sb.toString();
    }

    /**
     * Sends the same commands as getU200Formatting except that the opening line spacing is 12
     * instead of 14; the branches, the itemCnt threshold of 2 and the barcode handling are
     * identical.
     */
    public String getU220Formatting(String text, int itemCnt, boolean isHtml) {

        StringBuilder sb = new StringBuilder();
        try {
            String[] lines = getLines(text, isHtml);
            // set line spacing to double
            sb.append(ESC).append("3").append((char) 12);
            // raise paper
            sb.append(ESC).append("J").append((char) 3);
            // Now actually print
            // First line is normal
            sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[0], NORMAL_WIDTH)).append('\n');

            // Lines beyond the fourth are never printed in this branch.
            if (lines.length > 3) {
                log.info("Length > 3");
                if (itemCnt > 2) {
                    // cut
                    sb.append(GS).append('V').append((char) 1);
                }
                // Line 2
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[1], NORMAL_WIDTH)).append('\n');
                // Line 3 is normal
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[2], NORMAL_WIDTH)).append('\n');
                // Line 4 is normal
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[3], NORMAL_WIDTH)).append('\n');
                // Move up 6 clicks
                sb.append(ESC).append("J").append((char) 6);
            } else {
                log.info("Length else");
                if (itemCnt > 2) {
                    sb.append(GS).append('V').append((char) 1);
                }
                // The barcode path ignores SHORT_WIDTH; the strip is as wide as the encoded bit
                // string.
                if (lines[1].trim().startsWith("|||")) {
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 14);
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 1);
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 18);
                } else {
                    // Runs of spaces are collapsed before padding, as in the u200 layout.
                    sb.append(ESC).append("!").append((char) 49).append(resizeLine(replaceDoubleSpaces(lines[1]), SHORT_WIDTH)).append('\n');
                }
                if (lines.length == 2) {
                    // Nothing
                    sb.append(ESC).append("!").append((char) 1).append(resizeLine("", NORMAL_WIDTH)).append('\n');
                } else {
                    // Line 3 is normal
                    sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[2], NORMAL_WIDTH)).append('\n');
                }
                // Move up 6 clicks
                sb.append(ESC).append("J").append((char) 6);
            }

        } catch (Exception e) {
            log.error("Error creating U200 text", e);
        }

        return sb.toString();
    }

    /**
     * Builds the u220 closing sequence: one line fed at spacing 12, then two at 70, with a partial
     * cut after each, then setLineSpacing; only the spacing values differ from endU200Printing.
     */
    public String endU220Printing() {
        log.info("Printing u220 end");
        StringBuilder sb = new StringBuilder();
        // Set line spacing back to normal
        sb.append(ESC).append("3").append((char) 12);
        sb.append(printAndFeed());
        // Partial cut
        sb.append(GS).append('V').append((char) 1);
        // Spacing 70 applies to the print-and-feed right after it and, for the second round, is
        // set again before the third feed.
        sb.append(ESC).append("3").append((char) 70);
        sb.append(printAndFeed());
        // Partial cut
        sb.append(GS).append('V').append((char) 1);
        sb.append(ESC).append("3").append((char) 70);
        sb.append(printAndFeed());
        // Partial cut
        sb.append(GS).append('V').append((char) 1);
        sb.append(setLineSpacing());
        return sb.toString();
    }

    public String getU200DoubleFormatting(String text, int itemCnt, boolean isHtml) {

        StringBuilder sb = new StringBuilder();
        try {
            String[] lines = getLines(text, isHtml);
            // set line spacing to double double
            sb.append(ESC).append("3").append((char) 16);
            // Line 1
            sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[0], NORMAL_WIDTH)).append('\n');

            if (lines.length > 3) {
                log.info("Length > 3");
                if (itemCnt > 1) {
                    sb.append(GS).append('V').append((char) 1);
                }
                // Line 2 is normal
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[1], NORMAL_WIDTH)).append('\n');
                // Line 3
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[2], NORMAL_WIDTH)).append('\n');
                // Move down 58 clicks
                sb.append(ESC).append("3").append((char) 58);
                // Line 4
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[3], NORMAL_WIDTH)).append('\n');
            } else {
                log.info("Length else");
                if (itemCnt > 1) {
                    sb.append(GS).append('V').append((char) 1);
                }
                // Same three-strip barcode as the u200 layout: copies separated by feeds of 14 and
                // 1, then 18.
                if (lines[1].trim().startsWith("|||")) {
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 14);
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 1);
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 18);
                } else {
                    // Runs of spaces are collapsed here too, so "A    B" prints as "A B".
                    sb.append(ESC).append("!").append((char) 49).append(resizeLine(replaceDoubleSpaces(lines[1]), SHORT_WIDTH)).append('\n');
                }
                if (lines.length == 2) {
                    // Nothing
                    sb.append(ESC).append("!").append((char) 1).append(resizeLine("", NORMAL_WIDTH)).append('\n');
                } else {
                    // Line 3 is normal
                    sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[2], NORMAL_WIDTH)).append('\n');
                }
                // Move up 45 clicks
                sb.append(ESC).append("J").append((char) 45);
            }

        } catch (Exception e) {
            // Errors are logged and the partial string is returned, as in the other formatting
            // methods.
            log.error("Error creating U200Double text", e);
        }
        return sb.toString();
    }

    /**
     * Closing sequence for this layout: one line at spacing 16, a cut, one line at 108, a cut,
     * then setLineSpacing; it makes two cuts where endU200Printing makes three.
     */
    public String endU200DoublePrinting() {
        log.info("Printing u200 double end");
        StringBuilder sb = new StringBuilder();
        // Set line spacing
        sb.append(ESC).append("3").append((char) 16);
        sb.append(printAndFeed());
        // Partial cut
        sb.append(GS).append('V').append((char) 1);
        sb.append(ESC).append("3").append((char) 108);
        sb.append(printAndFeed());
        // Partial cut
        sb.append(GS).append('V').append((char) 1);
        sb.append(setLineSpacing());
        return sb.toString();
    }

    public String getSP500Formatting(String text, int itemCnt, boolean isHtml) {

        StringBuilder sb = new StringBuilder();
        log.info("Creating sp 500 text");
        try {
            String[] lines = getLines(text, isHtml);
            // set line spacing to double double
            sb.append(ESC).append("3").append((char) 16);
            // Line 1
            sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[0], NORMAL_WIDTH)).append('\n');

            if (lines.length > 3) {
                log.info("Length > 3");
                // Line 2
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[1], NORMAL_WIDTH)).append('\n');
                if (itemCnt > 1) {
                    sb.append(GS).append('V').append((char) 1);
                }
                // Line 3
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[2], NORMAL_WIDTH)).append('\n');
                // Move down 22 clicks
                sb.append(ESC).append("3").append((char) 22);
                // Line 4
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[3], NORMAL_WIDTH)).append('\n');
            } else {
                log.info("Length else");
                // Line 2
                if (lines[1].trim().startsWith("|||")) {
                    // The barcode strip is repeated three times with the same feeds of 14, 1 and
                    // 18 used by every layout.
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 14);
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 1);
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 18);
                } else {
                    // Only resizeLine's trim and padding apply, so interior spaces count toward
                    // the 20 characters.
                    sb.append(ESC).append("!").append((char) 49).append(resizeLine(lines[1], SHORT_WIDTH)).append('\n');
                }
                // For more than one item the cut is wrapped between ESC K 14 and ESC J 14, where
                // ESC J is a forward feed of 14 units.
                if (itemCnt > 1) {
                    sb.append(ESC).append("K").append((char) 14);
                    sb.append(GS).append('V').append((char) 1);
                    sb.append(ESC).append("J").append((char) 14);
                }
                // Move down 22 clicks
                sb.append(ESC).append("3").append((char) 22);
                if (lines.length == 2) {
                    // Nothing
                    sb.append(ESC).append("!").append((char) 1).append(resizeLine("", NORMAL_WIDTH)).append('\n');
                } else {
                    // Line 3 is normal
                    sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[2], NORMAL_WIDTH)).append('\n');
                }
            }

        } catch (Exception e) {
            // Same catch-and-log handling, returning whatever was built before the failure.
            log.error("Error creating sp500 text", e);
        }
        return sb.toString();
    }

    /**
     * sp500 closing sequence: one line fed at spacing 32, a cut, one line at 73, a cut, then
     * setLineSpacing; it also logs the finished string.
     */
    public String endSP500Printing() {
        log.info("Printing sp500 end");
        StringBuilder sb = new StringBuilder();
        sb.append(ESC).append("3").append((char) 32);
        sb.append(printAndFeed());
        // Partial cut
        sb.append(GS).append('V').append((char) 1);
        sb.append(ESC).append("3").append((char) 73);
        sb.append(printAndFeed());
        // Partial cut
        sb.append(GS).append('V').append((char) 1);
        sb.append(setLineSpacing());
        // The logged string holds raw control characters, so the log line contains non-printing
        // bytes.
        log.info(sb.toString());
        return sb.toString();
    }

    public String getSP500DoubleFormatting(String text, int itemCnt, boolean isHtml) {

        StringBuilder sb = new StringBuilder();
        log.info("Creating sp 500 double text");
        try {
            String[] lines = getLines(text, isHtml);
            // set line spacing to 15px
            sb.append(ESC).append("3").append((char) 15);
            // Line 1
            sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[0], NORMAL_WIDTH)).append('\n');

            if (lines.length > 3) {
                log.info("Length > 3");
                if (itemCnt > 1) {
                    sb.append(GS).append('V').append((char) 1);
                }
                // Line 2 is normal
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[1], NORMAL_WIDTH)).append('\n');
                // Line 3
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[2], NORMAL_WIDTH)).append('\n');
                // Move down 57 clicks
                sb.append(ESC).append("3").append((char) 57);
                // Line 4
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[3], NORMAL_WIDTH)).append('\n');
            } else {
                log.info("Length else");
                if (itemCnt > 1) {
                    sb.append(ESC).append("K").append((char) 14);
                    sb.append(GS).append('V').append((char) 1);
                    sb.append(ESC).append("J").append((char) 14);
                }
                // The trimmed line keeps its "|||" prefix here; getESCPOSCode128 removes it.
                if (lines[1].trim().startsWith("|||")) {
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 14);
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 1);
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 18);
                } else {
                    // Runs of spaces are not collapsed in this layout.
                    sb.append(ESC).append("!").append((char) 49).append(resizeLine(lines[1], SHORT_WIDTH)).append('\n');
                }
                // Move down 57 clicks
                sb.append(ESC).append("3").append((char) 57);
                if (lines.length == 2) {
                    // Nothing
                    sb.append(ESC).append("!").append((char) 1).append(resizeLine("", NORMAL_WIDTH)).append('\n');
                } else {
                    // Line 3 is normal
                    sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[2], NORMAL_WIDTH)).append('\n');
                }
            }

        } catch (Exception e) {
            // Errors are logged and the partial result is returned.
            log.error("Error creating sp500 text", e);
        }
        return sb.toString();
    }

    /**
     * Unlike the other end methods, this one cuts before feeding anything, then feeds one line at
     * spacing 108, cuts again and calls setLineSpacing.
     */
    public String endSP500DoublePrinting() {
        log.info("Printing sp500 double end");
        StringBuilder sb = new StringBuilder();
        // Partial cut
        sb.append(GS).append('V').append((char) 1);
        sb.append(ESC).append("3").append((char) 108);
        sb.append(printAndFeed());
        // Partial cut
        sb.append(GS).append('V').append((char) 1);
        sb.append(setLineSpacing());
        log.info(sb.toString());
        return sb.toString();
    }

    public String getBixolonFormatting(String text, int itemCnt, boolean isHtml) {

        StringBuilder sb = new StringBuilder();
        log.info("Creating bixolon text");
        try {
            String[] lines = getLines(text, isHtml);
            // set line spacing
            sb.append(ESC).append("3").append((char) 18);
            // Line 1
            sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[0], NORMAL_WIDTH)).append('\n');

            if (lines.length > 3) {
                log.info("Length > 3");
                // Line 2 is normal
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[1], NORMAL_WIDTH)).append('\n');
                if (itemCnt > 1) {
                    sb.append(GS).append('V').append((char) 1);
                }
                // Line 3
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[2], NORMAL_WIDTH)).append('\n');
                // Move down 22 clicks
                sb.append(ESC).append("3").append((char) 22);
                // Line 4
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[3], NORMAL_WIDTH)).append('\n');
            } else {
                log.info("Length else");
                // Line 2
                if (lines[1].trim().startsWith("|||")) {
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 14);
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 1);
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 18);
                } else {
                    sb.append(ESC).append("!").append((char) 49).append(resizeLine(lines[1], SHORT_WIDTH)).append('\n');
                }
                // Move down 22 clicks
                sb.append(ESC).append("3").append((char) 22);
                if (lines.length == 2) {
                    // Nothing
                    sb.append(ESC).append("!").append((char) 1).append(resizeLine("", NORMAL_WIDTH)).append('\n');
                } else {
                    // Line 3 is normal
                    sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[2], NORMAL_WIDTH)).append('\n');
                }
                if (itemCnt > 1) {
                    sb.append(GS).append('V').append((char) 1);
                }
            }

        } catch (Exception e) {
            log.error("Error creating bixolon text", e);
        }
        return sb.toString();
    }

    /**
     * Bixolon closing sequence: one line fed at spacing 73 twice, each followed by a partial cut,
     * then setLineSpacing switches to 60 and feeds once more.
     */
    public String endBixolonPrinting() {
        log.info("Printing bixolon end");
        StringBuilder sb = new StringBuilder();
        // Set line spacing back to normal
        sb.append(ESC).append("3").append((char) 73);
        sb.append(printAndFeed());
        // Partial cut
        sb.append(GS).append('V').append((char) 1);
        sb.append(ESC).append("3").append((char) 73);
        sb.append(printAndFeed());
        // Partial cut
        sb.append(GS).append('V').append((char) 1);
        sb.append(setLineSpacing());
        log.info(sb.toString());
        return sb.toString();
    }

    /**
     * Produces exactly the same command string as getSP500DoubleFormatting; only the log messages
     * differ.
     */
    public String getBixolonDoubleFormatting(String text, int itemCnt, boolean isHtml) {

        StringBuilder sb = new StringBuilder();
        log.info("Creating bixolon double text");
        try {
            String[] lines = getLines(text, isHtml);
            // set line spacing to 15px
            sb.append(ESC).append("3").append((char) 15);
            // Line 1
            sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[0], NORMAL_WIDTH)).append('\n');

            if (lines.length > 3) {
                log.info("Length > 3");
                if (itemCnt > 1) {
                    sb.append(GS).append('V').append((char) 1);
                }
                // Line 2 is normal
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[1], NORMAL_WIDTH)).append('\n');
                // Line 3
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[2], NORMAL_WIDTH)).append('\n');
                // Move down 57 clicks
                sb.append(ESC).append("3").append((char) 57);
                // Line 4
                sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[3], NORMAL_WIDTH)).append('\n');
            } else {
                log.info("Length else");
                if (itemCnt > 1) {
                    sb.append(ESC).append("K").append((char) 14);
                    sb.append(GS).append('V').append((char) 1);
                    sb.append(ESC).append("J").append((char) 14);
                }
                if (lines[1].trim().startsWith("|||")) {
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 14);
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 1);
                    sb.append(getESCPOSCode128(lines[1].trim()));
                    sb.append(ESC).append("J").append((char) 18);
                } else {
                    sb.append(ESC).append("!").append((char) 49).append(resizeLine(lines[1], SHORT_WIDTH)).append('\n');
                }
                // Move down 57 clicks
                sb.append(ESC).append("3").append((char) 57);
                if (lines.length == 2) {
                    // Nothing
                    sb.append(ESC).append("!").append((char) 1).append(resizeLine("", NORMAL_WIDTH)).append('\n');
                } else {
                    // Line 3 is normal
                    sb.append(ESC).append("!").append((char) 1).append(resizeLine(lines[2], NORMAL_WIDTH)).append('\n');
                }
            }

        } catch (Exception e) {
            log.error("Error creating bixolon text", e);
        }
        return sb.toString();
    }

    /**
     * Closing sequence: one line fed at spacing 6, a cut, one line at 106, a cut, then
     * setLineSpacing.
     */
    public String endBixolonDoublePrinting() {
        log.info("Printing bixolon/u220 double end");
        StringBuilder sb = new StringBuilder();
        // Set line spacing
        sb.append(ESC).append("3").append((char) 6);
        sb.append(printAndFeed());
        // Partial cut
        sb.append(GS).append('V').append((char) 1);
        sb.append(ESC).append("3").append((char) 106);
        sb.append(printAndFeed());
        // Partial cut
        sb.append(GS).append('V').append((char) 1);
        sb.append(setLineSpacing());
        log.info(sb.toString());
        return sb.toString();
    }

    /**
     * Splits label text into lines; HTML input first has its tags removed, blank lines dropped and
     * five entities decoded. String.split drops trailing empty strings, so "A\nB\n\n" gives two
     * lines while plain "A\n\nB" gives three, the middle one empty.
     */
    private String[] getLines(String text, boolean isHtml) {
        // Caps tag removal at 100 passes; with more tags, any later ones stay in the text.
        int stop = 0;
        log.info("Parsing " + text);
        if (isHtml) {
            // Strip tags, at most 100 of them; each runs from a '<' to the next '>' after it
            while (text.contains("<") && text.indexOf('>', text.indexOf('<')) != -1 && stop < 100) {
                // Each pass removes the first '<' and everything up to the first '>' after it, so
                // "<b>Hi</b>" loses "<b>" and then "</b>". A '<' with no later '>' ends the loop
                // and stays in the text.
                text = text.substring(0, text.indexOf('<')) + text.substring(text.indexOf('>', text.indexOf('<')) + 1);
                stop++;
            }
            // Blank and whitespace-only lines left by removed tags are dropped here, so they never
            // count as label lines. Entities are replaced only afterwards, so a line holding just
            // &nbsp; survives as spaces; &amp; goes last so that &amp;lt; stays &lt;.
            text = text.trim().replaceAll("(?m)^[ \t]*\r?\n", "");
            // Only these five entities are decoded; numeric references and any others stay as
            // written.
            text = text.replaceAll("&nbsp;", " ").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("&amp;", "&");
            log.info("Cleaned html text [" + text + "]");
        }
        // Accepts both "\n" and "\r\n" endings; a null text throws here or in the tag loop, and
        // every caller's catch then returns an empty string.
        String[] lines = text.split("\r?\n");
        for (String line : lines) {
            log.info(line);
        }
        return lines;
    }

    /**
     * Only text whose trimmed length exceeds the width is cut, and the cut takes the start of the
     * trimmed text. Shorter text is padded from the original, so leading spaces are kept as far as
     * the width allows. At width 20, "  hello" becomes "  hello" plus 13 spaces.
     */
    private String resizeLine(String oldText, int length) {
        String result = oldText.trim();
        if (result.length() > length) {
            return result.substring(0, length);
        }
        // StringUtils.right keeps the last length characters, which can drop leading spaces: at
        // width 5, "   hello" trims to exactly 5 characters, so it is not cut above, and right
        // turns the end-stripped "   hello" into "hello".
        return StringUtils.rightPad(StringUtils.right(StringUtils.stripEnd(oldText, null), length), length);
    }

    /**
     * Loops until no two spaces are adjacent; each replaceAll pass roughly halves a run, so four
     * spaces become two, then one.
     */
    private static String replaceDoubleSpaces(String oldString) {
        String result = oldString;
        while (result.contains("  ")) {
            result = result.replaceAll("  ", " ");
        }
        return result;
    }

    /**
     * Expects the trimmed line with its "|||" prefix and drops the first three characters. The
     * header is ESC * in mode 0 with the column count as the low byte and NUL as the high byte, so
     * the count has to fit below 256. Each '1' module becomes column byte 127, which sets seven of
     * eight dots, and each '0' an empty column.
     */
    private String getESCPOSCode128(String text) {
        text = text.substring(3);
        log.info("Turning [" + text + "] into barcode");
        String barcode = createBarCode(text);
        log.info("barcode [" + barcode + "]");
        // Bit image header: mode 0, width low byte, width high byte
        StringBuilder sb = new StringBuilder(ESC + "*");
        sb.append(NUL);
        // For "AB" as Code 128 the bit string has 4 × 11 + 13 = 57 modules, so this width byte is
        // 57.
        sb.append((char) barcode.length());
        sb.append(NUL);
        for (char c : barcode.toCharArray()) {
            if (c == '1') {
                sb.append((char) 127);
            } else {
                sb.append(NUL);
            }
        }
        log.info("Returning [" + sb + "]");
        return sb.toString();
    }

    /**
     * All-digit text goes to interleaved 2 of 5. Anything else, including the empty string, which
     * lang3's isNumeric rejects, becomes Code 128 framed by the Start B pattern (104) and the stop
     * pattern (106).
     */
    private String createBarCode(String text) {
        if (StringUtils.isNumeric(text)) {
            return create2of5BarCode(text);
        }
        StringBuilder sb = new StringBuilder();
        // get128Encoding builds a fresh 107-entry array on each call, so this method allocates one
        // array per character plus three more.
        sb.append(get128Encoding()[104]);
        int check = 104;
        for (int i = 0; i < text.length(); i++) {
            // Maps each character to its code minus 32, clamped to 0..95, so control characters
            // all become value 0 and every character from DEL upward becomes 95.
            int currC = text.charAt(i) - 32;
            if (currC < 0) {
                currC = 0;
            }
            if (currC > 95) {
                currC = 95;
            }
            // Weighted checksum: the start value plus each value times its 1-based position,
            // modulo 103. For "AB", A is 33 and B is 34, so 104 + 33 + 68 = 205, and 205 % 103 =
            // 102, whose pattern goes before the stop.
            check = check + (currC * (i + 1));
            sb.append(get128Encoding()[currC]);
        }
        check = check % 103;
        sb.append(get128Encoding()[check]);
        sb.append(get128Encoding()[106]);
        return sb.toString();
    }

    /**
     * Pads odd-length input with a leading 0 and takes digits in pairs: the first digit's five
     * elements become bars and the second's the spaces between them. Positions then alternate bar
     * '1' and space '0', 'n' one module wide and 'W' three. "5" becomes "05", interleaved to
     * "nWnnWWWnnn" (18 modules), plus 4 start and 5 stop modules, 27 columns.
     */
    private String create2of5BarCode(String text) {
        String interleave = "";
        StringBuilder result = new StringBuilder();
        if (text.length() % 2 == 1) {
            text = "0" + text;
        } // When there are odd number of digits add 0 to the beginning.

        for (int i = 0; i < text.length(); i++) {
            // charAt(i++) advances i in the body and the for header advances it again, so each
            // pass consumes two digits; the even-length padding keeps charAt(i) in range.
            int li = Integer.parseInt(String.valueOf(text.charAt(i++))); //left value
            int ri = Integer.parseInt(String.valueOf(text.charAt(i))); //right value
            String l = get2of5Encoding()[li];
            String r = get2of5Encoding()[ri];
            for (int j = 0; j < 5; j++) {
                // interleave grows by ten elements per digit pair, alternating the left and right
                // digit's elements.
                interleave += l.charAt(j) + "" + r.charAt(j);
            }
        }
        // Add start and stop codes
        interleave = get2of5Encoding()[10] + interleave + get2of5Encoding()[11];
        for (int i = 0; i < interleave.length(); i++) {
            String c;
            // Even indices are bars and odd ones spaces; this holds across start, data and stop
            // because the start has four elements and each pair adds ten, so the data always
            // begins on a bar.
            if ((i + 1) % 2 == 0) {
                c = "0";
            } else {
                c = "1";
            }
            if (interleave.charAt(i) == 'n') {
                result.append(c);
            } else {
                result.append(c).append(c).append(c);
            }
        }
        return result.toString();
    }

    /**
     * ESC d 1 prints whatever is buffered and feeds one line at the current spacing.
     */
    private static String printAndFeed() {
        return ESC + "d" + (char) 0x01;
    }

    /**
     * ESC 3 60 followed by one print-and-feed; every end method finishes with this, leaving
     * spacing at 60 for whatever is printed next.
     */
    private static String setLineSpacing() {
        return ESC + "3" + (char) 60 + printAndFeed();
    }

    /**
     * Code 128 module patterns indexed by symbol value: 0 to 102 serve as data and checksum
     * values, 103 to 105 as start codes and 106 as the stop. Each pattern has 11 modules except
     * the stop, which has 13.
     */
    private static String[] get128Encoding() {
        String[] encoding128 = new String[107];
        encoding128[0] = "11011001100";
        encoding128[1] = "11001101100";
        encoding128[2] = "11001100110";
        encoding128[3] = "10010011000";
        encoding128[4] = "10010001100";
        encoding128[5] = "10001001100";
        encoding128[6] = "10011001000";
        encoding128[7] = "10011000100";
        encoding128[8] = "10001100100";
        encoding128[9] = "11001001000";
        encoding128[10] = "11001000100";
        encoding128[11] = "11000100100";
        encoding128[12] = "10110011100";
        encoding128[13] = "10011011100";
        encoding128[14] = "10011001110";
        encoding128[15] = "10111001100";
        encoding128[16] = "10011101100";
        encoding128[17] = "10011100110";
        encoding128[18] = "11001110010";
        encoding128[19] = "11001011100";
        encoding128[20] = "11001001110";
        encoding128[21] = "11011100100";
        encoding128[22] = "11001110100";
        encoding128[23] = "11101101110";
        encoding128[24] = "11101001100";
        encoding128[25] = "11100101100";
        encoding128[26] = "11100100110";
        encoding128[27] = "11101100100";
        encoding128[28] = "11100110100";
        encoding128[29] = "11100110010";
        encoding128[30] = "11011011000";
        encoding128[31] = "11011000110";
        encoding128[32] = "11000110110";
        encoding128[33] = "10100011000";
        encoding128[34] = "10001011000";
        encoding128[35] = "10001000110";
        encoding128[36] = "10110001000";
        encoding128[37] = "10001101000";
        encoding128[38] = "10001100010";
        encoding128[39] = "11010001000";
        encoding128[40] = "11000101000";
        encoding128[41] = "11000100010";
        encoding128[42] = "10110111000";
        encoding128[43] = "10110001110";
        encoding128[44] = "10001101110";
        encoding128[45] = "10111011000";
        encoding128[46] = "10111000110";
        encoding128[47] = "10001110110";
        encoding128[48] = "11101110110";
        encoding128[49] = "11010001110";
        encoding128[50] = "11000101110";
        encoding128[51] = "11011101000";
        encoding128[52] = "11011100010";
        encoding128[53] = "11011101110";
        encoding128[54] = "11101011000";
        encoding128[55] = "11101000110";
        encoding128[56] = "11100010110";
        encoding128[57] = "11101101000";
        encoding128[58] = "11101100010";
        encoding128[59] = "11100011010";
        encoding128[60] = "11101111010";
        encoding128[61] = "11001000010";
        encoding128[62] = "11110001010";
        encoding128[63] = "10100110000";
        encoding128[64] = "10100001100";
        encoding128[65] = "10010110000";
        encoding128[66] = "10010000110";
        encoding128[67] = "10000101100";
        encoding128[68] = "10000100110";
        encoding128[69] = "10110010000";
        encoding128[70] = "10110000100";
        encoding128[71] = "10011010000";
        encoding128[72] = "10011000010";
        encoding128[73] = "10000110100";
        encoding128[74] = "10000110010";
        encoding128[75] = "11000010010";
        encoding128[76] = "11001010000";
        encoding128[77] = "11110111010";
        encoding128[78] = "11000010100";
        encoding128[79] = "10001111010";
        encoding128[80] = "10100111100";
        encoding128[81] = "10010111100";
        encoding128[82] = "10010011110";
        encoding128[83] = "10111100100";
        encoding128[84] = "10011110100";
        encoding128[85] = "10011110010";
        encoding128[86] = "11110100100";
        encoding128[87] = "11110010100";
        encoding128[88] = "11110010010";
        encoding128[89] = "11011011110";
        encoding128[90] = "11011110110";
        encoding128[91] = "11110110110";
        encoding128[92] = "10101111000";
        encoding128[93] = "10100011110";
        encoding128[94] = "10001011110";
        encoding128[95] = "10111101000";
        encoding128[96] = "10111100010";
        encoding128[97] = "11110101000";
        encoding128[98] = "11110100010";
        encoding128[99] = "10111011110";
        encoding128[100] = "10111101110";
        encoding128[101] = "11101011110";
        encoding128[102] = "11110101110";
        encoding128[103] = "11010000100";
        encoding128[104] = "11010010000";
        encoding128[105] = "11010011100";
        encoding128[106] = "1100011101011";
        return encoding128;
    }

    /**
     * Interleaved 2 of 5 element widths: indices 0 to 9 are the digits, each with five elements of
     * which exactly two are wide, and 10 and 11 are the start and stop frames added by
     * create2of5BarCode.
     */
    private static String[] get2of5Encoding() {
        String[] encoding = new String[12];
        encoding[0] = "nnWWn";
        encoding[1] = "WnnnW";
        encoding[2] = "nWnnW";
        encoding[3] = "WWnnn";
        encoding[4] = "nnWnW";
        encoding[5] = "WnWnn";
        encoding[6] = "nWWnn";
        encoding[7] = "nnnWW";
        encoding[8] = "WnnWn";
        encoding[9] = "nWnWn";
        encoding[10] = "nnnn"; //start
        encoding[11] = "Wnn"; //stop
        return encoding;
    }
}
