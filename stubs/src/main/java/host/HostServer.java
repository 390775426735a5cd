/*
 * Stand-in for the host server that embeds the analyzer (the product cannot be had): it starts
 * persistence, hands the analyzer its origin, keeps a scheduler origin running until told to stop,
 * then stops the analyzer's thread and persistence.
 */
package host;

import com.adventnet.persistence.DBHealthPreCheck;
import com.adventnet.tools.update.installer.ConsoleOut;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jdbc.dbanalyze.DBAnalyzer;

public class HostServer {

    /**
     * args[0]: the origin (ppm, backup, dbmigration or scheduler). The host's settings come as
     * system properties (isPPM, isAllowDBChanges, server.dir, patchversion, context, ...). With the
     * scheduler origin the host runs until a line, or the end, of standard input.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: host.HostServer <ppm|backup|dbmigration|scheduler>");
            System.exit(2);
        }
        String origin = args[0];
        DBHealthPreCheck persistence = DBHealthPreCheck.getInstance();
        ConsoleOut.println("Host :: starting persistence");
        persistence.startDB();
        ConsoleOut.println("Host :: DBAnalyzer origin " + origin);
        DBAnalyzer.getInstance().init(origin);
        if ("scheduler".equals(origin)) {
            ConsoleOut.println("Host :: running; press Enter (or end the input) to stop");
            new BufferedReader(new InputStreamReader(System.in)).readLine();
        }
        DBAnalyzer.getInstance().shutdownDBAnalyzerThread();
        persistence.stopDB();
        ConsoleOut.println("Host :: stopped");
    }
}
