package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Dynamic tables: a MetaTable row names an archive table that is analysed with its lookup table's
 * data-dictionary definition; with skipDynamicTables an ended archive (ENDTIME not -1) is skipped.
 */
class DynamicTableTest {

    @AfterEach
    void drop() {
        TestServer.dropDatabase();
    }

    /**
     * Two archive tables of Orders exist in the database only: the live one is found missing in TD
     * and gets TD rows with the columns of Orders; the ended one is left alone and not reported.
     */
    @Test
    void liveArchiveAnalysedWithLookupDefinitionEndedOneSkipped() throws Exception {
        TestServer.setTask("standalone", "skipDynamicTables", "true");
        TestServer.installedDatabase();
        TestServer.sql("CREATE TABLE orders_2024 (LIKE orders)", "CREATE TABLE orders_2023 (LIKE orders)",
                "INSERT INTO MetaTable (LOOKUPTABLENAME, ARCHIVETABLENAME, ENDTIME) VALUES ('Orders', 'Orders_2024', -1)",
                "INSERT INTO MetaTable (LOOKUPTABLENAME, ARCHIVETABLENAME, ENDTIME) VALUES ('Orders', 'Orders_2023', 1700000000000)");

        TestServer.run("standalone");

        assertEquals(Arrays.asList("AMOUNT", "CODE", "CUSTOMERID", "ID"), tdColumns("Orders_2024"));
        assertTrue(tdColumns("Orders_2023").isEmpty(), "the ended archive got TD rows");
        String report = TestServer.report();
        assertTrue(report.contains("Orders_2024"), report);
        assertFalse(report.toLowerCase().contains("orders_2023"), report);
    }

    private static List<Object> tdColumns(String table) throws Exception {
        List<Object> columns = new ArrayList<Object>();
        for (List<Object> row : TestServer.query("SELECT c.COLUMN_NAME FROM TableDetails t JOIN ColumnDetails c ON c.TABLE_ID = t.TABLE_ID"
                + " WHERE t.TABLE_NAME = '" + table + "' ORDER BY c.COLUMN_NAME")) {
            columns.add(row.get(0));
        }
        return columns;
    }
}
