/*
 * Builds a JSON export document in memory and writes it to a UTF-8 stream only when it is closed.
 * writeHeader fills the root's "product" and "source" objects. openDomain starts a fresh array,
 * addObject turns each object into a tree with the shared ObjectMapper and appends it, and
 * closeDomain stores that array under the domain name in the "content" object. Domains must follow
 * the order openDomain, addObject calls, closeDomain. close ends any open domain, attaches
 * "content", serializes the root and closes the writer.
 */
package de.ei.commons.json.expimp;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.ei.commons.util.StringUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExportJson implements ExportStream {

    private final BufferedWriter out;
    private final ObjectMapper objectMapper;
    private final ObjectNode rootNode;
    private final ObjectNode contentNode;
    /**
     * Guards the openDomain, addObject, closeDomain order; dataNode and domainName only hold the
     * current domain while this is true.
     */
    private boolean domainOpen = false;
    /**
     * Replaced by each openDomain, so closeDomain hands a distinct array to contentNode and a
     * later domain never adds to an earlier one.
     */
    private ArrayNode dataNode;
    private String domainName;
    /**
     * Lets close run its work once; later calls do nothing.
     */
    private boolean open;

    protected ExportJson(OutputStream out, ObjectMapper objectMapper) throws UnsupportedEncodingException {
        this.objectMapper = objectMapper;
        // Buffered, so text reaches the underlying stream only when close flushes and closes this
        // writer.
        this.out = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        final JsonNodeFactory nodeFactory = objectMapper.getNodeFactory();
        rootNode = nodeFactory.objectNode();
        contentNode = nodeFactory.objectNode();
        open = true;
    }

    @Override
    public void addObject(Object obj) throws ExportException, IOException {
        if(!domainOpen) {
            throw new IllegalStateException("addObject called, but no block is open.");
        }
        try {
            // valueToTree wraps serialization failures in IllegalArgumentException. The catch
            // unwraps them: a JSON-processing cause becomes ExportException naming the object's
            // class, an IO cause is rethrown as IOException, and anything else, including no
            // cause, is rethrown unchanged.
            dataNode.add(objectMapper.valueToTree(obj));
        } catch(IllegalArgumentException e) {
            if(e.getCause() == null) {
                throw e;
            }
            if(e.getCause() instanceof JsonProcessingException) {
                throw new ExportException("Can't export object of type '" + obj.getClass().getName() + "'.", e);
            }
            if(e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        if(open) {
            if(domainOpen) {
                closeDomain();
            }
            // Set at close, after writeHeader has added product and source, so "content" comes
            // last in the output and holds every domain closed so far.
            rootNode.set("content", contentNode);
            objectMapper.writeValue(new JsonFactory().createGenerator(out), rootNode);
            out.close();
            open = false;
        }
    }

    @Override
    public void closeDomain() {
        if(!domainOpen) {
            throw new IllegalStateException("closeDomain called, but no domain is open.");
        }
        // A repeated domain name replaces the earlier array under that key, so only the last
        // domain with that name is exported.
        contentNode.set(domainName, dataNode);
        domainOpen = false;
    }

    @Override
    public void openDomain(String name) {
        if(domainOpen) {
            throw new IllegalStateException("openDomain called, but domain is already open.");
        }
        final JsonNodeFactory nodeFactory = objectMapper.getNodeFactory();
        dataNode = nodeFactory.arrayNode();
        domainName = name;
        domainOpen = true;
    }

    @Override
    public void writeHeader(String productName, String productVersion, String instanceName, String exportRevision, String user) {
        final JsonNodeFactory nodeFactory = objectMapper.getNodeFactory();
        final ObjectNode product = nodeFactory.objectNode();
        product.put("name", productName);
        product.put("version", productVersion);
        rootNode.set("product", product);

        final ObjectNode source = nodeFactory.objectNode();
        source.put("instance", instanceName);
        source.put("revision", exportRevision);
        // Local time without a zone, in the pattern ImportJson parses; the value is taken when the
        // header is written, not at close.
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        source.put("timestamp", df.format(new Date()));
        // Falls back to the JVM's user.name property when StringUtil.isEmpty accepts the given
        // user.
        if(StringUtil.isEmpty(user)) {
            source.put("user", System.getProperty("user.name"));
        } else {
            source.put("user", user);
        }
        rootNode.set("source", source);
    }
}
