package jdbc.dbanalyze;

import com.adventnet.db.persistence.metadata.TableDefinition;

import java.util.List;
import java.util.Map;

/**
 * Turns the CREATE TABLE and CREATE INDEX statements of DatabaseSchema.conf into table
 * definitions.
 */
public class DBSchema2TableDefnConverter {

    private static DBSchema2TableDefnConverter instance = null;

    public static synchronized DBSchema2TableDefnConverter getInstance() {
        if (instance == null) {
            instance = new DBSchema2TableDefnConverter();
        }
        return instance;
    }

    private DBSchema2TableDefnConverter() {
    }

    public void getTableDetailsFromDatabaseSchema(String moduleName, String confPath, Map<String, TableDefinition> tableDefinitionMap) throws Exception {
        throw new UnsupportedOperationException("[reader]");
    }

    public List<String> getSchemaDDTables(String confPath) {
        throw new UnsupportedOperationException("[reader]");
    }

    public List<String> getTextColumns(String tableName) throws Exception {
        throw new UnsupportedOperationException("[reader]");
    }
}
