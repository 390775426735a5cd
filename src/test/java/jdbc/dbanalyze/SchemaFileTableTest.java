package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Schema-file tables: a table of conf/DatabaseSchema.conf is compared only while
 * DBSchemaModifiedTables.txt beside it lists the table.
 */
class SchemaFileTableTest {

    @AfterEach
    void drop() {
        TestServer.dropDatabase();
    }

    /**
     * Probe is in the database, without its NAME column, but not in TD. Unlisted, it is neither reported nor given TD rows;
     * once listed, the next run reports it missing in TD and adds its TD rows from the schema file.
     */
    @Test
    void schemaTableComparedOnlyWhileListed() throws Exception {
        TestServer.write("conf/DatabaseSchema.conf", "-- a schema-file table\nCREATE TABLE Probe (ID BIGINT NOT NULL, NAME CHAR(50), PRIMARY KEY (ID));\n");
        TestServer.installedDatabase();
        TestServer.sql("CREATE TABLE probe (id BIGINT NOT NULL PRIMARY KEY)");

        TestServer.run("standalone");
        assertFalse(TestServer.exists("SELECT 1 FROM TableDetails WHERE TABLE_NAME = 'Probe'"), "unlisted Probe got TD rows");
        assertFalse(TestServer.report().contains("Probe"), TestServer.report());

        TestServer.write("conf/DBSchemaModifiedTables.txt", "Probe\n");
        TestServer.run("standalone");
        assertTrue(TestServer.exists("SELECT 1 FROM TableDetails t JOIN ColumnDetails c ON c.TABLE_ID = t.TABLE_ID"
                + " WHERE t.TABLE_NAME = 'Probe' AND c.COLUMN_NAME = 'NAME' AND c.MAX_SIZE = 50"), "listed Probe has no TD rows");
        assertTrue(TestServer.report().contains("Probe"), TestServer.report());
    }
}
