/*
 * Checks what the analyzer leaves behind after a standalone run: rows in DBAnalyzerStatus and
 * DBAnalyzerTableStatus, timestamped run folders under logs and conf, a report and an error list.
 * Each test builds an installed database through TestServer, sometimes adds an issue to it, runs
 * the tool and inspects the result, and the database is dropped after every test. The tests check
 * that ten audit rows and ten run folders are kept, that the report and the error list list fixed
 * and unfixed issues, and that a non-numeric build number suppresses only the audit rows.
 */
package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * What an audited standalone run writes: the audit rows, its log folders and its reports. The
 * analyzer closes its log file at the end of a run and, outside the scheduler, opens no new one
 * (the tool runs once per JVM), so the test that looks for the log file runs first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AuditAndReportTest {

    /**
     * tableStatus returns these eight columns in this order, so position 1 in the expected lists
     * is COLUMNSTATUS.
     */
    private static final String STATUS_COLUMNS = "TABLEANALYSISSTATUS, COLUMNSTATUS, PRIMARYKEYSTATUS, FOREIGNKEYSTATUS, UNIQUEKEYSTATUS, INDEXSTATUS, DUPLICATEROWSTATUS, ORPHANEDROWSTATUS";

    /**
     * Dropping the database after each test lets the next one start from a fresh
     * installedDatabase().
     */
    @AfterEach
    void dropDatabase() {
        TestServer.dropDatabase();
    }

    /** An issue no run repairs: Orders has a column the DD lacks, and its subtask may not act. */
    private static void unfixedIssue() throws Exception {
        TestServer.setTask("excessColumnInDB", "action", "false");
        // Added after installation, so the live Orders table has a column the DD does not define,
        // which subtask 7b reports.
        TestServer.sql("ALTER TABLE Orders ADD COLUMN EXTRA INTEGER");
    }

    /**
     * Returns only the first matching row; the analyzer id goes into the SQL unquoted and the
     * table name quoted.
     */
    private static List<Object> tableStatus(Object analyzerId, String table) throws Exception {
        return TestServer.query("SELECT " + STATUS_COLUMNS + " FROM DBAnalyzerTableStatus WHERE ANALYZERID = " + analyzerId + " AND TABLENAME = '" + table + "'").get(0);
    }

    @Test
    @Order(2)
    void auditedScanWritesItsStatusRowsAndKeepsTen() throws Exception {
        TestServer.installedDatabase();
        // Nine old rows plus the scan below make exactly ten.
        for (int i = 1; i <= 9; i++) {
            TestServer.sql("INSERT INTO DBAnalyzerStatus (NAME, BUILDNUMBER, STARTTIME, ENDTIME, STATUS) VALUES ('old" + i + "', 1, now(), now(), 0)");
        }
        TestServer.run("standalone");
        List<List<Object>> scans = TestServer.query("SELECT ID, NAME, STATUS FROM DBAnalyzerStatus ORDER BY ID");
        assertEquals(10, scans.size());
        // Rows are ordered by ID, so index 9 is the newest scan.
        List<Object> clean = scans.get(9);
        assertEquals(0, clean.get(2), "status of a clean scan");
        assertEquals(Collections.nCopies(8, "0"), tableStatus(clean.get(0), "Customer"));
        assertEquals(Collections.nCopies(8, "0"), tableStatus(clean.get(0), "Orders"));

        unfixedIssue();
        TestServer.run("standalone");
        scans = TestServer.query("SELECT ID, NAME, STATUS FROM DBAnalyzerStatus ORDER BY ID");
        // The second run adds an eleventh row and one is removed; old1 is the one that goes, which
        // leaves old2 first.
        assertEquals(10, scans.size(), "only ten status rows are kept");
        assertEquals("old2", scans.get(0).get(1), "the oldest row goes");
        List<Object> issue = scans.get(9);
        assertEquals(1, issue.get(2), "status of a scan with an unfixed issue");
        // Only COLUMNSTATUS is 1, from the extra column, and the scan's STATUS is also 1.
        assertEquals(Arrays.asList("0", "1", "0", "0", "0", "0", "0", "0"), tableStatus(issue.get(0), "Orders"));
        assertEquals(Collections.nCopies(8, "0"), tableStatus(issue.get(0), "Customer"));
    }

    private static List<String> runFolders(String parent) {
        // listFiles returns null for a missing directory, which the loop turns into an empty list.
        File[] folders = TestServer.HOME.resolve(parent).toFile().listFiles(File::isDirectory);
        List<String> names = new ArrayList<String>();
        for (File folder : folders == null ? new File[0] : folders) {
            names.add(folder.getName());
        }
        // The names end in a timestamp, so reverse order puts the newest folder first.
        names.sort(Collections.reverseOrder());
        return names;
    }

    @Test
    @Order(1)
    void runWritesItsFoldersAndReports() throws Exception {
        TestServer.installedDatabase();
        for (int i = 0; i < 10; i++) {
            // Ten older run folders in each place, so the run must remove one of them to keep ten.
            Files.createDirectories(TestServer.HOME.resolve("logs/DBAnalyzer/DBAnalyzerStatus_2000010" + i + "_000000"));
            Files.createDirectories(TestServer.HOME.resolve("conf/DBAnalyzer/DBAnalyzerStatus_2000010" + i + "_000000"));
        }
        List<String> logsBefore = runFolders("logs/DBAnalyzer");
        List<String> confBefore = runFolders("conf/DBAnalyzer");
        unfixedIssue();
        TestServer.sql("DROP INDEX Customer_Region_IDX"); // repaired by the run
        TestServer.run("standalone");

        String run = (String) TestServer.query("SELECT NAME FROM DBAnalyzerStatus").get(0).get(0);
        // After the run, the nine newest older folders are kept together with the run's own
        // folder, and the folder with i = 0 is the one removed.
        Set<String> logsKept = new HashSet<String>(logsBefore.subList(0, 9));
        logsKept.add(run);
        assertEquals(logsKept, new HashSet<String>(runFolders("logs/DBAnalyzer")));
        Set<String> confKept = new HashSet<String>(confBefore.subList(0, 9));
        confKept.add(run);
        assertEquals(confKept, new HashSet<String>(runFolders("conf/DBAnalyzer")));

        Path logs = TestServer.HOME.resolve("logs/DBAnalyzer/" + run);
        // The report must be inside this run's log folder.
        Path report = TestServer.newestLog("DBAnalyzer_Report_");
        assertEquals(logs, report.getParent(), "the report is not in the run's folder");
        // The log, the report and the error list must each be written under logs and copied to the
        // run's conf folder.
        for (String file : List.of("DBAnalyzer_0.txt", report.getFileName().toString(), "dbhealthtables.err")) {
            assertTrue(Files.isRegularFile(logs.resolve(file)), file + " not in " + logs);
            assertTrue(Files.isRegularFile(TestServer.HOME.resolve("conf/DBAnalyzer/" + run + "/" + file)), file + " not copied to conf/DBAnalyzer");
        }

        String text = TestServer.read(report);
        // Both issues are reported, but only Customer's 19b appears under Fixed Issues, because
        // Orders' 7b was not allowed to act.
        assertTrue(text.contains("Task Name - IndexAnalysis |  SubTask ID - 19b\nTable List - [Customer]\nAffected Table Count - 1\n"), text);
        assertTrue(text.contains("Task Name - ColumnAnalysis |  SubTask ID - 7b\nTable List - [Orders]\nAffected Table Count - 1\n"), text);
        assertTrue(text.contains("Fixed Issues") && text.contains("Tablename - [Customer] Issues fixed - [19b]\n"), text);
        assertFalse(text.contains("Tablename - [Orders]"), text);

        String errors = TestServer.read(logs.resolve("dbhealthtables.err"));
        // The error list holds only the issue left unfixed.
        assertEquals("Orders=Task Name - ColumnAnalysis |  SubTask ID - 7b\n", errors);
    }

    @Test
    @Order(3)
    void buildNumberThatIsNoNumberLeavesTheAuditRowsOutNotTheScan() throws Exception {
        Path about = TestServer.HOME.resolve("conf/About.properties");
        String aboutText = TestServer.read(about);
        // The restore in finally puts the original file back even if the run fails, so later tests
        // see the usual build number.
        TestServer.write("conf/About.properties", "BUILD_NUMBER=12.8-beta\n");
        try {
            TestServer.installedDatabase();
            unfixedIssue();
            TestServer.run("standalone");
        } finally {
            TestServer.write("conf/About.properties", aboutText);
        }
        // Orders is still reported under 7b and the error list is still written, which shows that
        // the scan itself ran.
        assertEquals(List.of("Orders"), TestServer.reported("7b"));
        assertEquals("Orders=Task Name - ColumnAnalysis |  SubTask ID - 7b\n", TestServer.read(TestServer.newestLog("dbhealthtables.err")));
        // The query returns no rows only when both audit tables are empty.
        assertFalse(TestServer.exists("SELECT 1 FROM DBAnalyzerStatus UNION SELECT 1 FROM DBAnalyzerTableStatus"));
    }
}
