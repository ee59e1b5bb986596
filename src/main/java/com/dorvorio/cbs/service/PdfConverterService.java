package com.dorvorio.cbs.service;

import com.lowagie.text.DocumentException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;

import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.resource.XMLResource;

/**
 * Converts RTF & HTML to PDF
 */
@Service
public class PdfConverterService {
    
    private static final Logger log = LogManager.getLogger(PdfConverterService.class);

    /**
     * Converts HTML to PDF.
     * Uses Flying Saucer (iText) for conversions
     */
    public ByteArrayInputStream convertHtmlToPdf(byte[] documentBytes) throws IOException, DocumentException {
        
        // The input is parsed as XML, so it must be well-formed XHTML; plain HTML with unclosed
        // tags fails here with an exception.
        Document document = XMLResource.load(new ByteArrayInputStream(documentBytes)).getDocument();

        ITextRenderer renderer = new ITextRenderer();
        // The factory is installed before setDocument and layout so that replaced elements are
        // resolved through it during layout.
        renderer.getSharedContext().setReplacedElementFactory(new BarcodeReplacedElementFactory(renderer.getOutputDevice()));
        // A null base URL leaves relative resource references with nothing to resolve against.
        renderer.setDocument(document, null);
        // Layout has to finish before createPDF can write any pages.
        renderer.layout();

        ByteArrayOutputStream fos = new ByteArrayOutputStream();
        renderer.createPDF(fos);
        
        // The whole PDF is held in memory and handed back as a readable stream.
        return new ByteArrayInputStream(fos.toByteArray());
    }

    /**
     * Writes HTML to PDF file.
     * Uses Flying Saucer (iText) for conversions
     */
    public void convertHtmlToPdfFile(byte[] documentBytes, String outFile) throws IOException, DocumentException {
        
        Document document = XMLResource.load(new ByteArrayInputStream(documentBytes)).getDocument();

        ITextRenderer renderer = new ITextRenderer();
        renderer.getSharedContext().setReplacedElementFactory(new BarcodeReplacedElementFactory(renderer.getOutputDevice()));
        renderer.setDocument(document, null);
        renderer.layout();

        try (FileOutputStream fos = new FileOutputStream(outFile)) {
            renderer.createPDF(fos);
        }
    }

    /**
     * Converts RTF text to plain text
     */
    public static String convertRtfToText(String rtfText) {
        log.info("Converting rtf to text");
        try {
            RTFEditorKit rtfParser = new RTFEditorKit();
            StyledDocument doc = (StyledDocument) rtfParser.createDefaultDocument();
            // getBytes uses the platform default charset.
            rtfParser.read(new ByteArrayInputStream(rtfText.getBytes()), doc, 0);

            return doc.getText(0, doc.getLength());
        } catch (Exception e) {
            log.error("Error converting rtf to text", e);
            // Any parse failure returns null instead of throwing, so callers must check for null.
            return null;
        }
    }

    /**
     * Converts RTF text to Html
     */
    public static String convertRtfToHtml(String rtfText) {
        try {
            RTFEditorKit rtfParser = new RTFEditorKit();
            StyledDocument doc = (StyledDocument) rtfParser.createDefaultDocument();
            rtfParser.read(new ByteArrayInputStream(rtfText.getBytes()), doc, 0);

            HTMLEditorKit htmlKit = new HTMLEditorKit();
            StringWriter output = new StringWriter();
            htmlKit.write(output, doc, 0, doc.getLength());
            
            // The output must contain both <head> and </head>; if either is missing, substring
            // throws and the method returns null.
            String result = output.toString();

            // Eliminate header (skips the closing tag plus the following line break and indent)
            result = result.substring(0, result.indexOf("<head>")) + result.substring(result.indexOf("</head>") + 9);

            // Paragraph tags are removed and each paragraph end becomes a line break.
            result = result.replaceAll("<p class=default>", "").replaceAll("</p>", "<br />");

            // Multiple pattern matches needed to handle new-line/tab sets (since the start of one set is the end of the other and the RegX
            // is greedy on the first set)
            result = result.replaceAll("<([^>]*)>(\r\n|\n|\r)[ \t]*(\r\n|\n\r)[ \t]*</([^>]*)>", "");
            result = result.replaceAll("(\r\n|\n|\r)[ \t]*(\r\n|\n\r)", "\n");
            result = result.replaceAll("(\r\n|\n|\r)[ \t]*(\r\n|\n\r)", "\n");

            // Manage Barcode names that have spaces in the font name
            result = result.replaceAll("3 of 9 Barcode", "'3 of 9 Barcode'");

            return result;
        } catch (Exception e) {
            log.error("Error converting rtf to html", e);
            // Returns null on any failure; createHtmlPrintCode then leaves the section out.
            return null;
        }
    }    

}
