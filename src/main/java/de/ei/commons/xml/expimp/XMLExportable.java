/*
 * Defines how an object turns itself into one export element.
 */
package de.ei.commons.xml.expimp;

import org.w3c.dom.Element;

public interface XMLExportable extends XMLRecordAware {

	public abstract Element asXmlElement(XMLOutputDocument xod);

}
