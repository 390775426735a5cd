package jdbc.dbanalyze;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helper of the analyzer: its settings (conf/DBAnalyzerTasks.xml, conf/database_params.conf),
 * the modified-table lists, and the bookkeeping of a run.
 */
public class DBAnalyzerUtil {

    /**
     * Table name -> (constraint name -> duplicate row count).
     */
    public static Map<String, Map<String, Integer>> duplicateCountMap = new HashMap<String, Map<String, Integer>>();
    /**
     * Table name -> (constraint name -> orphaned row count).
     */
    public static Map<String, Map<String, Integer>> orphanCountMap = new HashMap<String, Map<String, Integer>>();
    /**
     * Lower-cased names of the constraints whose table holds duplicate rows.
     */
    public static Set<String> constraintWithDuplicates = new HashSet<String>();
    /**
     * Lower-case table -> (lower-case column -> name of its length CHECK constraint).
     */
    public static Map<String, Properties> checkConstraintMap = new HashMap<String, Properties>();
    /**
     * Lower-case table -> its lower-case unbounded text columns.
     */
    public static Map<String, List<String>> textDataTypeColumn = new HashMap<String, List<String>>();

    private Logger logger = Logger.getLogger("DBAnalyzer");

    private DBAnalyzerTaskDetails taskDetails = null;

    public DBAnalyzerUtil() {
    }

