/*
 * Checks how PrintServiceFactory resolves printer names against the javax.print services on the
 * test machine. The test needs a default printer and a queue named Labels.
 */
package com.dorvorio.cbs.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.junit.jupiter.api.Test;

class PrintServiceFactoryTest {

    private final PrintServiceFactory factory = new PrintServiceFactory();

    @Test
    void nullOrDefaultInAnyCaseIsTheDefaultPrinterAndOtherNamesAreLookedUp() {
        String defaultName = PrintServiceLookup.lookupDefaultPrintService().getName();
        assertEquals(defaultName, factory.getPrintService(null).getName());
        assertEquals(defaultName, factory.getPrintService("DeFaUlT").getName());
        assertEquals("Labels", factory.getPrintService("Labels").getName());
        PrintService unknown = factory.getPrintService("NoSuchPrinter");
        // An unknown name may resolve to null or to another service. The test only requires that
        // it not fall back to the default printer.
        assertNotEquals(defaultName, unknown == null ? null : unknown.getName());
    }
}
