/*
 * Each test damages a Shop table, either in PostgreSQL or in the table dictionary (TD) rows, with
 * SQL. It hands the table name, a case label and that SQL to TestServer.assertRepaired. It then
 * reads back pg_constraint or the TD tables to check that the damage was undone. The database is
 * dropped after every test.
 */
package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Unique-key checks (DD against TD and DB in one pass) and their repairs, on the Shop table Customer. */
class UniqueKeyAnalysisTest {

    /**
     * Runs after every test, so any constraints a test altered go away with the database.
     */
    @AfterEach
    void dropDatabase() {
        TestServer.dropDatabase();
    }

    @Test
    void droppedKeyOfUniqueColumnIsAddedBack() throws Exception {
        TestServer.assertRepaired("Customer", "16", "ALTER TABLE customer DROP CONSTRAINT customer_uk0");
        // pg_get_constraintdef returns PostgreSQL's own text, with the column lower-cased, because
        // identifiers are created unquoted.
        assertEquals("UNIQUE (email)", constraintDef("customer_uk0"));
    }

    @Test
    void extraUniqueKeyIsRemovedFromDB() throws Exception {
        TestServer.assertRepaired("Customer", "17b", "ALTER TABLE customer ADD CONSTRAINT customer_score_uk UNIQUE (score)");
        // Null means that no pg_constraint row has this name any more.
        assertNull(constraintDef("customer_score_uk"));
        assertEquals("UNIQUE (email)", constraintDef("customer_uk0"));
    }

    @Test
    void namedKeyOnOtherColumnsIsRebuiltAsTheDictionarySays() throws Exception {
        // Dropping the key and adding it back under the same name on name and email leaves the
        // name as the dictionary has it but the columns wrong.
        TestServer.assertRepaired("Customer", "18b", "ALTER TABLE customer DROP CONSTRAINT customer_nameregion_uk",
                "ALTER TABLE customer ADD CONSTRAINT customer_nameregion_uk UNIQUE (name, email)");
        assertEquals("UNIQUE (name, region)", constraintDef("customer_nameregion_uk"));
    }

    @Test
    void keyRenamedInDBGetsTheTDRenamed() throws Exception {
        TestServer.assertRepaired("Customer", "25", "ALTER TABLE customer RENAME CONSTRAINT customer_uk0 TO customer_email_key");
        assertEquals("UNIQUE (email)", constraintDef("customer_email_key"));
        // The TD must follow the rename: exactly one constraint row, now named customer_email_key,
        // holds the EMAIL column in ColumnDetails, where names are stored upper-cased.
        assertEquals(List.of(List.of("customer_email_key")), TestServer.query("SELECT c.constraint_name FROM ConstraintDefinition c"
                + " JOIN UniqueKeyDefinition u ON u.unique_cons_id = c.constraint_id JOIN ColumnDetails d ON d.column_id = u.column_id"
                + " JOIN TableDetails t ON t.table_id = c.table_id WHERE t.table_name = 'Customer' AND d.column_name = 'EMAIL'"));
    }

    @Test
    void tdKeyWithAnExtraColumnIsReplacedByTheUniqueColumnsKey() throws Exception {
        // Adds the NAME column to the TD key Customer_UK0, so that key covers EMAIL and NAME.
        TestServer.assertRepaired("Customer", "16", "INSERT INTO UniqueKeyDefinition (UNIQUE_CONS_ID, COLUMN_ID) SELECT k.CONSTRAINT_ID, c.COLUMN_ID"
                + " FROM ConstraintDefinition k JOIN ColumnDetails c ON c.TABLE_ID = k.TABLE_ID WHERE k.CONSTRAINT_NAME = 'Customer_UK0' AND c.COLUMN_NAME = 'NAME'");
        // The columns of each key are joined in sorted order, and the keys are sorted too. The
        // extra NAME must be gone from the EMAIL key, and the NAME,REGION key must be unchanged.
        assertEquals(List.of(List.of("EMAIL"), List.of("NAME,REGION")), TestServer.query("SELECT string_agg(d.column_name, ',' ORDER BY d.column_name)"
                + " FROM UniqueKeyDefinition u JOIN ColumnDetails d ON d.column_id = u.column_id JOIN TableDetails t ON t.table_id = d.table_id"
                + " WHERE t.table_name = 'Customer' GROUP BY u.unique_cons_id ORDER BY 1"));
    }

    @Test
    void withoutTheUniqueKeyTaskTheTableKeepsItsOtherTdChecks() throws Exception {
        String tasks = TestServer.read(TestServer.HOME.resolve("conf/DBAnalyzerTasks.xml"));
        // (?s) lets .*? cross line breaks, and the lazy match stops at the first closing tag, so
        // only the UKAnalysis task block is removed.
        TestServer.write("conf/DBAnalyzerTasks.xml", tasks.replaceAll("(?s)<Task name=\"UKAnalysis\".*?</Task>", ""));
        try {
            TestServer.assertRepaired("Orders", "24a", TestServer.tdKeyRow("Orders", "Orders_Amount_IDX", "INDEX", "AMOUNT", null, null));
        } finally {
            // Restores the tasks file even when the assertion fails, so later tests still run with
            // the task.
            TestServer.write("conf/DBAnalyzerTasks.xml", tasks);
        }
    }

    /** The database's definition of the constraint, or null when there is none. */
    private static String constraintDef(String name) throws Exception {
        // conname is matched exactly, so callers pass the lower-case names that PostgreSQL stores.
        List<List<Object>> rows = TestServer.query("SELECT pg_get_constraintdef(oid) FROM pg_constraint WHERE conname = '" + name + "'");
        return rows.isEmpty() ? null : (String) rows.get(0).get(0);
    }
}
