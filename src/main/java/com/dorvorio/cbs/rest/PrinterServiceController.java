package com.dorvorio.cbs.rest;

import com.lowagie.text.DocumentException;
import com.dorvorio.cbs.exception.CustomError;
import com.dorvorio.cbs.json.PrinterInfo;
import com.dorvorio.cbs.service.PdfConverterService;
import com.dorvorio.cbs.service.PrinterService;
import com.dorvorio.cbs.service.TSCService;
import com.dorvorio.cbs.service.TagConverterService;

import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/rest/cbs2_printer/")
@CrossOrigin
public class PrinterServiceController {
    private static final Logger log = LogManager.getLogger(PrinterServiceController.class);

    @Autowired
    private TagConverterService tagConverterService;
    @Autowired
    private TSCService tscService;

    protected Environment environment;
    protected PrinterService printerService;
    protected PdfConverterService pdfConverterService;

    protected static int printCnt = 0;
    protected static String formatType = "";
    protected static volatile Integer currUID;

    private static volatile HashMap<String, String> IPPrinterMap;

    @Value("${ip.specific.printers:#{null}}")
    private String ipSpecificPrinters;

    /**
     * Constructor that receives the required beans.
     * 
     * @param environment
     *            - spring environment
     * @param printerService
     *            - defines printer API
     * @param pdfConverterService
     *            - converts content to pdf
     */
    public PrinterServiceController(Environment environment, PrinterService printerService, PdfConverterService pdfConverterService) {
        this.environment = environment;
        this.printerService = printerService;
        this.pdfConverterService = pdfConverterService;
    }

    public static String OPEN_CASH_DRAWER = "\u0010\u0014\u0001\0\u0001";
    @RequestMapping(value = "/print/openCashDrawer", method = RequestMethod.POST, produces = "text/plain")
    public ResponseEntity openCashDrawer(@RequestParam String printerName) {
        try {
            log.info("Attempting to open cash drawer attached to printer " + printerName);
            return printInputStream(new ByteArrayInputStream(OPEN_CASH_DRAWER.getBytes(StandardCharsets.UTF_8)), printerName, null);
        } catch (Exception e) {
            log.error("Error in openCashDrawer", e);
            return buildCustomError(HttpStatus.EXPECTATION_FAILED, e);
        }
    }

