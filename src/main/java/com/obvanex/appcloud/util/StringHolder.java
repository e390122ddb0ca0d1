/*
 * Holds one process-wide string in a static field shared by all callers.
 */
package com.obvanex.appcloud.util;

public final class StringHolder {
    public static String value;
}
