/*
 * Stand-in for the host's persistence start-up (the framework cannot be had).
 */
package com.adventnet.persistence;

public class DBHealthPreCheck {

    private static DBHealthPreCheck instance;

    public static synchronized DBHealthPreCheck getInstance() {
        if (instance == null) {
            instance = new DBHealthPreCheck();
        }
        return instance;
    }

    public void startDB() throws Exception {
        throw new UnsupportedOperationException("[metadata]");
    }

    public void stopDB() throws Exception {
        throw new UnsupportedOperationException("[metadata]");
    }
}