    @RequestMapping(value = "/print/text", method = RequestMethod.POST, produces = "text/plain")
    public ResponseEntity print(@RequestBody String printItem, @RequestParam(required = false, defaultValue = "false") Boolean isU200,
            @RequestParam(required = false, defaultValue = "0") Integer u200Type, @RequestParam(required = false) String textType,
            @RequestParam(required = false) String driver, @RequestParam(required = false) String requestPrinterName,
            @RequestParam(required = false) Integer UID, @RequestParam(required = false, defaultValue = "false") Boolean last, HttpServletRequest request) {
        log.debug(printItem);
        String addr = request.getRemoteAddr();
        new Thread(new Runnable() {
            public void run() {
                String printerName = null;
                try {
                    if (IPPrinterMap == null) {
                        createIPPrinterMap();
                    }
                    if (IPPrinterMap != null && IPPrinterMap.size() > 0) {
                        log.info("Request from " + addr);
                        if (IPPrinterMap.containsKey(addr)) {
                            log.info("Request came from ip address " + addr + " that is in map, overwriting printer name");
                            printerName = IPPrinterMap.get(addr);
                        }
                    }
                    if (printerName == null) {
                        if (requestPrinterName != null) {
                            printerName = requestPrinterName;
                        } else {
                            printerName = "Default";
                        }
                    }
                    log.info("print/text called, printerName: " + printerName + ", textType = " + textType + ", UID = " + UID + ", driver = " + driver + ", isU200="
                            + isU200 + ", u200Type=" + u200Type + ", last=" + last);
                    if (!isU200 && (driver != null && driver.equalsIgnoreCase("windows"))) {
                        if (textType != null && textType.contains("html")) {
                            InputStream is = null;
                            try {
                                log.info("printItem = " + printItem);
                                String code = PrinterService.createHtmlPrintCode(printItem);
                                log.info("New code = " + code);
                                is = pdfConverterService.convertHtmlToPdf(code.getBytes(StandardCharsets.UTF_8));
                                printInputStream(is, printerName, DocFlavor.INPUT_STREAM.PDF);
                            } catch (IOException e) {
                                log.error("IO Error creating pdf from html", e);
                                return;
                            } catch (DocumentException e) {
                                log.error("Document Error creating pdf from html", e);
                                return;
                            }
                        } else {
                            printerService.printWindowRtf(printItem, printerName);
                        }
                        return;
                    }
                    if (!isU200 && (StringUtils.isEmpty(driver) && textType != null && textType.contains("rtf"))) {
                        log.info("No driver set for non u200 rtf, assuming treat as windows driver");
                        printerService.printWindowRtf(printItem, printerName);
                        return;
                    }
                    String finalText = printItem;
                    if (textType != null && textType.contains("rtf")) {
                        finalText = PdfConverterService.convertRtfToText(finalText);
                    }
                    // Jobs for these printers run one UID at a time: wait for a different job to finish,
                    // giving up after a limited number of tries.
                    if (isU200) {
                        // The check and the claim are one step, so two jobs can't both find the printer free.
                        synchronized (PrinterServiceController.class) {
                            int cnt = 0;
                            while (currUID != null && !currUID.equals(UID)) {
                                log.info("Different job is printing, waiting [" + currUID + "] [" + UID + "]");
                                try {
                                    if (cnt <= 15) {
                                        cnt++;
                                        PrinterServiceController.class.wait(200);
                                    } else {
                                        log.warn("Job with unique id " + currUID + " took to long, assumed it finished and starting job " + UID);
                                        break;
                                    }
                                } catch (InterruptedException e) {
                                }
                            }
                            currUID = UID;
                            printCnt++;
                        }
                        boolean isHtml = textType != null && textType.contains("html");

                        // based on printer type, insert control codes
                        if (u200Type == 1) {
                            formatType = TagConverterService.SP500_FORMAT;
                            log.info("Switching to SP 500 " + printCnt);
                            finalText = tagConverterService.getSP500Formatting(finalText, printCnt, isHtml);
                        } else if (u200Type == 2) {
                            formatType = TagConverterService.U200_DOUBLE_FORMAT;
                            log.info("Switching to U200 Double, " + printCnt);
                            finalText = tagConverterService.getU200DoubleFormatting(finalText, printCnt, isHtml);
                        } else if (u200Type == 3) {
                            formatType = TagConverterService.SP500_DOUBLE_FORMAT;
                            log.info("Switching to SP 500 Double " + printCnt);
                            finalText = tagConverterService.getSP500DoubleFormatting(finalText, printCnt, isHtml);
                        } else if (u200Type == 0) {
                            formatType = TagConverterService.U200_FORMAT;
                            log.info("Switching to U200, " + printCnt);
                            finalText = tagConverterService.getU200Formatting(finalText, printCnt, isHtml);
                        } else if (u200Type == 4) {
                            formatType = TagConverterService.BIXOLON_FORMAT;
                            log.info("Switching to bixolon, " + printCnt);
                            finalText = tagConverterService.getBixolonFormatting(finalText, printCnt, isHtml);
                        } else if (u200Type == 5) {
                            formatType = TagConverterService.BIXOLON_DOUBLE_FORMAT;
                            log.info("Switching to bixolon double, " + printCnt);
                            finalText = tagConverterService.getBixolonDoubleFormatting(finalText, printCnt, isHtml);
                        } else if (u200Type == 6) {
                            formatType = TagConverterService.U220_FORMAT;
                            log.info("Switching to u220, " + printCnt);
                            finalText = tagConverterService.getU220Formatting(finalText, printCnt, isHtml);
                        } else if (u200Type == 7) {
                            formatType = TagConverterService.U220_DOUBLE_FORMAT;
                            log.info("Switching to u220 double, " + printCnt);
                            finalText = tagConverterService.getBixolonDoubleFormatting(finalText, printCnt, isHtml);
                        } else {
                            formatType = "";
                        }
                    }

                    log.info("FINAL STRING = " + finalText);
                    printInputStream(new ByteArrayInputStream(finalText.getBytes(StandardCharsets.UTF_8)), printerName, null);
                } catch (Exception e) {
                    log.error("error in print/text", e);
                }
                if (last && isU200) {
                    log.info("This UID [" + currUID + "] is complete, finishing");
                    reset(formatType, printerName);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    currUID = null;
                }
            }
        }).start();

        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * The job's format and printer are passed in, so the end sequence does not follow a job that
     * started since.
     */
    private void reset(String formatType, String currJobPrinter) {
        log.info("print/reset called");
        printCnt = 0;

        if (!StringUtils.isEmpty(formatType)) {
            // Send the end-of-job sequence for the current format on a separate thread.
            new Thread(new Runnable() {
                public void run() {
                    if (formatType.equalsIgnoreCase(TagConverterService.U200_FORMAT)) {
                        printInputStream(new ByteArrayInputStream(tagConverterService.endU200Printing().getBytes(StandardCharsets.UTF_8)), currJobPrinter, null);
                    } else if (formatType.equalsIgnoreCase(TagConverterService.U200_DOUBLE_FORMAT)) {
                        printInputStream(new ByteArrayInputStream(tagConverterService.endU200DoublePrinting().getBytes(StandardCharsets.UTF_8)), currJobPrinter, null);
                    } else if (formatType.equalsIgnoreCase(TagConverterService.SP500_FORMAT)) {
                        printInputStream(new ByteArrayInputStream(tagConverterService.endSP500Printing().getBytes(StandardCharsets.UTF_8)), currJobPrinter, null);
                    } else if (formatType.equalsIgnoreCase(TagConverterService.SP500_DOUBLE_FORMAT)) {
                        printInputStream(new ByteArrayInputStream(tagConverterService.endSP500DoublePrinting().getBytes(StandardCharsets.UTF_8)), currJobPrinter, null);
                    } else if (formatType.equalsIgnoreCase(TagConverterService.BIXOLON_FORMAT)) {
                        printInputStream(new ByteArrayInputStream(tagConverterService.endBixolonPrinting().getBytes(StandardCharsets.UTF_8)), currJobPrinter, null);
                    } else if (formatType.equalsIgnoreCase(TagConverterService.BIXOLON_DOUBLE_FORMAT) || formatType.equalsIgnoreCase(TagConverterService.U220_DOUBLE_FORMAT)) {
                        printInputStream(new ByteArrayInputStream(tagConverterService.endBixolonDoublePrinting().getBytes(StandardCharsets.UTF_8)), currJobPrinter, null);
                    } else if (formatType.equalsIgnoreCase(TagConverterService.U220_FORMAT)) {
                        printInputStream(new ByteArrayInputStream(tagConverterService.endU220Printing().getBytes(StandardCharsets.UTF_8)), currJobPrinter, null);
                    }
                }
            }).start();
        }
    }

    /**
     * Prints the given binary stream to the printer as UTF-8 plain text.
     * 
     * @param printItem
     *            - binary print stream
     * @param printerName
     *            - name of the printer, null should use default system printer
     * @return ResponseEntity, the status of the response.
     */
    @RequestMapping(value = "/print/bin", method = RequestMethod.POST, produces = "text/plain")
    public ResponseEntity print(@RequestBody byte[] printItem, @RequestParam(required = false) String printerName) {
        log.info("print/bin called, printerName: {}", (printerName == null) ? "Default" : printerName);
        // inputStream to PrinterService
        InputStream is = new ByteArrayInputStream(printItem);
        return printInputStream(is, printerName, DocFlavor.INPUT_STREAM.TEXT_PLAIN_UTF_8);
    }

    /**
     * Handles the instance where we pass in html to be converted into pdf format for {@link DocFlavor} and then send that {@link InputStream} off to the printer for printing.
     * 
     * @param printItem
     *            - Whole String of html references
     * @param printerName
     *            - name of the printer, null should use default system printer
     * @return ResponseEntity, the status of the response. 200 for successful operations. 417 for errors.
     */
    @RequestMapping(value = "/print/html", method = RequestMethod.POST, produces = "text/plain")
    public ResponseEntity printHtml(@RequestBody String printItem, @RequestParam(required = false) String printerName) {
        log.info("print/html called, printerName: {}", (printerName == null) ? "Default" : printerName);
        log.info("Preparing to convert html to pdf {}", printItem);
        InputStream is = null;
        try {
            is = pdfConverterService.convertHtmlToPdf(printItem.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error("IO Error creating pdf from html", e);
            return buildCustomError(HttpStatus.EXPECTATION_FAILED, e);
        } catch (DocumentException e) {
            log.error("Document Error creating pdf from html", e);
            return buildCustomError(HttpStatus.EXPECTATION_FAILED, e);
        }
        return printInputStream(is, printerName, DocFlavor.INPUT_STREAM.PDF);
    }

    /**
     * Handles the call to generate heatseals and prints those out to a specific tsc Printer.
     * 
     * @param printerName
     *            - name of the tsc printer that will be printing the labels
     * @param custName
     *            - Name of the customer to append on labels
     * @param heatseals
     *            - heat seals to print
     * @return ResponseEntity, always 200; printing happens on a separate thread.
     */
    @RequestMapping(value = "/print/heatSeals", method = RequestMethod.POST, produces = "text/plain")
    public ResponseEntity printHeatSeals(@RequestParam String printerName, @RequestParam String custName, @RequestParam String heatseals) {
        try {
            log.info("Attempting to print heat seals with printer " + printerName);
            new Thread(new Runnable() {
                public void run() {
                    tscService.createHeatSeals(printerName, custName, heatseals);
                }
            }).start();
        } catch (Exception e) {
            log.error("Error in print heatSeals", e);
        }
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * Handles the call to return a list of supported system printers and specifies the default printer.
     * 
     * @return a list string of system printer names separated by commas, the first in the list is the default.
     * @throws IOException
     * @throws DocumentException
     */
    @RequestMapping(value = "/print/listPrinters", method = RequestMethod.GET, produces = "text/plain")
    public String listPrinters() throws IOException, DocumentException {
        log.info("print/listPrinters called.");
        List<String> printerNames = new ArrayList<String>();
        List<PrinterInfo> printers = new ArrayList<PrinterInfo>();
        PrintService[] printServices = printerService.getPrinterList();
        // returning comma separated list of printers
        for (int i = 0; i < printServices.length; i++) {
            PrintService ps = printServices[i];
            PrinterInfo printerInfo = new PrinterInfo();
            // Making the first printer in the list the default printer
            if (i == 0) {
                printerInfo.setIsDefault(true);
            }
            printerInfo.setPrinterName(ps.getName());
            printers.add(printerInfo);
            printerNames.add(ps.getName());
        }
        return String.join(",", printerNames);
    }

    /**
     * Handles making the call to the printer service to print the given {@link InputStream}.
     * 
     * @param is
     *            - print stream
     * @param printerName
     *            - name of the printer
     * @param flavor
     *            - document flavor of the stream
     * @return ResponseEntity, 200 on success, 417 on print errors.
     */
    private ResponseEntity printInputStream(InputStream is, String printerName, DocFlavor flavor) {
        try {
            printerService.print(is, printerName, flavor);
        } catch (PrintException e) {
            log.error("Print Error while printing stream: " + e, e);
            return buildCustomError(HttpStatus.EXPECTATION_FAILED, e);
        } catch (IOException e) {
            log.error("IO Error while printing stream: " + e, e);
            return buildCustomError(HttpStatus.EXPECTATION_FAILED, e);
        } catch (PrinterException e) {
            log.error("Error with Printer System while printing stream: " + e, e);
            return buildCustomError(HttpStatus.EXPECTATION_FAILED, e);
        }
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * Builds a response entity for the raised issue containing the defined exception. Also attaches the provided code.
     * 
     * @param status
     *            - http status
     * @param ex
     *            the originating exception.
     * @return An http response with a custom error object containing details about the issue.
     */
    private ResponseEntity buildCustomError(HttpStatus status, Exception ex) {
        // Using the custom error class to create our response
        CustomError customError = new CustomError(status);
        customError.setMessage(ex.getMessage());
        return buildResponseEntity(customError);
    }

    /**
     * Builds a response entity from the CustomError model's string form and status.
     * 
     * @param customError
     *            - error model to put into the response.
     * @return the formatted response entity
     */
    private ResponseEntity buildResponseEntity(CustomError customError) {
        return new ResponseEntity<>(customError.toString(), customError.getStatus());
    }

    private void createIPPrinterMap() {
        HashMap<String, String> map = new HashMap<>();
        try {
            log.info(ipSpecificPrinters);
            if (!StringUtils.isEmpty(ipSpecificPrinters)) {
                String[] ips = ipSpecificPrinters.split(";");
                for (String curr : ips) {
                    log.info("Working on " + curr);
                    String[] fields = curr.split(":");
                    map.put(fields[0], fields[1]);
                }
            }
            // Published only when complete, so no request sees a half-built map.
            IPPrinterMap = map;
            log.info("Created ip/printer map " + IPPrinterMap);
        } catch (Exception e) {
            log.error("Error creating ip/printer map", e);
            IPPrinterMap = null;
        }
    }
}
