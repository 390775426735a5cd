/*
 * Stand-in for the host's file constants (the framework cannot be had): paths under the server home.
 */
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {

    public static final String ABOUT_PROPERTIES = PureUtils.rootDir + "conf" + File.separator + "About.properties";
    public static final String DATABASE_SCHEMA_CONF = PureUtils.rootDir + "conf" + File.separator + "DatabaseSchema.conf";
    public static final String PORT_PROPERTIES = PureUtils.rootDir + "conf" + File.separator + "Port.properties";
    public static final String LOGS_DIR = PureUtils.rootDir + "logs" + File.separator;

    private FileConstants() {
    }
}
