/*
 * Checks strings for null or emptiness; both count as empty.
 */
package com.eldavex.chamt.util;

public class Util {
    public static boolean emptyStr(String s) {
        return s == null || s.isEmpty();
    }
}
