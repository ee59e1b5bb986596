package com.dorvorio.cbs.service;

import com.dorvorio.cbs.factory.PrintServiceFactory;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.event.PrintJobListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Common printer service.  Encapsulates the logic for sending documents to the printer.
 */
@Service
public class PrinterService {
    
    private static final Logger log = LogManager.getLogger(PrinterService.class);
    
    @Value("${rtf.file.dir}")
    private String rtfFileDir;
    
    @Value("${rtf.script.location}")
    private String printerScriptLocation;

    /**
     * Only the value "true", in any case, deletes the RTF files after printing; any other value
     * keeps them in rtfFileDir.
     */
    @Value("${printer.deleteFiles}")
    private String deleteFiles;
    
    private PrintServiceFactory printServiceFactory = new PrintServiceFactory();

    /**
     * Builds a print service: looks up printer by the name so it's confirmed to be a valid printer.
     * @param printerName
     * @return
     */
    public PrintService findPrinter(String printerName) {
    
        return printServiceFactory.getPrintService(printerName);
    }
    
    /**
     * Prints a test to the default printer services.
     * @throws PrintException
     * @throws IOException
     * @throws PrinterException
     */
    public void printTest() throws PrintException, IOException, PrinterException {
        
        PrintService printService = printServiceFactory.getPrintService(null);
        // The trailing form feed ends the page, so the printer ejects it.
        InputStream is = new ByteArrayInputStream( "hello world!\f".getBytes("UTF8") );
        this.printInputStream(is, printService, null, null);
    }

    /**
     * Prints a a input stream as an autsense flavor (to start)
     * @param inputStream
     * @param printerName
     * @throws PrintException
     * @throws IOException
     * @throws PrinterException
     */
    public void print(InputStream inputStream, String printerName) throws PrintException, IOException, PrinterException {
        PrintService printService = printServiceFactory.getPrintService(printerName);
        this.printInputStream(inputStream, printService, null, null);
    }
    
    /**
     * Prints a a input stream with a specific flavor type
     * @param inputStream
     * @param printerName
     * @param flavor
     * @throws PrintException
     * @throws IOException
     * @throws PrinterException
     */
    public void print(InputStream inputStream, String printerName, DocFlavor flavor) throws PrintException, IOException, PrinterException {
        PrintService printService = printServiceFactory.getPrintService(printerName);
        this.printInputStream(inputStream, printService, null, flavor);
    }
    
    /**
     * Prints a a input stream as an autosense flavor but adds a listener
     * @param inputStream
     * @param printerName
     * @param listener
     * @throws PrintException
     * @throws IOException
     * @throws PrinterException
     */
    public void print(InputStream inputStream, String printerName, PrintJobListener listener) throws PrintException, IOException, PrinterException {
        PrintService printService = printServiceFactory.getPrintService(printerName);
        this.printInputStream(inputStream, printService, listener, null);
    }
    
    /**
     * Returns a list of all possible print services on this machine
     * @return
     */
    public PrintService[] getPrinterList() {

        // Null flavor and null attributes apply no filter, so every service the platform knows is
        // returned.
        return PrintServiceLookup.lookupPrintServices(null, null);
    }

    /**
     * Generic - prints the input stream to the printer (can include a listener)
     * @param inputStream
     * @param printService
     * @param listener
     * @param flavor
     * @throws PrintException
     * @throws IOException
     * @throws PrinterException
     */
    @SuppressWarnings("resource")
    private void printInputStream(InputStream inputStream, PrintService printService, PrintJobListener listener, DocFlavor flavor) throws PrintException, IOException, PrinterException {
        PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        // The copy count only reaches the SimpleDoc branch; the PDF branch never uses this
        // attribute set.
        pras.add(new Copies(1));
        
        if (flavor == null) {
            // With AUTOSENSE the print service decides the format from the stream content.
            flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
        }
        
        log.info("Printing input stream with flavor " + flavor);

        //
        // If the flavor is PDF it must be printed as a PDF page otherwise this doesn't work
        //
        if (flavor == DocFlavor.INPUT_STREAM.PDF) {
            // PDF
            PDDocument document = PDDocument.load(inputStream);
            try {
                // PDF goes through PDFBox and a java.awt PrinterJob instead of DocPrintJob, and the
                // listener is never attached on this path.
                PrinterJob job = PrinterJob.getPrinterJob();

                job.setJobName("JavaPrinting");
                job.setPageable(new PDFPageable(document));
                job.setPrintService(printService);
                job.print();
            } finally {
                document.close();
            }
        } else {
            Doc doc = new SimpleDoc(inputStream, flavor, null);
            DocPrintJob job = printService.createPrintJob();
            
            if (listener != null) {
                job.addPrintJobListener(listener);
            }
            job.print(doc, pras);
            
            // The caller's stream is closed here, so it cannot be reused after printing.
            inputStream.close();
        }
    }
    
