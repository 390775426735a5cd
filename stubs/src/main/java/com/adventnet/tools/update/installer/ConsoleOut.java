/*
 * Stand-in for the host installer's console output (the framework cannot be had).
 */
package com.adventnet.tools.update.installer;

public class ConsoleOut {

    private ConsoleOut() {
    }

    public static void println(String message) {
        System.out.println(message);
    }
}
