/*
 * Each test hands a table, an issue code and setup SQL or TD rows to TestServer.assertRepaired.
 * Where a database constraint is involved, it then reads the result back through constraintDef.
 */
package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Foreign-key checks of the DB pass and their repairs, on the Shop table Orders. */
class ForeignKeyAnalysisTest {

    @AfterEach
    void dropDatabase() {
        TestServer.dropDatabase();
    }

    @Test
    void droppedForeignKeyIsAddedBackInDB() throws Exception {
        // The re-added key must carry the same ON DELETE CASCADE rule as before.
        TestServer.assertRepaired("Orders", "13b", "ALTER TABLE orders DROP CONSTRAINT orders_customer_fk");
        assertEquals("FOREIGN KEY (customerid) REFERENCES customer(id) ON DELETE CASCADE", constraintDef("orders_customer_fk"));
    }

    @Test
    void extraForeignKeyIsDroppedFromDB() throws Exception {
        TestServer.assertRepaired("Orders", "14b", "ALTER TABLE orders ADD CONSTRAINT orders_extra_fk FOREIGN KEY (customerid) REFERENCES customer(id)");
        assertNull(constraintDef("orders_extra_fk"));
        // Only the extra key on CUSTOMERID is removed; the defined key on that same column stays.
        assertEquals("FOREIGN KEY (customerid) REFERENCES customer(id) ON DELETE CASCADE", constraintDef("orders_customer_fk"));
    }

    @Test
    void extraForeignKeyRowStaysRemovedBesideAnotherTDRepair() throws Exception {
        // Adds an extra FK row and an index row to TD, and expects code 14a for Orders.
        TestServer.assertRepaired("Orders", "14a", TestServer.tdKeyRow("Orders", "Orders_Extra_FK", "FK", "CUSTOMERID", "Customer", "ID"),
                TestServer.tdKeyRow("Orders", "Orders_Amount_IDX", "INDEX", "AMOUNT", null, null));
    }

    /** The database's definition of the constraint, or null when there is none. */
    private static String constraintDef(String name) throws Exception {
        // Matches on the constraint name alone and takes the first row if several match.
        List<List<Object>> rows = TestServer.query("SELECT pg_get_constraintdef(oid) FROM pg_constraint WHERE conname = '" + name + "'");
        return rows.isEmpty() ? null : (String) rows.get(0).get(0);
    }
}
