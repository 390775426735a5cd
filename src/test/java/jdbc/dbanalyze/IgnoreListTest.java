package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Ignore list: an issue code and table listed in conf/dbanalyzer_ignore_tables.properties is
 * neither reported nor repaired.
 */
class IgnoreListTest {

    @AfterEach
    void drop() {
        TestServer.dropDatabase();
    }

    /**
     * Listed: code 1 (table missing in TD) for Orders, whose TD rows are deleted, and code 19b
     * (index missing in DB) for Customer, whose Customer_Region_IDX is dropped. Neither is
     * repaired and Orders is not reported; Customer's SCORE column, deleted from TD (code 6a,
     * not listed), is repaired in the same run.
     */
    @Test
    void listedIssueOfListedTableNeitherReportedNorRepaired() throws Exception {
        TestServer.write("conf/dbanalyzer_ignore_tables.properties", "pgsql_1=Orders\npgsql_19b=Customer\n");
        TestServer.installedDatabase();
        TestServer.sql("DELETE FROM TableDetails WHERE TABLE_NAME = 'Orders'", "DROP INDEX customer_region_idx",
                "DELETE FROM ColumnDetails WHERE COLUMN_NAME = 'SCORE'");

        TestServer.run("standalone");

        assertTrue(TestServer.exists("SELECT 1 FROM ColumnDetails WHERE COLUMN_NAME = 'SCORE'"), "the unlisted issue was not repaired");
        assertFalse(TestServer.exists("SELECT 1 FROM TableDetails WHERE TABLE_NAME = 'Orders'"), "ignored Orders got TD rows");
        assertFalse(TestServer.exists("SELECT 1 FROM pg_indexes WHERE indexname = 'customer_region_idx'"), "ignored index was created");
        assertFalse(TestServer.report().contains("Orders"), TestServer.report());
    }
}
