/*
 * Each test applies one index change to Orders through TestServer.assertRepaired with its issue
 * code, then reads pg_indexes to confirm the defined index is back and any other index is gone.
 */
package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Index checks of the DB pass and their repairs, on the Shop table Orders. */
class IndexAnalysisTest {

    /**
     * The exact indexdef text PostgreSQL reports for the defined index, with the public schema and
     * btree.
     */
    private static final String CODE_INDEX = "CREATE INDEX orders_code_idx ON public.orders USING btree (code)";

    @AfterEach
    void dropDatabase() {
        TestServer.dropDatabase();
    }

    @Test
    void droppedIndexIsCreatedAgain() throws Exception {
        TestServer.assertRepaired("Orders", "19b", "DROP INDEX orders_code_idx");
        assertEquals(CODE_INDEX, indexDef("orders_code_idx"));
    }

    @Test
    void extraIndexIsDropped() throws Exception {
        TestServer.assertRepaired("Orders", "24b", "CREATE INDEX orders_amount_idx ON orders (amount)");
        assertNull(indexDef("orders_amount_idx"));
        // Dropping the extra index on amount must leave the defined code index untouched.
        assertEquals(CODE_INDEX, indexDef("orders_code_idx"));
    }

    @Test
    void renamedIndexIsRenamedBack() throws Exception {
        TestServer.assertRepaired("Orders", "23b", "ALTER INDEX orders_code_idx RENAME TO orders_code_renamed");
        assertNull(indexDef("orders_code_renamed"));
        // The old name is gone and the index is back under its defined name with its definition
        // unchanged.
        assertEquals(CODE_INDEX, indexDef("orders_code_idx"));
    }

    /** The database's definition of the index, or null when there is none. */
    private static String indexDef(String name) throws Exception {
        // Matches on the index name only and takes the first row.
        List<List<Object>> rows = TestServer.query("SELECT indexdef FROM pg_indexes WHERE indexname = '" + name + "'");
        return rows.isEmpty() ? null : (String) rows.get(0).get(0);
    }
}
