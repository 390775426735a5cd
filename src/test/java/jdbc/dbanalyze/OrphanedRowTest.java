/*
 * Each test starts from the installed database with Orders' customer foreign key dropped and one
 * Customer row with id 1, then inserts Orders rows that point at missing customers. It runs the
 * standalone task and checks which rows survive, what was backed up and audited, and what the
 * report says. The backup location depends on a system property set per database, so the property
 * and the computed path have to agree, and the property is cleared after each test.
 */
package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Orphaned rows: Orders rows whose Customer is gone, with the foreign key missing in the database
 * (the only way such rows can be there), found and cleaned up by a standalone run.
 */
class OrphanedRowTest {

    /**
     * Directory that holds the cleanup backup and the audit files, computed in setUp for the
     * current database.
     */
    private Path backup;

    @BeforeEach
    void setUp() throws Exception {
        TestServer.installedDatabase();
        // Without the key, Orders rows that name customers 99 and 98 can be inserted.
        TestServer.sql("ALTER TABLE orders DROP CONSTRAINT orders_customer_fk",
                "INSERT INTO customer VALUES (1, 'a@x', 'Ann', 'north', 1)");
        // The cleanup backups and audits go to <server.home>/Patch/<12.7.mig.bkp.dir>/DBAnalyzer.
        System.setProperty("12.7.mig.bkp.dir", "bkp-" + TestServer.database);
        // The path must match the property set just before it.
        backup = TestServer.HOME.resolve("Patch/bkp-" + TestServer.database + "/DBAnalyzer");
    }

    @AfterEach
    void tearDown() {
        // Clearing the property keeps it from carrying over into later tests in the same JVM.
        System.clearProperty("12.7.mig.bkp.dir");
        TestServer.dropDatabase();
    }

    @Test
    void orphanedRowsAreBackedUpDeletedAndAudited() throws Exception {
        // Row 30 points at customer 1; rows 31 and 32 point at 99 and 98, which do not exist.
        TestServer.sql("INSERT INTO orders VALUES (30, 1, 'kept', 1), (31, 99, 'orphan', 2), (32, 98, 'orphan', 3)");

        TestServer.run("standalone");

        assertEquals(List.of(List.of(30L)), TestServer.query("SELECT id FROM orders"));
        List<String> saved = Files.readAllLines(backup.resolve("DBAnalyzer_Cleanup/Orders.txt"));
        // The backup holds all three tab-separated rows, kept row included, and is sorted because
        // its line order is not asserted; the audit counts only the 2 deleted rows.
        assertEquals(List.of("30\t1\tkept\t1", "31\t99\torphan\t2", "32\t98\torphan\t3"), saved.stream().sorted().toList());
        String audit = TestServer.read(backup.resolve("orphaned_audit.txt"));
        assertTrue(audit.contains("TableName -  Orders :: Column Name - CUSTOMERID, Deleted Row Count - 2"), audit);
    }

    @Test
    void aTableWhoseEveryRowIsOrphanedIsLeftAlone() throws Exception {
        // Every Orders row is orphaned here, so a cleanup would empty the table.
        TestServer.sql("INSERT INTO orders VALUES (31, 99, 'orphan', 2), (32, 98, 'orphan', 3)");

        TestServer.run("standalone");

        assertEquals(List.of(List.of(31L), List.of(32L)), TestServer.query("SELECT id FROM orders ORDER BY id"));
        String report = TestServer.report();
        // The table is not emptied; the report lists Orders under subtask 21 instead.
        assertTrue(report.contains("SubTask ID - 21\nTable List - [Orders]"), report);
    }
}
