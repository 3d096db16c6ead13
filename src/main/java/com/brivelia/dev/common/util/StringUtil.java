/*
 * URL-decodes a string as UTF-8 and trims it, so "top%20ad+1 " gives "top ad 1". A malformed
 * escape falls back to the raw string, trimmed.
 */
package com.brivelia.dev.common.util;

import java.net.URLDecoder;

public class StringUtil {

    /** The ad position carried by a play url's banFragment parameter. */
    public static String formatBanFragment(String banFragment) {
        try {
            return URLDecoder.decode(banFragment, "UTF-8").trim();
        } catch (Exception e) {
            return banFragment.trim();
        }
    }
}
