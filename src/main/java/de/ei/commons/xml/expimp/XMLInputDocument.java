/*
 * Reads an export file into a DOM and checks it for one named product, then gives access to that
 * product's metadata and records. readFrom(Path) validates the file against the bundled schema and
 * then hands a stream to readFrom(InputStream). That method parses, requires exactly one matching
 * product, extracts version and source data, and checks that every reference resolves. All of
 * these steps share the parsed tree in doc, so the getters and getImportables yield data only
 * after a successful readFrom.
 */
package de.ei.commons.xml.expimp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLInputDocument {

	/**
	 * Signals that the file breaks the schema or that references in it do not resolve; the
	 * Exception form keeps only the message text, behind a German prefix.
	 */
	public static class ValidationException extends Exception {
		public ValidationException(String s) {
			super(s);
		}
		public ValidationException(Exception e) {
			super("Fehler bei Validierung der Eingabe-Datei: " + e.getMessage());
		}
	}

	/**
	 * Signals unreadable or unexpected content; XMLRecord also wraps its own mismatch exceptions
	 * in it as the cause.
	 */
	public static class ParseException extends Exception {
		public ParseException(String s) {
			super(s);
		}
		public ParseException(Exception e) {
			super(e);
		}
	}

	/**
	 * Fixed at construction; every product-specific query here selects the product element whose
	 * name attribute equals it.
	 */
	private final String productName;
	/**
	 * This field and the source fields below stay null until readFrom reaches their extraction
	 * step. A missing element or attribute then gives an empty string, because XPath string
	 * conversion of an empty node set yields one.
	 */
	private String productVersion;
	private String sourceInstance;
	private String sourceRevision;
	private String sourceUser;
	private String sourceTimestamp;
	/**
	 * Set by parse and read by every later step and query; it is null before the first readFrom.
	 */
	private Document doc;

	public XMLInputDocument(String productName) {
		this.productName = productName;
	}

	/**
	 * Only this variant runs schema validation, and it opens the file twice: once for the
	 * validator and once for parsing.
	 */
	public void readFrom(Path file) throws ValidationException, ParseException {

		try {
			validate(file);
		} catch (SAXException | IOException e) {
			throw new ValidationException(e);
		}

		try (InputStream in = new FileInputStream(file.toFile())) {
			readFrom(in);
		} catch (IOException e) {
			throw new ParseException(e.getMessage());
		}

	}

	/**
	 * Runs without schema validation. The steps must stay in this order because each query reads
	 * the tree that parse stored in doc; a failure in a later step leaves values from earlier
	 * steps in place.
	 */
	public void readFrom(InputStream in) throws ValidationException, ParseException {
		try {
			parse(in);
		} catch (SAXException | ParserConfigurationException | IOException e) {
			throw new ParseException(e.getMessage());
		}

		try {
			checkProductCompatibility();
		} catch (XPathExpressionException e) {
			throw new ParseException(e.getMessage());
		}

		try {
			extractVersionInformation();
		} catch (XPathExpressionException e) {
			throw new ParseException(e.getMessage());
		}

		try {
			extractSourceInformation();
		} catch (XPathExpressionException e) {
			throw new ParseException(e.getMessage());
		}

		try {
			// Any unresolved reference aborts the load with a ValidationException that lists one
			// "type: value" line per reference, so two misses give two lines.
			Collection<XMLReference> unresolved = validateReferences();
			if (unresolved.size() > 0) {
				String list = "";
				for (XMLReference r : unresolved) {
					list += r.getType() + ": " + r.getValue() + "\n";
				}
				throw new ValidationException("unresolved references:\n" + list);
			}
		} catch (XPathExpressionException e) {
			throw new ParseException(e.getMessage());
		}
	}

	/**
	 * Compiles the schema from the e-i-export.xsd resource next to this class and checks the file
	 * against it; schema violations surface as SAXException, which readFrom turns into
	 * ValidationException.
	 */
	private void validate(Path file) throws SAXException, IOException {
		try (InputStream schemaIn = getClass().getResourceAsStream("e-i-export.xsd"); InputStream xmlIn = Files.newInputStream(file)) {
			Source xsdSource = new StreamSource(schemaIn);
			SchemaFactory sfactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// laedt das Schema aus der xsd-Resource
			Schema s = sfactory.newSchema(xsdSource);

			Source xmlSource = new StreamSource(xmlIn);
			Validator v = s.newValidator();
			// keine externen DTDs oder Schemata aus der Eingabe-Datei nachladen
			v.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			v.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			// validiert die XML-Datei mit der xsd
			v.validate(xmlSource);
		}
	}

	/**
	 * A document containing a DOCTYPE declaration fails here with a SAXException, which readFrom
	 * reports as ParseException.
	 */
	private void parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// DOCTYPE-Deklarationen verbieten (schuetzt vor externen Entities)
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		doc = db.parse(in);
	}

	/**
	 * Succeeds only when exactly one product element carries productName. Zero or two matches both
	 * raise ParseException, so the later single-product queries cannot pick between duplicates.
	 */
	private void checkProductCompatibility() throws XPathExpressionException, ParseException {
		XPathFactory xpf = XPathFactory.newInstance();
		XPath xpath = xpf.newXPath();
		XPathExpression exp = xpath.compile("/e-i-export/product[@name='" + productName + "']");
		NodeList nodes = (NodeList) exp.evaluate(doc, XPathConstants.NODESET);
		if(nodes.getLength()==1) {
			return;
		} else {
			throw new ParseException("could not find data for product: " + productName);
		}
	}

	private void extractVersionInformation() throws XPathExpressionException {
		XPathFactory xpf = XPathFactory.newInstance();
		XPath xpath = xpf.newXPath();
		XPathExpression exp = xpath.compile("/e-i-export/product[@name='" + productName + "']/@version");
		productVersion = (String) exp.evaluate(doc, XPathConstants.STRING);
	}

	private void extractSourceInformation() throws XPathExpressionException {
		XPathFactory xpf = XPathFactory.newInstance();
		XPath xpath = xpf.newXPath();
		XPathExpression exp;
		exp = xpath.compile("/e-i-export/product[@name='" + productName + "']/source/instance");
		sourceInstance = (String) exp.evaluate(doc, XPathConstants.STRING);
		exp = xpath.compile("/e-i-export/product[@name='" + productName + "']/source/revision");
		sourceRevision = (String) exp.evaluate(doc, XPathConstants.STRING);
		exp = xpath.compile("/e-i-export/product[@name='" + productName + "']/source/user");
		sourceUser = (String) exp.evaluate(doc, XPathConstants.STRING);
		exp = xpath.compile("/e-i-export/product[@name='" + productName + "']/source/timestamp");
		sourceTimestamp = (String) exp.evaluate(doc, XPathConstants.STRING);
	}

	/**
	 * Checks every reference found inside this product's records. A reference resolves when some
	 * record has the reference's type and holds a field with the referenced name and exactly the
	 * referenced text; the rest are returned in document order.
	 */
	private Collection<XMLReference> validateReferences() throws XPathExpressionException {
		ArrayList<XMLReference> unresolved = new ArrayList<>();

		XPathFactory xpf = XPathFactory.newInstance();
		XPath xpath = xpf.newXPath();
		XPathExpression exp = xpath.compile("/e-i-export/product[@name='" + productName + "']/contents/record/reference");
	    NodeList nodes = (NodeList) exp.evaluate(doc, XPathConstants.NODESET);

	    for (int i = 0; i < nodes.getLength(); i++) {
	    	XMLReference r = new XMLReference(nodes.item(i));
	    	// Werte aus der Datei als XPath-Variablen uebergeben, nicht in den Ausdruck einsetzen
	    	xpath.setXPathVariableResolver(var -> {
	    		switch (var.getLocalPart()) {
	    		case "product":
	    			return String.valueOf(productName);
	    		case "type":
	    			return String.valueOf(r.getType());
	    		case "field":
	    			return String.valueOf(r.getField());
	    		default:
	    			return String.valueOf(r.getValue());
	    		}
	    	});
	    	exp = xpath.compile("/e-i-export/product[@name=$product]/contents/record[@type=$type]/field[@name=$field and .=$value]");
	    	// String conversion gives the text of the first matching field, or an empty string
	    	// when nothing matches, so equality with the reference value means the target exists.
	    	String value = (String) exp.evaluate(doc, XPathConstants.STRING);
	    	if(!r.getValue().equals(value)) {
	    		unresolved.add(r);
	    	}

	    }

	    return unresolved;
	}

	public String getSourceInstance() {
		return sourceInstance;
	}

	public String getSourceRevision() {
		return sourceRevision;
	}

	public String getSourceUser() {
		return sourceUser;
	}

	public String getSourceTimestamp() {
		return sourceTimestamp;
	}

	public String getProductVersion() {
		return productVersion;
	}

	/**
	 * Lists every product name in document order, not just productName.
	 */
	public String[] getProducts() throws ParseException {
		XPathFactory xpf = XPathFactory.newInstance();
		XPath xpath = xpf.newXPath();
		try {
			XPathExpression exp = xpath.compile("/e-i-export/product/@name");
		    NodeList nodes = (NodeList) exp.evaluate(doc, XPathConstants.NODESET);
		    String[] products = new String[nodes.getLength()];
		    for (int i = 0; i < nodes.getLength(); i++) {
		    	products[i] = nodes.item(i).getNodeValue();
		    }
		    return products;
		} catch (XPathExpressionException e) {
			throw new ParseException(e.getMessage());
		}
	}

	public Document getDocument() {
		return doc;
	}

	/**
	 * Returns null rather than an empty list when nothing has been read. cls needs an accessible
	 * no-argument constructor: one throwaway instance supplies the record type, then each matching
	 * record gets its own fresh instance filled through loadXmlRecord, in document order.
	 */
	public <XI extends XMLImportable> Collection<XI> getImportables(Class<XI> cls) throws XPathExpressionException, InstantiationException, IllegalAccessException, ParseException {
		if(doc==null) {
			return null;
		}
		String recordType = cls.newInstance().getXmlRecordType();

		ArrayList<XI> importables = new ArrayList<XI>();

		XPathFactory xpf = XPathFactory.newInstance();
		XPath xpath = xpf.newXPath();
		XPathExpression exp = xpath.compile("/e-i-export/product[@name='" + productName + "']/contents/record[@type='" + recordType + "']");
	    NodeList nodes = (NodeList) exp.evaluate(doc, XPathConstants.NODESET);

	    for (int i = 0; i < nodes.getLength(); i++) {
	    	XMLRecord xr = new XMLRecord(nodes.item(i));
	    	XI eip = cls.newInstance();
	    	eip.loadXmlRecord(xr);
	    	importables.add(eip);
	    }

		return importables;
	}

}
