/*
 * Stand-in for the host's server utilities (the framework cannot be had).
 */
package com.adventnet.nms.util;

public class NmsUtil {

    private NmsUtil() {
    }

    /** The server's role, as the host sets it in the system property serverRole (2: a probe reporting to a central server). */
    public static int getServerRole() {
        return Integer.getInteger("serverRole", 0);
    }
}
