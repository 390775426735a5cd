/*
 * Checks that a probe's scheduler scan reaches the central server, by comparing what the probe
 * writes locally with what the central prints. The test writes the central url into the config and
 * starts the central in a child JVM on a free port, with its output sent to a file. It then makes
 * this JVM a probe and drops an index, waits for the central to print "listening", and only then
 * starts the database and the analyzer. Next it polls until the probe's locally written table rows
 * for the scan match the rows the central printed, and finally asserts on that output.
 */
package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DBHealthPreCheck;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Central: a probe (server role 2) sends the rows of its audited scheduler scan to the central
 * server (host.CentralServer, run as its own process at the url of conf/central.properties).
 * Customer's index is dropped, so its row carries INDEXSTATUS=1.
 */
class CentralTest {

    /**
     * Handle of the child central JVM; it stays null if the test fails before starting it, which
     * is why drop checks it before destroying it.
     */
    private Process central;

    @AfterEach
    void drop() {
        if (central != null) {
            central.destroy();
        }
        TestServer.dropDatabase();
    }

    @Test
    void probeSendsScanRowsToCentral() throws Exception {
        int port;
        // Port 0 makes the OS choose a free port; the socket is closed at once so that the central
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        TestServer.write("conf/central.properties", "url=http://localhost:" + port + "/dbanalyzer\n");
        TestServer.setTask("scheduler", "startDelay", "1");
        Path out = TestServer.HOME.resolve("central.out");
        // The child uses this JVM's java binary and classpath; merging stderr into the output file
        // puts the "listening" line and the printed rows into the single file that the test reads.
        central = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dserver.home=" + TestServer.HOME,
                "-cp", System.getProperty("java.class.path"), "host.CentralServer").redirectErrorStream(true).redirectOutput(out.toFile()).start();
        System.setProperty("serverRole", "2");
        TestServer.installedDatabase();
        TestServer.sql("DROP INDEX customer_region_idx");

        // Waits at most 10 seconds for the central to start; on timeout the loop just ends, and
        // the later assertions report the failure.
        for (long end = System.currentTimeMillis() + 10000; !TestServer.read(out).contains("listening") && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }

        DBHealthPreCheck.getInstance().startDB();
        Set<String> received = new TreeSet<String>();
        Set<String> written = new TreeSet<String>();
        long id = -1;
        try {
            DBAnalyzer.getInstance().init("scheduler");
            long deadline = System.currentTimeMillis() + 30000;
            // Polls for up to 30 seconds; requiring received to be non-empty keeps the loop from
            // stopping at once while both sets are still empty.
            while (System.currentTimeMillis() < deadline && (received.isEmpty() || !received.equals(written))) {
                Thread.sleep(100);
                List<List<Object>> scan = TestServer.query("SELECT ID FROM DBAnalyzerStatus");
                // The scan has not written its status row yet.
                if (scan.isEmpty()) {
                    continue;
                }
                id = (Long) scan.get(0).get(0);
                written = tableNames(TestServer.query("SELECT TABLENAME FROM DBAnalyzerTableStatus WHERE ANALYZERID = " + id));
                received = receivedTables(out, id);
            }
        } finally {
            DBAnalyzer.getInstance().shutdownDBAnalyzerThread();
            DBHealthPreCheck.getInstance().stopDB();
        }
        String text = TestServer.read(out);
        assertTrue(text.contains("DBAnalyzerStatus\tID=" + id + "\t"), text);
        assertTrue(written.contains("Orders") && written.contains("Customer"), written.toString());
        assertEquals(written, received, text);
        // (?s) lets .* span lines, while [^\n]* keeps INDEXSTATUS=1 on the same line as
        // TABLENAME=Customer.
        assertTrue(text.matches("(?s).*\tTABLENAME=Customer\t[^\n]*\tINDEXSTATUS=1\t.*"), text);
    }

    /**
     * Collects the first column of each row; duplicate names collapse into one.
     */
    private static Set<String> tableNames(List<List<Object>> rows) {
        Set<String> names = new TreeSet<String>();
        for (List<Object> row : rows) {
            names.add((String) row.get(0));
        }
        return names;
    }

    /** The TABLENAME of each DBAnalyzerTableStatus line of that scan the central printed. */
    private static Set<String> receivedTables(Path out, long id) throws Exception {
        Set<String> names = new TreeSet<String>();
        for (String line : Files.readAllLines(out)) {
            // The trailing tab stops ANALYZERID=5 from also matching lines for 50 or 51.
            if (line.startsWith("DBAnalyzerTableStatus\tANALYZERID=" + id + "\t")) {
                // For a line like "DBAnalyzerTableStatus\tANALYZERID=5\tTABLENAME=Orders\t...",
                // field 2 is "TABLENAME=Orders", which yields "Orders".
                names.add(line.split("\t")[2].substring("TABLENAME=".length()));
            }
        }
        return names;
    }
}
