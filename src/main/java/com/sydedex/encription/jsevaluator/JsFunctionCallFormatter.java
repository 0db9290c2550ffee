/*
 * Builds the text of a JavaScript function call from a name and Java arguments. For example,
 * toString("f", "a\"b", 3, true) gives f("a\"b", 3, ), because true is not numeric.
 */
package com.sydedex.encription.jsevaluator;

public class JsFunctionCallFormatter {

    public static String paramToString(final Object param) {
        // If the param is a String, we need to output it in quotes
        if (param instanceof String) {
            final String s = (String) param;
            // Backslashes are escaped first, so the backslashes added for quotes and line breaks
            // are not doubled again.
            return String.format("\"%s\"",
                    s.replace("\\", "\\\\")
                            .replace("\"", "\\\"")
                            .replace("\n", "\\n")
                            .replace("\r", "\\r"));
        }
        else {
            // A non-String argument is kept only if its text parses as a double, so values such as
            // 3, 2.5 or NaN pass through. Any other argument becomes an empty string.
            try {
                Double.parseDouble(param.toString());
                return param.toString();
            }
            catch (NumberFormatException nfe) {
                return "";
            }
        }
    }

    /**
     * Arguments are joined with ", ". With no arguments the result is functionName().
     */
    public static String toString(final String functionName, final Object... params) {
        final StringBuilder paramsString = new StringBuilder();
        for (final Object param : params) {
            if (paramsString.length() > 0) {
                paramsString.append(", ");
            }
            paramsString.append(paramToString(param));
        }

        return String.format("%s(%s)", functionName, paramsString);
    }
}