    /**
     * Prints a windows rtf by creating a file, calling script to print and waits for processing to complete.
     * @param text
     * @param printerName
     * @throws IOException
     */
    public void printWindowRtf(String text, String printerName) throws IOException {

        //
        // Recreate dir as needed so file(s) can be sent
        //
        File directory = new File(rtfFileDir);
        // mkdirs also creates any missing parent directories.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        
        //
        // Create an uniquely named invoice file to print
        //
        Integer UID = (int)Math.floor(Math.random() * 100000);
        // The timestamp has no year and only one-second resolution, so a unique name depends on
        // the random 0-99999 number as well.
        SimpleDateFormat sdf = new SimpleDateFormat("MM_dd_HH_mm_ss");
        // Uses a backslash separator, giving a name such as invoice_4821_MM_dd_HH_mm_ss.rtf inside
        // rtfFileDir.
        String fileName = rtfFileDir + "\\invoice_" + UID + "_" + sdf.format(new Date()) + ".rtf"; 
        
        File file = new File(fileName);
        // A leftover file with the same name is removed so the new text does not mix with old
        // content.
        if (file.exists()) {
            file.delete();
        }
            
        // FileWriter writes with the platform default charset.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName))) {
            writer.write(text);
        }

        try {
            log.info("Attempting to print windows format ");

            // Passing an array keeps the script path, file name and printer name as separate
            // arguments, so spaces in them are not split apart.
            String[] command = {"c:\\Windows\\SysWOW64\\Cscript.exe", printerScriptLocation, fileName, printerName};
            log.info("Sending command [" + String.join(" ", command) + "]");
            Process p = Runtime.getRuntime().exec(command);
    
            // Standard output is read to its end before standard error, so this method blocks
            // until the script closes its output.
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            
            String s = null;
            while ((s = stdInput.readLine()) != null) {
                log.info("Standard out: " + s);
            }
            
            BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            while ((s = stdError.readLine()) != null) {
                log.info("Error out: " + s);
            }
            stdInput.close();
            stdError.close();
            p.getOutputStream().close();
            log.info("Print command sent");
        } catch (IOException e) {
            String message = "Error running script while attempting to windows format";
            throw new IOException(message, e);
        } catch (Exception e) {
            String message = "Error attempting to windows format";
            log.error(message, e);
        } finally {
            // Delete this new printer rtf after some time to ensure the printer has it's own copy
            if (this.deleteFiles.equalsIgnoreCase("true")) {
                try {
                    // give time for file to hit printer queue before deleting
                    Thread.sleep(10000);
                    // When deletion is enabled, every call holds the calling thread for 10 seconds
                    // before returning.
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    // Nothing to do in error
                }
            }
        }
    }
    
    /**
     * Creates the html from the rtf string by creating HTML and modifying it so it is more useful for
     * print out.
     * @param printItem
     * @return
     */
    public static String createHtmlPrintCode(String printItem) {
        // Defaults to a receipt-width layout with a 2.5in maximum width.
        return createHtmlPrintCode(printItem, true);
    }
    
    /**
     * Creates the html from the rtf string by creating HTML and modifying it so it is more useful for
     * print out.
     * @param printItem
     * @param useReceiptWidth - When true, forces the printout to be receipt size and not page size
     * @return
     */
    public static String createHtmlPrintCode(String printItem, boolean useReceiptWidth) {
        //
        // Create the print format
        //
        String code = 
                "<html>" +
                "<div" + (useReceiptWidth ? " style='max-width: 2.5in;'" : "") + ">" + 
                printItem
                    .replaceAll("&amp;", "&#38;")
                    .replaceAll("&nbsp;", "&#160;")
                    .replaceAll("&lt;", "<")
                    .replaceAll("&gt;", ">")
                    .replaceAll("&quot;", "\"")
                    .replaceAll("<br>", "<br />")
                    .replaceAll("font-family: \"", "font-family:\"") + "</div>" + 
                "</html>";
        
        
        log.info("Creating useful html from " + code);

        int endLocation;
        int startLocation;
        
        // Strings ###########################################################
        
        //
        // RTF to HTML can create double " instead of single ' in the font-family tag - fix this
        //
        while (code.contains("font-family:\"")) {
            // Each pass changes font-family:"X" to font-family:'X', replacing the opening quote
            // and the next double quote. That removes one match per pass, so the loop ends.
            int startIndex = code.indexOf("font-family:\"");
            String startCode = code.substring(0, startIndex + "font-family:".length());
            String endCode = code.substring(startIndex + "font-family:\"".length()).replaceFirst("\"", "'");
            code = startCode + "'" + endCode;
        }

        //
        // Filename is included in the field name - removed it
        //
        while (code.contains("data-filename")) {
            // Cuts from data-filename up to the next '>' and puts '/' there, e.g. <img src="a"
            // data-filename="b.png"> becomes <img src="a" />. If no '>' follows, substring throws.
            startLocation = code.indexOf("data-filename");
            endLocation = code.indexOf(">", startLocation);
            
            code = code.substring(0, startLocation) + "/" + code.substring(endLocation);
        }
        
        // Manage pipes so they wrap correctly
        code = code.replaceAll("\\|", "&#160;");

        // Strings ###########################################################
        code = code.replaceAll("Â·", "&#8226;").replaceAll("font-family: Symbol", "font-family: Times New Roman");
        
        // Replace RTF embedded in the html
        int rtfStart;
        int rtfEnd;
        String newRTF;
        while(code.contains("\\viewkind")) {
            
            rtfStart = code.indexOf("\\viewkind");
            // The embedded RTF runs up to the next </span>; if none follows, indexOf returns -1
            // and substring throws.
            rtfEnd = code.indexOf("</span>", rtfStart);

            String rtfSection = "{\\rtf1\\ansi\\ansicpg1252\\deff0{" + 
                    code.substring(rtfStart, rtfEnd) +
                    "}}";
            
            log.info("Found rtf in html - [" + rtfSection + "]");
            
            // Wrapping the fragment in an RTF header lets RTFEditorKit parse it. If conversion
            // fails, the section is left out.
            newRTF = PdfConverterService.convertRtfToHtml(rtfSection);
            
            log.info("New rtf [" + newRTF + "]");

            if (newRTF != null) {
                newRTF = newRTF.replaceAll("class=default", "");
            } else {
                newRTF = "";
            }

            code = code.substring(0, rtfStart) + newRTF + code.substring(rtfEnd);
        }

        // Bar Codes #########################################################
        while (code.contains("3 of 9 Barcode")) {
            // 3 of 9 Barcode is a key to barcode
            
            // Initial tag
            int fontLocation = code.indexOf("3 of 9 Barcode");
            // The barcode value is the text between the first '>' after the font name and the next
            // </span>.
            int valueStart = code.indexOf(">", fontLocation);
            int valueEnd = code.indexOf("</span>", fontLocation);
            
            log.info("3 of 9 barcode locations " + fontLocation + ":" + valueStart + ":" + valueEnd);
            
            String barCode = code.substring(valueStart + 1, valueEnd);
            log.debug("Orig BarCode = [" + barCode + "]");

            // Remove return characters, * & @
            barCode = barCode.replaceAll("\n", "").replaceAll("\\*", "").replaceAll("@", "").trim();
            // For example, "*12345*" followed by a newline becomes 12345.
            log.debug("Parsed BarCode = [" + barCode + "]");
            
            // Replace the barcode with new styling
            String newCode = "<img src='" + barCode + "' type='code39' style='height: 0.7cm; width: 70%' />";
            log.info("new bar code " + newCode);

            // This keeps everything before the font name, closes the open attribute and tag with
            // "\">", then appends the img and the text from </span> on. Dropping the font name is
            // what lets the loop end.
            code = code.substring(0, fontLocation) + "\">" + newCode + code.substring(valueEnd);
           
            log.debug("New code = " + code);
        }
        
        
        // Same replacement for Code128bWin, except that '@' is not stripped from the value.
        while (code.contains("font-family: Code128bWin")) {
            // Code 128bWin Barcode is a key to barcode
            
            // Initial tag
            int fontLocation = code.indexOf("font-family: Code128bWin");
            int valueStart = code.indexOf(">", fontLocation);
            int valueEnd = code.indexOf("</span>", fontLocation);
            
            log.info("code 128bwin barcode locations " + fontLocation + ":" + valueStart + ":" + valueEnd);

            String barCode = code.substring(valueStart + 1, valueEnd);
            log.debug("Orig BarCode = [" + barCode + "]");

            // Remove return characters & *
            barCode = barCode.replaceAll("\n", "").replaceAll("\\*", "").trim();
            log.debug("Parsed BarCode = [" + barCode + "]");
            
            // Replace the barcode with new styling
            String newCode = "<img src='" + barCode + "' type='code128' style='height: 0.7cm; width: 70%' />";
            log.info("new bar code " + newCode);

            code = code.substring(0, fontLocation) + "\">" + newCode + code.substring(valueEnd);
           
            log.debug("New code = " + code);
        }
        
        return code;
    }
    
}
