package de.ei.commons.json.expimp;

/**
 * An object of the export could not be turned into JSON.
 */
public class ExportException extends Exception {

    public ExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
