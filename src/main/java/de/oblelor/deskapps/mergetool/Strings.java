package de.oblelor.deskapps.mergetool;

import java.util.List;

/**
 * String helpers.
 */
public class Strings {

    /**
     * Joins the parts with the separator between each two, e.g. [svn, info] and " " give
     * "svn info".
     */
    public static String join(List<String> parts, String separator) {
        return String.join(separator, parts);
    }
}
