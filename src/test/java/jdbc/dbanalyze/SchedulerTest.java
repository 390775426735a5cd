/*
 * Seeds an unfinished scan that has already done Customer, then breaks Orders and Customer. It
 * starts the analyzer in this JVM under the scheduler origin and polls DBAnalyzerStatus until
 * scans end. After stopping the scheduler thread it checks two things: that the first scan resumed
 * the seeded one and touched only Orders, and that the next scan was fresh. count and await read
 * the database directly, and report finds a run's report file in the log folder named after the
 * run.
 */
package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DBHealthPreCheck;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The scheduler origin in-process: scheduled runs, the resume of an unfinished scan, the stop. */
class SchedulerTest {

    /**
     * Name of the seeded unfinished scan, also the log folder its report is read from.
     */
    private static final String UNFINISHED = "DBAnalyzerStatus_20000101_000000";

    @AfterEach
    void dropDatabase() {
        TestServer.dropDatabase();
    }

    /**
     * The query must return a row, since get(0) throws on an empty result.
     */
    private static long count(String sql) throws Exception {
        return ((Number) TestServer.query(sql).get(0).get(0)).longValue();
    }

    /**
     * Polls every 100 ms until the count reaches expected, failing after 30 seconds; for example,
     * with expected 2 it waits until two scans have an ENDTIME.
     */
    private static void await(String sql, long expected) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (count(sql) < expected) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + expected + " of " + sql);
            Thread.sleep(100);
        }
    }

    /** The report a run left in its log folder. */
    private static String report(String run) {
        File[] reports = TestServer.HOME.resolve("logs/DBAnalyzer/" + run).toFile().listFiles((dir, name) -> name.startsWith("DBAnalyzer_Report_"));
        // Each run folder must hold exactly one report file.
        assertEquals(1, reports.length, "reports of " + run);
        return TestServer.read(reports[0].toPath());
    }

    @Test
    void resumesTheUnfinishedScanThenRunsAgainUntilShutDown() throws Exception {
        TestServer.installedDatabase();
        TestServer.setTask("scheduler", "startDelay", "1");
        TestServer.setTask("scheduler", "frequency", "0.00003"); // about 2.6 s
        // Turns on the repair for the missing-index check so the dropped Orders index gets
        // rebuilt.
        TestServer.setTask("idxMissingInDB", "action", "true");
        // An unfinished audited scan that has already done Customer.
        TestServer.sql("INSERT INTO DBAnalyzerStatus (NAME, BUILDNUMBER, DBTYPE, DBSIZE, STARTTIME, STATUS)"
                + " VALUES ('" + UNFINISHED + "', 128000, 'POSTGRESQL', -1, now() - interval '1 hour', 2)",
                "INSERT INTO DBAnalyzerTableStatus (ANALYZERID, TABLENAME) SELECT ID, 'Customer' FROM DBAnalyzerStatus");
        // The seeded scan is the only DBAnalyzerStatus row, so this returns its ID.
        long unfinishedId = count("SELECT ID FROM DBAnalyzerStatus");
        // The Orders issue should be repaired by the resumed scan; the Customer issue should be
        // seen only by the fresh one, because the seeded status marks Customer done.
        TestServer.sql("DROP INDEX Orders_Code_IDX", "ALTER TABLE Customer ADD COLUMN EXTRA INTEGER");

        DBHealthPreCheck.getInstance().startDB();
        try {
            DBAnalyzer.getInstance().init("scheduler");
            // Two ended scans means the resumed one plus at least one fresh one.
            await("SELECT count(*) FROM DBAnalyzerStatus WHERE ENDTIME IS NOT NULL", 2);
            DBAnalyzer.getInstance().shutdownDBAnalyzerThread();
            Thread.sleep(500); // a run under way when stopped ends first
            // Scans started before the stop are counted here, then awaited to the end.
            long runs = count("SELECT count(*) FROM DBAnalyzerStatus");
            await("SELECT count(*) FROM DBAnalyzerStatus WHERE ENDTIME IS NOT NULL", runs);
            // Waiting longer than one scheduling period shows that no new scan starts after the
            // stop.
            Thread.sleep(3000);
            assertEquals(runs, count("SELECT count(*) FROM DBAnalyzerStatus"), "a run after shutdownDBAnalyzerThread");
        } finally {
            DBHealthPreCheck.getInstance().stopDB();
        }

        // The first run resumed the unfinished scan under its id and name, leaving Customer alone.
        List<List<Object>> scans = TestServer.query("SELECT ID, NAME, STATUS FROM DBAnalyzerStatus ORDER BY ID");
        // Ordered by ID, the first row is the seeded scan, still under its own ID and name.
        assertEquals(List.of(unfinishedId, UNFINISHED, 0), scans.get(0));
        assertEquals(1L, count("SELECT count(*) FROM DBAnalyzerTableStatus WHERE ANALYZERID = " + unfinishedId + " AND TABLENAME = 'Orders' AND ENDTIME IS NOT NULL"));
        // Customer's seeded table row keeps a null ENDTIME, so the resumed scan skipped it.
        assertNull(TestServer.query("SELECT ENDTIME FROM DBAnalyzerTableStatus WHERE ANALYZERID = " + unfinishedId + " AND TABLENAME = 'Customer'").get(0).get(0));
        assertTrue(TestServer.exists("SELECT 1 FROM pg_indexes WHERE indexname = 'orders_code_idx'"), "the resumed scan did not repair Orders");
        String first = report(UNFINISHED);
        assertTrue(first.contains("Tablename - [Orders] Issues fixed - [19b]"), first);
        assertFalse(first.contains("Customer"), first);
        // The next run was a fresh scan of every table, reporting what it found itself.
        String next = (String) scans.get(1).get(1);
        assertEquals(1, scans.get(1).get(2));
        assertEquals(2L, count("SELECT count(*) FROM DBAnalyzerTableStatus WHERE ANALYZERID = " + scans.get(1).get(0) + " AND TABLENAME IN ('Customer', 'Orders')"));
        Path log = TestServer.HOME.resolve("logs/DBAnalyzer/" + next + "/DBAnalyzer_0.txt");
        assertTrue(Files.isRegularFile(log), "no log file of the second run");
        String second = report(next);
        assertTrue(second.contains("SubTask ID - 7b\nTable List - [Customer]\n"), second);
        // The Orders index was already rebuilt by the resumed scan, and this report must show no
        // fixes at all.
        assertFalse(second.contains("Issues fixed"), second);
    }
}
