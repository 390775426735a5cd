/*
 * Stand-in for the host's path utilities (the framework cannot be had): the server home.
 */
package com.adventnet.nms.util;

import java.io.File;

public class PureUtils {

    /** The absolute server home (system property server.home, default the working directory), ending with a separator. */
    public static String rootDir = new File(System.getProperty("server.home", ".")).getAbsoluteFile().toPath().normalize() + File.separator;

    private PureUtils() {
    }
}
