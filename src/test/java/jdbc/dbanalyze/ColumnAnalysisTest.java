/*
 * Each test installs the database, makes one change to it with SQL, and runs the standalone task.
 * It then checks that reported(code) names the affected table and that the database or the TD rows
 * hold the restored state. Most tests also call secondRunFindsNothing to show the repair held; the
 * dropped-column case asserts only the report. The database is dropped after every test.
 */
package jdbc.dbanalyze;

import static jdbc.dbanalyze.TestServer.reported;
import static jdbc.dbanalyze.TestServer.secondRunFindsNothing;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Column analysis (codes 6a, 6b, 8b, 9b): one change to a column of the installed Shop database
 * or of its TD rows, a standalone run with the repairs on, then what the database, the TD and
 * the report hold.
 */
class ColumnAnalysisTest {

    @AfterEach
    void drop() {
        TestServer.dropDatabase();
    }

    /** Type and length of a column as the database has it. */
    private static List<Object> dbColumn(String table, String column) throws Exception {
        // Table and column are passed in lower case, the form PostgreSQL stores for unquoted
        // names; get(0) throws when the column does not exist.
        return TestServer.query("SELECT DATA_TYPE, CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_NAME = '" + table + "' AND COLUMN_NAME = '" + column + "'").get(0);
    }

    @Test
    void columnMissingInTdIsAddedToTd() throws Exception {
        TestServer.installedDatabase();
        // The subquery limits the delete to the AMOUNT row of Orders, not AMOUNT rows of other
        // tables.
        TestServer.sql("DELETE FROM ColumnDetails WHERE COLUMN_NAME = 'AMOUNT'"
                + " AND TABLE_ID = (SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = 'Orders')");

        TestServer.run("standalone");

        assertEquals(Arrays.asList("Orders"), reported(DBAnalyzerConstants.COLUMN_MISSING_IN_TD));
        // The restored TD row must have type INTEGER and NULLABLE true.
        assertEquals(Arrays.asList(Arrays.asList("INTEGER", true)), TestServer.query("SELECT c.DATA_TYPE, c.NULLABLE"
                + " FROM ColumnDetails c JOIN TableDetails t ON t.TABLE_ID = c.TABLE_ID WHERE t.TABLE_NAME = 'Orders' AND c.COLUMN_NAME = 'AMOUNT'"));
        secondRunFindsNothing("Orders");
    }

    @Test
    void narrowedVarcharIsWidenedWithItsCheckConstraint() throws Exception {
        TestServer.installedDatabase();
        // Both the type and a matching CHECK are narrowed to 20, so the repair has to change the
        // constraint as well.
        TestServer.sql("ALTER TABLE Customer ALTER COLUMN NAME TYPE VARCHAR(20)",
                "ALTER TABLE Customer ADD CONSTRAINT customer_name_check CHECK(length(NAME::text)<=20)");

        TestServer.run("standalone");

        assertEquals(Arrays.asList("Customer"), reported(DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_DB));
        // The column is back at length 50, up from the narrowed 20.
        assertEquals(Arrays.asList("character varying", 50), dbColumn("customer", "name"));
        List<List<Object>> checks = TestServer.query("SELECT pg_get_constraintdef(oid) FROM pg_constraint"
                + " WHERE conrelid = 'customer'::regclass AND contype = 'c'");
        // Exactly one check remains: the 20-limit check is replaced, not kept beside a new one.
        assertEquals(1, checks.size(), checks.toString());
        assertEquals("CHECK ((length((name)::text) <= 50))", checks.get(0).get(0));
        secondRunFindsNothing("Customer");
    }

    @Test
    void columnTypeChangedInDbIsChangedBack() throws Exception {
        TestServer.installedDatabase();
        // Widens INTEGER to BIGINT; the run must turn it back into integer.
        TestServer.sql("ALTER TABLE Orders ALTER COLUMN AMOUNT TYPE BIGINT");

        TestServer.run("standalone");

        assertEquals(Arrays.asList("Orders"), reported(DBAnalyzerConstants.COLUMN_DATA_TYPE_MISMATCH_IN_DB));
        assertEquals("integer", dbColumn("orders", "amount").get(0));
        secondRunFindsNothing("Orders");
    }

    @Test
    void columnMissingInDbIsReported() throws Exception {
        TestServer.installedDatabase();
        TestServer.sql("ALTER TABLE Orders DROP COLUMN AMOUNT");

        TestServer.run("standalone");

        // The dropped column is only reported; nothing here checks the database afterward.
        assertEquals(Arrays.asList("Orders"), reported(DBAnalyzerConstants.COLUMN_MISSING_IN_DB));
    }
}
