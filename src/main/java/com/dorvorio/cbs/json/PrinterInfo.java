/*
 * JSON model for one printer: its name, whether it is the default, and lists of standard and
 * custom media names. Null fields are left out of the output. isDefault starts false, so it
 * appears unless it is set to null.
 */
package com.dorvorio.cbs.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PrinterInfo {

	public String printerName;
	public Boolean isDefault = false;
	public List<String> mediaNames;
	public List<String> customMediaNames;

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(final String printerName) {
		this.printerName = printerName;
	}

	public Boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(final Boolean aDefault) {
		isDefault = aDefault;
	}

	public List<String> getMediaNames() {
		return mediaNames;
	}

	public void setMediaNames(final List<String> mediaNames) {
		this.mediaNames = mediaNames;

	}

	public List<String> getCustomMediaNames() {
		return customMediaNames;
	}

	/**
	 * As a getter, this is also serialized by Jackson as a printerKey property.
	 */
	public String getPrinterKey() {
		if (printerName != null) {
			// Spaces become underscores, e.g. "Office Laser 2" gives "Office_Laser_2".
			return printerName.replace(" ", "_");
		}

		// printerName is null here, so the key is null and is omitted from the JSON.
		return printerName;
	}

	public void setCustomMediaNames(final List<String> customMediaNames) {
		this.customMediaNames = customMediaNames;
	}
}
