/*
 * Compares the table definitions declared in the data dictionaries, those stored as table details
 * by MetaDataUtil, and those read from the live database, records each table's differences as
 * numbered issues, and can apply corrective database and metadata actions for them. init checks
 * the origin and opens the connection through initializeDBAnalyzerData, then either runs checkDB
 * once and moves the logs, or schedules that pair on a single-thread executor. checkDB loads the
 * three definition maps, sorts out missing and stale tables, hands the remaining comparison to
 * TDDiffFetcher, runs ordered actions through DBAnalyzerAction, and writes status rows, report
 * files and logs. All of this goes through fields of one singleton, so each run clears them at the
 * end, and a resumed scan reuses the previous audit ID and its completed tables.
 */
package jdbc.dbanalyze;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DBHealthPreCheck;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.installer.ConsoleOut;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Tool to verify and identify data dictionary changes.
 */
public class DBAnalyzer {

    /**
     * Writes to the rotating DBAnalyzer_%g.txt files under logs/DBAnalyzer. The scheduled task
     * sets it to null after each run, whose handlers checkDB has already closed, and builds a new
     * one at the start of the next run.
     */
    private Logger logger;

    /**
     * Helper that supplies task details, the connection, the modified-table lists and the ignore
     * list, and keeps per-run state such as recorded fixed issues and the exit flag; checkDB
     * resets that state with clearRunState.
     */
    private DBAnalyzerUtil dbUtil = null;

    private DatabaseReader databaseReader = null;
    /**
     * Opened in initializeDBAnalyzerData and reused for the raw SQL in this class and handed to
     * DatabaseReader, TDDiffFetcher and DBAnalyzerAction, so every run of the singleton shares it.
     */
    private Connection connection = null;

    private Properties dbProps = null;

    /**
     * Set from the dbServerName property; any value other than POSTGRESQL is treated as MSSQL,
     * which picks the mssql_ ignore keys, the nullable unique key handling, the 30-day default
     * frequency and the duplicate-row check before unique key actions.
     */
    private boolean isPostgresDB = false;

    /**
     * Table name to definition as declared by the data dictionaries, plus cloned dynamic tables;
     * it is the working set of tables to analyse, and later steps remove entries as they handle
     * them. CASE_INSENSITIVE_ORDER lets lowercase names, such as those built in tableAnalysis,
     * find and remove the mixed-case keys.
     */
    private Map<String, TableDefinition> tableDefinitionFromDD = new TreeMap<String, TableDefinition>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Definitions read through MetaDataUtil.getTableDefinitions, filtered the same way as the
     * dictionary map; doAction also uses it to recover the stored spelling of a lowercase stale
     * table name.
     */
    private Map<String, TableDefinition> tableDefinitionFromTD = new TreeMap<String, TableDefinition>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Definitions read from the live database by DatabaseReader; the map is replaced by the
     * reader's result in fetchTableDefinition.
     */
    private Map<String, TableDefinition> tableDefinitionFromDB = new TreeMap<String, TableDefinition>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Holds the dictionary definitions that addTableAnalysisIssues took out of the working map, so
     * the later action for issue 1 can still rebuild table details after that removal.
     */
    private Map<String, TableDefinition> removedTableDefinitionFromDD = new TreeMap<String, TableDefinition>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Names of dictionary tables whose definition is a template; tableAnalysis never reports them
     * as missing.
     */
    private Set<String> templateTablesSet = new HashSet<String>();
    /**
     * Dynamic table name to the dictionary table it was cloned from, e.g. IfHourlyRATE_X maps to
     * IfHourlyRATE. Unlike the definition maps it uses natural case-sensitive order, so
     * isDynamicTable and getLookUpTableName scan it with equalsIgnoreCase.
     */
    private Map<String, String> dynamicTablesMap = new TreeMap<String, String>();
    /**
     * Loaded from conf/DynamicTables.properties: each key is a table to query, and its value lists
     * the column holding table names first.
     */
    private Properties dynamicTableProps = null;
    /**
     * Table names left out of analysis when the task asks to skip dynamic tables; filled from the
     * dynamic table queries and loadModDynamicTablesListUsingQuery, and also subtracted from the
     * stale sets in tableAnalysis.
     */
    private Set<String> skipDynamicTablesSet = new HashSet<String>();

    /**
     * Lowercase dictionary names found in the database but not in table details (issue 1);
     * doAction's issue 1 branch acts only when the same name is not also in tablesMissingInDB.
     */
    Set<String> tablesMissingInTD = new HashSet();
    /**
     * Lowercase dictionary names found in table details but not in the database (issue 2); a table
     * absent from both lands in both sets.
     */
    Set<String> tablesMissingInDB = new HashSet();
    /**
     * Lowercase copy of templateTablesSet for the lookups in tableAnalysis, emptied again before
     * that method ends.
     */
    Set<String> tempTemplateTableSet = new HashSet<String>();

    /**
     * Per-table findings: issue constant to its detail, whose type depends on the issue (string
     * remark, list, map or Properties). The inner TreeMap keeps constants in string order, and the
     * value "skipped" marks an entry that writeIntoLogs and doAction pass over.
     */
    Map<String, Map<String, Object>> tableDiffMap = new TreeMap<String, Map<String, Object>>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Time a table first got an issue in this run; passed with tableDiffMap to
     * dbUtil.updateTableStatus and TDDiffFetcher.
     */
    Map<String, Timestamp> startTimeMap = new HashMap();
    /**
     * Report heading of the form "Task Name - X |  SubTask ID - Y" mapped to the tables with that
     * issue; built by writeIntoLogs and printed by createDiffFile.
     */
    private Map<String, Set<String>> diffvsTableObj = new HashMap<String, Set<String>>();

    // DBAnalyzerStatus table primary attributes
    private long analyzerID;
    /**
     * Static and first set from the class-load time; updateDBAnalyzerStatus replaces it with the
     * stored row name, and a resumed scan with the previous row's name. It names the folder that
     * moveAndCopyLogs fills and that main prints.
     */
    private static String analyzerName = "DBAnalyzerStatus_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Timestamp(System.currentTimeMillis()));
    /**
     * Tables that the interrupted previous scan already finished, read by getCompletedTablesList;
     * checkDB drops them from the working map and tableAnalysis from the stale sets.
     */
    private Set<String> completedTablesSet = new HashSet();
    private boolean isLastScanCompleted = true; // false when the previous scan's status is 2; the scan then resumes with the tables not yet completed
    /**
     * True only for the STANDALONE origin; checkDB sends results to the central server only when
     * this is false.
     */
    private boolean isStandalone = false;
    /**
     * Task tree read for the current origin; supplies the scan, audit, debug and skip-dynamic
     * flags, the sub-tasks, and the scheduler delay and frequency.
     */
    private DBAnalyzerTaskDetails taskDetails = null;

    /**
     * Every table name read from the data dictionaries, _pidx tables included, rebuilt on each
     * fetch.
     */
    private List<String> allTablesInDD = null;

    /**
     * Lazily created singleton; state in its fields carries across scheduled runs, which is why
     * checkDB clears the collections at the end.
     */
    private static DBAnalyzer dbAnalyzer = null;
    /**
     * One thread, so periodic runs execute one at a time and never touch the singleton's fields at
     * the same time.
     */
    private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private DBSchema2TableDefnConverter schemaConverter = null;
    /**
     * Names from the database schema configuration, compared in lowercase; a schema table not in
     * this list gets no table-level issue.
     */
    private List<String> opmSchemaDDTables = null;

    /**
     * Issue constants in the order doAction applies them to one table; filled by
     * assignDBActionOrder.
     */
    private List<String> dbActionOrder = new ArrayList(); //To store the DB action in order

    /**
     * Cached result of isCentralHasEssToEEMigratedProbe; -1 means the query has not yet succeeded.
     */
    private int essToEEMigratedProbeCount = -1;

    /**
     * Synchronized so two threads cannot create two instances; the constructor creates the log
     * folder and logger.
     */
    public static synchronized DBAnalyzer getInstance() {
        if (dbAnalyzer == null) {
            dbAnalyzer = new DBAnalyzer();
        }
        return dbAnalyzer;
    }

    /**
     * Creates logs/DBAnalyzer before the logger, because a FileHandler cannot open its pattern
     * file inside a directory that does not exist.
     */
    private DBAnalyzer() {
        dbUtil = new DBAnalyzerUtil();
        File file = new File(PureUtils.rootDir + "logs" + File.separator + "DBAnalyzer");
        if (!file.exists()) {
            file.mkdirs();
        }
        logger = getLogger("DBAnalyzer", PureUtils.rootDir + "logs" + File.separator + "DBAnalyzer" + File.separator + "DBAnalyzer_%g.txt", true);
    }

