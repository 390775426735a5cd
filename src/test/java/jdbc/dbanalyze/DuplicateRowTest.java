package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Duplicate rows on PostgreSQL in a PPM run: the duplicate-row cleanup under a table's unique key
 * and the reindex of a unique index that holds duplicates. A PPM run that blocks ends its JVM, so
 * each run is the host stand-in in a child JVM, as the upgrade would start it.
 */
class DuplicateRowTest {

    private static final Path PATCH = TestServer.HOME.resolve("Patch");
    private static final Path BACKUP = PATCH.resolve("bkp/DBAnalyzer");
    private static final String UK_EXISTS = "SELECT 1 FROM pg_constraint WHERE conname = 'customer_nameregion_uk'";

    static {
        // Two tables whose foreign keys refer to Orders.
        TestServer.write("conf/Lines/data-dictionary.xml", "<data-dictionary name=\"Lines\">\n" + referringTable("OrderLine") + referringTable("Shipment") + "</data-dictionary>\n");
    }

    private static String referringTable(String name) {
        return "<table name=\"" + name + "\"><column name=\"ID\" type=\"BIGINT\" nullable=\"false\"/><column name=\"ORDERID\" type=\"BIGINT\"/>"
                + "<primary-key name=\"" + name + "_PK\"><column>ID</column></primary-key>"
                + "<foreign-key name=\"" + name + "_Orders_FK\" reference-table=\"Orders\"><column local=\"ORDERID\" reference=\"ID\"/></foreign-key></table>\n";
    }

    @BeforeEach
    void setUp() throws Exception {
        deleteTree(PATCH);
        TestServer.installedDatabase();
    }

    @AfterEach
    void tearDown() {
        TestServer.dropDatabase();
    }

    @Test
    void whitelistedDuplicatesAreBackedUpDeletedAuditedAndTheKeyIsAddedAgain() throws Exception {
        customerDuplicates();
        patchFile("DDModifiedTables.conf", "Customer\n");
        patchFile("duplicaterows.txt", "Customer\n");

        assertEquals(0, ppm());

        assertEquals(List.of(List.of(1L), List.of(1L)), TestServer.query("SELECT COUNT(*) FROM customer GROUP BY name, region"));
        assertTrue(TestServer.exists(UK_EXISTS));
        assertEquals(4, lines(BACKUP.resolve("DBAnalyzer_Cleanup/Customer.txt")));
        String audit = TestServer.read(BACKUP.resolve("duplicate_audit.txt"));
        assertTrue(audit.contains("TableName -  Customer") && audit.contains("Column Name - NAME"), audit);
    }

    @Test
    void duplicatesOfATableNotWhitelistedStayAndDoNotBlockWhenTheTableIsNotModified() throws Exception {
        customerDuplicates();

        assertEquals(0, ppm());

        assertEquals(4L, TestServer.query("SELECT COUNT(*) FROM customer").get(0).get(0));
        assertFalse(TestServer.exists(UK_EXISTS));
    }

    @Test
    void duplicatesOfATableNotWhitelistedBlockWhenTheTableIsModified() throws Exception {
        customerDuplicates();
        patchFile("DDModifiedTables.conf", "Customer\n");

        assertEquals(1, ppm());

        assertEquals(4L, TestServer.query("SELECT COUNT(*) FROM customer").get(0).get(0));
        assertFalse(TestServer.exists(UK_EXISTS));
    }

    @Test
    void aUniqueIndexThatFailsToRebuildOnDuplicatesIsHandledAndTheTableReindexes() throws Exception {
        ordersPkDuplicate();

        assertEquals(0, ppm());

        assertEquals(List.of(List.of(20L), List.of(21L)), TestServer.query("SELECT id FROM orders ORDER BY id"));
        TestServer.sql("REINDEX TABLE orders");
        assertEquals(3, lines(BACKUP.resolve("DBAnalyzer_Cleanup/Orders.txt")));
    }

    @Test
    void aReferringKeyDroppedBeforeAnotherFailsToDropIsAddedBack() throws Exception {
        ordersPkDuplicate();
        TestServer.sql("ALTER DATABASE " + TestServer.database + " SET lock_timeout = '1s'");
        // Another session reading Shipment keeps its foreign key from being dropped.
        try (Connection reader = TestServer.connect(); Statement stmt = reader.createStatement()) {
            reader.setAutoCommit(false);
            stmt.execute("LOCK TABLE shipment IN ACCESS SHARE MODE");
            ppm();
        }

        assertTrue(TestServer.exists("SELECT 1 FROM pg_constraint WHERE conname = 'orderline_orders_fk'"));
    }

    /**
     * Orders rows 20 and 21 and a second row 20: with the primary-key index switched off the
     * second row goes in unchecked; switched back on, the index misses that row and cannot be
     * rebuilt.
     */
    private static void ordersPkDuplicate() throws SQLException {
        TestServer.sql("INSERT INTO customer VALUES (1, 'a@x', 'Ann', 'north', 1)",
                "INSERT INTO orders VALUES (20, 1, 'a', 1), (21, 1, 'b', 2)",
                "UPDATE pg_index SET indisready = false WHERE indexrelid = 'orders_pk'::regclass");
        TestServer.sql("INSERT INTO orders VALUES (20, 1, 'a', 1)");
        TestServer.sql("UPDATE pg_index SET indisready = true WHERE indexrelid = 'orders_pk'::regclass");
        assertThrows(SQLException.class, () -> TestServer.sql("REINDEX TABLE orders"));
    }

    /** Customer without its (NAME, REGION) key in the database, and three rows sharing one value. */
    private static void customerDuplicates() throws SQLException {
        TestServer.sql("ALTER TABLE customer DROP CONSTRAINT customer_nameregion_uk",
                "INSERT INTO customer VALUES (1, 'a@x', 'Ann', 'north', 1), (2, 'b@x', 'Ann', 'north', 2),"
                        + " (3, 'c@x', 'Ann', 'north', 3), (4, 'd@x', 'Bob', 'south', 4)");
    }

    private static void patchFile(String name, String content) {
        TestServer.write(TestServer.PATCH_CONF + name, content);
    }

    /** A PPM run of the host stand-in in a child JVM; its exit status. */
    private static int ppm() throws Exception {
        List<String> options = new ArrayList<String>(TestServer.PPM);
        options.addAll(List.of("-DisAllowDBChanges=true", "-D12.7.mig.bkp.dir=bkp"));
        return TestServer.runJava(options, "host.HostServer", "ppm").status();
    }

    private static int lines(Path file) throws Exception {
        return Files.readAllLines(file).size();
    }

    private static void deleteTree(Path dir) throws Exception {
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(path);
                }
            }
        }
    }
}
