/*
 * Parses the whole input into a tree in the constructor. readHeader then copies the product and
 * source values, and readContent indexes every member of "content" by domain name, so a malformed
 * or incomplete document fails at construction with ImportException. After that the getters return
 * the stored header values, and getObjects converts one domain's array elements to the requested
 * class on each call. close only closes the reader, and the parsed data stays usable.
 */
package de.ei.commons.json.expimp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImportJson implements ImportStream {

    private final BufferedReader in;
    private final ObjectMapper objectMapper;
    private final JsonNode rootNode;
    /**
     * A HashMap, so getDomainList returns names in no fixed order rather than the order of the
     * document.
     */
    private final Map<String, JsonNode> domainMap = new HashMap<>();
    private String productName;
    private String productVersion;
    private String instanceName;
    private String exportRevision;
    private String user;
    private Date date;
    private boolean open;

    protected ImportJson(InputStream in, ObjectMapper objectMapper) throws ImportException, IOException {
        this.objectMapper = objectMapper;
        // UTF-8, matching the encoding ExportJson writes.
        this.in = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            // Only JSON syntax errors become ImportException; other IOExceptions from reading pass
            // through unchanged.
            rootNode = objectMapper.readTree(this.in);
        } catch(JsonProcessingException e) {
            throw new ImportException("Input stream has incorrect JSON format.", e);
        }

        readHeader();
        readContent();
        open = true;
    }

    @Override
    public void close() throws IOException {
        if(open) {
            in.close();
            open = false;
        }
    }

    @Override
    public String[] getDomainList() {
        return domainMap.keySet().toArray(new String[domainMap.size()]);
    }

    @Override
    public String getExportRevision() {
        return exportRevision;
    }

    @Override
    public String getInstance() {
        return instanceName;
    }

    @Override
    public <T> List<T> getObjects(String domain, Class<T> clazz) throws ImportException {
        List<T> res = new ArrayList<>();
        // An unknown domain, or a domain whose value is not an array, yields an empty list rather
        // than an error.
        if(domainMap.containsKey(domain) && domainMap.get(domain).isArray()) {
            final Iterator<JsonNode> elements = domainMap.get(domain).elements();
            try {
                while(elements.hasNext()) {
                    final JsonNode node = elements.next();
                    // Each call builds new objects; the first element that fails to convert aborts
                    // the whole domain and discards what was already converted.
                    res.add(objectMapper.treeToValue(node, clazz));
                }
            } catch(JsonProcessingException e) {
                throw new ImportException("Can't import '" + domain + "' object.", e);
            }
        }
        return res;
    }

    @Override
    public String getProductName() {
        return productName;
    }

    @Override
    public String getProductVersion() {
        return productVersion;
    }

    @Override
    public Date getTimestamp() {
        return date;
    }

    @Override
    public String getUser() {
        return user;
    }

    private void readContent() throws ImportException {
        // "content" must be present; an empty object is accepted and gives no domains.
        final JsonNode content = rootNode.get("content");
        if(content == null) {
            throw new ImportException("Mandatory node 'content' is missing.");
        }
        final Iterator<String> fieldNames = content.fieldNames();
        while(fieldNames.hasNext()) {
            final String fieldName = fieldNames.next();
            domainMap.put(fieldName, content.get(fieldName));
        }
    }

    private void readHeader() throws ImportException {
        final JsonNode product = rootNode.get("product");
        if(product == null) {
            throw new ImportException("Mandatory node 'product' is missing.");
        }
        // The inner name, version, instance, revision, user and timestamp fields are required as
        // well; asText gives the text form of non-text values.
        productName = product.get("name").asText();
        productVersion = product.get("version").asText();
        final JsonNode source = rootNode.get("source");
        if(source == null) {
            throw new ImportException("Mandatory node 'source' is missing.");
        }
        instanceName = source.get("instance").asText();
        exportRevision = source.get("revision").asText();
        user = source.get("user").asText();
        // Same pattern ExportJson writes, parsed in the local time zone.
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            date = df.parse(source.get("timestamp").asText());
        } catch(ParseException e) {
            throw new ImportException("Can't parse source.date.", e);
        }
    }
}
