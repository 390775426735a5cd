package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Table corruption: a table of the throwaway database whose data file is gone is found, repaired
 * (issue 5a) and analysed further in the same standalone run.
 */
class TableCorruptionTest {

    @AfterEach
    void tearDown() {
        TestServer.dropDatabase();
    }

    @Test
    void aTableWhoseDataFileWasRemovedIsRepairedAndTheAnalysisGoesOn() throws Exception {
        TestServer.installedDatabase();
        // The dropped index is a second issue of the same table, for the analysis after the repair.
        // The checkpoint writes the table's pages, so the server holds none of them unwritten.
        TestServer.sql("INSERT INTO customer VALUES (1, 'a@x', 'Ann', 'north', 1)",
                "INSERT INTO orders VALUES (20, 1, 'a', 1)", "DROP INDEX orders_code_idx", "CHECKPOINT");
        List<Object> where = TestServer.query("SELECT current_setting('data_directory'), pg_relation_filepath('orders'),"
                + " (SELECT oid FROM pg_database WHERE datname = current_database())").get(0);
        String file = (String) where.get(1);
        assertTrue(file.startsWith("base/" + where.get(2) + "/"), file);
        Files.delete(Paths.get((String) where.get(0), file));
        assertThrows(SQLException.class, () -> TestServer.query("SELECT COUNT(*) FROM orders"));

        TestServer.run("standalone");

        assertEquals(List.of(List.of(0L)), TestServer.query("SELECT COUNT(*) FROM orders"));
        assertTrue(TestServer.exists("SELECT 1 FROM pg_indexes WHERE indexname = 'orders_code_idx'"));
        String report = TestServer.report();
        assertTrue(report.matches("(?s).*Tablename - \\[Orders\\] Issues fixed - \\[[^\\]]*5a.*"), report);
    }
}
