/*
 * Reads one record element in order with a cursor over its child elements. Each read advances to
 * the next element child and checks its kind, name, type and encoding, so callers must read in
 * exactly the order the record was written. Field reads throw ParseException on any mismatch.
 * Reference and related reads instead return null and leave the cursor in place when the next
 * element is of another kind, which lets callers read a variable number of them.
 */
package de.ei.commons.xml.expimp;

import de.ei.commons.util.StringUtil;
import de.ei.commons.xml.expimp.XMLInputDocument.ParseException;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Node;

public class XMLRecord {

	private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneId.of("UTC"));

	/**
	 * The record element itself; getNextElementNode compares the cursor with it to tell the first
	 * step from later ones.
	 */
	private final Node record;
	private Node currentNode;
	private final int generation;

	public XMLRecord(Node n) {
		// The cursor starts on the record itself, so the first read begins at its first child.
		record = n;
		currentNode = n;
		Node gen = n.getAttributes().getNamedItem("generation");
		// A missing generation attribute raises NullPointerException here, and non-numeric text
		// raises NumberFormatException.
		generation = Integer.parseInt(gen.getNodeValue());
	}

	public int getGeneration() {
		return generation;
	}

	public String readFieldAsString(String name) throws ParseException {
    	return readField(name, "string");
	}

	public Timestamp readFieldAsTimestamp(String name) throws ParseException {
		String field = readField(name, "timestamp");
		if(!StringUtil.isEmpty(field)) {
			return Timestamp.from(Instant.from(dateTimeFormatter.parse(field)));
		} else {
			return null;
		}
	}

	/**
	 * Empty or missing content gives 0, so a nil field and a stored 0 read back alike.
	 */
	public int readFieldAsInteger(String name) throws ParseException {
		String intStr = readField(name, "integer");
		if(!StringUtil.isEmpty(intStr)) {
			return Integer.parseInt(intStr);
		} else {
			return 0;
		}
	}

	/**
	 * Null content, or any text other than a case-insensitive "true", gives false.
	 */
	public boolean readFieldAsBoolean(String name) throws ParseException {
		String boolStr = readField(name, "boolean");
		return Boolean.parseBoolean(boolStr);
	}

	public int readFieldBooleanAsInt(String name) throws ParseException {
		String boolStr = readField(name, "boolean");
		boolean b = Boolean.parseBoolean(boolStr);
		return b ? 1 : 0;
	}

	/**
	 * The cursor moves before the checks, so after a ParseException it rests on the offending
	 * element. The result is the first child's value: the text of a normal field, or null for an
	 * empty or nil one.
	 */
	private String readField(String name, String type) throws ParseException {
		currentNode = getNextElementNode();
		if(currentNode==null) {
			throw new ParseException(new MissingNodeException(name));
		}
		if(!"field".equals(currentNode.getNodeName())) {
			throw new ParseException(new MissingNodeException(name));
		}
		String fieldName = currentNode.getAttributes().getNamedItem("name").getNodeValue();
		if(!name.equals(fieldName)) {
			throw new ParseException(new UnexpectedFieldNameException(name + " <-> " + fieldName));
		}
		String fieldType = currentNode.getAttributes().getNamedItem("type").getNodeValue();
		if(!type.equals(fieldType)) {
			throw new ParseException(new UnexpectedFieldTypeException(name + ": " + type + " <-> " + fieldType));
		}
		Node content = currentNode.getFirstChild();
		if(content==null) {
			return null;
		}
		return content.getNodeValue();
	}

	/**
	 * A next element that is not a reference gives null without moving the cursor; an empty
	 * reference element is consumed yet also gives null.
	 */
	public XMLReference readReference() {
		Node nextNode = getNextElementNode();
		if(nextNode==null) {
			return null;
		}
		if(!"reference".equals(nextNode.getNodeName())) {
			return null;
		}
		currentNode = nextNode;
		String referenceType = currentNode.getAttributes().getNamedItem("type").getNodeValue();
		String referenceField = currentNode.getAttributes().getNamedItem("field").getNodeValue();
		Node content = currentNode.getFirstChild();
		if(content==null) {
			return null;
		}
		String strContent = content.getNodeValue();
		return new XMLReference(referenceType, referenceField, strContent);
	}

	public String readRelatedAsString(String name) throws ParseException {
		return (String) readRelated(name, "string", null);
	}

	public String readRelatedAsString(String name, String encoding) throws ParseException {
		return (String) readRelated(name, "binary", encoding);
	}

	public byte[] readRelatedAsBinary(String name) throws ParseException {
		return (byte[]) readRelated(name, "binary", "base64");
	}

	private Object readRelated(String name, String type, String encoding) throws ParseException {
		Node nextNode = getNextElementNode();
		if(nextNode==null) {
			return null;
		}
		if(!"related".equals(nextNode.getNodeName())) {
			return null;
		}
		currentNode = nextNode;
		String relatedName = currentNode.getAttributes().getNamedItem("name").getNodeValue();
		if(!name.equals(relatedName)) {
			throw new ParseException(new UnexpectedFieldNameException(name + " <-> " + relatedName));
		}
		String relatedType = currentNode.getAttributes().getNamedItem("type").getNodeValue();
		if(!type.equals(relatedType)) {
			throw new ParseException(new UnexpectedFieldTypeException(name + ": " + type + " <-> " + relatedType));
		}
		String relatedEncoding = null;
		Node enc = currentNode.getAttributes().getNamedItem("encoding");
		if(enc!=null) {
			relatedEncoding = enc.getNodeValue();
		}
		// When no encoding is expected, the attribute must be absent; otherwise it must match
		// exactly, so expecting base64 on an element marked hex fails.
		boolean encodingAsExpected = true;
		if(encoding==null) {
			if(relatedEncoding!=null) {
				encodingAsExpected = false;
			}
		} else {
			if(!encoding.equals(relatedEncoding)) {
				encodingAsExpected = false;
			}
		}
		if(!encodingAsExpected) {
			throw new ParseException(new UnexpectedEncodingException(name + ": " + encoding + " <-> " + relatedEncoding));
		}
		Node content = currentNode.getFirstChild();
		if(content==null) {
			return null;
		}
		String strContent = content.getNodeValue();
		// Only binary content with base64 encoding is decoded to bytes; every other combination
		// returns the text as it stands.
		if(type.equals("binary") && "base64".equals(relatedEncoding)) {
			final Base64 decoder = new Base64();
			return decoder.decode(strContent);
		} else {
			return strContent; // string
		}
	}

	/**
	 * Skips non-element children such as the whitespace text left by indented output. From the
	 * record it starts at the first child, otherwise at the next sibling, and it returns null past
	 * the last child.
	 */
	private Node getNextElementNode() {
		Node n = currentNode;
		do {
			n = n==record ? n.getFirstChild() : n.getNextSibling();
		} while(n!=null && n.getNodeType() != Node.ELEMENT_NODE);
		return n;
	}

	/**
	 * This exception and the three below become the cause of a ParseException. As inner classes,
	 * each instance is tied to an XMLRecord.
	 */
	public class MissingNodeException extends Exception {
		public MissingNodeException(String s) {
			super(s);
		}
	}

	public class UnexpectedFieldNameException extends Exception {
		public UnexpectedFieldNameException(String s) {
			super(s);
		}
	}

	public class UnexpectedFieldTypeException extends Exception {
		public UnexpectedFieldTypeException(String s) {
			super(s);
		}
	}

	public class UnexpectedEncodingException extends Exception {
		public UnexpectedEncodingException(String s) {
			super(s);
		}
	}

}
