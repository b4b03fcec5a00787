/*
 * An output stream that collects every written byte in memory and, on close, parses it as a JSON
 * export document and writes the same content as XML to the wrapped stream. convertToXML copies
 * the header into an XMLOutputDocument and adds each non-null element of each content array as an
 * XMLWriter record named after its domain. XMLWriter maps objects to records, arrays to "array"
 * records and scalars to typed fields, recursing into nested values. flush does nothing, so
 * nothing reaches the wrapped stream until close.
 */
package de.ei.commons.json.expimp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.ei.commons.util.StringUtil;
import de.ei.commons.xml.expimp.XMLExportable;
import de.ei.commons.xml.expimp.XMLOutputDocument;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

public class JsonToXml extends FilterOutputStream {

    private final ByteArrayOutputStream buf;
    private final ObjectMapper objectMapper;
    /**
     * Set by convertToXML before any record is built and read by every XMLWriter, so the whole
     * document carries one revision.
     */
    int revision;

    public JsonToXml(OutputStream out, ObjectMapper objectMapper) {
        super(out);
        this.objectMapper = objectMapper;
        buf = new ByteArrayOutputStream();
    }

    @Override
    public void close() throws IOException {
        try {
            // The buffer must hold one complete JSON document by now; partial output fails here as
            // an IOException.
            final JsonNode rootNode = objectMapper.readTree(buf.toByteArray());
            final XMLOutputDocument xmlDoc = convertToXML(rootNode);
            xmlDoc.writeTo(out);
            out.flush();
        } catch(JsonProcessingException e) {
            throw new IOException("Can't read json export format", e);
        } catch(ParserConfigurationException e) {
            throw new IOException("Can't create xml parser.", e);
        } catch(TransformerException e) {
            throw new IOException("Can't write xml export format.", e);
        } finally {
            // Closes the wrapped stream as well, also when the conversion fails.
            out.close();
        }
    }

    /**
     * Kept empty so flushes passed down from a writer, such as the one in ExportJson being closed,
     * leave the buffer to be converted at close.
     */
    @Override
    public void flush() {
        // do nothing
    }

    /**
     * Overridden like the other write methods so that every byte goes into the buffer instead of
     * the wrapped stream.
     */
    @Override
    public void write(byte[] b) throws IOException {
        buf.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        buf.write(b, off, len);
    }

    @Override
    public void write(int b) {
        buf.write(b);
    }

    private XMLOutputDocument convertToXML(JsonNode rootNode) throws ParserConfigurationException {
        final JsonNode productNode = rootNode.get("product");
        final JsonNode sourceNode = rootNode.get("source");
        final JsonNode contentNode = rootNode.get("content");
        try {
            // A revision that is not a decimal integer gives 1. For example, "3" gives 3, while
            // "abc", or a numeric JSON value whose textValue is null, gives 1.
            revision = Integer.parseInt(sourceNode.get("revision").textValue());
        } catch(NumberFormatException e) {
            revision = 1;
        }
        final XMLOutputDocument xmlDoc = new XMLOutputDocument(productNode.get("name").textValue(), productNode.get("version").textValue(),
                sourceNode.get("instance").textValue(), sourceNode.get("revision").textValue(), sourceNode.get("user").textValue());
        final Iterator<Map.Entry<String, JsonNode>> fields = contentNode.fields();
        while(fields.hasNext()) {
            final Map.Entry<String, JsonNode> field = fields.next();
            // Domains whose value is not an array are skipped, as are null elements inside an
            // array.
            if(field.getValue().isArray()) {
                final Iterator<JsonNode> iter = field.getValue().iterator();
                while(iter.hasNext()) {
                    final JsonNode node = iter.next();
                    if(!node.isNull()) {
                        xmlDoc.addExportable(new XMLWriter(node, field.getKey()));
                    }
                }
            }
        }
        return xmlDoc;
    }

    /**
     * An inner class, so that it can read the enclosing revision when it creates records.
     */
    private class XMLWriter implements XMLExportable {

        private final JsonNode object;
        private final String name;

        /**
         * Used for container elements of arrays, which become records without a name.
         */
        public XMLWriter(JsonNode object) {
            this.object = object;
            this.name = null;
        }

        public XMLWriter(JsonNode object, String name) {
            this.object = object;
            this.name = name;
        }

        @Override
        public Element asXmlElement(XMLOutputDocument doc) {
            Element xml;
            // Without a name the record is made with only a type; named records carry their domain
            // or field key.
            if(StringUtil.isEmpty(name)) {
                xml = doc.makeRecord(getXmlRecordType(), revision);
            } else {
                xml = doc.makeRecord(name, getXmlRecordType(), revision);
            }

            final Iterator<Map.Entry<String, JsonNode>> fields = object.fields();
            while(fields.hasNext()) {
                final Map.Entry<String, JsonNode> field = fields.next();

                // Nested objects become named records. Arrays become "array" records, in which
                // container elements turn into unnamed records and scalar elements become fields
                // named after the array's own key.
                if(field.getValue().isContainerNode()) {
                    if(field.getValue().isArray()) {
                        final Element array = doc.makeRecord(field.getKey(), "array", revision);
                        final Iterator<JsonNode> iter = field.getValue().iterator();
                        while(iter.hasNext()) {
                            final JsonNode next = iter.next();
                            if(next.isContainerNode()) {
                                array.appendChild(new XMLWriter(next).asXmlElement(doc));
                            } else {
                                array.appendChild(convertSimpleValue(doc, field.getKey(), next));
                            }
                        }
                        xml.appendChild(array);
                    } else {
                        xml.appendChild(new XMLWriter(field.getValue(), field.getKey()).asXmlElement(doc));
                    }
                } else {
                    xml.appendChild(convertSimpleValue(doc, field.getKey(), field.getValue()));
                }
            }
            return xml;
        }

        @Override
        public String getXmlRecordType() {
            // Uses the "@class" value without its first character, so ".Item" gives "Item";
            // objects without "@class" get "unknown".
            return object.get("@class") == null ? "unknown" : object.get("@class").asText().substring(1);
        }

        /**
         * Checks run in order, so 5 becomes an int field, 5000000000 fails isInt and becomes a
         * long field, and 1.5 becomes a string field holding "1.5".
         */
        private Element convertSimpleValue(XMLOutputDocument doc, String key, JsonNode value) {
            Element element;
            // Boolean, int, string, long and null values are mapped to their field types. Other
            // numbers, such as decimals, keep their text in a string field. Any other kind raises
            // IllegalArgumentException.
            if(value.isBoolean()) {
                element = doc.makeField(key, value.asBoolean());
            } else if(value.isInt()) {
                element = doc.makeField(key, value.asInt());
            } else if(value.isTextual()) {
                element = doc.makeField(key, value.asText());
            } else if(value.isLong()) {
                element = doc.makeField(key, value.asLong());
            } else if(value.isNull()) {
                element = doc.makeField(key, (String) null);
            } else if(value.isNumber()) {
                element = doc.makeField(key, value.asText());
            } else {
                throw new IllegalArgumentException("Unknown field type: " + key);
            }
            return element;
        }
    }
}
