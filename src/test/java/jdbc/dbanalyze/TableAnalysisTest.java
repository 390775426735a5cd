/*
 * Each test installs the Shop database and changes one table, either in the database or in its
 * TableDetails and ColumnDetails rows. It then runs standalone and checks the tables listed under
 * the expected code and the TD rows that result. The repaired cases also check that a second run
 * finds nothing; the dropped table is only reported.
 */
package jdbc.dbanalyze;

import static jdbc.dbanalyze.TestServer.reported;
import static jdbc.dbanalyze.TestServer.secondRunFindsNothing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Table analysis (codes 1-3): one change to the installed Shop database, a standalone run with
 * the repairs on, then what the database, the TD and the report hold.
 */
class TableAnalysisTest {

    @AfterEach
    void drop() {
        TestServer.dropDatabase();
    }

    /**
     * Counts the table's ColumnDetails rows through TableDetails; PostgreSQL returns count(*) as
     * bigint, hence the Long cast.
     */
    private static long tdCount(String table) throws Exception {
        return (Long) TestServer.query("SELECT COUNT(*) FROM ColumnDetails c JOIN TableDetails t ON t.TABLE_ID = c.TABLE_ID"
                + " WHERE t.TABLE_NAME = '" + table + "'").get(0).get(0);
    }

    @Test
    void tableMissingInTdGetsItsTdRowsBack() throws Exception {
        TestServer.installedDatabase();
        TestServer.sql("DELETE FROM TableDetails WHERE TABLE_NAME = 'Orders'");

        TestServer.run("standalone");

        assertEquals(Arrays.asList("Orders"), reported(DBAnalyzerConstants.TABLE_MISSING_IN_TD));
        // Orders has four columns in SHOP_DD, so all of its column rows came back.
        assertEquals(4L, tdCount("Orders"));
        // The foreign key row is restored along with the columns.
        assertTrue(TestServer.exists("SELECT 1 FROM ConstraintDefinition d JOIN TableDetails t ON t.TABLE_ID = d.TABLE_ID"
                + " WHERE t.TABLE_NAME = 'Orders' AND d.CONSTRAINT_NAME = 'Orders_Customer_FK'"));
        secondRunFindsNothing("Orders");
    }

    @Test
    void droppedTableIsReportedMissingInDb() throws Exception {
        TestServer.installedDatabase();
        TestServer.sql("DROP TABLE Orders");

        TestServer.run("standalone");

        assertEquals(Arrays.asList("Orders"), reported(DBAnalyzerConstants.TABLE_MISSING_IN_DB));
    }

    @Test
    void tdRowsOfTableTheDictionaryLacksAreRemoved() throws Exception {
        TestServer.installedDatabase();
        // Ghost takes the next free TABLE_ID and TABLE_ORDER, so nothing collides, and it names
        // module Shop even though the Shop dictionary has no such table.
        TestServer.sql("INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, MODULE_NAME, TABLE_ORDER)"
                + " SELECT MAX(TABLE_ID) + 1, 'Ghost', 'Shop', MAX(TABLE_ORDER) + 1 FROM TableDetails",
                "INSERT INTO ColumnDetails (TABLE_ID, COLUMN_NAME, DATA_TYPE) SELECT TABLE_ID, 'ID', 'BIGINT' FROM TableDetails WHERE TABLE_NAME = 'Ghost'");

        TestServer.run("standalone");

        // The report lists the stale table in lower case.
        assertEquals(Arrays.asList("ghost"), reported(DBAnalyzerConstants.STALE_TABLE_ENTRY_TD));
        assertFalse(TestServer.exists("SELECT 1 FROM TableDetails WHERE TABLE_NAME = 'Ghost'"));
        // The second-run check matches case-insensitively, so "ghost" also covers the TD name
        // Ghost.
        secondRunFindsNothing("ghost");
    }
}
