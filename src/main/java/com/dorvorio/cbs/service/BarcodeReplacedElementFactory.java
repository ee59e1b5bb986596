/*
 * Lets Flying Saucer's iText PDF renderer draw barcodes in place of images. During layout it is
 * asked for each replaced element and checks the element's type attribute. It builds the barcode
 * from the src text, renders it to an AWT image, wraps that for iText and scales it to the CSS
 * box, and leaves every other element to the superclass. It holds no state of its own; the output
 * device goes straight to the superclass.
 */
package com.dorvorio.cbs.service;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.Barcode39;

import java.awt.Color;
import java.io.IOException;

import org.w3c.dom.Element;
import org.xhtmlrenderer.extend.FSImage;
import org.xhtmlrenderer.extend.ReplacedElement;
import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.layout.LayoutContext;
import org.xhtmlrenderer.pdf.ITextFSImage;
import org.xhtmlrenderer.pdf.ITextImageElement;
import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextReplacedElementFactory;
import org.xhtmlrenderer.render.BlockBox;
import org.xhtmlrenderer.util.XRRuntimeException;

/**
 * Draws the img elements that createHtmlPrintCode writes with type='code39' or type='code128' as
 * barcodes of their src value, sized by the element's CSS width and height. Every other element is
 * left to Flying Saucer's own factory.
 */
public class BarcodeReplacedElementFactory extends ITextReplacedElementFactory {

    public BarcodeReplacedElementFactory(ITextOutputDevice outputDevice) {
        super(outputDevice);
    }

    @Override
    public ReplacedElement createReplacedElement(LayoutContext c, BlockBox box, UserAgentCallback uac, int cssWidth, int cssHeight) {
        // Anonymous boxes have no element; mapping them to an empty type sends them to the
        // superclass. A missing attribute also reads as an empty string, so ordinary img tags fall
        // through the same way.
        Element element = box.getElement();
        String type = (element == null) ? "" : element.getAttribute("type");
        Barcode barcode;
        // The check ignores case, so type='CODE128' is drawn as well.
        if (type.equalsIgnoreCase("code39")) {
            barcode = new Barcode39();
        } else if (type.equalsIgnoreCase("code128")) {
            barcode = new Barcode128();
        } else {
            return super.createReplacedElement(c, box, uac, cssWidth, cssHeight);
        }
        // Here src is the barcode's data, not an image location.
        barcode.setCode(element.getAttribute("src"));
        try {
            // The barcode is black bars on white at its natural module width.
            // PdfConverterServiceTest measures that width as 64 pixels for code39 of 123.
            FSImage image = new ITextFSImage(Image.getInstance(barcode.createAwtImage(Color.BLACK, Color.WHITE), null));
            // A value of -1 means CSS gave no size on that axis. With neither size set, the image
            // keeps its natural pixel size.
            if (cssWidth != -1 || cssHeight != -1) {
                image.scale(cssWidth, cssHeight);
            }
            return new ITextImageElement(image);
        } catch (BadElementException | IOException e) {
            // The override cannot throw checked exceptions, so failures are rethrown unchecked,
            // carrying the text that failed.
            throw new XRRuntimeException("Unable to draw barcode " + barcode.getCode(), e);
        }
    }
}
