/*
 * Read side of an export: header values, the domain names found, and each domain's entries turned
 * into objects of a given class.
 */
package de.ei.commons.json.expimp;

import java.io.Closeable;
import java.util.Date;
import java.util.List;

public interface ImportStream extends Closeable {

    String[] getDomainList();

    String getExportRevision();

    String getInstance();

    <T> List<T> getObjects(String domainName, Class<T> clazz) throws ImportException;

    String getProductName();

    String getProductVersion();

    Date getTimestamp();

    String getUser();
}
