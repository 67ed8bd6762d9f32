package com.valsaria.common.util;

public class StringUtils {

    /**
     * Concatenates the string forms of the given parts, with no separator.
     */
    public static String join(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
