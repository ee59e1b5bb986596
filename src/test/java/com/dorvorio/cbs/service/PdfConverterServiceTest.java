package com.dorvorio.cbs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.cos.COSName;
import org.junit.jupiter.api.Test;

class PdfConverterServiceTest {

    @Test
    void barcodeImagesAreDrawnAsBarcodesOfTheirValueAndOtherImagesStay() throws Exception {
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg==";
        String html = "<html><body><img src='ABC' type='code128' style='height: 1cm; width: 5cm' /><img src='123' type='code39' />"
                + "<img src='data:image/png;base64," + png + "' /></body></html>";
        Set<Integer> widths = new TreeSet<>();
        try (PDDocument pdf = PDDocument.load(new PdfConverterService().convertHtmlToPdf(html.getBytes(StandardCharsets.UTF_8)))) {
            PDResources resources = pdf.getPage(0).getResources();
            for (COSName name : resources.getXObjectNames()) {
                widths.add(((PDImageXObject) resources.getXObject(name)).getWidth());
            }
        }
        // Code 128 of ABC: start, three symbols and the check symbol of 11 modules, a 13-module stop.
        // Code 39 of *123*: five characters of 12 modules with a gap between each. The PNG is 1 pixel.
        assertEquals(Set.of(68, 64, 1), widths);
    }
}