    /**
     * Loads a properties file; a missing or unreadable file gives empty properties.
     */
    public Properties loadProperties(String path) throws Exception {
        Properties props = new Properties();
        File file = new File(path);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    /**
     * Reads the Origin element of that name from conf/DBAnalyzerTasks.xml, which then stays the
     * task details of the run. Returns null when the file has no such origin.
     */
    public DBAnalyzerTaskDetails getDBAnalyzerTasks(String origin) throws Exception {
        File file = new File(PureUtils.rootDir + "conf" + File.separator + "DBAnalyzerTasks.xml");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        NodeList origins = doc.getElementsByTagName("Origin");
        for (int i = 0; i < origins.getLength(); i++) {
            Element originElem = (Element) origins.item(i);
            if (!originElem.getAttribute("name").equals(origin)) {
                continue;
            }
            DBAnalyzerTaskDetails details = new DBAnalyzerTaskDetails(origin, isTrue(originElem, "scan"), isTrue(originElem, "audit"), isTrue(originElem, "debug"),
                    isTrue(originElem, "skipDynamicTables"), attribute(originElem, "startDelay"), attribute(originElem, "frequency"));
            NodeList tasks = originElem.getElementsByTagName("Task");
            for (int j = 0; j < tasks.getLength(); j++) {
                Element taskElem = (Element) tasks.item(j);
                DBAnalyzerTask task = new DBAnalyzerTask(taskElem.getAttribute("name"), isTrue(taskElem, "scan"));
                NodeList subTasks = taskElem.getElementsByTagName("SubTask");
                for (int k = 0; k < subTasks.getLength(); k++) {
                    Element subElem = (Element) subTasks.item(k);
                    task.addSubTask(new DBAnalyzerSubTask(subElem.getAttribute("name"), isTrue(subElem, "scan"), isTrue(subElem, "action"), isTrue(subElem, "block"), subElem.getAttribute("codes")));
                }
                details.addTask(task);
            }
            taskDetails = details;
            return details;
        }
        logger.log(Level.SEVERE, "No origin [{0}] in {1}", new Object[]{origin, file});
        return null;
    }

    private static boolean isTrue(Element elem, String attribute) {
        return Boolean.parseBoolean(elem.getAttribute(attribute));
    }

    private static String attribute(Element elem, String attribute) {
        return elem.hasAttribute(attribute) ? elem.getAttribute(attribute) : null;
    }

    /**
     * The task details read last by getDBAnalyzerTasks.
     */
    public DBAnalyzerTaskDetails getTaskDetails() {
        return taskDetails;
    }

    /**
     * The subtask of the current task details that owns the issue code, or null.
     */
    public DBAnalyzerSubTask getSubTaskDetails(String issueCode) {
        if (taskDetails != null) {
            for (DBAnalyzerTask task : taskDetails.getAllTasks()) {
                for (DBAnalyzerSubTask subTask : task.getAllSubTasks()) {
                    if (subTask.ownsIssue(issueCode)) {
                        return subTask;
                    }
                }
            }
        }
        return null;
    }

    /**
     * conf/database_params.conf: dbServerName, url, username and password.
     */
    public Properties getDBParamsProps() throws Exception {
        return loadProperties(PureUtils.rootDir + "conf" + File.separator + "database_params.conf");
    }

    /**
     * A new auto-commit connection to the database the properties name.
     */
    public Connection getConnection(Properties dbProps) throws Exception {
        Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password", ""));
        connection.setAutoCommit(true);
        return connection;
    }

    public Properties getIgnoreTableList() {
        throw new UnsupportedOperationException("[util]");
    }

    public List<String> getDDModifiedTables() {
        throw new UnsupportedOperationException("[util]");
    }

    public List<String> getOnlyDDModifiedTables() {
        throw new UnsupportedOperationException("[util]");
    }

    public Map<String, String> getDDModifiedTablesAndColumns() throws Exception {
        throw new UnsupportedOperationException("[util]");
    }

    public boolean isOpmDbSchemaTable(String tableName) {
        throw new UnsupportedOperationException("[util]");
    }

    public boolean isExistsInOpmDbSchemaModifiedList(String tableName) {
        throw new UnsupportedOperationException("[util]");
    }

    public boolean isNotExistsInOpmDbSchemaModifiedList(String tableName) throws Exception {
        throw new UnsupportedOperationException("[util]");
    }

    public boolean isFWADbSchemaTable(boolean isMssql, String tableName) throws Exception {
        throw new UnsupportedOperationException("[util]");
    }

    public void showDBAnalyzerProgress(String message, int percentage) {
        throw new UnsupportedOperationException("[util]");
    }

    public boolean isExit() {
        throw new UnsupportedOperationException("[util]");
    }

    public void setExit(boolean exit) {
        throw new UnsupportedOperationException("[util]");
    }

    public void exit(String origin, String message) {
        throw new UnsupportedOperationException("[util]");
    }

    public void updateTableStatus(Map<String, Map<String, Object>> tableDiffMap, Map<String, Timestamp> startTimeMap, long analyzerID, Set<String> templateTables) throws Exception {
        throw new UnsupportedOperationException("[util]");
    }

    public void sendDBAnalyzerDataToCentral() throws Exception {
        throw new UnsupportedOperationException("[util]");
    }

    public void setIssueFixed(String tableName, String issueCode) {
        throw new UnsupportedOperationException("[util]");
    }

    public List<String> getFixedIssues(String tableName) {
        throw new UnsupportedOperationException("[util]");
    }

    public Map<String, List<String>> getFixedIssuesMap() throws Exception {
        throw new UnsupportedOperationException("[util]");
    }

    public void setNullableUniqueKeys(Map<String, TableDefinition> tableDefinitions) throws Exception {
        throw new UnsupportedOperationException("[util]");
    }

    public void setNullableUniqueKeys(String ukName) {
        throw new UnsupportedOperationException("[util]");
    }

    public void setAlteredUkConstraint(String ukName, boolean isTD) throws Exception {
        throw new UnsupportedOperationException("[util]");
    }

    public boolean isUkAlteredAlready(String ukName, boolean isTD) {
        throw new UnsupportedOperationException("[util]");
    }

    public boolean isNamedUK(String tableName, String ukName, boolean isTD) {
        throw new UnsupportedOperationException("[util]");
    }

    public void addToTableVsNamedUniqueKeys(String tableName, Map<String, List<String>> namedUniqueKeys) {
        throw new UnsupportedOperationException("[util]");
    }

    public boolean existsInList(List<String> list, String name) {
        throw new UnsupportedOperationException("[util]");
    }

    public List<String> getAllChildTables(List<ForeignKeyDefinition> foreignKeys) throws Exception {
        throw new UnsupportedOperationException("[util]");
    }

    public static List<String> getDBSpecificColumnName(List<String> columns, boolean isPostgresDB) throws Exception {
        throw new UnsupportedOperationException("[util]");
    }

    public static String getDBSpecificColumnName(String column, boolean isPostgresDB) throws Exception {
        throw new UnsupportedOperationException("[util]");
    }
}
