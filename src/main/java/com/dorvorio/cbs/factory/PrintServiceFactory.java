/*
 * Resolves a javax.print PrintService by name. A null name or "default" (any case) asks for the
 * system default printer; any other name is matched as a PrinterName attribute. A failed lookup is
 * logged and gives null instead of throwing.
 */
package com.dorvorio.cbs.factory;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.standard.PrinterName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Get a specific printer on this computer
 */
public class PrintServiceFactory {

	private static final Logger log = LogManager.getLogger(PrintServiceFactory.class);
	public static final String DEFAULT = "default";

	public PrintService getPrintService(final String name) {

		if ((name == null) || DEFAULT.equalsIgnoreCase(name)) {
			log.info("Looking up default printer.");
			final PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
			if (ps != null) {
				log.info("Found: " + ps);
				return ps;
			}
			log.error("Did not find a default printer");
			// For the literal name "default" with no default printer, the code falls through and
			// searches for a printer actually called "default". A null name stops here because a
			// PrinterName needs a non-null value.
			if (name == null) {
				return null;
			}
		}

		final AttributeSet aset = new HashAttributeSet();
		aset.add(new PrinterName(name, null));

		final PrintService[] services = PrintServiceLookup.lookupPrintServices(null, aset);

		if ((services != null) && (services.length > 0)) {
			// If several services match, the first one in lookup order is used.
			return services[0];
		}

		log.error("Did not find a printer with name: " + name);

		return null;
	}

}
