/*
 * Each test installs the Shop database, then makes one change to either the PostgreSQL constraints
 * or the TD key rows in ConstraintDefinition. It then runs the analyzer standalone through
 * TestServer.run and reads back three things: the tables the report lists under the expected code
 * (via reported), the catalog or TD state, and, in every test but the last, whether a second run
 * finds nothing. The AfterEach drops the per-test database, so each test starts from a database of
 * its own.
 */
package jdbc.dbanalyze;

import static jdbc.dbanalyze.TestServer.reported;
import static jdbc.dbanalyze.TestServer.secondRunFindsNothing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Primary key analysis (codes 10b, 12a): one change to the installed Shop database or to its TD
 * rows, a standalone run with the repairs on, then what the database, the TD and the report hold.
 */
class PrimaryKeyAnalysisTest {

    /**
     * TestServer.dropDatabase returns at once when no database was created, so a test that fails
     * before installing still tears down cleanly.
     */
    @AfterEach
    void drop() {
        TestServer.dropDatabase();
    }

    @Test
    void droppedPrimaryKeyIsAddedBackInDb() throws Exception {
        TestServer.installedDatabase();
        // The key goes from the database only, while TD still lists Orders_PK.
        TestServer.sql("ALTER TABLE Orders DROP CONSTRAINT Orders_PK");

        TestServer.run("standalone");

        assertEquals(Arrays.asList("Orders"), reported(DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_DB));
        // PostgreSQL folds unquoted names to lower case, so the re-created key is expected as
        // orders_pk over id.
        assertEquals(Arrays.asList(Arrays.asList("orders_pk", "PRIMARY KEY (id)")), TestServer.query(
                "SELECT conname, pg_get_constraintdef(oid) FROM pg_constraint WHERE conrelid = 'orders'::regclass AND contype = 'p'"));
        secondRunFindsNothing("Orders");
    }

    @Test
    void primaryKeyRenamedInTdIsRenamedBack() throws Exception {
        TestServer.installedDatabase();
        // Only the TD row is renamed, so the database key keeps the dictionary's name and TD no
        // longer matches it.
        TestServer.sql("UPDATE ConstraintDefinition SET CONSTRAINT_NAME = 'Orders_PK_Old' WHERE CONSTRAINT_NAME = 'Orders_PK'");

        TestServer.run("standalone");

        assertEquals(Arrays.asList("Orders"), reported(DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_TD));
        assertEquals(Arrays.asList(Arrays.asList("PK")), TestServer.query("SELECT CONSTRAINT_TYPE FROM ConstraintDefinition WHERE CONSTRAINT_NAME = 'Orders_PK'"));
        assertFalse(TestServer.exists("SELECT 1 FROM ConstraintDefinition WHERE CONSTRAINT_NAME = 'Orders_PK_Old'"));
        secondRunFindsNothing("Orders");
    }

    @Test
    void primaryKeyRenamedInDbIsRenamedBackAndKeepsItsReferringKey() throws Exception {
        TestServer.assertRepaired("Customer", DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_DB, "ALTER TABLE customer RENAME CONSTRAINT customer_pk TO customer_pkey");
        // AND binds tighter than OR, so this lists every constraint that references customer plus
        // customer's own primary key; exactly these two rows shows the renamed key is back and the
        // Orders foreign key still points at it.
        assertEquals(Arrays.asList(Arrays.asList("customer_pk"), Arrays.asList("orders_customer_fk")), TestServer.query(
                "SELECT conname FROM pg_constraint WHERE confrelid = 'customer'::regclass OR conrelid = 'customer'::regclass AND contype = 'p' ORDER BY 1"));
    }

    @Test
    void primaryKeyInTdOfATableWithoutOneIsReportedNotRepaired() throws Exception {
        // A second module whose Note table has no primary key; it is deleted in finally because
        // HOME is shared by every test of the class.
        Path dd = TestServer.write("conf/Notes/data-dictionary.xml", "<data-dictionary name=\"Notes\"><table name=\"Note\">"
                + "<column name=\"ID\" type=\"BIGINT\" nullable=\"false\"/><column name=\"BODY\" type=\"CHAR\" max-size=\"200\"/></table></data-dictionary>");
        try {
            TestServer.installedDatabase();
            // The key row goes into TD only, so TD holds a key that neither the dictionary nor the
            // database has.
            TestServer.sql(TestServer.tdKeyRow("Note", "Note_PK", "PK", "ID", null, null));

            TestServer.run("standalone");

            assertEquals(Arrays.asList("Note"), reported(DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_TD));
            // No fixed line for Note, and the TD row still there, shows this case is reported but
            // left unrepaired.
            assertFalse(TestServer.report().contains("Tablename - [Note] Issues fixed"), TestServer.report());
            assertTrue(TestServer.exists("SELECT 1 FROM ConstraintDefinition WHERE CONSTRAINT_NAME = 'Note_PK'"));
        } finally {
            Files.delete(dd);
        }
    }
}
