/*
 * Creates export and import streams that share one ObjectMapper. The XML variants reuse the JSON
 * classes by wrapping the byte stream. On export, ExportJson writes JSON into a JsonToXml, which
 * converts it to XML when closed. On import, ImportJson reads from an XmlToJson, which has already
 * turned the XML into JSON bytes in its constructor.
 */
package de.ei.commons.json.expimp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ImpExpFactory {
    private final ObjectMapper objectMapper;

    public ImpExpFactory(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public ExportStream getXmlExportStream(OutputStream out) throws UnsupportedEncodingException {
        return new ExportJson(new JsonToXml(out, objectMapper), objectMapper);
    }

    public ImportStream getXmlImportStream(InputStream in) throws ImportException, IOException {
        return new ImportJson(new XmlToJson(in, objectMapper), objectMapper);
    }

    public ExportStream getJsonExportStream(OutputStream out) throws UnsupportedEncodingException {
        return new ExportJson(out, objectMapper);
    }

    public ImportStream getJsonImportStream(InputStream in) throws ImportException, IOException {
        return new ImportJson(in, objectMapper);
    }

}
