package jdbc.dbanalyze;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.installer.ConsoleOut;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    private boolean exit = false;
    /**
     * Table -> fixed issue codes; made at the first fix, so null means nothing was fixed.
     */
    private Map<String, List<String>> fixedIssuesMap = null;
    /**
     * Lower-cased names of the unique keys rebuilt in the TD and in the database.
     */
    private Set<String> alteredUKsInTD = new HashSet<String>();
    private Set<String> alteredUKsInDB = new HashSet<String>();
    /**
     * Table -> (named unique key -> columns), from UK analysis.
     */
    private Map<String, Map<String, List<String>>> tableVsNamedUniqueKeys = new TreeMap<String, Map<String, List<String>>>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Names of the single-column unique keys on a nullable column (SQL Server).
     */
    private Set<String> nullableUniqueKeys = new HashSet<String>();
    /**
     * The ID of the audited scan updateTableStatus wrote last, until it is sent to the central server.
     */
    private Long auditedAnalyzerID = null;

    public DBAnalyzerUtil() {
    }

    /**
     * Forgets what the run that has ended found and fixed (fixed issues, rebuilt and named unique
     * keys, the exit flag, duplicate and orphan counts), so the next scheduled run starts empty.
     */
    public void clearRunState() {
        exit = false;
        fixedIssuesMap = null;
        alteredUKsInTD.clear();
        alteredUKsInDB.clear();
        tableVsNamedUniqueKeys.clear();
        nullableUniqueKeys.clear();
        duplicateCountMap.clear();
        orphanCountMap.clear();
        constraintWithDuplicates.clear();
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


    /**
     * conf/dbanalyzer_ignore_tables.properties: keys pgsql_&lt;code&gt; or mssql_&lt;code&gt;, values the
     * comma-separated tables whose issue of that code is left alone. Null when the file is absent.
     */
    public Properties getIgnoreTableList() {
        File file = new File(PureUtils.rootDir + "conf" + File.separator + "dbanalyzer_ignore_tables.properties");
        if (!file.exists()) {
            return null;
        }
        try {
            return loadProperties(file.getPath());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to read " + file, e);
            return null;
        }
    }

    /**
     * The PPM patch's conf folder, built as DBAnalyzer.writeIntoLogs builds it.
     */
    private String getPatchConfDir() {
        return System.getProperty("server.dir") + File.separator + "Patch" + File.separator + System.getProperty("patchversion") + File.separator + System.getProperty("context") + File.separator + "PreInstall" + File.separator + "conf" + File.separator;
    }

    /**
     * The patch's DDModifiedTables.conf: one table name per line, as writeIntoLogs also reads it.
     * Gives the trimmed names of the non-blank lines; empty without the file.
     */
    private List<String> readDDModifiedTables() {
        List<String> tables = new ArrayList<String>();
        File file = new File(getPatchConfDir() + "DDModifiedTables.conf");
        if (file.exists()) {
            try {
                for (String line : Files.readAllLines(file.toPath())) {
                    if (!line.trim().isEmpty()) {
                        tables.add(line.trim());
                    }
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Unable to read " + file, e);
            }
        }
        return tables;
    }

    /**
     * Under isPPM, the lower-cased tables of the patch's DDModifiedTables.conf and of
     * DBSchemaModifiedTables.txt (beside DatabaseSchema.conf); otherwise null, meaning no list.
     */
    public List<String> getDDModifiedTables() {
        if (!Boolean.getBoolean("isPPM")) {
            return null;
        }
        List<String> tables = getOnlyDDModifiedTables();
        List<String> schemaTables = DBSchema2TableDefnConverter.getInstance().getSchemaDDTables(FileConstants.DATABASE_SCHEMA_CONF);
        if (schemaTables != null) {
            for (String table : schemaTables) {
                if (!tables.contains(table.toLowerCase())) {
                    tables.add(table.toLowerCase());
                }
            }
        }
        return tables;
    }

    /**
     * The lower-cased tables of the patch's DDModifiedTables.conf alone; empty, never null, without
     * the file.
     */
    public List<String> getOnlyDDModifiedTables() {
        List<String> tables = new ArrayList<String>();
        for (String table : readDDModifiedTables()) {
            tables.add(table.toLowerCase());
        }
        return tables;
    }

    /**
     * Each table of the patch's DDModifiedTables.conf with its modified columns, the comma-separated
     * value of DDModifiedColumns.properties beside it (the file writeIntoLogs reads for the
     * columns); "" for a table without columns there.
     */
    public Map<String, String> getDDModifiedTablesAndColumns() throws Exception {
        Properties columnProps = loadProperties(getPatchConfDir() + "DDModifiedColumns.properties");
        Map<String, String> tablesAndColumns = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (String table : readDDModifiedTables()) {
            tablesAndColumns.put(table, columnProps.getProperty(table, ""));
        }
        return tablesAndColumns;
    }

    /**
     * Whether DatabaseSchema.conf defines the table.
     */
    public boolean isOpmDbSchemaTable(String tableName) {
        return DBSchema2TableDefnConverter.getInstance().isSchemaTable(tableName);
    }

    /**
     * Whether DBSchemaModifiedTables.txt, beside DatabaseSchema.conf, lists the table.
     */
    public boolean isExistsInOpmDbSchemaModifiedList(String tableName) {
        List<String> schemaTables = DBSchema2TableDefnConverter.getInstance().getSchemaDDTables(FileConstants.DATABASE_SCHEMA_CONF);
        return schemaTables != null && schemaTables.contains(tableName.toLowerCase());
    }

    public boolean isNotExistsInOpmDbSchemaModifiedList(String tableName) throws Exception {
        return !isExistsInOpmDbSchemaModifiedList(tableName);
    }

    /**
     * Whether the FWA add-on's schema file for the database at hand creates the table:
     * conf/FWA/DatabaseSchema_mssql.conf on SQL Server, conf/FWA/DatabaseSchema_pgsql.conf on
     * PostgreSQL. Such tables are made by that file, not from the data dictionary, so their key
     * names are not compared. False without the file.
     */
    public boolean isFWADbSchemaTable(boolean isMssql, String tableName) throws Exception {
        File file = new File(PureUtils.rootDir + "conf" + File.separator + "FWA" + File.separator + (isMssql ? "DatabaseSchema_mssql.conf" : "DatabaseSchema_pgsql.conf"));
        if (!file.exists()) {
            return false;
        }
        Matcher matcher = CREATE_TABLE.matcher(new String(Files.readAllBytes(file.toPath())));
        while (matcher.find()) {
            if (matcher.group(1).equalsIgnoreCase(tableName)) {
                return true;
            }
        }
        return false;
    }

    private static final Pattern CREATE_TABLE = Pattern.compile("(?i)CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?[\"\\[]?(\\w+)");

    /**
     * Logs the progress and prints it on the console; the message may be null.
     */
    public void showDBAnalyzerProgress(String message, int percentage) {
        String progress = "DBAnalyzer progress " + percentage + "%" + (message == null ? "" : " :: " + message);
        logger.log(Level.INFO, progress);
        ConsoleOut.println(progress);
    }

    /**
     * True once an issue was left that blocks the calling process.
     */
    public boolean isExit() {
        return exit;
    }

    public void setExit(boolean exit) {
        this.exit = exit;
    }

    /**
     * Logs and prints the message. For ppm, backup and dbmigration the calling process is then
     * blocked: the JVM ends with status 1. Standalone and scheduler runs only print.
     */
    public void exit(String origin, String message) {
        logger.log(Level.SEVERE, "DBAnalyzer exit :: origin :: {0} :: {1}", new Object[]{origin, message});
        ConsoleOut.println(message);
        if (DBAnalyzerConstants.Origin.PPM.equalsIgnoreCase(origin) || DBAnalyzerConstants.Origin.BACKUP.equalsIgnoreCase(origin) || DBAnalyzerConstants.Origin.DB_MIGRATION.equalsIgnoreCase(origin)) {
            logger.log(Level.SEVERE, "DBAnalyzer :: stopping the {0} process", origin);
            System.exit(1);
        }
    }

    /**
     * Writes one DBAnalyzerTableStatus row per table the audited scan analysed: the tables the
     * comparisons took up (startTimeMap) and those with findings of their own, such as a corrupted
     * table taken out of the comparisons; template tables are not analysed. A status column holds
     * "1" when the table has an unfixed issue of that check, "0" otherwise; STARTTIME is when the
     * analysis took the table up, ENDTIME when this was written. A row the scan already
     * holds for the table (a resumed scan) is updated. The ID is kept for sendDBAnalyzerDataToCentral.
     * Nothing is written when the ID has no DBAnalyzerStatus row (its insert was skipped).
     */
    public void updateTableStatus(Map<String, Map<String, Object>> tableDiffMap, Map<String, Timestamp> startTimeMap, long analyzerID, Set<String> templateTables) throws Exception {
        if (DataAccess.get("DBAnalyzerStatus", new Criteria(new Column("DBAnalyzerStatus", "ID"), analyzerID, 0)).isEmpty()) {
            logger.log(Level.SEVERE, "updateTableStatus() :: no DBAnalyzerStatus row has the ID {0}; no table status is written", analyzerID);
            return;
        }
        auditedAnalyzerID = analyzerID;
        Set<String> tables = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        tables.addAll(startTimeMap.keySet());
        tables.addAll(tableDiffMap.keySet());
        for (String templateTable : templateTables) {
            tables.remove(templateTable);
        }

        Set<String> existingTables = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        DataObject existing = DataAccess.get("DBAnalyzerTableStatus", new Criteria(new Column("DBAnalyzerTableStatus", "ANALYZERID"), analyzerID, 0));
        Iterator<Row> existingRows = existing.getRows("DBAnalyzerTableStatus");
        while (existingRows.hasNext()) {
            existingTables.add((String) existingRows.next().get("TABLENAME"));
        }

        DataObject newRows = DataAccess.constructDataObject();
        DataObject changedRows = DataAccess.constructDataObject();
        int newCount = 0;
        int changedCount = 0;
        int withIssues = 0;
        Timestamp endTime = new Timestamp(System.currentTimeMillis());
        for (String tableName : tables) {
            Set<String> failedChecks = new HashSet<String>();
            Map<String, Object> diffMap = tableDiffMap.get(tableName);
            List<String> fixedIssues = getFixedIssues(tableName);
            if (diffMap != null) {
                for (Map.Entry<String, Object> diffEntry : diffMap.entrySet()) {
                    String issueCode = diffEntry.getKey();
                    if ("skipped".equals(String.valueOf(diffEntry.getValue())) || (fixedIssues != null && fixedIssues.contains(issueCode))) {
                        continue;
                    }
                    String statusColumn = getStatusColumn(issueCode);
                    if (statusColumn == null) {
                        logger.log(Level.INFO, "updateTableStatus() :: no status column for issue {0} of table {1}", new Object[]{issueCode, tableName});
                    } else {
                        failedChecks.add(statusColumn);
                    }
                }
            }
            Row row = new Row("DBAnalyzerTableStatus");
            row.set("ANALYZERID", analyzerID);
            row.set("TABLENAME", tableName);
            if (startTimeMap.get(tableName) != null) {
                row.set("STARTTIME", startTimeMap.get(tableName));
            }
            row.set("ENDTIME", endTime);
            for (String statusColumn : STATUS_COLUMNS) {
                row.set(statusColumn, failedChecks.contains(statusColumn) ? "1" : "0");
            }
            if (!failedChecks.isEmpty()) {
                withIssues++;
                logger.log(Level.FINE, "updateTableStatus() :: {0} :: unfixed issues in {1}", new Object[]{tableName, failedChecks});
            }
            if (existingTables.contains(tableName)) {
                changedRows.updateRow(row);
                changedCount++;
            } else {
                newRows.addRow(row);
                newCount++;
            }
        }
        if (newCount > 0) {
            DataAccess.add(newRows);
        }
        if (changedCount > 0) {
            DataAccess.update(changedRows);
        }
        logger.log(Level.INFO, "updateTableStatus() :: analyzerID :: {0} :: rows added :: {1} :: rows updated :: {2} :: tables with unfixed issues :: {3}", new Object[]{analyzerID, newCount, changedCount, withIssues});
    }

    private static final String[] STATUS_COLUMNS = {"TABLEANALYSISSTATUS", "COLUMNSTATUS", "PRIMARYKEYSTATUS", "FOREIGNKEYSTATUS", "UNIQUEKEYSTATUS", "INDEXSTATUS", "DUPLICATEROWSTATUS", "ORPHANEDROWSTATUS"};

    /**
     * The DBAnalyzerTableStatus column of the check an issue code belongs to, grouped as
     * DBAnalyzer.writeIntoLogs groups them; corruption (5a, 5b) counts as table analysis. Null for
     * a code of no check.
     */
    private static String getStatusColumn(String issueCode) {
        if (issueCode.matches("[1-4]|22|5[ab]")) {
            return "TABLEANALYSISSTATUS";
        } else if (issueCode.matches("[6-9][abc]")) {
            return "COLUMNSTATUS";
        } else if (issueCode.matches("1[0-2][abc]")) {
            return "PRIMARYKEYSTATUS";
        } else if (issueCode.matches("1[3-5][abc]")) {
            return "FOREIGNKEYSTATUS";
        } else if (issueCode.matches("16[abc]?|1[78][abc]|25")) {
            return "UNIQUEKEYSTATUS";
        } else if (issueCode.matches("19[ab]|2[34][ab]")) {
            return "INDEXSTATUS";
        } else if (issueCode.equals("20")) {
            return "DUPLICATEROWSTATUS";
        } else if (issueCode.equals("21")) {
            return "ORPHANEDROWSTATUS";
        }
        return null;
    }

    private static final String[] SCAN_COLUMNS = {"ID", "NAME", "BUILDNUMBER", "DBTYPE", "DBSIZE", "STARTTIME", "ENDTIME", "STATUS"};

    /**
     * Posts the current scan's DBAnalyzerStatus row and its DBAnalyzerTableStatus rows, as plain
     * text, to the central server at the url of conf/central.properties. The current scan is the
     * one updateTableStatus wrote last; it is sent once. Failures are logged, not thrown, so the
     * caller's end-of-run clean-up still runs.
     */
    public void sendDBAnalyzerDataToCentral() throws Exception {
        if (auditedAnalyzerID == null) {
            logger.log(Level.INFO, "sendDBAnalyzerDataToCentral() :: no audited scan to send");
            return;
        }
        long analyzerID = auditedAnalyzerID;
        auditedAnalyzerID = null;
        try {
            String url = loadProperties(PureUtils.rootDir + "conf" + File.separator + "central.properties").getProperty("url");
            if (url == null) {
                logger.log(Level.SEVERE, "sendDBAnalyzerDataToCentral() :: no url in conf/central.properties");
                return;
            }
            StringBuilder body = new StringBuilder();
            appendRows(body, DataAccess.get("DBAnalyzerStatus", new Criteria(new Column("DBAnalyzerStatus", "ID"), analyzerID, 0)), "DBAnalyzerStatus", SCAN_COLUMNS);
            List<String> tableColumns = new ArrayList<String>(Arrays.asList("ANALYZERID", "TABLENAME", "STARTTIME", "ENDTIME"));
            tableColumns.addAll(Arrays.asList(STATUS_COLUMNS));
            appendRows(body, DataAccess.get("DBAnalyzerTableStatus", new Criteria(new Column("DBAnalyzerTableStatus", "ANALYZERID"), analyzerID, 0)), "DBAnalyzerTableStatus", tableColumns.toArray(new String[0]));

            HttpURLConnection http = (HttpURLConnection) URI.create(url).toURL().openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setConnectTimeout(10000);
            http.setReadTimeout(30000);
            http.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int responseCode = http.getResponseCode();
            http.disconnect();
            logger.log(responseCode == HttpURLConnection.HTTP_OK ? Level.INFO : Level.SEVERE, "sendDBAnalyzerDataToCentral() :: analyzerID :: {0} :: sent to {1} :: response :: {2}", new Object[]{analyzerID, url, responseCode});
        } catch (Exception e) {
            logger.log(Level.SEVERE, "sendDBAnalyzerDataToCentral() :: unable to send the scan " + analyzerID + " to the central server", e);
        }
    }

    /**
     * One line per row: the table name, then column=value pairs, separated by tabs.
     */
    private static void appendRows(StringBuilder body, DataObject dataObject, String tableName, String[] columns) throws Exception {
        Iterator<Row> rows = dataObject.getRows(tableName);
        while (rows.hasNext()) {
            Row row = rows.next();
            body.append(tableName);
            for (String column : columns) {
                body.append('\t').append(column).append('=').append(row.get(column));
            }
            body.append('\n');
        }
    }

    /**
     * Records that the issue of that code was fixed on the table.
     */
    public void setIssueFixed(String tableName, String issueCode) {
        if (fixedIssuesMap == null) {
            fixedIssuesMap = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        }
        List<String> fixedIssues = fixedIssuesMap.get(tableName);
        if (fixedIssues == null) {
            fixedIssues = new ArrayList<String>();
            fixedIssuesMap.put(tableName, fixedIssues);
        }
        if (!fixedIssues.contains(issueCode)) {
            fixedIssues.add(issueCode);
        }
    }

    /**
     * The issue codes fixed on the table, or null when none was.
     */
    public List<String> getFixedIssues(String tableName) {
        return fixedIssuesMap == null ? null : fixedIssuesMap.get(tableName);
    }

    /**
     * Table -> fixed issue codes, or null when nothing was fixed.
     */
    public Map<String, List<String>> getFixedIssuesMap() throws Exception {
        return fixedIssuesMap;
    }

    /**
     * Keeps the names of the single-column unique keys whose column is nullable. SQL Server lets a
     * unique constraint hold one NULL only, so the host's SQL Server layer makes these keys
     * differently; only SQL Server runs call this (DBAnalyzer.fetchTableDefinition).
     */
    public void setNullableUniqueKeys(Map<String, TableDefinition> tableDefinitions) throws Exception {
        for (TableDefinition tableDefinition : tableDefinitions.values()) {
            List<UniqueKeyDefinition> uniqueKeys = tableDefinition.getUniqueKeys();
            if (uniqueKeys == null) {
                continue;
            }
            for (UniqueKeyDefinition uniqueKey : uniqueKeys) {
                if (uniqueKey.getColumns().size() == 1) {
                    ColumnDefinition column = tableDefinition.getColumnDefinitionByName(uniqueKey.getColumns().get(0));
                    if (column != null && column.isNullable()) {
                        nullableUniqueKeys.add(uniqueKey.getName());
                    }
                }
            }
        }
        logger.log(Level.INFO, "Nullable unique keys :: {0}", nullableUniqueKeys);
    }

    /**
     * Adds one nullable unique key name, such as one that DBAnalyzer.doAction generates.
     */
    public void setNullableUniqueKeys(String ukName) {
        nullableUniqueKeys.add(ukName);
    }

    /**
     * Records a unique key rebuilt in the TD (isTD) or in the database during this run.
     */
    public void setAlteredUkConstraint(String ukName, boolean isTD) throws Exception {
        (isTD ? alteredUKsInTD : alteredUKsInDB).add(ukName.toLowerCase());
    }

    /**
     * Whether the unique key was already rebuilt on that side; names match without regard to case.
     */
    public boolean isUkAlteredAlready(String ukName, boolean isTD) {
        return (isTD ? alteredUKsInTD : alteredUKsInDB).contains(ukName.toLowerCase());
    }

    /**
     * Whether the DD gave the table a named unique key of that name. The names are the DD's, found
     * without regard to case, so the same answer holds for the TD and the database.
     */
    public boolean isNamedUK(String tableName, String ukName, boolean isTD) {
        Map<String, List<String>> namedUniqueKeys = tableVsNamedUniqueKeys.get(tableName);
        return namedUniqueKeys != null && existsInList(new ArrayList<String>(namedUniqueKeys.keySet()), ukName);
    }

    /**
     * Keeps the table's named unique keys (name -> columns), as UK analysis found them in the DD.
     */
    public void addToTableVsNamedUniqueKeys(String tableName, Map<String, List<String>> namedUniqueKeys) {
        tableVsNamedUniqueKeys.put(tableName, namedUniqueKeys);
    }

    /**
     * Whether the list holds the name, compared without regard to case.
     */
    public boolean existsInList(List<String> list, String name) {
        if (list != null) {
            for (String entry : list) {
                if (entry.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A new list of the slave tables of the foreign keys, each once; empty for null.
     */
    public List<String> getAllChildTables(List<ForeignKeyDefinition> foreignKeys) throws Exception {
        List<String> childTables = new ArrayList<String>();
        if (foreignKeys != null) {
            for (ForeignKeyDefinition foreignKey : foreignKeys) {
                if (!childTables.contains(foreignKey.getSlaveTableName())) {
                    childTables.add(foreignKey.getSlaveTableName());
                }
            }
        }
        return childTables;
    }

    /**
     * A new list of the columns in SQL form: see getDBSpecificColumnName(String, boolean).
     */
    public static List<String> getDBSpecificColumnName(List<String> columns, boolean isPostgresDB) throws Exception {
        List<String> dbColumns = new ArrayList<String>();
        for (String column : columns) {
            dbColumns.add(getDBSpecificColumnName(column, isPostgresDB));
        }
        return dbColumns;
    }

    /**
     * The column in SQL form. Columns are created unquoted, except the reserved words USER, ORDER
     * and GROUP, which are quoted as written: "..." on PostgreSQL, [...] on SQL Server.
     */
    public static String getDBSpecificColumnName(String column, boolean isPostgresDB) throws Exception {
        if (column.equalsIgnoreCase("USER") || column.equalsIgnoreCase("ORDER") || column.equalsIgnoreCase("GROUP")) {
            return isPostgresDB ? "\"" + column + "\"" : "[" + column + "]";
        }
        return column;
    }
}
