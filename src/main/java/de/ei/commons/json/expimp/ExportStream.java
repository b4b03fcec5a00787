/*
 * Write side of an export: a header, then named domains opened, filled with objects and closed,
 * finished by close.
 */
package de.ei.commons.json.expimp;

import java.io.Closeable;
import java.io.IOException;

public interface ExportStream extends Closeable {

    void addObject(Object obj) throws ExportException, IOException;

    void closeDomain();

    void openDomain(String domainName) throws IOException;

    void writeHeader(String productName, String productVersion, String instanceName, String exportRevision, String user);

}
