package jdbc.dbanalyze;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the CREATE TABLE and CREATE INDEX statements of DatabaseSchema.conf into table
 * definitions.
 * <p>
 * The file's grammar: lines starting with "--" are comments; statements end with ";".
 * <pre>
 * CREATE TABLE name (column, ..., [PRIMARY KEY (col, ...)], [UNIQUE (col, ...)] ...);
 *     column = NAME TYPE[(n)] [NOT NULL]     TYPE a DD type name (CHAR, BIGINT, ...) or TEXT
 * CREATE INDEX name ON table (col, ...);      table defined earlier in the file
 * </pre>
 * TEXT stands for an unbounded CHAR (max length -1). The primary key is named
 * &lt;table&gt;_PK and the unique keys &lt;table&gt;_UK&lt;n&gt;, n counting from 0.
 * Names are words (letters, digits, _); keywords are matched without regard to case.
 */
public class DBSchema2TableDefnConverter {

    private static final Pattern CREATE_TABLE = Pattern.compile("CREATE\\s+TABLE\\s+(\\w+)\\s*\\((.*)\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CREATE_INDEX = Pattern.compile("CREATE\\s+INDEX\\s+(\\w+)\\s+ON\\s+(\\w+)\\s*\\((.*)\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern KEY = Pattern.compile("(PRIMARY\\s+KEY|UNIQUE)\\s*\\((.*)\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern COLUMN = Pattern.compile("(\\w+)\\s+(\\w+)(?:\\s*\\(\\s*(\\d+)\\s*\\))?(\\s+NOT\\s+NULL)?", Pattern.CASE_INSENSITIVE);

    private static DBSchema2TableDefnConverter instance = null;

    private Logger logger = Logger.getLogger("DBAnalyzer");

    /**
     * Table name (any case) -> its TEXT columns as written, for the tables of the file read last;
     * null until a file has been read.
     */
    private Map<String, List<String>> textColumnsMap = null;

    public static synchronized DBSchema2TableDefnConverter getInstance() {
        if (instance == null) {
            instance = new DBSchema2TableDefnConverter();
        }
        return instance;
    }

    private DBSchema2TableDefnConverter() {
    }

    /**
     * Adds a definition, under the given module, of each table the file defines to the DD map. A
     * missing file adds nothing.
     */
    public void getTableDetailsFromDatabaseSchema(String moduleName, String confPath, Map<String, TableDefinition> tableDefinitionMap) throws Exception {
        for (TableDefinition td : readSchema(confPath).values()) {
            td.setModuleName(moduleName);
            tableDefinitionMap.put(td.getTableName(), td);
        }
    }

    /**
     * The lower-cased table names listed, one a line, in DBSchemaModifiedTables.txt beside the
     * given file; null when there is no such list.
     */
    public List<String> getSchemaDDTables(String confPath) {
        File listFile = new File(new File(confPath).getAbsoluteFile().getParentFile(), "DBSchemaModifiedTables.txt");
        if (!listFile.exists()) {
            return null;
        }
        List<String> tables = new ArrayList<String>();
        try {
            for (String line : Files.readAllLines(listFile.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    tables.add(line.trim().toLowerCase());
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read " + listFile, e);
        }
        return tables;
    }

    /**
     * The TEXT columns of a table the schema file defines; null for any other table.
     */
    public List<String> getTextColumns(String tableName) throws Exception {
        return getTextColumnsMap().get(tableName);
    }

    /**
     * Whether the schema file (conf/DatabaseSchema.conf, or the file read last) defines the table.
     */
    public boolean isSchemaTable(String tableName) {
        try {
            return getTextColumnsMap().containsKey(tableName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read the schema file", e);
            return false;
        }
    }

    private synchronized Map<String, List<String>> getTextColumnsMap() throws Exception {
        if (textColumnsMap == null) {
            readSchema(FileConstants.DATABASE_SCHEMA_CONF);
        }
        return textColumnsMap;
    }

    /**
     * Parses the file into definitions, in file order, and remembers their TEXT columns.
     */
    private synchronized Map<String, TableDefinition> readSchema(String confPath) throws Exception {
        Map<String, TableDefinition> tables = new LinkedHashMap<String, TableDefinition>();
        Map<String, List<String>> textColumns = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        File file = new File(confPath);
        if (!file.exists()) {
            logger.log(Level.INFO, "No schema file {0}", confPath);
            textColumnsMap = textColumns;
            return tables;
        }
        StringBuilder content = new StringBuilder();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().startsWith("--")) {
                content.append(line).append('\n');
            }
        }
        for (String statement : content.toString().split(";")) {
            statement = statement.trim();
            if (statement.isEmpty()) {
                continue;
            }
            Matcher table = CREATE_TABLE.matcher(statement);
            Matcher index = CREATE_INDEX.matcher(statement);
            if (table.matches()) {
                List<String> texts = new ArrayList<String>();
                TableDefinition td = parseTable(table.group(1), table.group(2), texts);
                tables.put(td.getTableName(), td);
                textColumns.put(td.getTableName(), texts);
            } else if (index.matches()) {
                if (!tables.containsKey(index.group(2))) {
                    throw new Exception("Index on a table not defined before it in " + confPath + ": " + statement);
                }
                IndexDefinition idx = new IndexDefinition();
                idx.setName(index.group(1));
                for (String column : splitNames(index.group(3))) {
                    idx.addColumn(column);
                }
                tables.get(index.group(2)).addIndex(idx);
            } else {
                throw new Exception("Not understood in " + confPath + ": " + statement);
            }
        }
        logger.log(Level.INFO, "Schema file {0} defines {1}", new Object[]{confPath, tables.keySet()});
        textColumnsMap = textColumns;
        return tables;
    }

    private TableDefinition parseTable(String tableName, String body, List<String> texts) throws Exception {
        TableDefinition td = new TableDefinition(tableName);
        int ukCount = 0;
        for (String item : splitItems(body)) {
            Matcher key = KEY.matcher(item);
            Matcher column = COLUMN.matcher(item);
            if (key.matches() && key.group(1).toUpperCase().startsWith("PRIMARY")) {
                PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                pk.setName(tableName + "_PK");
                for (String name : splitNames(key.group(2))) {
                    pk.addColumnName(name);
                }
                td.setPrimaryKey(pk);
            } else if (key.matches()) {
                UniqueKeyDefinition uk = new UniqueKeyDefinition();
                uk.setName(tableName + "_UK" + ukCount++);
                for (String name : splitNames(key.group(2))) {
                    uk.addColumn(name);
                }
                td.addUniqueKey(uk);
            } else if (column.matches()) {
                ColumnDefinition cd = new ColumnDefinition();
                cd.setColumnName(column.group(1));
                String type = column.group(2).toUpperCase();
                if (type.equals("TEXT")) {
                    type = "CHAR";
                    texts.add(column.group(1));
                } else if (column.group(3) != null) {
                    cd.setMaxLength(Integer.parseInt(column.group(3)));
                }
                cd.setDataType(type);
                cd.setNullable(column.group(4) == null);
                td.addColumnDefinition(cd);
            } else {
                throw new Exception("Not understood in table " + tableName + ": " + item);
            }
        }
        return td;
    }

    /**
     * Splits at the commas that are not inside parentheses.
     */
    private List<String> splitItems(String body) {
        List<String> items = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                items.add(body.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(body.substring(start).trim());
        return items;
    }

    private List<String> splitNames(String names) {
        List<String> list = new ArrayList<String>();
        for (String name : names.split(",")) {
            list.add(name.trim());
        }
        return list;
    }
}
