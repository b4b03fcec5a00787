/*
 * Builds an export document in memory and writes it out as indented XML. The constructor creates
 * the fixed skeleton: root, schema version, one product with its source metadata, and an empty
 * contents element. addExportable then appends whatever element each XMLExportable builds with the
 * make methods here. Those methods only create detached elements owned by doc, so callers attach
 * fields, references and related data to their record themselves.
 */
package de.ei.commons.xml.expimp;

import de.ei.commons.util.StringUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLOutputDocument {

	private static final String XML_SCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";

	private static DecimalFormat df2 = new DecimalFormat("00");

	private final Document doc;
	/**
	 * Target of addExportable; everything appended here lands inside product, after source.
	 */
	private final Element contents;

	/**
	 * Writes field timestamps as ISO date-time in UTC, the same formatter XMLRecord parses with,
	 * so a value written here reads back as the same instant regardless of the JVM zone.
	 */
	static private DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneId.of("UTC"));

	public XMLOutputDocument(String productName, String productVersion, String instanceName, String exportRevision) throws ParserConfigurationException {
		// Passing null makes the user element fall back to the user.name system property.
		this(productName, productVersion, instanceName, exportRevision, null);
	}

	public XMLOutputDocument(String productName, String productVersion, String instanceName, String exportRevision, String userName) throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		doc = db.newDocument();

		Element root = doc.createElement("e-i-export");
		// Declares the xsi prefix on the root so the xsi:nil attributes that makeField adds
		// serialize with a bound namespace.
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", XML_SCHEMA_INSTANCE);

		doc.appendChild(root);

		Element schemaVersion = doc.createElement("schema-version");
		root.appendChild(schemaVersion);
		schemaVersion.setTextContent("1.1");

		Element product = doc.createElement("product");
		root.appendChild(product);

		product.setAttribute("name", productName);
		product.setAttribute("version", productVersion);

		Element source = doc.createElement("source");
		product.appendChild(source);

		Element instance = doc.createElement("instance");
		instance.setTextContent(instanceName);

		Element user = doc.createElement("user");
		// A userName that StringUtil.isEmpty judges empty is replaced by the account running the
		// JVM.
		user.setTextContent(StringUtil.isEmpty(userName) ? System.getProperty("user.name") : userName);

		Element timestamp = doc.createElement("timestamp");
		timestamp.setTextContent(timeStamp());

		Element revision = doc.createElement("revision");
		revision.setTextContent(exportRevision);

		// Children go in the order instance, user, timestamp, revision; XMLInputDocument reads
		// each one by element name.
		source.appendChild(instance);
		source.appendChild(user);
		source.appendChild(timestamp);
		source.appendChild(revision);

		contents = doc.createElement("contents");
		product.appendChild(contents);
	}

	/**
	 * Uses local time with no zone offset. Calendar months start at 0, hence the +1. df2 pads to
	 * two digits, so month index 2 gives "03" and second 9 gives "09". It is synchronized because
	 * df2 is shared and DecimalFormat is not thread-safe.
	 */
	private static synchronized String timeStamp() {
		GregorianCalendar cal = new GregorianCalendar();
		return cal.get(Calendar.YEAR) + "-" +
			df2.format(cal.get(Calendar.MONTH) + 1) + "-" +
			df2.format(cal.get(Calendar.DAY_OF_MONTH)) + "T" +
			df2.format(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
			df2.format(cal.get(Calendar.MINUTE)) + ":" +
			df2.format(cal.get(Calendar.SECOND));
	}

	/**
	 * The exportable receives this document so it can create its elements through the make
	 * methods; the element it returns is appended to contents in call order.
	 */
	public void addExportable(XMLExportable xe) {
		contents.appendChild(xe.asXmlElement(this));
	}

	/**
	 * Returns a detached record element for the caller to fill. generation is stored as decimal
	 * text, which XMLRecord's constructor parses back.
	 */
	public Element makeRecord(String type, int generation) {
		Element record = doc.createElement("record");
		record.setAttribute("type", type);
		record.setAttribute("generation", String.valueOf(generation));
		return record;
	}

	public Element makeRecord(String name, String type, int generation) {
		Element record = doc.createElement("record");
		record.setAttribute("name", name);
		record.setAttribute("type", type);
		record.setAttribute("generation", String.valueOf(generation));
		return record;
	}

	public Element makeField(String name, String value) {
		return makeField(name, "string", value);
	}

	public Element makeField(String name, int value) {
		return makeField(name, "integer", String.valueOf(value));
	}

	public Element makeField(String name, long value) {
		return makeField(name, "long", String.valueOf(value));
	}

	public Element makeField(String name, boolean value) {
		return makeField(name, "boolean", String.valueOf(value));
	}

	public Element makeField(String name, Timestamp value) {

		return makeField(name, "timestamp", dateTimeFormatter.format(value.toInstant()));
	}

	/**
	 * Any nonzero value becomes true, so 2 gives "true" and 0 gives "false"; readFieldBooleanAsInt
	 * maps these back to 1 or 0, so a stored 2 returns as 1.
	 */
	public Element makeFieldBoolFromInt(String name, int value) {
		if(value!=0) {
			return makeField(name, "boolean", Boolean.TRUE.toString());
		} else {
			return makeField(name, "boolean", Boolean.FALSE.toString());
		}
	}

	/**
	 * Every public field variant ends here; the type attribute is what XMLRecord.readField
	 * compares against the type it expects.
	 */
	private Element makeField(String name, String type, String content) {
		Element field = doc.createElement("field");
		field.setAttribute("name", name);
		field.setAttribute("type", type);
		// A null value gets xsi:nil and no text, which XMLRecord reads back as null.
		if(content==null) {
			field.setAttributeNS(XML_SCHEMA_INSTANCE, "xsi:nil", "true");
		}
		field.setTextContent(content);
		return field;
	}

	/**
	 * Puts type and field into attributes and the value into text, the layout that
	 * validateReferences and readReference look for.
	 */
	public Element makeReference(XMLReference ref) {
		Element reference = doc.createElement("reference");
		reference.setAttribute("type", ref.getType());
		reference.setAttribute("field", ref.getField());
		reference.setTextContent(ref.getValue());
		return reference;
	}

	public Element makeRelated(String name, byte[] value) {
		Element field = doc.createElement("related");
		field.setAttribute("name", name);
		field.setAttribute("type", "binary");
		field.setAttribute("encoding", "base64");
		// Breaks the base64 output into lines of at most 64 characters separated by newlines. The
		// reading side's Base64 decoder skips such whitespace.
		final Base64 encoder = new Base64(Base64.PEM_CHUNK_SIZE, new byte[] {'\n'});
		byte[] encoded = encoder.encode( value );
		field.setTextContent(new String(encoded));
		return field;
	}

	/**
	 * Stores text that is already encoded, unchanged; only the encoding attribute tells a reader
	 * how to treat it.
	 */
	public Element makeRelated(String name, String value, String encoding) {
		Element field = doc.createElement("related");
		field.setAttribute("name", name);
		field.setAttribute("type", "binary");
		field.setAttribute("encoding", encoding);
		field.setTextContent(value);
		return field;
	}

	public Element makeRelated(String name, String value) {
		Element field = doc.createElement("related");
		field.setAttribute("name", name);
		field.setAttribute("type", "string");
		field.setTextContent(value);
		return field;
	}

	/**
	 * Creates or truncates the file and closes it after writing, also when the transformation
	 * fails.
	 */
	public void writeTo(Path file) throws TransformerException, IOException {
		try (OutputStream out = new FileOutputStream(file.toFile())) {
			writeTo(out);
		}
	}

	public void writeTo(OutputStream out) throws TransformerException {
		// Use a Transformer for output
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// This processor-specific key in the xml.apache.org namespace sets three spaces per
		// indentation level.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(out);
		transformer.transform(source, result);
	}
}
