package jdbc.dbanalyze;

import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.util.Map;
import java.util.Set;

/**
 * Reads the live database's table layout (DB) for the analyzer.
 */
public class DatabaseReader {

    public DatabaseReader(Connection connection, boolean isPostgresDB, Map<String, TableDefinition> tableDefinitionFromDB) {
        throw new UnsupportedOperationException("[reader]");
    }

    public Map<String, TableDefinition> getTablesDetailsFromDB(Set<String> ddTableNames) throws Exception {
        throw new UnsupportedOperationException("[reader]");
    }
}
