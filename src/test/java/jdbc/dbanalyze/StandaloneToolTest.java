/*
 * Launches DBAnalyzer.main in a child JVM through TestServer.runJava, after pointing
 * conf/Port.properties at a port chosen by the test. While something listens on that port, the
 * tool must exit with status 255 before starting persistence. When nothing listens, it must
 * analyse, repair the dropped index and print its log folder.
 */
package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The standalone tool, DBAnalyzer.main, in a child JVM. */
class StandaloneToolTest {

    @AfterEach
    void dropDatabase() {
        TestServer.dropDatabase();
    }

    private static TestServer.Child runTool(int webServerPort) throws Exception {
        // Written before launch, because the child reads its conf from the shared HOME.
        TestServer.write("conf/Port.properties", "WEBSERVER_PORT=" + webServerPort + "\n");
        return TestServer.runJava(List.of(), "jdbc.dbanalyze.DBAnalyzer");
    }

    @Test
    void refusesWhileTheServiceAnswersOnItsPort() throws Exception {
        TestServer.newDatabase();
        TestServer.Child tool;
        // Port 0 lets the system pick a free port; the socket stays bound while runJava waits for
        // the child, so the tool finds a listener.
        try (ServerSocket service = new ServerSocket(0, 50, InetAddress.getByName("localhost"))) {
            tool = runTool(service.getLocalPort());
        }
        // An exit value of -1 shows up as 255 because only the low eight bits of the status reach
        // the parent.
        assertEquals(255, tool.status(), tool.output()); // System.exit(-1)
        assertTrue(tool.output().contains("===================== ATTENTION ==="), tool.output());
        assertTrue(tool.output().contains("DB Analyzer cannot be executed while service is running."), tool.output());
        // The database is empty rather than installed, so a missing tabledetails table shows
        // startDB never ran in the child.
        assertFalse(TestServer.exists("SELECT 1 FROM information_schema.tables WHERE table_name = 'tabledetails'"), "persistence was started");
    }

    @Test
    void analysesAndPrintsTheLogFolderWhenNothingAnswers() throws Exception {
        TestServer.installedDatabase();
        TestServer.sql("DROP INDEX Orders_Code_IDX");
        int closedPort;
        // Binding and then closing a socket gives a port on which nothing listens any more.
        try (ServerSocket gone = new ServerSocket(0, 50, InetAddress.getByName("localhost"))) {
            closedPort = gone.getLocalPort();
        }
        TestServer.Child tool = runTool(closedPort);

        assertEquals(0, tool.status(), tool.output());
        assertTrue(TestServer.exists("SELECT 1 FROM pg_indexes WHERE indexname = 'orders_code_idx'"), "the missing index was not repaired");
        // A fresh database has only this one scan, so its single status row names the log folder.
        String run = (String) TestServer.query("SELECT NAME FROM DBAnalyzerStatus").get(0).get(0);
        Path folder = TestServer.HOME.resolve("logs/DBAnalyzer/" + run);
        assertTrue(tool.output().contains("Please check the log files under " + folder + "\n"), tool.output());
        assertTrue(Files.isRegularFile(folder.resolve("DBAnalyzer_0.txt")), "no log file in " + folder);
    }
}
