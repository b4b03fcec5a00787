/*
 * An input stream that, during construction, reads the whole wrapped XML export, converts it into
 * the JSON export layout of product, source and content, and serves the resulting bytes from
 * memory. All read, skip and mark methods use that byte buffer, and only close touches the wrapped
 * stream. convertToJson requires exactly one product and fills content from six fixed domain names
 * through readDomain, which selects records by XPath. toJson turns records into objects or arrays
 * and typed fields into text, boolean or number nodes. XML errors surface from the constructor as
 * ImportException, while unknown elements, field types or unparsable numbers raise unchecked
 * exceptions.
 */
package de.ei.commons.json.expimp;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.ei.commons.util.StringUtil;
import de.ei.commons.xml.expimp.XMLInputDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlToJson extends FilterInputStream {

    /**
     * Holds the complete converted JSON; it is filled before any read, so available() gives the
     * remaining byte count.
     */
    private final ByteArrayInputStream byteStream;

    public XmlToJson(InputStream in, ObjectMapper objectMapper) throws ImportException {
        super(in);
        // super(in) must run first, because convertToJson reads from the inherited in field.
        byteStream = new ByteArrayInputStream(convertToJson(objectMapper));
    }

    @Override
    public int available() {
        return byteStream.available();
    }

    @Override
    public void close() throws IOException {
        // Closes only the wrapped XML stream; the in-memory buffer needs no closing.
        in.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        byteStream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return byteStream.markSupported();
    }

    @Override
    public int read() {
        return byteStream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return byteStream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) {
        return byteStream.read(b, off, len);
    }

    @Override
    public synchronized void reset() {
        byteStream.reset();
    }

    @Override
    public long skip(long n) {
        return byteStream.skip(n);
    }

    private byte[] convertToJson(ObjectMapper objectMapper) throws ImportException {
        // The product name given here matches the one that readDomain's XPath filters on.
        final XMLInputDocument xmlDoc = new XMLInputDocument("JAMES");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            xmlDoc.readFrom(in);
            final Document doc = xmlDoc.getDocument();
            final JsonNodeFactory jnf = JsonNodeFactory.instance;
            final ObjectNode root = jnf.objectNode();
            final ObjectNode product = jnf.objectNode();
            final ObjectNode source = jnf.objectNode();
            final ObjectNode content = jnf.objectNode();
            final String[] products = xmlDoc.getProducts();
            // Documents with zero or several products are rejected before any content is read.
            if(products.length != 1) {
                throw new ImportException("Only files containing one product are supported.");
            }
            product.set("name", jnf.textNode(products[0]));
            product.set("version", jnf.textNode(xmlDoc.getProductVersion()));

            // Every header value is stored as a text node, which ImportJson reads back with
            // asText.
            source.set("instance", jnf.textNode(xmlDoc.getSourceInstance()));
            source.set("revision", jnf.textNode(xmlDoc.getSourceRevision()));
            source.set("timestamp", jnf.textNode(xmlDoc.getSourceTimestamp()));
            source.set("user", jnf.textNode(xmlDoc.getSourceUser()));

            // Each of these domains is always present, as an empty array when no records match;
            // records with other names are not converted.
            content.set("comProfile", readDomain(doc, "comProfile"));
            content.set("tableHeader", readDomain(doc, "tableHeader"));
            content.set("tableData", readDomain(doc, "tableData"));
            content.set("nbr", readDomain(doc, "nbr"));
            content.set("ruleset", readDomain(doc, "ruleset"));
            content.set("partner", readDomain(doc, "partner"));

            root.set("product", product);
            root.set("source", source);
            root.set("content", content);
            objectMapper.writeTree(new JsonFactory().createGenerator(out), root);
        } catch(XPathExpressionException | XMLInputDocument.ParseException | XMLInputDocument.ValidationException e) {
            throw new ImportException("Can't read xml import format.", e);
        } catch(IOException e) {
            // Covers failures both while reading the XML stream and while writing the JSON bytes.
            throw new ImportException("Can't convert to json format.", e);
        }
        return out.toByteArray();
    }

    private JsonNode readDomain(Document doc, String domain) throws XPathExpressionException {
        final XPathFactory xpf = XPathFactory.newInstance();
        final XPath xpath = xpf.newXPath();
        // Matches only records directly under the product's contents whose name attribute equals
        // the domain, in document order.
        final XPathExpression exp = xpath.compile("/e-i-export/product[@name='JAMES']/contents/record[@name='" + domain + "']");
        final NodeList nodes = (NodeList) exp.evaluate(doc, XPathConstants.NODESET);

        final JsonNodeFactory jnf = JsonNodeFactory.instance;
        final ArrayNode domainNode = jnf.arrayNode();
        for(int i = 0; i < nodes.getLength(); i++) {
            final Node item = nodes.item(i);
            domainNode.add(toJson(item));
        }
        return domainNode;
    }

    /**
     * Returns the element's text. Empty text together with xsi:nil="true" gives null, so a nil
     * field and an empty string stay distinct.
     */
    private String readField(Node node) {
        String res = node.getTextContent();
        if(StringUtil.isEmpty(res)) {
            final Node nil = node.getAttributes().getNamedItemNS("http://www.w3.org/2001/XMLSchema-instance", "nil");
            if(nil != null && Boolean.parseBoolean(nil.getNodeValue())) {
                res = null;
            }
        }
        return res;
    }

    private boolean readFieldAsBoolean(Node node) {
        // Null, empty or anything other than "true" in any letter case gives false.
        return Boolean.parseBoolean(readField(node));
    }

    private int readFieldAsInteger(Node node) {
        // Empty or nil text raises NumberFormatException, as does a value outside the int range.
        return Integer.parseInt(readField(node));
    }

    private long readFieldAsLong(Node node) {
        return Long.parseLong(readField(node));
    }

    private JsonNode toJson(Node node) {
        JsonNode o;
        final JsonNodeFactory jnf = JsonNodeFactory.instance;
        if(node.getNodeName().equals("record")) {
            // Every record needs a type attribute; "array" records become arrays of their child
            // elements in order, and text or whitespace nodes between them are skipped.
            if(node.getAttributes().getNamedItem("type").getNodeValue().equals("array")) {
                o = jnf.arrayNode();
                for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if(child.getNodeType() == Node.ELEMENT_NODE) {
                        ((ArrayNode) o).add(toJson(child));
                    }
                }
            } else {
                // Other records become objects keyed by each child's name attribute; a repeated
                // name keeps only the later child.
                o = jnf.objectNode();
                for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    // A child element without a name attribute raises NullPointerException here,
                    // which is rethrown as IllegalArgumentException naming the element.
                    try {
                        if(child.getNodeType() == Node.ELEMENT_NODE) {
                            ((ObjectNode) o).set(child.getAttributes().getNamedItem("name").getNodeValue(), toJson(child));
                        }
                    } catch(NullPointerException e) {
                        throw new IllegalArgumentException("Incomplete xml element: " + child.getNodeName(), e);
                    }
                }
            }
        } else if(node.getNodeName().equals("field")) {
            // Only the string, boolean, integer and long field types are understood, matching what
            // JsonToXml writes for simple values.
            final String fieldType = node.getAttributes().getNamedItem("type").getNodeValue();
            if(fieldType.equals("string")) {
                o = jnf.textNode(readField(node));
            } else if(fieldType.equals("boolean")) {
                o = jnf.booleanNode(readFieldAsBoolean(node));
            } else if(fieldType.equals("integer")) {
                o = jnf.numberNode(readFieldAsInteger(node));
            } else if(fieldType.equals("long")) {
                o = jnf.numberNode(readFieldAsLong(node));
            } else {
                throw new IllegalArgumentException("Unknown field type: " + fieldType);
            }
        } else {
            // Any element other than record or field stops the conversion.
            throw new IllegalArgumentException("Unkown xml element: " + node.getNodeName());
        }
        return o;
    }
}
