package com.lanrira.studio.core.utils;

/**
 * Utility functions related to strings
 */
public class StringUtils {

    /**
     * Converts a CamelCase accessor into a lowercase string with delimiters
     *   @param originalString - the original string
     *   @param delimiter - the delimiter to use
     *   @return the processed string
     */
    public static String camelCaseToDelimiters(String originalString, String delimiter) {
        assert originalString != null;
        assert delimiter != null;

        String result = null;

        StringBuilder sb = new StringBuilder(originalString.length());
        for (int i = 0; i < originalString.length(); i++) {
            char currChar = originalString.charAt(i);
            if (Character.isUpperCase(currChar)) {
                currChar = Character.toLowerCase(currChar);
                // The first character is lowercased but never preceded by a delimiter. For example
                // "getFooBar" with "_" gives "get_foo_bar", "FooBar" gives "foo_bar" and "URL"
                // gives "u_r_l".
                if (i > 0) {
                    sb.append(delimiter);
                }
            }
            sb.append(currChar);
        }
        result = sb.toString();
        return result;
    }
}
