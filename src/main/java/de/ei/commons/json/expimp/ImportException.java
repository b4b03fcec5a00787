package de.ei.commons.json.expimp;

/**
 * The input is not a readable export, or one of its objects could not be converted.
 */
public class ImportException extends Exception {

    public ImportException(String message) {
        super(message);
    }

    public ImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
