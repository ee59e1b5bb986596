package com.dorvorio.cbs;

import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dorvorio.cbs.listener.PrintJobStatus;
import com.dorvorio.cbs.service.PrinterService;
import com.dorvorio.cbs.service.TagConverterService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Each job of the server, run through its controllers and services, read back from the files that
 * the stand-in printers (stubs/setup.sh) append each job to.
 */
@SpringBootTest(properties = "ip.specific.printers=127.0.0.2:Labels")
@AutoConfigureMockMvc
class PrinterJobsTest {

    private static final String TEXT = "/rest/cbs2_printer/print/text";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private PrinterService printerService;
    @Autowired
    private TagConverterService tags;
    @Value("${rtf.file.dir}")
    private String rtfFileDir;

    static long size(String printer) throws Exception {
        Path file = Path.of("/var/spool/cbs-printers", printer);
        return Files.exists(file) ? Files.size(file) : 0;
    }

    /** Waits (at most 30 s) until at least atLeast bytes past from reached the printer and stopped growing. */
    static String printed(String printer, long from, int atLeast) throws Exception {
        long last = -1;
        for (int i = 0; i < 60; i++) {
            long now = size(printer);
            if (now - from >= atLeast && now == last) {
                break;
            }
            last = now;
            Thread.sleep(500);
        }
        byte[] all = Files.readAllBytes(Path.of("/var/spool/cbs-printers", printer));
        return new String(Arrays.copyOfRange(all, (int) from, all.length), StandardCharsets.ISO_8859_1);
    }

    private String send(MockHttpServletRequestBuilder request, String printer, int atLeast) throws Exception {
        long from = size(printer);
        mvc.perform(request).andExpect(status().isOk());
        return printed(printer, from, atLeast);
    }

    @Test
    void statusAnswersVersionAndHostAndOtherPathsAreRefused() throws Exception {
        mvc.perform(get("/rest/cbs2_printer/print/status"))
                .andExpect(content().string("1.5.0||" + InetAddress.getLocalHost().getHostName()));
        mvc.perform(post("/rest/cbs2_printer/print/nothing")).andExpect(status().isBadRequest())
                .andExpect(content().string("No such path for Local Service"));
    }

    @Test
    void listPrintersNamesTheQueues() throws Exception {
        String names = mvc.perform(get("/rest/cbs2_printer/print/listPrinters")).andReturn().getResponse().getContentAsString();
        assertTrue(Arrays.asList(names.split(",")).containsAll(Arrays.asList("Receipt", "Labels")), names);
    }

    @Test
    void binBytesReachThePrinterAndAnUnknownPrinterFails() throws Exception {
        assertEquals("\u001b@raw bytes\n", send(post("/rest/cbs2_printer/print/bin?printerName=Receipt").content("\u001b@raw bytes\n"), "Receipt", 1));
        mvc.perform(post("/rest/cbs2_printer/print/bin?printerName=NoSuchPrinter").content("x"))
                .andExpect(status().isExpectationFailed())
                .andExpect(content().string(startsWith("CustomError [status=417 EXPECTATION_FAILED, message=")));
    }

    @Test
    void htmlIsPrintedAsAPage() throws Exception {
        String html = "<html><body><p>Order 42</p><img src='ABC-123' type='code128' style='height: 1cm; width: 5cm' /></body></html>";
        String job = send(post("/rest/cbs2_printer/print/html?printerName=Receipt").content(html), "Receipt", 1);
        assertTrue(job.startsWith("%!PS"), job);
        assertTrue(job.contains("%%Page: 1"), job);
    }

    @Test
    void windowsHtmlTextWithABarcodeFontIsPrintedAsAPage() throws Exception {
        String item = "<p>Sale 42</p><span style=\"font-family: 3 of 9 Barcode\">*12345*</span>";
        String job = send(post(TEXT + "?driver=windows&textType=html&requestPrinterName=Receipt").content(item), "Receipt", 1);
        assertTrue(job.startsWith("%!PS"), job);
    }

    @ParameterizedTest
    @CsvSource({ "0,getU200Formatting,endU200Printing", "1,getSP500Formatting,endSP500Printing",
            "2,getU200DoubleFormatting,endU200DoublePrinting", "3,getSP500DoubleFormatting,endSP500DoublePrinting",
            "4,getBixolonFormatting,endBixolonPrinting", "5,getBixolonDoubleFormatting,endBixolonDoublePrinting",
            "6,getU220Formatting,endU220Printing", "7,getBixolonDoubleFormatting,endBixolonDoublePrinting" })
    void labelTextGetsTheModelsCodesThenItsEndCodes(int type, String format, String end) throws Exception {
        String item = "Line one\n|||AB12\nLine three";
        String expected = TagConverterService.class.getMethod(format, String.class, int.class, boolean.class).invoke(tags, item, 1, false)
                + (String) TagConverterService.class.getMethod(end).invoke(tags);
        String url = TEXT + "?isU200=true&textType=text&u200Type=" + type + "&UID=" + (100 + type) + "&last=true&requestPrinterName=Receipt";
        assertEquals(expected, send(post(url).content(item), "Receipt", expected.length()));
    }

