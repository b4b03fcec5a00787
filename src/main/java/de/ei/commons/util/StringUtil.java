package de.ei.commons.util;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Holds for null and for "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
