/*
 * Stand-in for the host's product flags (the framework cannot be had).
 */
package com.adventnet.me.itom.framework;

public class FrameworkUtil {

    /** Whether the host is the OPM product, from the system property isOPM. */
    public static boolean isOPM = Boolean.getBoolean("isOPM");

    private FrameworkUtil() {
    }

    /** The product context, from the system property productContext. */
    public static int getProductContext() {
        return Integer.getInteger("productContext", 0);
    }
}