    @Test
    void aLabelJobsEndCodesGoToItsOwnPrinterWhenTheNextJobStartsMeanwhile() throws Exception {
        String a = "A one\nA two\nA three";
        String b = "B one\nB two\nB three";
        String expectedA = tags.getU200Formatting(a, 1, false) + tags.endU200Printing();
        String expectedB = tags.getSP500Formatting(b, 1, false) + tags.endSP500Printing();
        long receipt = size("Receipt");
        long labels = size("Labels");
        mvc.perform(post(TEXT + "?isU200=true&u200Type=0&UID=301&last=true&textType=text&requestPrinterName=Receipt").content(a)).andExpect(status().isOk());
        mvc.perform(post(TEXT + "?isU200=true&u200Type=1&UID=302&last=true&textType=text&requestPrinterName=Labels").content(b)).andExpect(status().isOk());
        assertEquals(expectedA, printed("Receipt", receipt, expectedA.length()));
        assertEquals(expectedB, printed("Labels", labels, expectedB.length()));
    }

    @Test
    void textWithoutATextTypeIsPrintedAsPlainOrLabelText() throws Exception {
        assertEquals("plain line\n", send(post(TEXT + "?requestPrinterName=Receipt").content("plain line\n"), "Receipt", 1));
        String item = "Line one\nLine two\nLine three";
        String expected = tags.getU200Formatting(item, 1, false) + tags.endU200Printing();
        assertEquals(expected, send(post(TEXT + "?isU200=true&u200Type=0&UID=200&last=true&requestPrinterName=Receipt").content(item), "Receipt", expected.length()));
    }

    @Test
    void genericRtfTextIsPrintedAsPlainText() throws Exception {
        String rtf = "{\\rtf1\\ansi\\deff0 Total due 12.50\\par Thank you\\par}";
        assertEquals("Total due 12.50\nThank you\n", send(post(TEXT + "?textType=rtf&driver=generic&requestPrinterName=Receipt").content(rtf), "Receipt", 1));
    }

    @Test
    void windowsRtfGoesThroughTheScriptAndItsFileIsDeletedAfterwards() throws Exception {
        String rtf = "{\\rtf1\\ansi Invoice 77\\par}";
        // The file name that PrinterService builds: rtf.file.dir, a backslash, invoice_...
        String prefix = new File(rtfFileDir + "\\invoice_").getPath();
        File folder = new File(prefix).getAbsoluteFile().getParentFile();
        FilenameFilter written = (dir, name) -> new File(dir, name).getPath().startsWith(prefix);
        assertEquals(rtf, send(post(TEXT + "?driver=windows&textType=rtf&requestPrinterName=Receipt").content(rtf), "Receipt", rtf.length()));
        assertEquals(1, folder.listFiles(written).length);
        // With no textType the windows driver takes the body as RTF too.
        assertEquals(rtf, send(post(TEXT + "?driver=windows&requestPrinterName=Receipt").content(rtf), "Receipt", rtf.length()));
        for (int i = 0; i < 40 && folder.listFiles(written).length > 0; i++) {
            Thread.sleep(500);
        }
        assertEquals(0, folder.listFiles(written).length);
    }

    @Test
    void textFromAMappedAddressGoesToThatAddresssPrinter() throws Exception {
        MockHttpServletRequestBuilder request = post(TEXT + "?textType=text&driver=generic&requestPrinterName=Receipt").content("mapped\n")
                .with(r -> {
                    r.setRemoteAddr("127.0.0.2");
                    return r;
                });
        assertEquals("mapped\n", send(request, "Labels", 1));
    }

    @Test
    void heatSealsPrintOneTscLabelPerEntry() throws Exception {
        String date = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
        String label = "CLS\r\nDIRECTION 0\r\nTEXT 14,2,\"2\",0,1,1,\"r With A Long Name\"\r\nBARCODE 25,24,\"25\",43,0,0,3,6,\"%1$s\"\r\n"
                + "TEXT 5,73,\"1\",0,1,1,\"%1$s\"\r\nTEXT 155,73,\"1\",0,1,1,\"" + date + "\"\r\nPRINT 1,1\r\n";
        String expected = "SIZE 32 mm, 12.7 mm\r\nSPEED 6\r\nDENSITY 10\r\nGAP 3 mm, 0 mm\r\n" + String.format(label, "A1") + String.format(label, "B2");
        String url = "/rest/cbs2_printer/print/heatSeals?printerName=Labels&custName=Customer With A Long Name&heatseals=A1,B2";
        assertEquals(expected, send(post(url), "Labels", expected.length()));
    }

    @Test
    void openCashDrawerSendsThePulse() throws Exception {
        assertEquals("\u0010\u0014\u0001\0\u0001", send(post("/rest/cbs2_printer/print/openCashDrawer?printerName=Receipt"), "Receipt", 5));
    }

    @Test
    void printServicePrintsTheTestPageAndReportsEvents() throws Exception {
        long from = size("Receipt");
        printerService.printTest();
        assertEquals("hello world!\f", printed("Receipt", from, 1));

        PrintJobStatus listener = new PrintJobStatus();
        from = size("Labels");
        printerService.print(new ByteArrayInputStream("with listener\n".getBytes(StandardCharsets.UTF_8)), "Labels", listener);
        assertEquals("with listener\n", printed("Labels", from, 1));
        assertTrue(listener.isTransferComplete());
        assertFalse(listener.isJobFailed() || listener.isJobCanceled());
    }
}
