/*
 * Holds one styleable array of four attribute resource ids.
 */
package com.obvanex.appcloud.app_appdiy3839;

public final class StyleResources {
    public static final class Styleable {
        public static final int[] attrs = new int[] { 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003 };
    }
}
