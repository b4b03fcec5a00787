package de.ei.commons.xml.expimp;

import org.w3c.dom.Node;

/**
 * Points at the field of a record type that holds the given value. XMLOutputDocument writes it as
 * a reference element, and XMLInputDocument checks that it resolves.
 */
public class XMLReference {

	private final String type;
	private final String field;
	private final String value;

	public XMLReference(String type, String field, String value) {
		this.type = type;
		this.field = field;
		this.value = value;
	}

	/**
	 * Reads a reference element as makeReference writes it: attributes type and field, and its text
	 * as the value.
	 */
	public XMLReference(Node n) {
		this(n.getAttributes().getNamedItem("type").getNodeValue(), n.getAttributes().getNamedItem("field").getNodeValue(), n.getTextContent());
	}

	public String getType() {
		return type;
	}

	public String getField() {
		return field;
	}

	public String getValue() {
		return value;
	}

}
