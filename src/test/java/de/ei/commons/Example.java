/*
 * Exports two partner records under the same header and domain through a JSON and an XML export
 * stream made by one factory, then reads each byte buffer back and prints the product name,
 * version and partner list. Both formats get the same calls in the same order: header, open
 * domain, objects, close domain, close.
 */
package de.ei.commons;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ei.commons.json.expimp.ExportStream;
import de.ei.commons.json.expimp.ImpExpFactory;
import de.ei.commons.json.expimp.ImportStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * The README's example: exports two partners to JSON and to XML, then reads both back.
 */
public class Example {

    public record Partner(String name, int id) {
    }

    /**
     * Declared to throw Exception, so any export or import failure ends the demo with a stack
     * trace.
     */
    public static void main(String[] args) throws Exception {
        final ImpExpFactory factory = new ImpExpFactory(new ObjectMapper());
        final ByteArrayOutputStream json = new ByteArrayOutputStream();
        final ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // Looping over both streams gives each format identical calls, so the two printed lines
        // show the same data in either format.
        for(ExportStream export : new ExportStream[] {factory.getJsonExportStream(json), factory.getXmlExportStream(xml)}) {
            // The XML import reads the product "JAMES" and its domains, "partner" among them.
            export.writeHeader("JAMES", "1.0", "demo", "1", null);
            export.openDomain("partner");
            export.addObject(new Partner("Acme", 1));
            export.addObject(new Partner("Binx", 2));
            export.closeDomain();
            // Each stream is closed here, before its buffer is read back below.
            export.close();
        }
        // The import reads from a new input stream over the finished buffer, and
        // try-with-resources closes it after printing.
        try(ImportStream in = factory.getJsonImportStream(new ByteArrayInputStream(json.toByteArray()))) {
            System.out.println("JSON: " + in.getProductName() + " " + in.getProductVersion() + ", " + in.getObjects("partner", Partner.class));
        }
        try(ImportStream in = factory.getXmlImportStream(new ByteArrayInputStream(xml.toByteArray()))) {
            System.out.println("XML:  " + in.getProductName() + " " + in.getProductVersion() + ", " + in.getObjects("partner", Partner.class));
        }
    }
}
