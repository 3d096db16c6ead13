/*
 * Parses a trimmed decimal integer: " 42 " gives 42, while null, "4.2" or a value beyond int range
 * give 0.
 */
package com.brivelia.dev.common.util;

public class NumberParser {

    /** The number in the text, 0 when there is none. */
    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
