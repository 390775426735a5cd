package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The host origins through the host stand-in (host.HostServer) in a child JVM. Every test has the
 * same blocking issue: Orders lost its index, the patch lists Orders as modified, and the subtask
 * that owns a missing index may not repair (action="false", block="true" for ppm and dbmigration).
 */
class HostOriginTest {


    @BeforeEach
    void blockingIssue() throws Exception {
        TestServer.installedDatabase();
        TestServer.sql("DROP INDEX Orders_Code_IDX");
        TestServer.write(TestServer.PATCH_CONF + "DDModifiedTables.conf", "Orders\n");
        TestServer.setTask("idxMissingInDB", "action", "false");
    }

    @AfterEach
    void dropDatabase() {
        TestServer.dropDatabase();
    }

    private static TestServer.Child host(String origin, List<String> options, String... moreOptions) throws Exception {
        List<String> all = new ArrayList<String>(options);
        all.addAll(Arrays.asList(moreOptions));
        return TestServer.runJava(all, "host.HostServer", origin);
    }

    private static int runFolders() {
        File[] folders = TestServer.HOME.resolve("logs/DBAnalyzer").toFile().listFiles(File::isDirectory);
        return folders == null ? 0 : folders.length;
    }

    /** The host ran to its end, and the analyzer neither blocked it nor wrote a run folder. */
    private static void assertNothingRan(TestServer.Child host, int foldersBefore) {
        assertEquals(0, host.status(), host.output());
        assertTrue(host.output().contains("Host :: stopped"), host.output());
        assertEquals(foldersBefore, runFolders(), "the analyzer wrote a run folder");
    }

    @Test
    void skipDbanalyzerSkips() throws Exception {
        int before = runFolders();
        assertNothingRan(host("ppm", TestServer.PPM, "-DisAllowDBChanges=true", "-Dskip.dbanalyzer=true"), before);
    }

    @Test
    void ppmWithoutAllowDBChangesDoesNothing() throws Exception {
        int before = runFolders();
        assertNothingRan(host("ppm", TestServer.PPM), before);
    }

    @Test
    void originWithScanOffDoesNothing() throws Exception {
        TestServer.setTask("dbmigration", "scan", "false");
        int before = runFolders();
        assertNothingRan(host("dbmigration", List.of()), before);
    }

    @Test
    void blockingIssueStopsTheUpgrade() throws Exception {
        TestServer.Child host = host("ppm", TestServer.PPM, "-DisAllowDBChanges=true");
        assertEquals(1, host.status(), host.output());
        assertTrue(host.output().contains("Upgrade has stopped due to error in database. Please contact support with zip of logs folder."), host.output());
        assertFalse(host.output().contains("Host :: stopped"), host.output());
    }
}