    /**
     * Adds to skipDynamicTablesSet every value of the listed column of each table in
     * DynamicTables.properties, plus three fixed names. For a property T=NAME,ID it runs SELECT
     * NAME FROM T and adds each trimmed NAME. A value with no comma makes columnNames[1] throw,
     * and, like any SQL failure, this ends the load with the error wrapped in a new Exception.
     * checkDB calls it only when skipDynamicTables is set, after fetchTableDefinition.
     */
    private void loadModDynamicTablesListUsingQuery() throws Exception {
        dynamicTableProps = dbUtil.loadProperties(PureUtils.rootDir + "conf" + File.separator + "DynamicTables.properties");
        logger.log(Level.INFO, "dynamicTableProps : " + dynamicTableProps);
        ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            String colName = null;
            String criteriaCol = null;
            String query = null;
            for (String tableName : dynamicTableProps.stringPropertyNames()) {
                String[] columnNames = dynamicTableProps.getProperty(tableName).split(",");
                colName = columnNames[0];
                criteriaCol = columnNames[1];
                query = "SELECT " + colName + " FROM " + tableName;
                rs = stmt.executeQuery(query);
                while (rs.next()) {
                    skipDynamicTablesSet.add(rs.getString(1).trim());
                }
            }
            // These names are added whatever the property file holds.
            skipDynamicTablesSet.add("VACMVIEWTREEFAMILYTABLE");
            skipDynamicTablesSet.add("Views");
            skipDynamicTablesSet.add("WAAS_MetaTable");
        } catch (Exception ex) {
            throw new Exception("Exception occured while loading dynamic tables list ", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads MetaTable and, for each row, registers dynamic table names in dynamicTablesMap and
     * clones the lookup table's dictionary definition under each name, so the clones are analysed
     * like declared tables. It must run after the dictionary map is filled and before the table
     * details map, whose PPM filter checks dynamicTablesMap; it also reads taskDetails, so
     * initialization must come first. A row whose end time is not -1 puts its names in the skip
     * set when skipDynamicTables is on.
     */
    private void loadDynamicTablesListUsingQuery() throws Exception {
        ResultSet rs = null;
        Statement stmt = null;
        TableDefinition archiveTableDefinition = null;
        try {
            String archiveTableName = null;
            String lookupTableName = null;
            String dynamicTableName = null;
            String endTime = null;
            String query = "SELECT ARCHIVETABLENAME, LOOKUPTABLENAME, ENDTIME FROM MetaTable";
            stmt = connection.createStatement();
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                archiveTableName = rs.getString(1).trim();
                lookupTableName = rs.getString(2).trim();
                endTime = rs.getString(3).trim();
                if (Boolean.getBoolean("isPPM") && lookupTableName.equalsIgnoreCase("ForecastedValues_AT")) { // Skipping it if instance is PPM.
                    continue;
                }
                // Hourly and daily interface tables yield two dynamic tables each. With lookup
                // IfHCHourly and archive A, IfHCHourlyRATE_A clones IfHCHourlyRATE and
                // IfHCHourlySUM_A clones IFHCRAW; the non-HC names clone IFRAW instead.
                if (lookupTableName.matches("(?i)IfHCHourly|IfHourly|IfDaily|IfHCDaily")) {
                    dynamicTableName = lookupTableName + "RATE_" + archiveTableName;
                    dynamicTablesMap.put(dynamicTableName, lookupTableName + "RATE");
                    TableDefinition tableDefinition = tableDefinitionFromDD.get(lookupTableName + "RATE");
                    // With no dictionary definition for the lookup table, the name is still mapped
                    // but no clone is made, so that table is not analysed.
                    if (tableDefinition != null) {
                        archiveTableDefinition = (TableDefinition) tableDefinition.clone();
                        archiveTableDefinition.setTableName(dynamicTableName);
                        tableDefinitionFromDD.put(dynamicTableName, archiveTableDefinition);
                        if (taskDetails.isSkipDynamicTables() && !endTime.equals("-1")) {
                            skipDynamicTablesSet.add(dynamicTableName);
                        }
                    }
                    dynamicTableName = lookupTableName + "SUM_" + archiveTableName;
                    // lookupTableName is reassigned here, so the SUM mapping points at the raw
                    // table, not at the hourly or daily one.
                    lookupTableName = lookupTableName.matches("(?i)IfHCHourly|IfHCDaily") ? "IFHCRAW" : "IFRAW";
                    dynamicTablesMap.put(dynamicTableName, lookupTableName);
                    tableDefinition = tableDefinitionFromDD.get(lookupTableName);
                    if (tableDefinition != null) {
                        archiveTableDefinition = (TableDefinition) tableDefinition.clone();
                        archiveTableDefinition.setTableName(dynamicTableName);
                        tableDefinitionFromDD.put(dynamicTableName, archiveTableDefinition);
                        if (taskDetails.isSkipDynamicTables() && !endTime.equals("-1")) {
                            skipDynamicTablesSet.add(dynamicTableName);
                        }
                    }
                } else {
                    // Raw lookups join with an underscore (IfRaw plus A gives IfRaw_A); other
                    // archive names get the lookup prefix unless they start with Audit_ or already
                    // contain the lookup name, so lookup Foo with archive Foo_1 stays Foo_1.
                    if (lookupTableName.matches("(?i)IfRaw|IfHCRaw")) {
                        archiveTableName = lookupTableName + "_" + archiveTableName;
                    } else if (!archiveTableName.startsWith("Audit_") && archiveTableName.indexOf(lookupTableName) == -1) {
                        archiveTableName = lookupTableName + archiveTableName;
                    }
                    dynamicTablesMap.put(archiveTableName, lookupTableName);
                    TableDefinition tableDefinition = tableDefinitionFromDD.get(lookupTableName);
                    if (tableDefinition != null) {
                        archiveTableDefinition = (TableDefinition) tableDefinition.clone();
                        archiveTableDefinition.setTableName(archiveTableName);
                        tableDefinitionFromDD.put(archiveTableName, archiveTableDefinition);
                        if (taskDetails.isSkipDynamicTables() && !endTime.equals("-1")) {
                            skipDynamicTablesSet.add(archiveTableName);
                        }
                    }
                }
            }
            logger.log(Level.INFO, "Dynamic Tables Map :: " + dynamicTablesMap);
        } catch (Exception ex) {
            throw new Exception("Exception occured while loading dynamic tables list ", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes a plain-text report with one starred block per diffvsTableObj heading (table list and
     * count), then, when dbUtil returns a fixed-issues map, a section listing the issues recorded
     * as fixed per table. The file name carries the month, day and time, so each run writes a new
     * file. Write errors are logged and not rethrown; checkDB calls it only when diffvsTableObj is
     * not empty, after writeIntoLogs filled it.
     */
    private void createDiffFile() throws Exception {
        BufferedWriter bufferedWriter = null;
        try {
            String fileName = PureUtils.rootDir + File.separator + "logs" + File.separator + "DBAnalyzer" + File.separator + "DBAnalyzer_Report_" + new SimpleDateFormat("MMMd_HHmmss").format(new Date()) + ".txt";
            File diffFile = new File(fileName);
            diffFile.createNewFile();
            bufferedWriter = new BufferedWriter(new FileWriter(diffFile));
            for (Map.Entry<String, Set<String>> entry : diffvsTableObj.entrySet()) {
                bufferedWriter.write("***************************************************************************************************");
                bufferedWriter.newLine();
                bufferedWriter.write(entry.getKey());
                bufferedWriter.newLine();
                bufferedWriter.write("Table List - " + entry.getValue());
                bufferedWriter.newLine();
                bufferedWriter.write("Affected Table Count - " + entry.getValue().size());
                bufferedWriter.newLine();
                bufferedWriter.write("***************************************************************************************************");
                bufferedWriter.newLine();
            }
            Map<String, List<String>> fixedIssuesMap = dbUtil.getFixedIssuesMap();
            if (fixedIssuesMap != null) {
                bufferedWriter.newLine();
                bufferedWriter.write("***************************** DBAnalyzerAction :: Fixed Issues ************************************");
                bufferedWriter.newLine();
                for (Map.Entry<String, List<String>> fixedIssueEntry : fixedIssuesMap.entrySet()) {
                    bufferedWriter.write("Tablename - [" + fixedIssueEntry.getKey() + "] Issues fixed - " + fixedIssueEntry.getValue());
                    bufferedWriter.newLine();
                }
                bufferedWriter.write("***************************************************************************************************");
            }
            bufferedWriter.flush();
            logger.log(Level.INFO, "Diff exists. Diff report is created and placed in {0}", diffFile.getAbsolutePath());
            System.out.println("Diff exists. Diff report is created and placed in " + diffFile.getAbsolutePath());
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while writing diff to file", ex);
        } finally {
            if (bufferedWriter != null) {
                bufferedWriter.close();
            }
        }
    }

    /**
     * Moves each plain file directly under logs/DBAnalyzer, such as the rotated logs and the
     * report, into a subfolder named analyzerName, then copies that subfolder to conf/DBAnalyzer.
     * Subfolders of earlier runs stay where they are because only files are moved. A failed move
     * is logged and the rest continue. startDBAnalyzer calls it after checkDB has closed the
     * logger's handlers.
     */
    private void moveAndCopyLogs() {
        File srcDir = new File(PureUtils.rootDir + "logs" + File.separator + "DBAnalyzer");
        if (srcDir.isDirectory()) {
            File destDir = new File(PureUtils.rootDir + "logs" + File.separator + "DBAnalyzer" + File.separator + analyzerName);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            File[] fileList = srcDir.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isFile()) {
                    try {
                        Files.move(Paths.get(fileList[i].getPath()), Paths.get(PureUtils.rootDir + "logs" + File.separator + "DBAnalyzer" + File.separator + analyzerName + File.separator + fileList[i].getName()), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        logger.log(Level.INFO, "Exception occured while trying to move the DBAnalyzer logs file ", e);
                    }
                }
            }
            logger.info("DBAnalyzer report exists in [" + destDir.toPath() + "]");
            try {
                FileUtils.copyDirectory(destDir, new File(PureUtils.rootDir + "conf" + File.separator + "DBAnalyzer" + File.separator + analyzerName));
            } catch (IOException e) {
                logger.log(Level.INFO, "Exception occured while trying to copy the DBAnalyzer logs file ", e);
            }
        }
    }

    /**
     * Keeps the nine newest run folders under each of logs/DBAnalyzer and conf/DBAnalyzer. Folder
     * names end in a yyyyMMdd_HHmmss stamp, so sorting the paths in reverse puts the newest first;
     * with twelve folders the ones at index 9, 10 and 11, the three oldest, are deleted. Plain
     * files are filtered out and never removed. Called only at the start of a fresh, not resumed,
     * scan.
     */
    private void removeOldLogs() {
        logger.log(Level.FINE, "Going to remove old logs under logs/DBAnalyzer & conf/DBAnalyzer");
        String srcPath[] = {PureUtils.rootDir + "logs" + File.separator + "DBAnalyzer", PureUtils.rootDir + "conf" + File.separator + "DBAnalyzer",};
        for (int i = 0; i < srcPath.length; i++) {
            File srcDir = new File(srcPath[i]);
            if (srcDir.isDirectory()) {
                File[] fileList = srcDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.isDirectory();
                    }
                });
                Arrays.sort(fileList, Collections.reverseOrder());
                for (int i1 = 9; i1 < fileList.length; i1++) {
                    try {
                        File fileToDelete = fileList[i1];
                        FileUtils.deleteDirectory(fileToDelete);
                        logger.log(Level.FINE, "removeOldLogs() :: Deleted :: " + fileToDelete);
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "removeOldLogs() :: Exception occured while deleting the folder ", e);
                    }
                }
            }
        }
    }

    /**
     * Returns the BUILD_NUMBER property of the given properties file, or null when the file cannot
     * be read or has no such key.
     */
    private String getBuildNumber(String fileName) {
        String buildNumber = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fileName);
            Properties prop = new Properties();
            prop.load(fis);
            buildNumber = prop.getProperty("BUILD_NUMBER");
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.INFO, "Unable to get OpManager Version.");
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buildNumber;
    }

    /**
     * Opens the audit record for a fresh scan: trims the DBAnalyzerStatus history, inserts a row
     * with the name, build number, database type, start time and a DBSIZE of -1, then reads back
     * the ID the persistence layer assigned into analyzerID and the stored NAME into analyzerName.
     * Both are used later by updateDBAnalyzerEndStatus, updateTableStatus and moveAndCopyLogs. Any
     * failure is logged, leaving analyzerID at its previous value.
     */
    private void updateDBAnalyzerStatus(Timestamp dateTime) {
        try {
            logger.log(Level.INFO, "Entered into DBAnalyzer.updateDBAnalyzerStatus()");
            Statement stmt = null;
            try {
                //To delete very first entry if there is more than 9 entries in the DBAnalyzerStatus 
                String query = "Delete from DBAnalyzerStatus where ID = (Select min(ID) from DBAnalyzerStatus) and (Select count(ID) from DBAnalyzerStatus) > 9";
                stmt = connection.createStatement();
                // The delete removes at most one row, the lowest ID, and only when more than nine
                // rows exist; with ten rows one goes, and the insert below brings the count back
                // to ten.
                stmt.executeUpdate(query);
                logger.log(Level.FINE, "DBAnalyzer.updateDBAnalyzerStatus() :: Deleted very first entry from DBAnalyzerStatus if there is more than 9 entries.");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "DBAnalyzer.updateDBAnalyzerStatus() :: Exception occured while trying to remove the old entries ", e);
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "updateDBAnalyzerStatus() Exception occured while closing stmt.", e);
                }
            }

            DataObject dataObj = DataAccess.constructDataObject();
            Row row = new Row("DBAnalyzerStatus");
            row.set("NAME", "DBAnalyzerStatus_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(dateTime));
            // A null build number from getBuildNumber makes parseLong throw, and the outer catch
            // then skips the insert.
            Long buildNumber = Long.parseLong(getBuildNumber(FileConstants.ABOUT_PROPERTIES));
            row.set("BUILDNUMBER", buildNumber);
            String dbType = isPostgresDB ? "POSTGRESQL" : "MSSQL";
            row.set("DBTYPE", dbType);
            row.set("DBSIZE", -1);
            row.set("STARTTIME", dateTime);
            dataObj.addRow(row);
            DataAccess.add(dataObj);
            Row dbAnalyzerRow = dataObj.getFirstRow("DBAnalyzerStatus");
            analyzerID = Long.valueOf(dbAnalyzerRow.get("ID").toString());
            analyzerName = dbAnalyzerRow.get("NAME").toString();
            logger.log(Level.INFO, "updateDBAnalyzerStatus() :: analyzerName :: " + analyzerName + "  :: analyzerID :: " + analyzerID);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while updating DBAnalyzerStatus table ", e);
            e.printStackTrace();
        }
    }

    /**
     * Closes the audit record: finds this analyzer's DBAnalyzerTableStatus rows where any of eight
     * per-check status columns equals "1", and sets STATUS to "0" when none exist and to "1"
     * otherwise, along with ENDTIME. checkDB calls it from its finally block when auditing, so it
     * also runs after a failed scan; errors are only logged.
     */
    private void updateDBAnalyzerEndStatus() {
        try {
            logger.log(Level.INFO, "Entered into DBAnalyzer.updateDBAnalyzerEndStatus()");
            boolean isSuccess = false;
            Criteria idCrit = new Criteria(new Column("DBAnalyzerTableStatus", "ANALYZERID"), analyzerID, 0);
            Criteria tableStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "TABLEANALYSISSTATUS"), "1", 0);
            Criteria colStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "COLUMNSTATUS"), "1", 0);
            Criteria pkStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "PRIMARYKEYSTATUS"), "1", 0);
            Criteria fkStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "FOREIGNKEYSTATUS"), "1", 0);
            Criteria ukStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "UNIQUEKEYSTATUS"), "1", 0);
            Criteria indStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "INDEXSTATUS"), "1", 0);
            Criteria dupStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "DUPLICATEROWSTATUS"), "1", 0);
            Criteria orpStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "ORPHANEDROWSTATUS"), "1", 0);
            // The status conditions are ORed together and then ANDed with the analyzer ID, so one
            // matching column in any row of this run is enough to mark the run unsuccessful.
            Criteria orCrit = tableStatCrit.or(colStatCrit).or(pkStatCrit).or(fkStatCrit).or(ukStatCrit).or(indStatCrit).or(dupStatCrit).or(orpStatCrit);
            Criteria andCrit = idCrit.and(orCrit);
            DataObject dataObj = DataAccess.get("DBAnalyzerTableStatus", andCrit);
            Iterator<Row> itr = dataObj.getRows("DBAnalyzerTableStatus");
            if (!itr.hasNext()) {
                isSuccess = true;
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("DBAnalyzerStatus");
            updateQuery.setUpdateColumn("ENDTIME", new Timestamp(System.currentTimeMillis()));
            updateQuery.setUpdateColumn("STATUS", (isSuccess ? "0" : "1"));
            Criteria updateCriteria = new Criteria(new Column("DBAnalyzerStatus", "ID"), analyzerID, 0);
            updateQuery.setCriteria(updateCriteria);
            DataAccess.update(updateQuery);
            logger.log(Level.INFO, "Overrall status for the Analyzer :: {0} | AnalyzerID :: {1} | Status - isSuccess :: {2}", new Object[]{analyzerName, analyzerID, isSuccess});
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while updating the completion status in DBAnalyzerStatus table ", e);
        }
    }

    /**
     * Fills the three definition maps in a fixed order: dictionary definitions first, then dynamic
     * clones from MetaTable and schema-file tables, then table details, then the database, whose
     * reader is given the names in the dictionary map. Tables ending in _pidx and a fixed list of
     * error-code and other tables are dropped from the dictionary and details maps. Under PPM
     * every dictionary and details table is kept; otherwise addToTableDefinitionListForAnalysis
     * limits both to modified or schema tables.
     */
    private void fetchTableDefinition() throws Exception {
        List<String> ddModifiedTables = dbUtil.getDDModifiedTables();
        Map<String, String> ddModifiedTablesAndColumns = dbUtil.getDDModifiedTablesAndColumns();
        logger.log(Level.INFO, "ddModifiedTables :: " + ddModifiedTables);
        logger.log(Level.INFO, "ddModifiedTablesAndColumns :: " + ddModifiedTablesAndColumns);
        // Fetching Table Definition from Data Dictionary
        logger.log(Level.INFO, "Fetching table definition from data-dictionary...");
        System.out.println("Fetching table definition from data-dictionary...");
        dbUtil.showDBAnalyzerProgress("Fetching table definition from data-dictionary", 5);
        List<TableDefinition> tableDefinitionDDList = new ArrayList<TableDefinition>();
        // The bundled dictionaries are loaded as resources next to the DataDictionary class, then
        // each module's dd-files.xml, falling back to data-dictionary.xml when that file is
        // absent; a module with neither adds nothing.
        URL persDDURL = DataDictionary.class.getResource("conf/data-dictionary.xml");
        DataDictionary persDD = DataDictionaryParser.getDataDictionary(persDDURL);
        tableDefinitionDDList.addAll(persDD.getTableDefinitions());
        URL metaDDURL = DataDictionary.class.getResource("conf/meta-dd.xml");
        DataDictionary metaDD = DataDictionaryParser.getDataDictionary(metaDDURL);
        tableDefinitionDDList.addAll(metaDD.getTableDefinitions());
        Set<String> moduleSet = MetaDataUtil.getAllModuleNames();
        logger.log(Level.INFO, "Fetching table definition from moduleSet..." + moduleSet);
        Iterator moduleNames = moduleSet.iterator();
        logger.log(Level.INFO, "Fetching table definition from data-dictionary...");
        while (moduleNames.hasNext()) {
            String moduleName = moduleNames.next().toString();
            File ddFiles = new File(PureUtils.rootDir + "conf" + File.separator + moduleName + File.separator + "dd-files.xml");
            File dataDictionary = new File(PureUtils.rootDir + "conf" + File.separator + moduleName + File.separator + "data-dictionary.xml");
            if (ddFiles.exists()) {
                DataDictionary dd = DataDictionaryParser.getDataDictionary(ddFiles.toURL());
                tableDefinitionDDList.addAll(dd.getTableDefinitions());
            } else if (dataDictionary.exists()) {
                DataDictionary dd = DataDictionaryParser.getDataDictionary(dataDictionary.toURL());
                tableDefinitionDDList.addAll(dd.getTableDefinitions());
            }
        }
        allTablesInDD = new ArrayList();
        for (TableDefinition tableDefinition : tableDefinitionDDList) {
            String tableName = tableDefinition.getTableName();
            allTablesInDD.add(tableName);
            if (!tableName.toLowerCase().endsWith("_pidx")) { // Skipping _pidx tables
                if (Boolean.getBoolean("isPPM")) {
                    tableDefinitionFromDD.put(tableName, tableDefinition);
                } else {
                    addToTableDefinitionListForAnalysis(tableDefinition, tableDefinitionFromDD, false);
                }
            }
            // Template flags are collected for every dictionary table, including _pidx ones and
            // ones the filter left out.
            if (tableDefinition.isTemplate()) {
                templateTablesSet.add(tableName);
            }
        } //end of for loop 

        if (ddModifiedTables != null) {
            logger.log(Level.INFO, "Fetching table definition from ddModifiedTables..." + ddModifiedTables.size());
        }

        // Removed from the dictionary map, and below from the details map, so these tables are
        // never compared.
        tableDefinitionFromDD.remove("AdventNetErrorCode");
        tableDefinitionFromDD.remove("MySQLErrorCode");
        tableDefinitionFromDD.remove("OracleErrorCode");
        tableDefinitionFromDD.remove("MsSQLErrorCode");
        tableDefinitionFromDD.remove("PgSQLErrorCode");
        tableDefinitionFromDD.remove("ModuleStartStopProcessor");

        tableDefinitionFromDD.remove("NCMOperationAudit");
        tableDefinitionFromDD.remove("NCMRecordedFile");

        // Needs the dictionary map filled above to clone lookup definitions, and must precede the
        // details loop, which consults dynamicTablesMap.
        loadDynamicTablesListUsingQuery();

        logger.log(Level.INFO, "Fetching table definition from DatabaseSchema...");
        // Merges the tables described in the database schema configuration into the dictionary
        // map.
        schemaConverter.getTableDetailsFromDatabaseSchema("OpManager", FileConstants.DATABASE_SCHEMA_CONF, tableDefinitionFromDD);
        // Fetching Tables List from DBSchemaModifiedTables File
        opmSchemaDDTables = schemaConverter.getSchemaDDTables(FileConstants.DATABASE_SCHEMA_CONF);

        // Fetching Table Definition from TableDetails
        logger.log(Level.INFO, "Fetching table definition from table details...");
        System.out.println("Fetching table definition from table details...");
        dbUtil.showDBAnalyzerProgress("Fetching table definition from table details", 10);
        List<TableDefinition> tableDefinitionTDList = MetaDataUtil.getTableDefinitions();
        for (TableDefinition tableDefinition : tableDefinitionTDList) {
            String tableName = tableDefinition.getTableName();
            if (tableName.toLowerCase().endsWith("_pidx")) { // Skipping _pidx tables
                continue;
            }
            if (Boolean.getBoolean("isPPM")) {
                tableDefinitionFromTD.put(tableName, tableDefinition);
            } else {
                addToTableDefinitionListForAnalysis(tableDefinition, tableDefinitionFromTD, true);
            }
        }
        tableDefinitionFromTD.remove("AdventNetErrorCode");
        tableDefinitionFromTD.remove("MySQLErrorCode");
        tableDefinitionFromTD.remove("OracleErrorCode");
        tableDefinitionFromTD.remove("MsSQLErrorCode");
        tableDefinitionFromTD.remove("PgSQLErrorCode");
        tableDefinitionFromTD.remove("ModuleStartStopProcessor");
        tableDefinitionFromTD.remove("NCMOperationAudit");
        tableDefinitionFromTD.remove("NCMRecordedFile");

        // On MSSQL the helper adjusts unique keys on nullable columns in the dictionary
        // definitions before the database definitions are read and compared.
        if (!isPostgresDB) {
            dbUtil.setNullableUniqueKeys(tableDefinitionFromDD);
        }
        logger.log(Level.INFO, "Fetching table definition from database...");
        System.out.println("Fetching table definition from database...");
        dbUtil.showDBAnalyzerProgress("Fetching table definition from database", 15);
        // Fetch the tables definition from database
        databaseReader = new DatabaseReader(connection, isPostgresDB, tableDefinitionFromDB);
        tableDefinitionFromDB = databaseReader.getTablesDetailsFromDB(tableDefinitionFromDD.keySet());

        logger.log(Level.INFO, "opmSchemaDDTables..." + opmSchemaDDTables);
        logger.log(Level.INFO, "No. of tableDefinitionFromDD : Primary fetching -> {0}", tableDefinitionFromDD.size());
        logger.log(Level.INFO, "No. of tableDefinitionFromTD : Primary fetching -> {0}", tableDefinitionFromTD.size());
        logger.log(Level.INFO, "No. of tableDefinitionFromDB : Primary fetching -> {0}", tableDefinitionFromDB.size());
        logger.log(Level.INFO, "templateTablesSet from data-dictionary -> {0}", templateTablesSet);
    }

    /**
     * Puts a definition into the target map when any of three rules holds. A schema-file table is
     * kept outside PPM, or under PPM only when it is in the modified schema list. Otherwise a
     * table is kept when there is no modified-table list or the list contains its lowercase name.
     * Failing that, under PPM a details-side dynamic table that already has a dictionary clone is
     * kept. With the list [foo], Foo is kept and Bar is not, unless another rule applies.
     */
    private void addToTableDefinitionListForAnalysis(TableDefinition tableDefinition, Map<String, TableDefinition> tableDefinitionMap, boolean isTD) {

        String tableName = tableDefinition.getTableName();
        List<String> ddModifiedTables = dbUtil.getDDModifiedTables();
        if (dbUtil.isOpmDbSchemaTable(tableName) && (!Boolean.getBoolean("isPPM") || dbUtil.isExistsInOpmDbSchemaModifiedList(tableName))) { //Allowing only modified schema files tables while PPM instance
            tableDefinitionMap.put(tableName, tableDefinition);
        } else if (ddModifiedTables == null || ddModifiedTables.contains(tableName.toLowerCase())) {
            tableDefinitionMap.put(tableName, tableDefinition);
        } else if (Boolean.getBoolean("isPPM") && isTD && dynamicTablesMap.containsKey(tableName) && tableDefinitionFromDD.containsKey(tableName)) { // Adding only dynamic table definition from DD that is modified , while check from TD
            tableDefinitionMap.put(tableName, tableDefinition);
            logger.log(Level.INFO, "addToTableDefinitionListForAnalysis : adding current dynamic table {0} to tableDefinitionFromDD", tableName);
        }
    }

    /**
     * Records one kind of table-level issue for every name in issueSet, then removes all those
     * names from the dictionary map and stores their definitions in removedTableDefinitionFromDD,
     * so TDDiffFetcher later receives a map without them. When the sub-task is absent or not
     * scanned the method returns before that removal and the tables stay in the analysis. Names
     * from the missing sets are mapped back to dictionary spelling; stale names stay lowercase and
     * never key the dictionary map, so their lookups give null.
     */
    private void addTableAnalysisIssues(DBAnalyzerSubTask subTask, Set<String> issueSet, Map<String, String> tableNameMapFromDD, String issueConstant, String issueStr) {
        if (subTask == null) {
            logger.log(Level.INFO, " Skipping TableAnalysis [" + issueStr + "] sub task since subTask is null");
            return;
        }
        if (!subTask.isScan()) {
            logger.log(Level.INFO, " Skipping TableAnalysis [" + issueStr + "] sub task since \"scan\" is \"false\"");
            return;
        }
        Iterator<String> tableNameItr = issueSet.iterator();
        while (tableNameItr.hasNext()) {
            String tableName = tableNameItr.next();
            if (tableNameMapFromDD != null) {
                tableName = tableNameMapFromDD.get(tableName);
            }
            TableDefinition td = tableDefinitionFromDD.get(tableName);
            List<UniqueKeyDefinition> ukDef = null;
            if (td != null) {
                ukDef = td.getUniqueKeys();
            }
            // Outside PPM every table passes. Under PPM a table passes only for issue 3, when it
            // is in the modified-table list, or on MSSQL when its dictionary definition has unique
            // keys.
            if (Boolean.getBoolean("isPPM") && (issueConstant.equals("3") || dbUtil.getDDModifiedTables().contains(tableName.toLowerCase()) || (!isPostgresDB && ukDef != null && !ukDef.isEmpty())) || !Boolean.getBoolean("isPPM")) {
                if (!isIgnore(issueConstant, tableName)) {
                    logger.log(Level.FINE, "DBAnalyzer.addTableAnalysisIssues() :: subTask [" + issueStr + "] tableName :: " + tableName);
                    // Schema-file tables missing from the modified schema list get no issue entry,
                    // though they are still removed from the dictionary map after the loop.
                    if (dbUtil.isOpmDbSchemaTable(tableName) && (opmSchemaDDTables == null || !opmSchemaDDTables.contains(tableName.toLowerCase()))) {
                        logger.log(Level.INFO, "DBAnalyzer.addTableAnalysisIssues() :schemaTable: tableName :: " + tableName + " is not in [DBSchemaModifiedTables.txt/DDModifiedTables.conf] modified list. hence skipping it.");
                        continue;
                    } 
                    Map<String, Object> diffMap = new TreeMap<String, Object>();
                    // Merges into the table's existing issue map so findings from several checks
                    // build up under one table name.
                    if (tableDiffMap.get(tableName) != null) {
                        diffMap = tableDiffMap.get(tableName);
                    }
                    diffMap.put(issueConstant, issueStr);
                    logger.log(Level.SEVERE, " [DB_ERROR]  addTableAnalysisIssues() :: [" + issueStr + "] tableName :: " + tableName);
                    tableDiffMap.put(tableName, diffMap);
                    // Keeps the earliest time an issue was seen for the table; later issues do not
                    // move it.
                    if (startTimeMap.get(tableName) == null) {
                        startTimeMap.put(tableName, new Timestamp(System.currentTimeMillis()));
                    }
                } else {
                    logger.log(Level.INFO, "DBAnalyzer.addTableAnalysisIssues() :: skipping as mentioned ignore for tableName :: {0} task [{1}]", new Object[]{tableName, issueStr});
                }
            } else {
                logger.log(Level.INFO, "DBAnalyzer.addTableAnalysisIssues() :: Skipping Table analysis for table {0} as the db is mssql and it does not have unique key or the table is not a modified table. Issue Id : {1}", new Object[]{tableName, issueStr});
            }
        }
        // Every name in the set is removed, including those passed over by the ignore list or the
        // filters above.
        for (String tableName : issueSet) {
            removedTableDefinitionFromDD.put(tableName, tableDefinitionFromDD.get(tableName));
        }
        tableDefinitionFromDD.keySet().removeAll(issueSet);
    }

    /**
     * Sorts tables into four table-level issues by set membership on lowercase names. Each
     * dictionary name present in both details and database, or marked as template, is cleared from
     * both stale sets; present only in the database it is missing in details (1); present only in
     * details it is missing in the database (2); absent from both it is missing in both. What
     * stays in the stale sets exists in details (3) or database (4) but not in the dictionary.
     * Example: dictionary A, B, C, details a, b, x, database a, c, y give 2 for b, 1 for c, 3 for
     * x and 4 for y.
     */
    private void tableAnalysis() {
        logger.log(Level.FINE, "Entering into tableAnalysis()");
        DBAnalyzerTask tableAnalysisTask = taskDetails.getTask(DBAnalyzerConstants.Task.TABLE_ANALYSIS);
        logger.log(Level.FINEST, "TABLE_ANALYSIS taskDetails :: " + tableAnalysisTask);
        logger.log(Level.INFO, "TABLE_ANALYSIS isScan enabled :: " + tableAnalysisTask.isScan());
        if (!tableAnalysisTask.isScan()) {
            logger.log(Level.INFO, "=============== Skippping TABLE_ANALYSIS Task ==================");
            return;
        }
        dbUtil.showDBAnalyzerProgress("Analyzing tables", 30);

        // Lowercase name to dictionary spelling, so issue sets can hold lowercase names and still
        // reach the dictionary entries.
        Map<String, String> tableNameMapFromDD = new HashMap<String, String>();

        logger.log(Level.INFO, "-----------------------------------------------------");
        logger.info("tableDefinitionFromDD Tables :: count :: [" + tableDefinitionFromDD.size() + "], :: " + tableDefinitionFromDD.keySet());

        logger.log(Level.INFO, "-----------------------------------------------------");
        logger.info("tableDefinitionFromTD Tables :: count :: [" + tableDefinitionFromTD.size() + "], :: " + tableDefinitionFromTD.keySet());
        logger.log(Level.INFO, "-----------------------------------------------------");

        for (Map.Entry<String, TableDefinition> entry : tableDefinitionFromDD.entrySet()) {
            tableNameMapFromDD.put(entry.getKey().toLowerCase(), entry.getKey());
        }
        Set<String> staleTablesInTD = new HashSet<String>();
        for (Map.Entry<String, TableDefinition> entry : tableDefinitionFromTD.entrySet()) {
            staleTablesInTD.add(entry.getKey().toLowerCase());
        }
        Set<String> staleTablesInDB = new HashSet<String>();
        for (Map.Entry<String, TableDefinition> entry : tableDefinitionFromDB.entrySet()) {
            staleTablesInDB.add(entry.getKey().toLowerCase());
        }

        for (String s : templateTablesSet) {
            tempTemplateTableSet.add(s.toLowerCase());
        }

        Set<String> tempDynamicTableSet = new HashSet<String>();
        for (String s : skipDynamicTablesSet) {
            tempDynamicTableSet.add(s.toLowerCase());
        }

        for (Map.Entry<String, String> entry : tableNameMapFromDD.entrySet()) {
            String tableName = entry.getKey();

            if (tempTemplateTableSet.contains(tableName) || (staleTablesInTD.contains(tableName) && staleTablesInDB.contains(tableName))) {
                staleTablesInTD.remove(tableName);
                staleTablesInDB.remove(tableName);
            } else if (!staleTablesInTD.contains(tableName) && staleTablesInDB.contains(tableName)) {
                tablesMissingInTD.add(tableName);
                staleTablesInDB.remove(tableName);
            } else if (staleTablesInTD.contains(tableName) && !staleTablesInDB.contains(tableName)) {
                tablesMissingInDB.add(tableName);
                staleTablesInTD.remove(tableName);
            } else if (!staleTablesInTD.contains(tableName) && !staleTablesInDB.contains(tableName)) {
                // Under PPM, on a base build below a fixed threshold, a central server with
                // migrated probes drops a dynamic table that exists nowhere instead of reporting
                // it; the probe count is queried once and cached.
                if (Boolean.getBoolean("isPPM") && Integer.parseInt(System.getProperty("BaseBuildNumber")) < 127000 && FrameworkUtil.isOPM && FrameworkUtil.getProductContext() == 1 && isCentralHasEssToEEMigratedProbe() && isDynamicTable(tableName)) {
                    logger.log(Level.INFO, "TableAnalysis : tablesMissingInTD & tablesMissingInDB Ignoring [" + tableName + "] as the central has Ess to EE migrated probe");
                    tableDefinitionFromDD.remove(tableName);
                    logger.log(Level.SEVERE, "DBAnalyzer.addTableAnalysisIssues() :: removing missing dynamic table {0} from tableDefinitionFromDD", tableName);
                    continue;
                }
                tablesMissingInTD.add(tableName);
                tablesMissingInDB.add(tableName);
            }
        }
        // Skipped dynamic tables are removed after the loop so they are never reported as stale.
        staleTablesInTD.removeAll(tempDynamicTableSet);
        staleTablesInDB.removeAll(tempDynamicTableSet);

        if (!tempTemplateTableSet.isEmpty()) {
            tempTemplateTableSet.clear();
        }
        if (!tempDynamicTableSet.isEmpty()) {
            tempDynamicTableSet.clear();
        }

        // In a resumed scan, checkDB took the tables finished earlier out of the dictionary map,
        // so they would now look stale; removing them here prevents that.
        if (!isLastScanCompleted) {
            logger.log(Level.INFO, "TableAnalysis : Going to remove the entries that are marked as stale which was actually analyzed earlier");
            Set<String> tempCompletedTableSet = new HashSet<String>();
            Iterator<String> completedTableItr = completedTablesSet.iterator();
            while (completedTableItr.hasNext()) {
                tempCompletedTableSet.add(completedTableItr.next().toLowerCase());
            }
            if (!tempCompletedTableSet.isEmpty()) {
                staleTablesInTD.removeAll(tempCompletedTableSet);
                staleTablesInDB.removeAll(tempCompletedTableSet);
                tempCompletedTableSet.clear();
            }
        }

        // Stale details names are checked against INFORMATION_SCHEMA.TABLES, and any name the
        // database lists is cleared, because a table can exist without being in the database map.
        // With stale names x and z the query asks for TABLE_NAME in ('x','z'); an empty set gives
        // in (''), which matches nothing. Errors are printed and the sets are left as they are.
        String query = "select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_NAME in ('" + String.join("','", staleTablesInTD) + "');";
        logger.log(Level.INFO, "Query to be executed :: " + query);
        Statement statement = null;
        ResultSet resultSet = null;

        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(query);
            while (resultSet.next()) {
                if (staleTablesInTD.contains(resultSet.getString(1).toLowerCase())) {
                    staleTablesInTD.remove(resultSet.getString(1).toLowerCase());
                    logger.log(Level.INFO, "DBAnalyzer.tableAnalysis() :: Table Removed from staleTablesInTD " + resultSet.getString(1) + " since it is present in database.");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Runs after the missing set is complete, so schema-file tables outside the modified list
        // are not reported as missing in details.
        removeTableMissingInTDForDBSchemaTables();

        logger.log(Level.INFO, "----------------------------------------------------------------");
        logger.log(Level.INFO, "TableAnalysis : tableMissing in TD -> {0}", tablesMissingInTD);
        logger.log(Level.INFO, "----------------------------------------------------------------");
        logger.log(Level.INFO, "TableAnalysis : tableMissing in DB -> {0}", tablesMissingInDB);
        logger.log(Level.INFO, "----------------------------------------------------------------");
        logger.log(Level.INFO, "TableAnalysis : StaleTableEntries in TD -> {0}", staleTablesInTD);
        logger.log(Level.INFO, "----------------------------------------------------------------");
        logger.log(Level.INFO, "TableAnalysis : StaleTableEntries in DB -> {0}", staleTablesInDB);
        logger.log(Level.INFO, "----------------------------------------------------------------");
        DBAnalyzerSubTask tableMissingInTDTask = tableAnalysisTask.getSubTasks(DBAnalyzerConstants.SubTask.TABLE_MISSING_IN_TD);
        DBAnalyzerSubTask tableMissingInDBTask = tableAnalysisTask.getSubTasks(DBAnalyzerConstants.SubTask.TABLE_MISSING_IN_DB);
        DBAnalyzerSubTask staleEntryInTDTask = tableAnalysisTask.getSubTasks(DBAnalyzerConstants.SubTask.STALE_TABLE_IN_TD);
        DBAnalyzerSubTask staleEntryInDBTask = tableAnalysisTask.getSubTasks(DBAnalyzerConstants.SubTask.STALE_TABLE_IN_DB);

        // The missing sets pass the name map so issues are stored under dictionary spelling; the
        // stale sets pass null and keep lowercase names. Each call also strips its tables from the
        // dictionary map, so later calls see a smaller map.
        addTableAnalysisIssues(tableMissingInTDTask, tablesMissingInTD, tableNameMapFromDD, "1", "TABLE_MISSING_IN_TD");
        addTableAnalysisIssues(tableMissingInDBTask, tablesMissingInDB, tableNameMapFromDD, "2", "TABLE_MISSING_IN_DB");
        addTableAnalysisIssues(staleEntryInTDTask, staleTablesInTD, null, "3", "STALE_TABLE_ENTRY_TD");
        addTableAnalysisIssues(staleEntryInDBTask, staleTablesInDB, null, "4", "STALE_TABLE_ENTRY_DB");
        logger.log(Level.FINE, "Returning from tableAnalysis()");
    }

    /**
     * Removes from tablesMissingInTD each schema-file table that is not in the modified schema
     * list, or every schema table when that list is null. Matches are gathered into a list first
     * because removing from the set while iterating it would throw
     * ConcurrentModificationException.
     */
    private void removeTableMissingInTDForDBSchemaTables() {
        logger.log(Level.INFO, "DBAnalyzer.removeTableMissingInTDForDBSchemaTables() :: opmSchemaDDTables :: " + opmSchemaDDTables);
        List<String> tablesToRemove = new ArrayList();
        if (!tablesMissingInTD.isEmpty()) {
            for (String tableMissingInTD : tablesMissingInTD) {
                if (dbUtil.isOpmDbSchemaTable(tableMissingInTD) && (opmSchemaDDTables == null || !opmSchemaDDTables.contains(tableMissingInTD.toLowerCase()))) {
                    tablesToRemove.add(tableMissingInTD);
                }
            }
        }
        logger.log(Level.INFO, "DBAnalyzer.removeTableMissingInTDForDBSchemaTables() :: tablesToRemove from tablesMissingInTD:: " + tablesToRemove);
        for (String tableToRemove : tablesToRemove) {
            tablesMissingInTD.remove(tableToRemove);
        }
    }

    /**
     * Adds each non-blank line of the file to the set exactly as read, without trimming or
     * changing case; a missing file adds nothing and read errors are only logged. Callers compare
     * against these entries, so a skip list must hold lowercase names to match.
     */
    private void readTablesFromFile(File file, HashSet<String> tableList) {

        BufferedReader br = null;
        try {
            if (file.exists()) {
                br = new BufferedReader(new FileReader(file));
                String tblName = null;
                while ((tblName = br.readLine()) != null) {
                    if (!"".equals(tblName.trim())) {
                        tableList.add(tblName);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while parsing " + file.getName() + " txt file..", e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while closing DDModifiedTables txt file..", e);
            }
        }

    }

    /**
     * Turns tableDiffMap into report groups and an error list. For each table not in the skip
     * list, every issue whose remark is not "skipped" is mapped to its task name by constant,
     * recorded in diffvsTableObj, and, unless dbUtil recorded it as fixed, may be appended as
     * table=heading to the error text. Outside PPM every unfixed issue is appended; under PPM only
     * the constants in errorListSet and column mismatches on listed columns are. A non-empty error
     * text overwrites dbhealthtables.err, under the patch folder for PPM or logs/DBAnalyzer
     * otherwise.
     */
    private void writeIntoLogs() {
        String errorTableNames = "";
        HashSet<String> errorListSet = new HashSet<String>();
        Map<String, HashSet<String>> errorColMap = new HashMap<String, HashSet<String>>();
        HashSet<String> errorTableList = new HashSet<String>();
        HashSet<String> skipTableList = new HashSet<String>();

        if (Boolean.getBoolean("isPPM")) {
            errorListSet.add("1");
            errorListSet.add("2");
            errorListSet.add("5a");
            errorListSet.add("5b");
            errorListSet.add("8a");
            errorListSet.add("8b");
            errorListSet.add("8c");
            errorListSet.add("21");

            // The three PPM input files sit in the PreInstall conf folder of the patch, built from
            // the server.dir, patchversion and context system properties; a missing file leaves
            // its collection empty.
            String patchDir = System.getProperty("server.dir") + File.separator + "Patch" + File.separator + System.getProperty("patchversion") + File.separator + System.getProperty("context") + File.separator + "PreInstall" + File.separator + "conf" + File.separator;
            File colDiffFile = new File(patchDir + "DDModifiedColumns.properties");

            FileInputStream fis = null;
            try {
                if (colDiffFile.exists()) {
                    Properties prop = new Properties();
                    fis = new FileInputStream(colDiffFile);
                    prop.load(fis);
                    String[] cols;
                    HashSet<String> colSet;
                    // Each key is a table and its comma-separated value the modified columns, so
                    // T=COL1,COL2 maps T to {COL1, COL2}.
                    for (String key : prop.stringPropertyNames()) {
                        cols = prop.getProperty(key).split(",");
                        colSet = new HashSet<String>();
                        for (String col : cols) {
                            colSet.add(col);
                        }
                        errorColMap.put(key, colSet);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while parsing DDModifiedColumns txt file..", e);
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while closing DDModifiedColumns txt file..", e);
                }
            }

            File tableDiffFile = new File(patchDir + "DDModifiedTables.conf");
            readTablesFromFile(tableDiffFile, errorTableList);
            
            File skiptablesFile = new File(patchDir + "dbanalyzer_skiptables.conf");
            readTablesFromFile(skiptablesFile, skipTableList);

        }
        Map<String, Object> diffMap;
        for (Map.Entry<String, Map<String, Object>> entry : tableDiffMap.entrySet()) {
            String tableName = entry.getKey();
            List<String> fixedIssues = dbUtil.getFixedIssues(tableName);

            // The skip list is matched with the lowercase table name, so its lines must be
            // lowercase.
            if (skipTableList.contains(tableName.toLowerCase())) {
                logger.log(Level.INFO, "Table Entry present in dbanalyzer_skiptables.conf for table : {0}. Hence skipping...", tableName);
                continue;
            }
            diffMap = entry.getValue();
            if (!diffMap.isEmpty()) {
                boolean logTableDetails = false;
                String issueConstant;
                for (Map.Entry<String, Object> diffEntry : diffMap.entrySet()) {
                    issueConstant = diffEntry.getKey();
                    String remarks = diffEntry.getValue().toString();
                    if (!remarks.equals("skipped")) {
                        logTableDetails = true;
                        boolean issueFixed = fixedIssues != null && fixedIssues.contains(issueConstant);
                        String issueType = "";

                        // Constants are grouped by task; one outside every list keeps an empty
                        // task name in the heading.
                        if (issueConstant.equals("1") || issueConstant.equals("2") || issueConstant.equals("3") || issueConstant.equals("4") || issueConstant.equals("22")) {
                            issueType = DBAnalyzerConstants.Task.TABLE_ANALYSIS;
                        } else if (issueConstant.equals("5a") || issueConstant.equals("5b")) {
                            issueType = DBAnalyzerConstants.Task.TABLE_CORRUPTION;
                        } else if (issueConstant.equals("6a") || issueConstant.equals("6b") || issueConstant.equals("6c") || issueConstant.equals("7a") || issueConstant.equals("7b") || issueConstant.equals("7c") || issueConstant.equals("8a") || issueConstant.equals("8b") || issueConstant.equals("8c") || issueConstant.equals("9a") || issueConstant.equals("9b") || issueConstant.equals("9c")) {
                            issueType = DBAnalyzerConstants.Task.COLUMN_ANALYSIS;
                        } else if (issueConstant.equals("10a") || issueConstant.equals("10b") || issueConstant.equals("10c") || issueConstant.equals("11a") || issueConstant.equals("11b") || issueConstant.equals("11c") || issueConstant.equals("12a") || issueConstant.equals("12b") || issueConstant.equals("12c")) {
                            issueType = DBAnalyzerConstants.Task.PK_ANALYSIS;
                        } else if (issueConstant.equals("13a") || issueConstant.equals("13b") || issueConstant.equals("13c") || issueConstant.equals("14a") || issueConstant.equals("14b") || issueConstant.equals("14c") || issueConstant.equals("15a") || issueConstant.equals("15b") || issueConstant.equals("15c")) {
                            issueType = DBAnalyzerConstants.Task.FK_ANALYSIS;
                        } else if (issueConstant.equals("16") || issueConstant.equals("16a") || issueConstant.equals("16b") || issueConstant.equals("16c") || issueConstant.equals("17a") || issueConstant.equals("17b")
                                || issueConstant.equals("17c") || issueConstant.equals("18a") || issueConstant.equals("18b") || issueConstant.equals("18c") || issueConstant.equals("25")) {
                            issueType = DBAnalyzerConstants.Task.UK_ANALYSIS;
                        } else if (issueConstant.equals("19a") || issueConstant.equals("19b") || issueConstant.equals("23a") || issueConstant.equals("23b") || issueConstant.equals("24a") || issueConstant.equals("24b")) {
                            issueType = DBAnalyzerConstants.Task.INDEX_ANALYSIS;
                        } else if (issueConstant.equals("20")) {
                            issueType = DBAnalyzerConstants.Task.DUPLICATE_ROW_ANALYSIS;
                        } else if (issueConstant.equals("21")) {
                            issueType = DBAnalyzerConstants.Task.ORPHANED_ROW_ANALYSIS;
                        }
                        issueType = "Task Name - " + issueType + " |  SubTask ID - " + issueConstant;
                        Set<String> tableNameSet = new HashSet<String>();
                        if (diffvsTableObj.get(issueType) != null) {
                            tableNameSet = diffvsTableObj.get(issueType);
                        }
                        tableNameSet.add(tableName);
                        diffvsTableObj.put(issueType, tableNameSet);
                        if (Boolean.getBoolean("isPPM") && !issueFixed) {
                            String errColumn = null;
                            if (issueConstant.equals("8a") || issueConstant.equals("8b") || issueConstant.equals("8c")) {
                                // The column name is taken from the remark by dropping its first
                                // and last characters and keeping the text before the first '='; a
                                // remark {NAME=3} gives NAME, which must appear in that table's
                                // modified columns.
                                errColumn = remarks.substring(1, remarks.length() - 1).split("=")[0];
                                if (errColumn != null && errorColMap.get(tableName) != null && errorColMap.get(tableName).contains(errColumn)) {
                                    errorTableNames += tableName + "=" + issueType + "\n";
                                }
                            } else if (errorListSet.contains(issueConstant)) {
                                // Missing-table issues count only for tables listed in
                                // DDModifiedTables.conf that are not event_ or audit_ prefixed and
                                // not dynamic; the remaining listed constants 5a, 5b and 21 count
                                // without that check.
                                if (issueConstant.equals("1") || issueConstant.equals("2")) {
                                    if (!tableName.toLowerCase().startsWith("event_") && !tableName.toLowerCase().startsWith("audit_")
                                            && !dynamicTablesMap.containsKey(tableName)
                                            && errorTableList.contains(tableName)) {
                                        errorTableNames += tableName + "=" + issueType + "\n";
                                    } else {
                                        logger.log(Level.INFO, "Table Details missing for Event table : {0}. Hence skipping...", tableName);
                                    }
                                } else {
                                    errorTableNames += tableName + "=" + issueType + "\n";
                                }

                            }
                        } else if (!issueFixed) {
                            errorTableNames += tableName + "=" + issueType + "\n";
                        }
                    }
                } // End of for loop Map<String,Object> diffMap
                if (logTableDetails) {
                    logger.log(Level.INFO, "TableName : {0} | Issue Detail : {1}", new Object[]{tableName, diffMap});
                }
            } // end of if(diffMap)
        } // end of for loop 
        if (errorTableNames != null && !errorTableNames.equalsIgnoreCase("")) {
            try {
                File tableErrFile = null;
                if (Boolean.getBoolean("isPPM")) {
                    tableErrFile = new File(PureUtils.rootDir + "Patch" + File.separator + System.getProperty("patchversion") + File.separator + "dbhealthtables.err");
                } else {
                    tableErrFile = new File(FileConstants.LOGS_DIR + "DBAnalyzer" + File.separator + "dbhealthtables.err");
                }
                if (!tableErrFile.exists()) {
                    tableErrFile.createNewFile();
                }
                // FileWriter without append, so the file holds only this run's list.
                FileWriter fw = new FileWriter(tableErrFile.getAbsolutePath());
                fw.write(errorTableNames);
                fw.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
    Description - This method is to compare the Table Definitions  
     */
    private void compareSchemas() throws Exception {
        // Runs tableAnalysis first because it removes every table with a reported table-level
        // issue from the dictionary map, so TDDiffFetcher receives the map without them. The
        // fetcher is given the same shared maps, including tableDiffMap and startTimeMap. Any
        // failure is rethrown wrapped, which checkDB turns into an exit call.
        try {
            logger.log(Level.FINE, "Entering into compareSchemas()");
            tableAnalysis();
            TDDiffFetcher tdDiffFetcher = new TDDiffFetcher(isPostgresDB, connection, dbUtil, tableDefinitionFromDD, tableDefinitionFromTD, tableDefinitionFromDB, dynamicTablesMap, tableDiffMap, startTimeMap, templateTablesSet);
            tdDiffFetcher.startAnalysis();
        } catch (Exception ex) {
            throw new Exception("Exception occured while comparing schemas ", ex);
        }
        logger.log(Level.FINE, "Returning from compareSchemas()");
    }

    /**
     * Runs one scan. A fresh scan opens the audit row and prunes old log folders; a resumed one
     * does neither and keeps the previous ID. It then loads definitions, drops skipped dynamic
     * tables and tables finished earlier, compares, applies actions when any issue was found,
     * records per-table status, writes logs, the diff report and anomaly files, and calls
     * dbUtil.exit when an action asked to stop. Any exception also calls dbUtil.exit. The finally
     * block closes the audit record, clears the collected state so the singleton starts empty next
     * time, and closes the log handlers.
     */
    public void checkDB() {
        long startTime = 0;
        long endTime = 0;
        Timestamp endDateTime = null, startDateTime;

        try {
            logger.log(Level.FINE, "Entering :: checkDB()");
            logger.log(Level.INFO, "!!!==================== DB Analysis has been started ====================!!!");
            startTime = System.currentTimeMillis();
			startDateTime = new Timestamp(startTime);
			logger.log(Level.INFO, "isLastScanCompleted :: " + isLastScanCompleted);
            if (isLastScanCompleted) {
                logger.log(Level.INFO, "DBAnalyzer Start Time :: " + startDateTime);
                System.out.println("DBAnalyzer Start Time :: " + startDateTime);
                if (taskDetails.isAudit()) {
                    logger.log(Level.FINE, "checkDB() :: audit is true :: hence entering to updateDBAnalyzerStatus()");
                    updateDBAnalyzerStatus(startDateTime);
                }
                removeOldLogs();
            } else {
                logger.log(Level.INFO, "DBAnalyzer Start Time(Resumed) :: " + startDateTime);
                System.out.println("DBAnalyzer Start Time(Resumed) :: " + startDateTime);
            }

            logger.log(Level.INFO, "Going to fetch table definitions");
            System.out.println("Going to fetch table definitions");
            fetchTableDefinition();
            logger.log(Level.INFO, "analyzerID :: {0} | analyzerName :: {1} | isPostgresDB :: {2} |", new Object[]{analyzerID, analyzerName, isPostgresDB});
            logger.log(Level.INFO, "isSkipDynamicTables :: {0}", taskDetails.isSkipDynamicTables());
            if (taskDetails.isSkipDynamicTables()) {
                loadModDynamicTablesListUsingQuery();
                logger.log(Level.INFO, "Dynamic Tables List Count :: {0}", new Object[]{skipDynamicTablesSet.size()});
                logger.log(Level.INFO, "Dynamic Tables List :: {0}", skipDynamicTablesSet);
                // Removing names from the key set removes the matching definitions from the map
                // itself.
                tableDefinitionFromDD.keySet().removeAll(skipDynamicTablesSet);
                logger.log(Level.INFO, "Table count after skipping :: {0}", tableDefinitionFromDD.size());
            }

            // If previous status is false, the tables which are completed will skipped in current check db scan
            if (!isLastScanCompleted) {
                // Completed tables are removed here only from the dictionary map; tableAnalysis
                // removes them from the stale sets separately.
                tableDefinitionFromDD.keySet().removeAll(completedTablesSet);
                logger.log(Level.INFO, "Completed tables count in previous analysis :: {0}", completedTablesSet.size());
                logger.log(Level.INFO, "Tables to be analyse :: {0}", tableDefinitionFromDD.size());
            }
            if (taskDetails.isAudit()) {
                logger.log(Level.INFO, "DBAnalyzer.dumpTableNames() :: Going to dump the table list into DBAnalyzerTableStatus");
            }
            logger.log(Level.INFO, "Final table count in tableDefinitionFromDD :: {0}", tableDefinitionFromDD.size());
            logger.log(Level.INFO, "Final table count in tableDefinitionFromTD :: {0}", tableDefinitionFromTD.size());
            logger.log(Level.INFO, "Final table count in tableDefinitionFromDB :: {0}", tableDefinitionFromDB.size());

            compareSchemas();

            // doAction runs before writeIntoLogs, which asks dbUtil for each table's fixed issues
            // to keep them out of the error list.
            if (!tableDiffMap.isEmpty()) {
                doAction();
            }
            // Update the DBAnalyzerTableStatus
            if (taskDetails.isAudit()) {
                dbUtil.updateTableStatus(tableDiffMap, startTimeMap, analyzerID, templateTablesSet);
            }
            writeIntoLogs();
            if (!diffvsTableObj.isEmpty()) {
                createDiffFile();
            }
            // DBAnalyzerUtil keeps the duplicate and orphan deletion counts in static maps; each
            // map becomes its own file only when not empty.
            writeAnamoliesToFiles("duplicate_audit", "Duplicate", DBAnalyzerUtil.duplicateCountMap);
            writeAnamoliesToFiles("orphaned_audit", "Orphan", DBAnalyzerUtil.orphanCountMap);
            logger.log(Level.INFO, "!!!!============ DBAnayzer actions has been completed. Is exit [" + dbUtil.isExit() + "] ============!!!!");
                
            if (dbUtil.isExit()) {
                String errorMessage = "Upgrade has stopped due to error in database. Please contact support with zip of logs folder.";
                dbUtil.exit(taskDetails.getOrigin(), errorMessage);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occurred ", ex);
            String errorMessage = "DB Analyzer has been stopped due to an unexpected error. Please contact support with zip of logs folder.";
            dbUtil.exit(taskDetails.getOrigin(), errorMessage);
        } finally {
            try {
                dbUtil.showDBAnalyzerProgress(null, 100);
                if (taskDetails.isAudit()) {
                    updateDBAnalyzerEndStatus();
                    // Runs in the finally block so a failed scan also gets its end status; results
                    // go to the central server only for non-standalone runs whose server role is
                    // 2.
                    if (!isStandalone && NmsUtil.getServerRole() == 2) {
                        dbUtil.sendDBAnalyzerDataToCentral();
                    }
                }
                // These collections live on the singleton, so without clearing them the next
                // scheduled run would mix old findings into new ones.
                tableDefinitionFromDD.clear();
                tableDefinitionFromTD.clear();
                tableDefinitionFromDB.clear();
                removedTableDefinitionFromDD.clear();
                tablesMissingInTD.clear();
                tablesMissingInDB.clear();
                templateTablesSet.clear();
                dynamicTablesMap.clear();
                skipDynamicTablesSet.clear();
                startTimeMap.clear();
                diffvsTableObj.clear();
                tableDiffMap.clear();
                dbUtil.clearRunState();
                endTime = System.currentTimeMillis();
                endDateTime = new Timestamp(endTime);
                logger.log(Level.INFO, "End Time of the DBAnalyzer :: " + endDateTime);
                System.out.println("End Time of the DBAnalyzer :: " + endDateTime);
                // Elapsed minutes as a float, e.g. 90,000 ms gives 1.5.
                float diffMins = (((float) (endTime - startTime)) / ((float) (1000 * 60)));
                System.out.println("Time taken to complete DB Analysis in Minutes :: " + diffMins);
                logger.log(Level.INFO, "Time taken to complete DB Analysis in Minutes :: " + diffMins);
                logger.log(Level.INFO, "!!!==================== DB Analysis has been Completed ====================!!!");
                // Closing the handlers releases the log files before moveAndCopyLogs moves them;
                // the scheduled task later discards this logger and builds a new one.
                for (Handler handler : logger.getHandlers()) {
                    handler.close();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stops future periodic runs of the scheduled scan; shutdown does not interrupt a run already
     * in progress.
     */
    public void shutdownDBAnalyzerThread() {
        scheduler.shutdown();
    }

    /*
    Description - This method is to fetch the previous scan details if any available
    in DBAnalyzerStatus table
    parameters - <code>void</code>  
     */
    private Map<String, Object> checkPreviousStatus() {
        // Returns the status, start time, ID, name and build number of the DBAnalyzerStatus row
        // with the highest ID, sorted descending so the first row is the newest. The map is empty
        // when the table has no rows or the read fails, which invokeScheduler treats as no
        // previous scan.
        Map<String, Object> prevStats = new HashMap<String, Object>();
        try {
            logger.log(Level.INFO, "Entered into DBAnalyzer.checkPreviousStatus()");
            SelectQueryImpl sq = new SelectQueryImpl(new Table("DBAnalyzerStatus"));
            sq.addSelectColumn(new Column("DBAnalyzerStatus", "*"));
            sq.addSortColumn(new SortColumn(new Column("DBAnalyzerStatus", "ID"), false));
            DataObject dataObj = DataAccess.get(sq);

            Iterator<Row> itr = dataObj.getRows("DBAnalyzerStatus");
            if (itr.hasNext()) {
                Row r = itr.next();
                prevStats.put("status", r.get("STATUS"));
                prevStats.put("starttime", r.get("STARTTIME"));
                prevStats.put("id", r.get("ID"));
                prevStats.put("name", r.get("NAME"));
                prevStats.put("buildnumber", r.get("BUILDNUMBER"));
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return prevStats;
    }

    /*
    Description - This method is to fetch the completed tables name from the previous scan details if any available
    in DBAnalyzerTableStatus table
    parameters - <code>void</code>  
     */
    private void getCompletedTablesList() {
        // Collects the names of this analyzer's DBAnalyzerTableStatus rows where any of eight
        // status columns meets its condition against "3". It reads analyzerID, so invokeScheduler
        // sets that to the interrupted scan's ID before calling it. Errors are printed and may
        // leave the set partly filled.
        logger.log(Level.INFO, "Going to fetch the completed table list from the previous scan");
        try {
            Criteria idCrit = new Criteria(new Column("DBAnalyzerTableStatus", "ANALYZERID"), analyzerID, 0);
            Criteria tableStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "TABLEANALYSISSTATUS"), "3", 1);
            Criteria colStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "COLUMNSTATUS"), "3", 1);
            Criteria pkStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "PRIMARYKEYSTATUS"), "3", 1);
            Criteria fkStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "FOREIGNKEYSTATUS"), "3", 1);
            Criteria ukStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "UNIQUEKEYSTATUS"), "3", 1);
            Criteria indStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "INDEXSTATUS"), "3", 1);
            Criteria dupStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "DUPLICATEROWSTATUS"), "3", 1);
            Criteria orpStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "ORPHANEDROWSTATUS"), "3", 1);
            Criteria orCrit = tableStatCrit.or(colStatCrit).or(pkStatCrit).or(fkStatCrit).or(ukStatCrit).or(indStatCrit).or(dupStatCrit).or(orpStatCrit);
            Criteria andCrit = idCrit.and(orCrit);
            DataObject dataObj = DataAccess.get("DBAnalyzerTableStatus", andCrit);
            Iterator<Row> itr = dataObj.getRows("DBAnalyzerTableStatus");
            while (itr.hasNext()) {
                Row r = itr.next();
                completedTablesSet.add((String) r.get("TABLENAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    Description - This method is an entry method to check the previous db analysis summary
    and invoke scheduler
     */
    public void init(String origin) {
        // Entry point for every origin. The skip.dbanalyzer property ends it at once, and under
        // PPM so does isAllowDBChanges being false. After successful initialization the scheduler
        // origin only schedules periodic runs and returns, while every other origin runs the scan
        // and the log move on the calling thread.
        logger.log(Level.INFO, "******************** DBAnalyzer has been invoked **********************");
        logger.log(Level.INFO, "Origin :: " + origin);
        if (DBAnalyzerConstants.Origin.PPM.equalsIgnoreCase(origin) && System.getProperty("ConfigBkpFileName") != null) {
            logger.log(Level.INFO, "DBAnalyzer.init() :: Latest Configuration Database Backup File Before DBAnalyzer :: " + System.getProperty("ConfigBkpFileName"));
        }
        logger.log(Level.INFO, "skip.dbanalyzer :: {0}", Boolean.getBoolean("skip.dbanalyzer"));
        if (Boolean.getBoolean("skip.dbanalyzer")) {
            logger.log(Level.WARNING, "Skipping the DBAnalyzer execution since skip.dbanalyzer system property is true.");
            return;
        }
		if (Boolean.getBoolean("isPPM") && !Boolean.getBoolean("isAllowDBChanges")) {
			logger.log(Level.INFO, "DBAnalyzer.init() :: Skipping DBAnalyzer");
			return;
		}else if(initializeDBAnalyzerData(origin)) {
			if (DBAnalyzerConstants.Origin.SCHEDULER.equals(origin)) {
				invokeScheduler();
			} else {
				startDBAnalyzer();
				logger.log(Level.INFO, "******************** DBAnalyzer has been completed **********************");
			}
		}
    }

    /**
     * Loads the task tree for the origin and opens the connection; returns false, so nothing runs,
     * when the tasks are missing, scanning is off, or any step throws. Under PPM it adds four
     * unique key constants to the shared set that makes doAction check for duplicate rows first;
     * debug mode lowers the logger threshold to ALL. It must complete before checkDB, which
     * depends on taskDetails, connection and schemaConverter.
     */
    private boolean initializeDBAnalyzerData(String origin) {
        try {
            logger.log(Level.INFO, "Entering into DBAnalyzer.initializeDBAnalyzerData().");
            isStandalone = DBAnalyzerConstants.Origin.STANDALONE.equals(origin);
            logger.log(Level.INFO, "isStandalone :: " + isStandalone);
            logger.log(Level.INFO, "isPPM :: " + Boolean.getBoolean("isPPM"));
            taskDetails = dbUtil.getDBAnalyzerTasks(origin);
            logger.log(Level.FINEST, "taskDetails :: " + taskDetails);
            if (taskDetails == null) {
                logger.log(Level.SEVERE, "DBAnalyzer Scheduler task details is null and hence skipping.");
                logger.log(Level.SEVERE, "Please verify DBAnalyzer.xmlTasks...!!");
                return false;
            }

            if (!taskDetails.isScan()) {
                logger.log(Level.INFO, "Skipping DB Analyzer for : [" + origin + "] since \"scan\" is marked as \"false\" in DBAnalyzerTasks.xml.");
                return false;
            }
            
            if (Boolean.getBoolean("isPPM")) {
                DBAnalyzerConstants.ukDuplicateVerificationIssueConstants.add("16");
                DBAnalyzerConstants.ukDuplicateVerificationIssueConstants.add("18a");
                DBAnalyzerConstants.ukDuplicateVerificationIssueConstants.add("18b");
                DBAnalyzerConstants.ukDuplicateVerificationIssueConstants.add("25");
            }
            
            if (taskDetails.isDebug()) {
                logger.log(Level.INFO, "Enabling debug mode for : [" + origin + "] since \"debug\" is marked as \"true\" in DBAnalyzerTasks.xml.");
                logger.setLevel(Level.ALL);
            }
            
            dbProps = dbUtil.getDBParamsProps();
            isPostgresDB = "POSTGRESQL".equalsIgnoreCase(dbProps.getProperty("dbServerName"));
            connection = dbUtil.getConnection(dbProps);

            schemaConverter = DBSchema2TableDefnConverter.getInstance();
            logger.log(Level.FINE, "DBAnalyzer.initializeDBAnalyzerData() :: connection :: {0}", connection);
            return true;
        }catch (Exception e) {
            logger.log(Level.SEVERE, "DBAnalyzer.initializeDBAnalyzerData() ::: Error occurred :: ",e);
            e.printStackTrace();			
        }
        return false;
    }

    /**
     * Log files are moved only after checkDB returns, so the move sees the finished logs and
     * report.
     */
    private void startDBAnalyzer() {
        logger.log(Level.FINE, "Entering :: startDBAnalyzer()");
        checkDB();
        moveAndCopyLogs();
    }

    /**
     * Schedules the scan at a fixed rate. The start delay is in seconds, 1800 when missing or not
     * positive; the frequency is in days, 7 by default for PostgreSQL and 30 for MSSQL, turned
     * into seconds, so 7 becomes 604800. When auditing, a previous row with status 2 makes the
     * next run resume that scan with its ID, name and finished tables; otherwise a scan started
     * fewer than frequency days ago delays the first run by the days left.
     */
    private void invokeScheduler() {
        if (!DBAnalyzerConstants.Origin.SCHEDULER.equals(taskDetails.getOrigin())) {
            return;
        }
        logger.log(Level.INFO, "DBAnalyzer isStandalone :: {0}", isStandalone);
        double startDelay = Double.parseDouble(taskDetails.getStartDelay() == null ? "1800" : taskDetails.getStartDelay());
        if (startDelay <= 0) {
            startDelay = 1800;
        }

        String defaultDelay = isPostgresDB ? "7" : "30";
        double periodicDelay = Double.parseDouble(taskDetails.getFrequency() == null ? defaultDelay : taskDetails.getFrequency());
        if (periodicDelay <= 0) {
            periodicDelay = Integer.parseInt(defaultDelay);
        }
        periodicDelay = periodicDelay * (24 * 60 * 60);
        double previousStatus = -1, initialDelay = 0;
        if (taskDetails.isAudit()) {
            Map<String, Object> prevStats = checkPreviousStatus();
            if (!prevStats.isEmpty()) {
                previousStatus = (int) prevStats.get("status");
                Timestamp lastScan = (Timestamp) prevStats.get("starttime");
                long id = (long) prevStats.get("id");
                // Whole days since the last start, rounded down by the integer division.
                long dayDiff = (System.currentTimeMillis() - lastScan.getTime()) / (1000 * 60 * 60 * 24);
                isLastScanCompleted = previousStatus != 2;
                Long previousBuildnumber = (long) prevStats.get("buildnumber");
                if (!isLastScanCompleted) {
                    analyzerID = id;
                    analyzerName = (String) prevStats.get("name");
					getCompletedTablesList();
                } else if (dayDiff >= 0 && dayDiff < (Double.parseDouble(taskDetails.getFrequency() == null ? defaultDelay : taskDetails.getFrequency()))) {
                    initialDelay = (Double.parseDouble(taskDetails.getFrequency() == null ? defaultDelay : taskDetails.getFrequency()) - dayDiff) * 24 * 60 * 60;
                }
            }
        }
        logger.log(Level.INFO, "******************************************************************  DBAnalyzer Previous Scan/Scheduler details  *******************************************************************");
        logger.log(Level.INFO, "| isLastScanCompleted : {0} | startDelay : {1}(in secs) | initialDelay : {2}(in secs) | periodicDelay : {3}(in secs) |", new Object[]{isLastScanCompleted, startDelay, initialDelay, periodicDelay});
        logger.log(Level.INFO, "***********************************************************************************************************************************************************************************\n");

        final Runnable dbAnalyzerTask = new Runnable() {
            @Override
            public void run() {
                // The previous run set logger to null after checkDB closed its handlers, so a new
                // logger is built here.
                if (logger == null) {
                    logger = getLogger("DBAnalyzer", PureUtils.rootDir + "logs" + File.separator + "DBAnalyzer" + File.separator + "DBAnalyzer_%g.txt", true);
                }
                logger.log(Level.INFO, "---------------- DBAnalyzer Scheduler invoked ----------------------------");
                startDBAnalyzer();
                // The resumed scan is done; later runs start a fresh scan
                if (!isLastScanCompleted) {
                    isLastScanCompleted = true;
                    completedTablesSet.clear();
                    completedTablesSet = null;
                }
                logger = null;
            }
        };
        // Delays are cast to long seconds, so fractions are truncated; a frequency of 0.5 days
        // gives a period of 43200 seconds.
        scheduler.scheduleAtFixedRate(dbAnalyzerTask, (long)(startDelay + initialDelay), (long)periodicDelay, TimeUnit.SECONDS);
    }

    /**
     * Standalone run: exits with -1 if the web server port answers or the database cannot start,
     * otherwise runs the scan synchronously under the STANDALONE origin, stops the database and
     * exits 0. The printed folder uses analyzerName as the run left it.
     */
    public static void main(String[] args) {

        ConsoleOut.println("!!!!************** DBAnalyzer standalone tool **************!!!!");
        serviceStatusCheck();
        DBHealthPreCheck dbHealthUtil = DBHealthPreCheck.getInstance();

        try {
            ConsoleOut.println("Going to initialize persistance.");
            dbHealthUtil.startDB();
        } catch (Exception e) {
            ConsoleOut.println("Failed to initialize database.");
            e.printStackTrace();
            System.exit(-1);
        }
        DBAnalyzer.getInstance().init(DBAnalyzerConstants.Origin.STANDALONE);
        try {
            dbHealthUtil.stopDB();
            ConsoleOut.println("Persistance deinitiailization has been done successfully..!");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ConsoleOut.println("******************DB Analysis Completed*******************");
        ConsoleOut.println("To know more about the analyzsis results, Please check the log files under " + Paths.get(PureUtils.rootDir + "logs" + File.separator + "DBAnalyzer" + File.separator + analyzerName + File.separator));
        System.exit(0);
    }

    /*
    Description - Method used to  check if service is running or not
     */
    private static void serviceStatusCheck() {
        // Decides whether the product is running by connecting to WEBSERVER_PORT on localhost: a
        // successful connection exits with -1, while a refused or failed one, including a
        // non-numeric port, lets the tool continue. A missing port file, unreadable properties or
        // a missing key skip the check and continue.
        Socket socket = null;
        String portNumber = null;
        try {
            Properties portProps = new Properties();
            File portFile = new File(FileConstants.PORT_PROPERTIES);
            if (!portFile.exists()) {
                ConsoleOut.println("Port.properties file does not exists. Skipping service status check.");
                return;
            } else {
                try (FileInputStream portStream = new FileInputStream(portFile)) {
                    portProps.load(portStream);
                }
                portNumber = portProps.getProperty("WEBSERVER_PORT");
            }
        } catch (Exception e) {
            ConsoleOut.println("Unable to get the port number. Skipping service status check.");
            e.printStackTrace();
            return;
        }
        if (portNumber == null) {
            ConsoleOut.println("Skippping service alive check since the port is null");
            return;
        }
        try {
            ConsoleOut.println("Going to check if service running at :: " + portNumber);
            socket = new Socket("localhost", Integer.parseInt(portNumber));
            ConsoleOut.println("");
            ConsoleOut.println("===================== ATTENTION ===========================");
            ConsoleOut.println("DB Analyzer cannot be executed while service is running.");
            ConsoleOut.println("Please stop the service and try again later.");
            ConsoleOut.println("============================================================");
            ConsoleOut.println("");
            System.exit(-1);
        } catch (Exception e) {
            ConsoleOut.println("Service is not running..Proceed to DBAnalyzer");
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Applies actions table by table in the order built by getTablesInHierarchy, and within a
     * table in dbActionOrder order, passing over entries whose remark is "skipped".
     */
    private void doAction() {
        dbUtil.showDBAnalyzerProgress("Performing DB actions", 80);
        LinkedHashMap<String, LinkedHashMap<String, Object>> tableActionMap = getTablesInHierarchy();
        if(tableActionMap != null && !tableActionMap.isEmpty()) {
        for (Map.Entry<String, LinkedHashMap<String, Object>> dbActionEntry : tableActionMap.entrySet()) {
            String tableName = dbActionEntry.getKey();
            for (Map.Entry<String, Object> diffEntry : dbActionEntry.getValue().entrySet()) {
                String remarks = diffEntry.getValue().toString();
                if (!remarks.equals("skipped")) {
                    doAction(tableName, diffEntry);
                }
            }
        }
        } else {
            logger.log(Level.INFO, " [DB_ACTION] doAction() :: Hierarchy Map returned is either null or empty!!");
        }
    }

    /**
     * Applies the action for one issue of one table and records it with dbUtil.setIssueFixed when
     * the action reports success. Each call builds a new DBAnalyzerAction. Ignored issues and
     * those canDoAction rejects return without any change. Under PPM on MSSQL, the constants in
     * ukDuplicateVerificationIssueConstants first look for duplicate rows and try to delete them;
     * if rows remain, the unique key cases 16, 18a, 18b and 25 set the exit flag instead of
     * acting.
     */
    private void doAction(String tableName, Map.Entry<String, Object> diffEntry) {
        DBAnalyzerAction dbanalyzeraction = new DBAnalyzerAction(taskDetails, dbUtil);
        String issueConstant = diffEntry.getKey();
        String remarks = diffEntry.getValue().toString();
        logger.log(Level.INFO, "-------------------------------- [DB_ACTION] --------------------------------");
        logger.log(Level.INFO, " [DB_ACTION]  tableName :: " + tableName + " :: issueConstant :: " + issueConstant + "   :: remarks :: " + remarks);

        if (isIgnore(issueConstant, tableName)) {
            return;
        }

        if (!dbanalyzeraction.canDoAction(issueConstant, tableName, diffEntry)) {
            return;
        }
        //if there is duplicate rows in this table and is uk. then this handling has to be done after duplicate rows are removed
        boolean hasDuplicateRows = false;
        if (Boolean.getBoolean("isPPM") && !isPostgresDB && DBAnalyzerConstants.ukDuplicateVerificationIssueConstants.contains(issueConstant)) {
            Map<String, Map<String, String>> duplicateRowMap = dbanalyzeraction.checkforDuplicateRows(connection, tableDefinitionFromDD.get(tableName), tableName, isPostgresDB);
            hasDuplicateRows = !duplicateRowMap.isEmpty();
            logger.log(Level.INFO, "doAction() :: {0} : {1} hasDuplicateRows : {2}", new Object[]{issueConstant, tableName, hasDuplicateRows});
            if (hasDuplicateRows) {
                hasDuplicateRows = !dbanalyzeraction.deleteDuplicateRows(connection, tableDefinitionFromDD.get(tableName), duplicateRowMap, isPostgresDB, issueConstant, true, false);
                // Clears isActionFailureSkippable after the delete so the check at the end of this
                // method reads only what the switch below set.
                System.clearProperty("isActionFailureSkippable");
            }
        } 

        boolean issueFixed = false;
        Map<String, Integer> columnMisMatchMap;

        switch (issueConstant) {
            case "1":
                // tablesMissingInDB holds lowercase names, so a table missing in both places gets
                // no details entry here. The definition comes from removedTableDefinitionFromDD
                // because addTableAnalysisIssues took it out of the dictionary map.
                if (!tablesMissingInDB.contains(tableName.toLowerCase())) {
                    TableDefinition tableDefinition = removedTableDefinitionFromDD.get(tableName);
                    issueFixed = dbanalyzeraction.addMissingTableinTD(tableDefinition, tableName, issueConstant);
                }
                break;
            case "3":
                // Stale names are lowercase; the case-insensitive details map returns the stored
                // definition, whose name supplies the original spelling.
                issueFixed = dbanalyzeraction.removeStaleTablesinTD(tableDefinitionFromTD.get(tableName).getTableName(), issueConstant);
                break;
            case "6a":
                Set<String> columnMissingSet = new HashSet();
                columnMissingSet.addAll((ArrayList) diffEntry.getValue());
                issueFixed = dbanalyzeraction.addMissingColumnTD(tableDefinitionFromDD, tableName, columnMissingSet, issueConstant);
                break;
            case "9b":
            case "8b":
                // The b variants pass true and the a variants false to the same call; only the
                // mismatching column names, the map keys, are used.
                columnMisMatchMap = (HashMap<String, Integer>) diffEntry.getValue();
                issueFixed = dbanalyzeraction.modifyColumnMisMatch(connection, tableDefinitionFromDD, tableName, columnMisMatchMap.keySet(), true, isPostgresDB, issueConstant);
                break;
            case "9a":
            case "8a":
                Map<String, Integer> columnMisMatchMapTD = (HashMap<String, Integer>) diffEntry.getValue();
                issueFixed = dbanalyzeraction.modifyColumnMisMatch(connection, tableDefinitionFromDD, tableName, columnMisMatchMapTD.keySet(), false, isPostgresDB, issueConstant);
                break;
            case "10b":
            case "10a":
                issueFixed = dbanalyzeraction.addMissingPKinDB(connection, tableDefinitionFromDD, tableName, issueConstant, isPostgresDB);
                break;
            case "12a":
                // The remark is split on '='; the second piece minus its first character is the
                // action word. For a name change the new key name is the third piece minus its
                // last two characters; for a column change the key name is the first piece minus
                // its first character.
                String remark[] = remarks.split("=");
                String action = remark[1].substring(1);
                if (action.equalsIgnoreCase("primary-key-name")) {
                    String keyName = remark[2];
                    keyName = keyName.substring(0, keyName.length() - 2);
                    issueFixed = dbanalyzeraction.renamePKMisMatchinTD(tableDefinitionFromDD, tableName, keyName, issueConstant);
                } else if (action.equalsIgnoreCase("primary-key-columns")) {
                    String pkName = remark[0].substring(1);
                    issueFixed = dbanalyzeraction.alterPKColumnMisMatchinDBTD(connection, tableDefinitionFromDD, tableName, pkName, false, issueConstant);
                }
                break;
            case "12b":
                String remarkDB[] = remarks.split("=");
                String actionDB = remarkDB[1].substring(1);
                if (actionDB.equalsIgnoreCase("primary-key-name")) {
                    String keyName = remarkDB[2];
                    keyName = keyName.substring(0, keyName.length() - 2);
                    issueFixed = dbanalyzeraction.renamePKMisMatchinDB(connection, tableDefinitionFromDD, tableName, keyName, isPostgresDB, issueConstant);
                } else if (actionDB.equalsIgnoreCase("primary-key-columns")) {
                    String pkName = remarkDB[0].substring(1);
                    issueFixed = dbanalyzeraction.alterPKColumnMisMatchinDBTD(connection, tableDefinitionFromDD, tableName, pkName, true, issueConstant);
                }
                break;
            case "13b":
                // The remark's first and last characters are dropped and the rest split on commas,
                // so [FK1,FK2] yields FK1 and FK2.
                String fKeys[] = remarks.substring(1, remarks.length() - 1).split(",");
                issueFixed = dbanalyzeraction.addMissingFKinDBTD(connection, tableDefinitionFromDD, tableName, fKeys, true, isPostgresDB, issueConstant);
                break;
            case "13a":
                String fKeysTD[] = remarks.substring(1, remarks.length() - 1).split(",");
                issueFixed = dbanalyzeraction.addMissingFKinDBTD(connection, tableDefinitionFromDD, tableName, fKeysTD, false, isPostgresDB, issueConstant);
                break;
            case "14a":
                String[] excessFkeys = remarks.substring(1, remarks.length() - 1).split(",");
                issueFixed = dbanalyzeraction.removeExcessFKUKinTD(connection, tableName, excessFkeys, true, issueConstant);
                break;
            case "14b":
                String excessFkeysDB[] = remarks.substring(1, remarks.length() - 1).split(",");
                issueFixed = dbanalyzeraction.removeExcessFKUKinDB(connection, tableName, excessFkeysDB, true, issueConstant);
                break;
            case "15b":
                issueFixed = dbanalyzeraction.alterFKColumnMisMatchinDBTD(tableDefinitionFromDD, tableName, true, issueConstant);
                break;
            case "15a":
                issueFixed = dbanalyzeraction.alterFKColumnMisMatchinDBTD(tableDefinitionFromDD, tableName, false, issueConstant);
                break;
            case "17a":
                // The detail is either Properties whose excessUK entry lists named unique keys,
                // handled by name, or a plain list of unique key columns, checked against the
                // details definition here and the database definition in 17b.
                if (diffEntry.getValue() instanceof Properties) {
                    Properties excessNamedUKProps = (Properties) diffEntry.getValue();
                    List<String> excessNamedUkinTD = (ArrayList<String>) excessNamedUKProps.get("excessUK");
                    logger.log(Level.INFO, "-- [DB_ACTION]  UK Excess in TD :: excessNamedUkinTD " + excessNamedUkinTD);
                    issueFixed = dbanalyzeraction.handleExcessNamedUKinTD(tableName, excessNamedUkinTD, issueConstant);
                } else {
                    List<String> excessUKColsInTD = (ArrayList<String>) diffEntry.getValue();
                    logger.log(Level.INFO, "-- [DB_ACTION]  UK Excess in TD :: excessUKColsInTD " + excessUKColsInTD);
                    issueFixed = dbanalyzeraction.handleExcessUK(connection, tableDefinitionFromTD, tableDefinitionFromDD, tableName, excessUKColsInTD, isPostgresDB, true, issueConstant);
                }
                break;
            case "17b":
                if (diffEntry.getValue() instanceof Properties) {
                    Properties excessNamedUKProps = (Properties) diffEntry.getValue();
                    List<String> excessNamedUkinDB = (ArrayList<String>) excessNamedUKProps.get("excessUK");
                    logger.log(Level.INFO, "-- [DB_ACTION]  UK Excess in DB :: excessNamedUkinDB " + excessNamedUkinDB);
                    issueFixed = dbanalyzeraction.handleExcessNamedUKinDB(connection, tableName, excessNamedUkinDB, isPostgresDB, issueConstant);
                } else {
                    List<String> excessUKColsInDB = (ArrayList<String>) diffEntry.getValue();
                    logger.log(Level.INFO, "-- [DB_ACTION]  UK Excess in DB :: excessUKColsInDB " + excessUKColsInDB);
                    issueFixed = dbanalyzeraction.handleExcessUK(connection, tableDefinitionFromDB, tableDefinitionFromDD, tableName, excessUKColsInDB, isPostgresDB, false, issueConstant);
                }
                break;
            case "16":
                if (!hasDuplicateRows) {
                    List<Properties> diffProps = (ArrayList<Properties>) diffEntry.getValue();
                    logger.log(Level.INFO, " [DB_ACTION]  diffProps :" + diffProps);
                    if (!diffProps.isEmpty()) { //should not occur. but to avoid in case.
                        // For each property set: a key only in details is rebuilt in the database
                        // from the details definition; a key only in the database is rebuilt in
                        // details from the database definition; otherwise the dictionary key is
                        // added under a newly generated name.
                        for (Properties diffProp : diffProps) {
                            String ukColumn = diffProp.getProperty("col-name");
                            boolean existsInTD = (boolean) diffProp.get("exists-in-td");
                            boolean existsInDB = (boolean) diffProp.get("exists-in-db");
                            logger.log(Level.INFO, " [DB_ACTION]  :: ukColumn :" + ukColumn + "  :: existsInTD :: " + existsInTD + " existsInDB :: " + existsInDB);
                            if (existsInTD && !existsInDB) {
                                UniqueKeyDefinition uniqueKeyDefinition = tableDefinitionFromTD.get(tableName).getUniqueKeyDefinitionByName(diffProp.getProperty("uk-name-td"));
                                logger.log(Level.INFO, " [DB_ACTION]  existsInTD && !existsInDB :: ukName :: " + diffProp.getProperty("uk-name-td") + " :: uniqueKeyDefinition :: " + uniqueKeyDefinition);
                                issueFixed = dbanalyzeraction.alterDropAddUKConstraintInDB(connection, uniqueKeyDefinition, tableName, isPostgresDB, issueConstant);
                            } else if (existsInDB && !existsInTD) {
                                UniqueKeyDefinition uniqueKeyDefinition = tableDefinitionFromDB.get(tableName).getUniqueKeyDefinitionByName(diffProp.getProperty("uk-name-db"));
                                logger.log(Level.INFO, " [DB_ACTION]  existsInDB && !existsInTD :: ukName :: " + diffProp.getProperty("uk-name-db") + " :: uniqueKeyDefinition :: " + uniqueKeyDefinition);
                                // On PostgreSQL a copy with upper-cased column names is written to
                                // details instead of the database definition itself.
                                if (isPostgresDB) {
                                    UniqueKeyDefinition newUKDef = new UniqueKeyDefinition();
                                    newUKDef.setName(uniqueKeyDefinition.getName());
                                    for (String ukCol : uniqueKeyDefinition.getColumns()) {
                                        newUKDef.addColumn(ukCol.toUpperCase());
                                    }
                                    logger.log(Level.INFO, " [DB_ACTION]  existsInDB && !existsInTD :: ukName :: " + uniqueKeyDefinition.getName() + " :: newUKDef :: " + newUKDef);
                                    logger.log(Level.INFO, " [DB_ACTION]  existsInDB && !existsInTD :: ukName :: " + newUKDef.getName() + " :: newUKDef :: " + newUKDef);
                                    issueFixed = dbanalyzeraction.alterDropAddUKConstraintInTD(connection, newUKDef, tableName, isPostgresDB, issueConstant);
                                } else {
                                    issueFixed = dbanalyzeraction.alterDropAddUKConstraintInTD(connection, uniqueKeyDefinition, tableName, isPostgresDB, issueConstant);
                                }
                            } else {
                                UniqueKeyDefinition uniqueKeyDefinition = tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(diffProp.getProperty("uk-name"));
                                logger.log(Level.INFO, " [DB_ACTION]  !existsInTD && !existsInDB :: ukName :: " + diffProp.getProperty("uk-name") + " :: uniqueKeyDefinition :: " + uniqueKeyDefinition);
                                // setName below renames the dictionary's own unique key object to
                                // the generated name; a null name from autoGenerateUKName leaves
                                // this key untouched and issueFixed unchanged.
                                String generatedUKName = autoGenerateUKName(tableName);
                                if (generatedUKName != null) {
                                    uniqueKeyDefinition.setName(generatedUKName);
                                    // A single nullable column key on MSSQL is registered as a
                                    // nullable unique key under the generated name before it is
                                    // added.
                                    if (!isPostgresDB && uniqueKeyDefinition.getColumns().size() == 1) {
                                        ColumnDefinition colDefn = tableDefinitionFromDD.get(tableName).getColumnDefinitionByName(uniqueKeyDefinition.getColumns().get(0));
                                        logger.log(Level.INFO, " [DB_ACTION]  !existsInTD && !existsInDB :: colDefn :: " + colDefn);
                                        if (colDefn != null && colDefn.isNullable()) { ///this will support only mssql
                                            dbUtil.setNullableUniqueKeys(generatedUKName);
                                        }
                                    }
                                    logger.log(Level.INFO, " [DB_ACTION]  ukColumn :" + ukColumn + "  :: Setting Auto generated UK name :: " + uniqueKeyDefinition.getName());
                                    logger.log(Level.INFO, " [DB_ACTION]  !existsInTD && !existsInDB :: ukName :: " + generatedUKName + " :: uniqueKeyDefinition :: " + uniqueKeyDefinition);
                                    issueFixed = dbanalyzeraction.addMissingUK(connection, tableDefinitionFromDD.get(tableName), uniqueKeyDefinition, tableName, isPostgresDB, issueConstant);
                                }
                            }
                             
                        }
                    }
                } else {
                    logger.log(Level.INFO, "doAction() :: Duplicate Values present and not addressed for table {0}. Setting isExit true", tableName);
                    dbUtil.setExit(true);
                }
                break;
            case "18a":
                if (!hasDuplicateRows) {
                    List<String> ukListTD = (ArrayList<String>) diffEntry.getValue();
                    // issueFixed is overwritten for each name, so it ends with the result for the
                    // last name in the list.
                    for (String ukName : ukListTD) {
                        // If uk is already altered, then ignore this issue and mark it as fixed.
                        if (dbUtil.isUkAlteredAlready(ukName, true)) {
                            issueFixed = true;
                            logger.log(Level.INFO, " [DB_ACTION] UNIQUE_KEY_COLUMN_MISMATCH_IN_TD : UK Name :: " + ukName + "  :: Ignoring this action as it has been already altered.");
                            continue;
                        }
                        UniqueKeyDefinition mismatchUKDefn = tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(ukName);
                        issueFixed = dbanalyzeraction.alterDropAddUKConstraintInTD(connection, mismatchUKDefn, tableName, isPostgresDB, issueConstant);
                    }
                } else {
                    logger.log(Level.INFO, "doAction() :: Duplicate Values present and not addressed for table {0}. Setting isExit true", tableName);
                    dbUtil.setExit(true);
                }
                break;
            case "18b":
                if (!hasDuplicateRows) {
                    List<String> ukList = (ArrayList<String>) diffEntry.getValue();
                    for (String ukName : ukList) {
                        // If uk is already altered, then ignore this issue and mark it as fixed.
                        if (dbUtil.isUkAlteredAlready(ukName, false)) {
                            issueFixed = true;
                            logger.log(Level.INFO, " [DB_ACTION] UNIQUE_KEY_COLUMN_MISMATCH_IN_DB : UK Name :: " + ukName + "  :: Ignoring this action as it has been already altered.");
                            continue;
                        }
                        UniqueKeyDefinition mismatchUKDefn = tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(ukName);
                        issueFixed = dbanalyzeraction.alterDropAddUKConstraintInDB(connection, mismatchUKDefn, tableName, isPostgresDB, issueConstant);
                    }
                } else {
                    logger.log(Level.INFO, "doAction() :: Duplicate Values present and not addressed for table {0}. Setting isExit true", tableName);
                    dbUtil.setExit(true);
                }
                break;
            case "25":
                if(!hasDuplicateRows){
                    List<Properties> mismatchedUKNameProps = (ArrayList<Properties>) diffEntry.getValue();
                    logger.log(Level.INFO, "{0} mismatchedUKNameProps : {1}", new Object[]{DBAnalyzerConstants.DB_ACTION, mismatchedUKNameProps});
                    issueFixed = dbanalyzeraction.handleUKNameMismatch(connection, mismatchedUKNameProps, issueConstant);
                    break;
                }else {
                    logger.log(Level.INFO, "doAction() :: Duplicate Values present and not addressed for table {0}. Setting isExit true", tableName);
                    dbUtil.setExit(true);
                }
                break;
            case "20":
                Map<String, Map<String, String>> duplicateRowMap = (HashMap) diffEntry.getValue();
                issueFixed = dbanalyzeraction.deleteDuplicateRows(connection, tableDefinitionFromDD.get(tableName), duplicateRowMap, isPostgresDB, issueConstant, true, false);
                break;
            case "21":
                Map<String, Integer> orphanRowMap = (HashMap) diffEntry.getValue();
                issueFixed = dbanalyzeraction.deleteOrphanedRows(connection, tableDefinitionFromDD.get(tableName), tableName, orphanRowMap, isPostgresDB, issueConstant);
                break;
            case "19a":
                List<String> indexMissingInTDList = (List<String>) diffEntry.getValue();
                issueFixed = dbanalyzeraction.addMissingIndex(connection, tableDefinitionFromDD.get(tableName), indexMissingInTDList, false, issueConstant);
                break;
            case "19b":
                List<String> indexMissingInDBList = (List<String>) diffEntry.getValue();
                issueFixed = dbanalyzeraction.addMissingIndex(connection, tableDefinitionFromDD.get(tableName), indexMissingInDBList, true, issueConstant);
                break;
            case "23a":
                Map<String, List<String>> indexMisMatchInTDMap = (HashMap<String, List<String>>) diffEntry.getValue();
                issueFixed = dbanalyzeraction.alterIndexMisMatch(connection, tableDefinitionFromDD.get(tableName), indexMisMatchInTDMap, false, issueConstant);
                break;
            case "23b":
                Map<String, List<String>> indexMisMatchInDBMap = (HashMap<String, List<String>>) diffEntry.getValue();
                issueFixed = dbanalyzeraction.alterIndexMisMatch(connection, tableDefinitionFromDD.get(tableName), indexMisMatchInDBMap, true, issueConstant);
                break;            
            case "24a":
                List<String> indexExcessInTDList = (List<String>) diffEntry.getValue();
                issueFixed = dbanalyzeraction.deleteExcessIndex(connection, tableDefinitionFromDD.get(tableName), indexExcessInTDList, false, issueConstant);
                break;
            case "24b":
                List<String> indexExcessInDBList = (List<String>) diffEntry.getValue();
                issueFixed = dbanalyzeraction.deleteExcessIndex(connection, tableDefinitionFromDD.get(tableName), indexExcessInDBList, true, issueConstant);
                break;
            default:
                // 5a gets no action here; every other unlisted constant goes to isBlock, and none
                // of these is recorded as fixed.
                if (!"5a".equals(issueConstant)) {
                    logger.log(Level.INFO, " [DB_ACTION] Action is not specified for issue :" + issueConstant + "  :: tableName :: " + tableName);
                    dbanalyzeraction.isBlock(issueConstant);
                } else {
                    logger.log(Level.INFO, "{0} Action NOT performed as corruption handling for table [{1}] would have been performed already.", new Object[]{DBAnalyzerConstants.DB_ACTION, tableName});
                }
                issueFixed = false;
        }
        // An action that set isActionFailureSkippable returns true without being recorded; the
        // property is cleared so it does not carry over to the next issue.
        if (issueFixed) {
            if (!Boolean.getBoolean("isActionFailureSkippable")) {
                logger.log(Level.INFO, " [DB_ACTION] Issue fixed successfully for :: [" + tableName + "] :: Issue :: [" + issueConstant + "]");
                dbUtil.setIssueFixed(tableName, issueConstant);
            } else {
                logger.log(Level.INFO, " [DB_ACTION] Action failed for :: {0} :: Issue :: {1} marked as skippable.", new Object[]{tableName, issueConstant});
                System.clearProperty("isActionFailureSkippable");
            }
        }
    }

    /**
     * Returns tableName_UK followed by the first number, starting at the dictionary's unique key
     * count, that names no key in the dictionary, details or database definition; PostgreSQL
     * database keys are looked up in lowercase. Example: table T with two keys tries T_UK2, then
     * T_UK3 if T_UK2 exists in any of them. Returns null when the dictionary has no key list; the
     * table must be present in all three maps.
     */
    private String autoGenerateUKName(String tableName) {
        List<UniqueKeyDefinition> ukDefList = tableDefinitionFromDD.get(tableName).getUniqueKeys();
        if (ukDefList != null) {
            String ukName = tableName + "_UK";
            int uks = ukDefList.size();
            logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() tableName :: [" + tableName + "], ukDefList.size() :: [" + ukDefList.size() + "], uks :: " + uks);
            logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() tableName :: [" + tableName + "], Base ukName :: [" + ukName + "]");
            while (true) {
                logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() tableName :: [" + tableName + "], Find ukName :: [" + ukName + uks + "]");
                UniqueKeyDefinition ddUK = tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(ukName + uks);
                UniqueKeyDefinition tdUK = tableDefinitionFromTD.get(tableName).getUniqueKeyDefinitionByName(ukName + uks);
                UniqueKeyDefinition dbUK = tableDefinitionFromDB.get(tableName).getUniqueKeyDefinitionByName(isPostgresDB ? (ukName + uks).toLowerCase() : (ukName + uks));
                logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() ddUK is null :: " + (ddUK == null));
                logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() tdUK is null :: " + (tdUK == null));
                logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() dbUK is null :: " + (dbUK == null));
                if (ddUK == null && tdUK == null && dbUK == null) {
                    ukName += uks;
                    logger.log(Level.INFO, " [DB_ACTION] getUKNameForUKCol() tableName :: [" + tableName + "], Available ukName :: [" + ukName + "]");
                    return ukName;
                }
                uks++;
            }
        }
        return null;
    }

    /**
     * Checks the ignore properties for the key pgsql_<issue> or mssql_<issue>, whose value is a
     * comma-separated table list compared in lowercase. Example: mssql_16=TableA,TableB ignores
     * tablea for issue 16 on MSSQL. A missing property set or key means nothing is ignored.
     */
    private boolean isIgnore(String issue, String tableName) {
        Properties ignoreTableList = dbUtil.getIgnoreTableList();
        if (ignoreTableList == null) {
            return false;
        }
        String issueKey = (isPostgresDB ? "pgsql" : "mssql") + "_" + issue;
        if (!ignoreTableList.containsKey(issueKey)) {
            return false;
        }
        List<String> ignoreTables = Arrays.asList(ignoreTableList.getProperty(issueKey).toLowerCase().split(","));
        boolean ignore = ignoreTables.contains(tableName.toLowerCase());
        logger.log(Level.INFO, " [DB_ACTION] isIgnore() tableName :: [" + tableName + "], Issue id :: [" + issue + "], Issue key :: [" + issueKey + "]  :: ignore tables :: " + ignoreTables);
        if (ignore) {
            logger.log(Level.INFO, " [DB_ACTION] isIgnore() Ignoring action for table :: [" + tableName + "] for issue :: [" + issue + "] as this is in ignore list in dbanalyzer_ignore_tables.properties.");
        }
        return ignore;
    }

    /**
     * Builds the table order for actions: tables with issues that are not in the details map come
     * first in tableDiffMap order, followed by those that are, as ordered by
     * PersistenceUtil.sortTables. Each table's issues are reordered by dbActionOrder, with
     * constants not in that list kept after them in their sorted order. Any exception is printed
     * and the map built so far is returned.
     */
    private LinkedHashMap getTablesInHierarchy() {
        LinkedHashMap<String, LinkedHashMap<String, Object>> dbTableActionMap = new LinkedHashMap();
		try {
        //Order the table for DB Action.
        assignDBActionOrder();

		List<String> tablesList = new ArrayList();
        tablesList.addAll(tableDiffMap.keySet());

        tablesList.retainAll(tableDefinitionFromTD.keySet());
        logger.log(Level.INFO, " [DB_ACTION] getTablesInHierarchy() :: tablesList before PersistenceUtil.sortTables - " + tablesList);
        tablesList = PersistenceUtil.sortTables(tablesList);
        logger.log(Level.INFO, " [DB_ACTION] getTablesInHierarchy() :: tablesList after sort - " + tablesList);

        Set<String> tableActionSet = new LinkedHashSet();
        tableActionSet.addAll(tableDiffMap.keySet());
        // Removing all existing tables in TD from tableDiffMap and add it once only as sorted list
        tableActionSet.removeAll(tableDefinitionFromTD.keySet());
        // The sorted list is added last, so details tables follow all others and appear once.
        tableActionSet.addAll(tablesList);
        logger.log(Level.INFO, " [DB_ACTION] getTablesInHierarchy() :: PersistenceUtil.sortTables - " + tableActionSet);

            for (String table : tableActionSet) {
                Map<String, Object> tableDiff = tableDiffMap.get(table);
                if (!tableDiff.isEmpty()) {
                    LinkedHashMap<String, Object> dbActionMap = new LinkedHashMap();
                    // Listed constants go in first in list order; putAll then adds the rest, and
                    // putting a key already present keeps its first position in a LinkedHashMap.
                    // Example: issues 16, 5a and 99 come out as 5a, 16, 99.
                    for (String key : dbActionOrder) {
                        if (tableDiff.keySet().contains(key)) {
                            dbActionMap.put(key, tableDiff.get(key));
                        }
                    }
                    dbActionMap.putAll(tableDiff);
                    dbTableActionMap.put(table, dbActionMap);
                }
            }

		} catch (Exception ex) {
            ex.printStackTrace();
        }
        logger.log(Level.INFO, " [DB_ACTION] getTablesInHierarchy() :: dbTableActionMap - " + dbTableActionMap);
        return dbTableActionMap;
    }

     /**
      * Sets the per-table action order: 5a first, then adding missing table details (1) and
      * missing columns (6a), duplicate row deletion (20) before primary, foreign and unique key
      * work, column mismatches after the key additions, index mismatches and removal of excess
      * keys and indexes near the end, and stale details removal (3) last.
      */
     private void assignDBActionOrder() {
         dbActionOrder.add("5a");
         dbActionOrder.add("1");
         dbActionOrder.add("6a");         
         dbActionOrder.add("20");
         dbActionOrder.add("12a");
         dbActionOrder.add("12b");
         dbActionOrder.add("10a");
         dbActionOrder.add("10b");
         dbActionOrder.add("21");
         dbActionOrder.add("13a");
         dbActionOrder.add("13b");
         dbActionOrder.add("16");
         dbActionOrder.add("19a");
         dbActionOrder.add("19b");
         dbActionOrder.add("8a");
         dbActionOrder.add("8b");
         dbActionOrder.add("9a");
         dbActionOrder.add("9b");
         dbActionOrder.add("15a");
         dbActionOrder.add("15b");
         dbActionOrder.add("17a");
         dbActionOrder.add("17b");
         dbActionOrder.add("18a");
         dbActionOrder.add("18b");
         dbActionOrder.add("25");
         dbActionOrder.add("23a");
         dbActionOrder.add("23b");
         dbActionOrder.add("11b");
         dbActionOrder.add("14a");
         dbActionOrder.add("14b");
         dbActionOrder.add("24a");
         dbActionOrder.add("24b");
         dbActionOrder.add("3");
    }

    /**
     * Formats each record as [MM-dd-yyyy]|[HH:mm:ss:SSS]|[LEVEL] : message, then any stack trace,
     * then a line separator. The stamp is taken when the record is formatted, not from the record.
     */
    private class FileFormatter extends Formatter {

        @Override
        public String format(LogRecord rec) {
            StringBuffer message = new StringBuffer();
            message.append("[" + new SimpleDateFormat("MM-dd-yyyy").format(new Date()) + "]|[" + new SimpleDateFormat("HH:mm:ss:SSS").format(new Date()) + "]|[" + rec.getLevel().toString() + "] : ");
            message.append(formatMessage(rec));
            if (rec.getThrown() != null) {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    rec.getThrown().printStackTrace(pw);
                    pw.close();
                    message.append(sw.toString());
                    sw.close();
                } catch (Exception ex) {
                    logger.log(Level.FINE, "Exception writing log to file.", ex);
                }
            }
            message.append(System.getProperty("line.separator"));
            return message.toString();
        }
    }

    /**
     * Returns the named logger from the LogManager with parent handlers turned off and level FINE.
     * With append set it adds a handler rotating over ten files of up to 10,000,000 bytes each,
     * where %g becomes the generation number 0 to 9; otherwise a single file. Repeated calls
     * return the same logger and add another handler.
     */
    Logger getLogger(String loggerName, String fileName, boolean append) {
        Logger newLogger = null;
        try {
            newLogger = Logger.getLogger(loggerName);
            FileHandler fileHandler;
            newLogger.setUseParentHandlers(false);

            if (fileName != null) {
                fileHandler = append ? new FileHandler(fileName, 10000000, 10, append) : new FileHandler(fileName);
                fileHandler.setFormatter(new FileFormatter());
                newLogger.addHandler(fileHandler);
            }

            newLogger.setLevel(Level.FINE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return newLogger;
    }

    //If central is already migrated from ess to ee and probe is in the process of migration then central will not have nocserverprotocol and startid > 1.
    private boolean isCentralHasEssToEEMigratedProbe() {
        // Returns true when the query counts at least one matching row, and caches that count; a
        // failed query returns false without caching, so the next call queries again.
        if (essToEEMigratedProbeCount != -1) {
            logger.log(Level.INFO, "isCentralHasEssToEEMigratedProbe From cache essToEEMigratedProbeCount :: " + essToEEMigratedProbeCount);
            return essToEEMigratedProbeCount > 0;
        }
        logger.log(Level.INFO, "Entering isCentralHasEssToEEMigratedProbe ");
        ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            // Counts BatchStartID rows with StartID above 1, but only when CentralDetails holds no
            // NOCServerProtocol value; otherwise the count is 0.
            rs = stmt.executeQuery("SELECT COUNT(StartID) from BatchStartID where (SELECT COUNT(NOCServerProtocol) from CentralDetails) = 0 and StartID > 1;");
            if (rs.next()) {
                essToEEMigratedProbeCount = rs.getInt(1);
                logger.log(Level.INFO, "isCentralHasEssToEEMigratedProbe  essToEEMigratedProbeCount :: " + essToEEMigratedProbeCount);
                return essToEEMigratedProbeCount > 0;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while checking isCentralHasEssToEEMigratedProbe ", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        logger.log(Level.INFO, "isCentralHasEssToEEMigratedProbe return false");
        return false;
    }

    /**
     * Case-insensitive scan because tableAnalysis passes lowercase names while dynamicTablesMap is
     * keyed in natural case.
     */
    private boolean isDynamicTable(String tableName) {
        for (String dynamicTableName : dynamicTablesMap.keySet()) {
            if (dynamicTableName.equalsIgnoreCase(tableName)) {
                logger.log(Level.INFO, "isDynamicTable return true for :: " + tableName);
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one line per table listing each column and its deleted row count to a file in a
     * DBAnalyzer folder under a patch backup path built from system properties, replacing any
     * earlier content. Example: type Duplicate and table T with column c count 2 give "Duplicate
     * :: TableName -  T :: Column Name - c, Deleted Row Count - 2". An empty map writes nothing.
     */
    private void writeAnamoliesToFiles(String fileName, String anomalyType, Map<String, Map<String, Integer>> anomalyCountMap) {
        if(!anomalyCountMap.isEmpty()) {
            logger.log(Level.INFO, "writeAnamoliesToFiles() :: Proceeding to write {0} in file {1}. anomalyCountMap :: {2}", new Object[]{anomalyType,fileName,anomalyCountMap});
            BufferedWriter bufferedWriter = null;
            String filePath = System.getProperty("server.home") + File.separator + "Patch" + File.separator + System.getProperty("12.7.mig.bkp.dir") + File.separator + "DBAnalyzer" + File.separator + fileName + ".txt";
            Map<String, Integer> anomalyColumnvsCountMap;
            String anomalyContent = "";
            for(Map.Entry<String, Map<String, Integer>> entry : anomalyCountMap.entrySet()) {
                anomalyColumnvsCountMap = entry.getValue();
                anomalyContent += anomalyType + " :: TableName -  " + entry.getKey();
                for(Map.Entry<String, Integer> anomalyColumnvsCount : anomalyColumnvsCountMap.entrySet()) {
                    anomalyContent += " :: Column Name - " + anomalyColumnvsCount.getKey() + ", Deleted Row Count - " + anomalyColumnvsCount.getValue() + " | ";
                }
                // Cuts the trailing " | " after the last column and ends the table's line.
                anomalyContent = anomalyContent.substring(0, anomalyContent.length() - 3) + "\n";
            }
            // Drops the final newline so the file does not end with an empty line.
            anomalyContent = anomalyContent.substring(0, anomalyContent.length() - 1);
            try {
                File anomalyFile = new File(filePath);
                anomalyFile.createNewFile();
                bufferedWriter = new BufferedWriter(new FileWriter(anomalyFile));
                bufferedWriter.write(anomalyContent);
                logger.log(Level.INFO, "writeAnamoliesToFiles() :: {0} written in file.", anomalyType);
                bufferedWriter.flush();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while writing diff to file ", ex);
            } finally {
                try {
                    if (bufferedWriter != null) {
                        bufferedWriter.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while closing writer ", ex);
                }
            }
        } else {
            logger.log(Level.INFO, "writeAnamoliesToFiles() :: {0} collection used is empty.", anomalyType);
        }
    }

    /**
     * Returns the dictionary table a dynamic table was cloned from, matching case-insensitively,
     * or an empty string when the name is not dynamic.
     */
    protected String getLookUpTableName(String tableName){
        for (String dynamicTableName : dynamicTablesMap.keySet()) {
            if (dynamicTableName.equalsIgnoreCase(tableName)) {
                return dynamicTablesMap.get(dynamicTableName);
            }
        }
        return "";
    }
}
