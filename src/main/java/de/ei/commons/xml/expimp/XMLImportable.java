/*
 * Defines how an object fills itself from one parsed record element.
 */
package de.ei.commons.xml.expimp;

import de.ei.commons.xml.expimp.XMLInputDocument.ParseException;

public interface XMLImportable extends XMLRecordAware {

	public abstract void loadXmlRecord(XMLRecord xr) throws ParseException;

}
