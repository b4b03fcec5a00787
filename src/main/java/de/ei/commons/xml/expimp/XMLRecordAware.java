/*
 * Supplies the record type string that both export and import use.
 */
package de.ei.commons.xml.expimp;

public interface XMLRecordAware {

	public abstract String getXmlRecordType();

}
