/*
 * Prints heat seal labels on a TSC label printer through the native TSCLIB library, reached
 * through a JNA interface. createHeatSeals opens the named port and applies one setup, then for
 * each comma-separated code clears the buffer and draws the name, a barcode, the code as text and
 * today's date before printing one label. The port is closed once after every label has been sent,
 * so opening and setup must come before any drawing call.
 */
package com.dorvorio.cbs.service;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Useful for printing labels from the tsc - using the tsc binary library TSCLIB.DLL
 */
@Service
public class TSCService {
    
    /**
     * Month/day/year format for the label date; DateTimeFormatter is immutable, so one static
     * instance serves all calls.
     */
    private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    private static final Logger log = LogManager.getLogger(TSCService.class);
    
    /**
     * Prints one heat seal label per comma separated entry
     * @param printerName
     * @param name
     * @param heatseals
     */
    public void createHeatSeals(String printerName, String name, String heatseals) {

        log.info("Creating heat seals for " + printerName + " for " + name + "."); 
        log.info(heatseals);
        
        // String.split keeps leading and inner empty entries but drops trailing ones, so "A,,B"
        // prints three labels (the middle with an empty code) and an empty string prints one empty
        // label.
        String[] heatsealArray = heatseals.split(",");
        
        // Long names keep only their last 18 characters, so a 20-character name loses its first
        // two.
        if (name.length() > 18) {
            name = name.substring(name.length() - 18);
        }
        
        TscLibDll.INSTANCE.openport(printerName); //Open specified printer driver
        TscLibDll.INSTANCE.setup("32", "12.7", "6", "10", "0", "3", "0"); //Setup printer parameters
        
        for (String heatSeal : heatsealArray) {
            TscLibDll.INSTANCE.clearbuffer();//Clear image buffer
            TscLibDll.INSTANCE.sendcommand("DIRECTION 0"); //Set the printing direction
            // The x position moves left by 6 per character: a 10-character name starts at 62, an
            // 18-character one at 14, and the cap keeps it from going below 14.
            TscLibDll.INSTANCE.printerfont(String.valueOf(122 - name.length() * 6), "2", "2", "0", "1", "1", name); //Draw printer font
            TscLibDll.INSTANCE.barcode("25", "24", "25", "43", "0", "0", "3", "6", heatSeal);//Draw barcode
            TscLibDll.INSTANCE.printerfont("5", "73", "1", "0", "1", "1", heatSeal);  
            TscLibDll.INSTANCE.printerfont("155", "73", "1", "0", "1", "1", dateFormat.format(LocalDate.now()));
            TscLibDll.INSTANCE.printlabel("1", "1"); //Print labels
        }
        TscLibDll.INSTANCE.closeport(); //Close specified printer driver

        log.info("Print request sent");
    }

    private interface TscLibDll extends Library {

        /**
         * JNA loads TSCLIB when this interface is first initialized and binds each method to the
         * library function of the same name.
         */
        public static final TscLibDll INSTANCE = Native.load("TSCLIB", TscLibDll.class);

        public int about();

        public int openport(String printername);

        public int closeport();

        public int sendcommand(String printercommand);

        public int sendBinaryData(byte sendbinarydata[], int nDatalen);

        public int setup(String linewidth, String lineheight, String speed, String density, String sensor, String vertical, String offset);

        public int downloadpcx(String filename, String imagename);

        // results=barcode("0","0","39","80","1","180","3","6","5678");
        public int barcode(String x, String y, String type, String height, String readable, String rotation, String narrow, String wide, String code);

        // results=printerfont("100","100","4","1","1","1","Tsc");
        public int printerfont(String x, String y, String fonttype, String rotation, String xmul, String ymul, String text);

        public int clearbuffer();

        public int printlabel(String set, String copy);

        // Usage: windowsfont(512, 150, 40, 0, 2, 2, "Arial","666666");
        public int windowsfont(int x, int y, int fontheight, int rotation, int fontstyle, int fontunderline, String szFaceName, String content);

        public int windowsfontUnicode(int x, int y, int fontheight, int rotation, int fontstyle, int fontunderline, String szFaceName, byte[] content);

        public int windowsfontUnicodeLengh(int x, int y, int FontHeight, int Rotation, int FontStyle, int FontUnderline, String szFaceName, byte[] content, int nLen);

        public byte usbportqueryprinter();
    }

}
