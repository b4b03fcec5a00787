/*
 * Round-trip tests for the factory's JSON and XML export and import streams. One helper writes a
 * fixed header, a "partner" domain with two records and an empty "nbr" domain. The JSON test
 * inspects the tree through JSON pointers, the XML test parses the file with XMLInputDocument and
 * queries it with XPath, and the import tests check that header values and objects come back
 * equal. Further tests expect exceptions for misuse, for an object that cannot be written and for
 * input that is no export.
 */
package de.ei.commons.json.expimp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.ei.commons.xml.expimp.XMLInputDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class ImpExpFactoryTest {

    @JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, property = "@class")
    record Partner(String name, int id, double rating, Address address, List<String> tags, String note) {
    }

    record Address(String city) {
    }

    /**
     * The first partner has two tags and a null note; the second has an empty tag list, a note and
     * a non-ASCII city, so null, empty and encoded values all pass through each format.
     */
    private static final List<Partner> PARTNERS = List.of(
            new Partner("Acme", 1, 4.5, new Address("Bonn"), List.of("a", "b"), null),
            new Partner("Binx", 2, 0.1, new Address("Köln"), List.of(), "new"));

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final ImpExpFactory factory = new ImpExpFactory(objectMapper);

    /**
     * Calls follow the order header, then open, objects and close for each domain, then close of
     * the stream. The user is null, and the tests expect the system property user.name in its
     * place; "nbr" stays empty to check that an empty domain still appears.
     */
    private void export(ExportStream stream) throws Exception {
        stream.writeHeader("JAMES", "2.1", "prod", "7", null);
        stream.openDomain("partner");
        for(Partner partner : PARTNERS) {
            stream.addObject(partner);
        }
        stream.closeDomain();
        stream.openDomain("nbr");
        stream.closeDomain();
        stream.close();
    }

    @Test
    void jsonExportWritesHeaderAndOneArrayPerDomain() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        export(factory.getJsonExportStream(out));

        // Decoding as UTF-8 keeps the non-ASCII city at index 1 comparable with the expected text.
        final JsonNode root = objectMapper.readTree(out.toString(StandardCharsets.UTF_8));
        assertEquals("JAMES", root.at("/product/name").asText());
        assertEquals("2.1", root.at("/product/version").asText());
        assertEquals("prod", root.at("/source/instance").asText());
        assertEquals("7", root.at("/source/revision").asText());
        assertEquals(System.getProperty("user.name"), root.at("/source/user").asText());
        // The timestamp is expected as local date and time to the second, with no zone and no
        // fraction.
        assertTrue(root.at("/source/timestamp").asText().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(2, root.at("/content/partner").size());
        assertEquals("Köln", root.at("/content/partner/1/address/city").asText());
        // An empty domain must be written as an empty array, not left out.
        assertTrue(root.at("/content/nbr").isArray());
        assertEquals(0, root.at("/content/nbr").size());
    }

    @Test
    void jsonImportReadsHeaderAndObjectsBack() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        export(factory.getJsonExportStream(out));

        try(ImportStream in = factory.getJsonImportStream(new ByteArrayInputStream(out.toByteArray()))) {
            assertReadBack(in);
            final String[] domains = in.getDomainList();
            // Sorted so that the assertion does not depend on the order in which domains are
            // returned.
            Arrays.sort(domains);
            assertArrayEquals(new String[] {"nbr", "partner"}, domains);
            // A domain the export never opened yields an empty list rather than an exception.
            assertEquals(List.of(), in.getObjects("unknown", Partner.class));
        }
    }

    /**
     * Shared by both import tests, so JSON and XML must return the same header values; records
     * compare by their components, so every field, including the null note and the empty tag list,
     * must survive the round trip.
     */
    private static void assertReadBack(ImportStream in) throws ImportException {
        assertEquals("JAMES", in.getProductName());
        assertEquals("2.1", in.getProductVersion());
        assertEquals("prod", in.getInstance());
        assertEquals("7", in.getExportRevision());
        assertEquals(System.getProperty("user.name"), in.getUser());
        // Only checked for presence, because the value depends on when the export ran.
        assertNotNull(in.getTimestamp());
        assertEquals(PARTNERS, in.getObjects("partner", Partner.class));
        assertEquals(List.of(), in.getObjects("nbr", Partner.class));
    }

    @Test
    void xmlExportWritesRecordsThatPassTheSchema(@TempDir Path dir) throws Exception {
        final Path file = dir.resolve("export.xml");
        // Try-with-resources closes the file stream before XMLInputDocument reads the file.
        try(OutputStream out = Files.newOutputStream(file)) {
            export(factory.getXmlExportStream(out));
        }

        // The product name passed here must match the header; the last test below shows that a
        // mismatch fails the read.
        final XMLInputDocument xml = new XMLInputDocument("JAMES");
        xml.readFrom(file);
        assertEquals("2.1", xml.getProductVersion());
        assertEquals("7", xml.getSourceRevision());
        final Document doc = xml.getDocument();
        final String partner = "/e-i-export/product/contents/record[@name='partner']";
        assertEquals("2", xpath(doc, "count(" + partner + ")"));
        // The type attribute holds the nested class name with "$" and no package, and generation
        // repeats the revision given to writeHeader.
        assertEquals("ImpExpFactoryTest$Partner", xpath(doc, partner + "[1]/@type"));
        assertEquals("7", xpath(doc, partner + "[1]/@generation"));
        // The int component is expected as type "integer", the nested record and the list as child
        // records, and list entries as numbered fields.
        assertEquals("integer", xpath(doc, partner + "[1]/field[@name='id']/@type"));
        assertEquals("Bonn", xpath(doc, partner + "[1]/record[@name='address']/field[@name='city']"));
        assertEquals("array", xpath(doc, partner + "[1]/record[@name='tags']/@type"));
        assertEquals("b", xpath(doc, partner + "[1]/record[@name='tags']/field[2]"));
        // The null note becomes a field whose nil attribute is "true"; matching by local name
        // ignores the namespace prefix.
        assertEquals("true", xpath(doc, partner + "[1]/field[@name='note']/@*[local-name()='nil']"));
    }

    private static String xpath(Document doc, String expression) throws Exception {
        // Evaluates to a string, so count() comes back as "2" and attribute or element matches as
        // their text.
        return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
    }

    @Test
    void xmlImportReadsHeaderAndObjectsBack() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        export(factory.getXmlExportStream(out));

        try(ImportStream in = factory.getXmlImportStream(new ByteArrayInputStream(out.toByteArray()))) {
            assertReadBack(in);
        }
    }

    @Test
    void exportRejectsMisuseAndValuesItCannotWrite() throws Exception {
        final ExportStream json = factory.getJsonExportStream(new ByteArrayOutputStream());
        json.writeHeader("JAMES", "2.1", "prod", "7", "anna");
        assertThrows(IllegalStateException.class, () -> json.addObject(PARTNERS.get(0)));
        json.openDomain("partner");
        assertThrows(ExportException.class, () -> json.addObject(new Object()));
    }

    @Test
    void importRejectsInputThatIsNoExport() {
        // Rejected inputs are truncated JSON, a JSON object with product and empty content but no
        // source section, text that is not XML, and an XML export with two product elements.
        assertThrows(ImportException.class, () -> factory.getJsonImportStream(stream("{\"product\": ")));
        assertThrows(ImportException.class, () -> factory.getJsonImportStream(stream(
                "{\"product\": {\"name\": \"JAMES\", \"version\": \"2.1\"}, \"content\": {}}")));
        assertThrows(ImportException.class, () -> factory.getXmlImportStream(stream("no xml")));
        assertThrows(ImportException.class, () -> factory.getXmlImportStream(stream(
                "<e-i-export><schema-version>1.1</schema-version>"
                + "<product name='JAMES' version='2.1'><source/><contents/></product>"
                + "<product name='OTHER' version='1'><source/><contents/></product></e-i-export>")));
    }

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
