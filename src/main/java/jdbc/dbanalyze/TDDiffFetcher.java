/*
 * Checks each table's expected definition from the DD map against its definition in the TD map and
 * then against the DB map, and records every difference in the shared tableDiffMap. That outer map
 * is keyed by table name, and each inner map uses short keys whose suffix is 'a' for the TD pass
 * and 'b' for the DB pass. startAnalysis drives the whole run in a fixed order: a corruption check
 * over all DD tables, a reindex of every table (only when the isPPM system property is true and
 * the database is PostgreSQL), the DD-vs-TD pass, and finally the DD-vs-DB pass. The
 * isTableDetails field and the diffMap field are shared state that the private analysis methods
 * read and write, so startAnalysis must set both before each call. Row-level checks run SELECT
 * queries on the given connection and place the DELETE or UPDATE text they build into the result
 * maps; this class runs only SELECT and REINDEX statements itself, and hands repairs to
 * DBAnalyzerAction.
 */
package jdbc.dbanalyze;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.postgresql.util.PSQLException;

/**
 * Class to Compare Table details in Source and Destination.
 */
class TDDiffFetcher {

    /**
     * True during the DD-vs-TD pass and false during the DD-vs-DB pass; it picks the 'a' or 'b'
     * key suffix, the sub-task names to look up, and whether the UK, duplicate-row and orphan-row
     * checks run at all.
     */
    private boolean isTableDetails = true;
    /**
     * Every query in this class runs on this connection; statements are closed here, but the
     * connection itself is never closed.
     */
    private Connection connection = null;
    /**
     * The three definition maps are keyed by table name. The constructor replaces these
     * case-insensitive defaults with the caller's maps, so lookup case follows whatever map the
     * caller passed in.
     */
    private Map<String,TableDefinition> tableDefinitionFromDD = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    private Map<String,TableDefinition> tableDefinitionFromTD = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    private Map<String,TableDefinition> tableDefinitionFromDB = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    /**
     * Outer result map from table name to that table's inner diff map; the constructor replaces it
     * with the caller's map, so every entry written here is visible to the caller.
     */
    private Map<String,Map<String,Object>> tableDiffMap = new TreeMap<String,Map<String,Object>>();
    /**
     * Holds the time each table was first reached in startAnalysis; an existing entry is never
     * overwritten, so a time set by the caller survives.
     */
    private Map<String, Timestamp> startTimeMap = new HashMap<String, Timestamp>();
    /**
     * The current table's inner diff map. doTableAnalyze and doUKAnalysis write into this field
     * directly, so startAnalysis points it at the right table before calling them.
     */
    private Map<String,Object> diffMap = new TreeMap<String,Object>();
    /**
     * Tables listed here get no corruption check, no reindex and no structural analysis, although
     * startAnalysis still stores an inner map for them.
     */
    private Set<String> templateTablesSet = new HashSet();
    /**
     * Tables read from the orphanedrows file; orphan results for these tables are marked
     * isBackupNotRequired "true" and skip the full-table row count.
     */
    private Set<String> orphanedRowTablesSet = new HashSet<String>();
    /**
     * Whitelist from the duplicaterows file, merged with the rename whitelist in init. It is
     * static, so every instance shares it and each init call under isPPM replaces it.
     */
    static Set<String> duplicateRowTablesSet = new HashSet<>();
    /**
     * Tables whose duplicate rows get an UPDATE that renames values instead of a DELETE.
     */
    static Set<String> renameDuplicateRowTablesSet = new HashSet<>();
    boolean isPostgresDB = false;
    DBAnalyzerUtil dbUtil = null;
    Logger logger = Logger.getLogger("DBAnalyzer");
    /**
     * Keys are table names of dynamic tables; these tables skip PK and index analysis, get
     * "skipped" markers and are not reindexed.
     */
    Map<String,String> dynamicTablesMap = new TreeMap<String, String>();
    private DBSchema2TableDefnConverter schemaConverter = null;
    /**
     * Static cache for the working mode; -1 means not yet read, and it stays -1 after a failed
     * read, so the file is read again on the next call.
     */
    protected static int workingMode = -1;

    /**
     * Constructor to initialize
     */
    public TDDiffFetcher(boolean isPostgresDB, Connection connection, DBAnalyzerUtil dbUtil, Map<String,TableDefinition> tableDefinitionFromDD, Map<String,TableDefinition> tableDefinitionFromTD, Map<String,TableDefinition> tableDefinitionFromDB, Map<String,String> dynamicTablesMap, Map<String,Map<String,Object>> tableDiffMap, Map<String,Timestamp> startTimeMap, Set<String> templateTablesSet) {
        // Every map and set is stored as given rather than copied, so the removals made during
        // corruption handling and all result entries reach the caller's own objects.
        this.isPostgresDB = isPostgresDB;
        this.connection = connection;
        this.dbUtil = dbUtil;
        this.tableDefinitionFromDD = tableDefinitionFromDD;
        this.tableDefinitionFromTD = tableDefinitionFromTD;
        this.tableDefinitionFromDB = tableDefinitionFromDB;
        this.dynamicTablesMap = dynamicTablesMap;
        this.tableDiffMap = tableDiffMap;
        this.startTimeMap = startTimeMap;
        this.templateTablesSet = templateTablesSet;
        // init runs last because it may replace the static whitelists and needs nothing but system
        // properties.
        init();
    }

    /**
     * Boolean.getBoolean reads the system property isPPM and is true only for the text "true",
     * ignoring case; without it the three whitelists stay as they were.
     */
    public void init() {
        if(Boolean.getBoolean("isPPM")){
            orphanedRowTablesSet = readCleanupFiles("orphanedrows");
            duplicateRowTablesSet = readCleanupFiles("duplicaterows");
            renameDuplicateRowTablesSet = readCleanupFiles("renameduplicaterows");
            // The rename tables are added to the duplicate whitelist, so a table listed only for
            // renaming still passes the whitelist check in populateDuplicateRows.
            duplicateRowTablesSet.addAll(renameDuplicateRowTablesSet);
        }
        // The converter is fetched regardless of isPPM, because the length check in doTableAnalyze
        // asks it for each table's text columns.
        schemaConverter = DBSchema2TableDefnConverter.getInstance();
    }

    /**
     * fetching the difference between tableDefinitionFromDD and tableDefinitionFromTD
     * and tableDefinitionFromDD and tableDefinitionFromDB
     */
    public void startAnalysis() {
        // check and handle general table corruption that can prevent other checks on the table.
        checkAndHandleTableCorruption();
        
        // Reindexing follows the corruption check, so a table whose corruption could not be
        // handled has already been removed from the DD map and is not reindexed.
        dbUtil.showDBAnalyzerProgress("Reindexing tables", 35);
        reindexForTables();
        // Set before the first pass because every analysis method reads this field to choose 'a'
        // keys and TD sub-task names.
        isTableDetails = true;
        DBAnalyzerTaskDetails taskDetails = dbUtil.getTaskDetails();
        logger.log(Level.INFO,"Going to compare data-dictionary and table details");
        System.out.println("Going to compare data-dictionary and table details");
        Map.Entry entry =null;
        String tableName = "";
        TableDefinition ddTD = null;
        TableDefinition tdTD = null;
        TableDefinition dbTD = null;
        // Collects the tables whose inner map is non-empty after their TD comparison.
        Set<String> ddVsTDSet = new HashSet<String>();
        dbUtil.showDBAnalyzerProgress("Comparing data-dictionary with TableDetails", 40);
        // Entries are compared with lower-cased table names, so this list must hold lower-case
        // names to match.
        List<String> ddModifiedTables = dbUtil.getDDModifiedTables();
        // Only tables present in the DD map are visited; a table that exists only in TD or DB is
        // never reported by this loop.
        for (Iterator it = tableDefinitionFromDD.entrySet().iterator(); it.hasNext();) {
            entry = (Map.Entry) it.next();
            tableName = (String) entry.getKey();
            ddTD = (TableDefinition) entry.getValue();
            // tdTD is null when TD has no such table; doTableAnalyze then returns without
            // recording anything.
            tdTD = tableDefinitionFromTD.get(tableName);
            if(startTimeMap.get(tableName) == null) {
                startTimeMap.put(tableName, new Timestamp(System.currentTimeMillis()));
            }
            // An inner map left by the corruption check or by a caller is reused, so new findings
            // join the entries already there instead of replacing them.
            if(tableDiffMap.get(tableName) != null) {
                diffMap = tableDiffMap.get(tableName);
            } else {
                diffMap = new HashMap<String, Object>();
            }
            // Template tables get no checks, but the put at the end of the loop still gives them
            // an inner map.
            if(!templateTablesSet.contains(tableName)) {
                if(Boolean.getBoolean("isPPM")){
                    // Under isPPM only tables listed as modified get the full structural
                    // comparison; any other table gets just the row-level checks and, on
                    // non-PostgreSQL databases, the UK check.
                    if(ddModifiedTables.contains(tableName.toLowerCase())) { //If table has been modified - should directly compare with DD
                        doTableAnalyze(ddTD, tdTD);
                    } else { //If a normal table; should learn whether conflict happened
                        // Duplicate-row scanning exists only for PostgreSQL; other databases run
                        // the UK comparison in its place.
                        if(isPostgresDB){
                            doDuplicateRowAnalysis(isTableDetails, ddTD, taskDetails, diffMap);
                        } else {
                            doUKAnalysis(ddTD, tdTD);
                        }
                        // Orphan rows are checked for every unmodified table under isPPM,
                        // whichever database is in use.
                        doOrphanRowAnalysis(isTableDetails, ddTD, taskDetails, diffMap);
                    }
                } else {
                    doTableAnalyze(ddTD, tdTD); //Normal DBAnalyzer flow
                }
            }
            // Tested before the "skipped" markers are added, so a dynamic table that has only
            // markers is not counted.
            if(!diffMap.isEmpty()){
                ddVsTDSet.add(tableName);
            }
            // The dynamic-table lookup uses the definition's own table name rather than the map
            // key, so the two must have the same case for the markers to be written.
            if(dynamicTablesMap.containsKey(ddTD.getTableName())){
                // These markers overwrite any PK result (keys 10 to 12) or index-missing result
                // (key 19) for the table; during this pass the suffix is always 'a'.
                diffMap.put((isTableDetails ? "12a" : "12b"), "skipped");
                diffMap.put((isTableDetails ? "11a" : "11b"), "skipped");
                diffMap.put((isTableDetails ? "10a" : "10b"), "skipped");
                diffMap.put((isTableDetails ? "19a" : "19b"), "skipped");
            }
            // Needed when a new map was created above; for a reused map it puts back the same
            // object.
            tableDiffMap.put(tableName, diffMap);
        }

        // From here on every method uses 'b' keys and DB sub-task names, and the UK, duplicate-row
        // and orphan-row checks do nothing because they require isTableDetails to be true.
        isTableDetails = false;
        logger.log(Level.INFO,"Going to compare data-dictionary and database");
        System.out.println("Going to compare data-dictionary and database");
        dbUtil.showDBAnalyzerProgress("Comparing data-dictionary and database", 70);
        for (Iterator it = tableDefinitionFromDD.entrySet().iterator(); it.hasNext();) {
            entry = (Map.Entry) it.next();
            tableName = (String) entry.getKey();
            ddTD = (TableDefinition) entry.getValue();
            dbTD = tableDefinitionFromDB.get(tableName);
            if(startTimeMap.get(tableName) == null) {
                startTimeMap.put(tableName, new Timestamp(System.currentTimeMillis()));
            }
            // The inner map from the TD pass is reused, so each table ends with one map that holds
            // both its 'a' and its 'b' entries.
            if(tableDiffMap.get(tableName) != null) {
                diffMap = tableDiffMap.get(tableName);
            } else {
                diffMap = new HashMap<String, Object>();
            }
            if(!templateTablesSet.contains(tableName)) {
                if(Boolean.getBoolean("isPPM")){
                    // Modified tables are compared in full with their database definition, exactly
                    // as in the TD pass.
                    if(ddModifiedTables.contains(tableName.toLowerCase())) { //If table has been modified - should directly compare with DB
                        doTableAnalyze(ddTD, dbTD);
                    } else if(!isPostgresDB){
                        doUKAnalysis(ddTD, dbTD);
                    }
                } else {
                    // Without isPPM every non-template table gets the full comparison against the
                    // database.
                    doTableAnalyze(ddTD, dbTD);
                }
            }
            tableDiffMap.put(tableName, diffMap);
        }
    }

    /**
     * Function to initiate table based analysis
     * @param TableDefinition srcTableDefinition - Source TableDefinition 
     * @param TableDefinition destTableDefinition - Destination TableDefinition 
     */
    private void doTableAnalyze(TableDefinition srcTableDefinition, TableDefinition destTableDefinition) {
        // Runs, in order, the column, FK, UK, PK and index comparisons, then the duplicate-row
        // (PostgreSQL only) and orphan-row checks, each writing into the diffMap field. The source
        // is always the DD definition and the destination is the TD or DB one; tdordb only tags
        // log lines with the pass.
        String tdordb = isTableDetails?"[TD]":"[DB]";
        try {
            logger.log(Level.FINER,"-----------------------------------------------------------------------");
            logger.log(Level.FINE,"doTableAnalysis() :: tableName ::["+srcTableDefinition.getTableName()+"] :: isTableDetails :: ["+isTableDetails+"]");
            Iterator columnNameIterator = null;
            Iterator fkTdIterator = null;
            // Collects the destination names matched so far, so the excess checks can list what
            // was never matched; it serves the column check and then the FK check, and is cleared
            // between them.
            List<String> tempList = new ArrayList<String>();
            DBAnalyzerTaskDetails taskDetails = dbUtil.getTaskDetails();
            // With no task details none of the checks below can be looked up, so the method
            // returns before any of them.
            if(taskDetails == null){
                logger.log(Level.INFO, "Skipping doTableAnalyze() since taskDetails is null...!");
                return;
            }

            // A missing destination ends the method before any check, the row-level ones included,
            // and nothing is recorded for the table in this pass.
            if(destTableDefinition == null){
                if(Boolean.getBoolean("isPPM")){
                    logger.log(Level.INFO, "Skipping doTableAnalyze() for table ["+srcTableDefinition.getTableName()+"] as destTableDefinition is null, The table might not exists in [data-dictionary.xml or DBSchemaModifiedTables.txt/DDModifiedTables.conf] modified list");
                } else {
                    logger.log(Level.INFO, "Skipping doTableAnalyze() for table ["+srcTableDefinition.getTableName()+"] as destTableDefinition is null, The table might not exists in data-dictionary.xml");
                }
                return;
            }

            // A table for which isOpmDbSchemaTable is true is skipped only when it is in neither
            // modified list; a listing in either one is enough for it to be analysed.
            if(dbUtil.isOpmDbSchemaTable(srcTableDefinition.getTableName()) && dbUtil.isNotExistsInOpmDbSchemaModifiedList(srcTableDefinition.getTableName()) && !dbUtil.getDDModifiedTables().contains(srcTableDefinition.getTableName().toLowerCase())) {
                logger.log(Level.INFO,"doTableAnalyze() schema table :: ["+srcTableDefinition.getTableName()+"] is not in  [DBSchemaModifiedTables.txt/DDModifiedTables.conf] modified list. hence skipping analysis. is TD ? "+isTableDetails);
                return;
            }

            // ColumnAnalysis
            DBAnalyzerTask columnAnalyzeTask = taskDetails.getTask(DBAnalyzerConstants.Task.COLUMN_ANALYSIS);
            // Each check group runs only when its task exists and has scan set; within a group
            // each sub-task has its own scan flag.
            if(columnAnalyzeTask != null && columnAnalyzeTask.isScan()) {
                // Sub-task names differ between the passes, so the TD and DB comparisons can be
                // switched on and off separately.
                DBAnalyzerSubTask columnMissingTask = columnAnalyzeTask.getSubTasks(isTableDetails ? "columnMissingInTD" : "columnMissingInDB");
                DBAnalyzerSubTask lengthMismatchTask = columnAnalyzeTask.getSubTasks(isTableDetails ? "lengthMismatchInTD" : "lengthMismatchInDB");
                DBAnalyzerSubTask dataTypeMismatchTask = columnAnalyzeTask.getSubTasks(isTableDetails ? "dataTypeMismatchInTD" : "dataTypeMismatchInDB");
                DBAnalyzerSubTask excessColumnTask = columnAnalyzeTask.getSubTasks(isTableDetails ? "excessColumnInTD" : "excessColumnInDB");

                // Data type mismatches map the source column name to the destination type; length
                // mismatches map it to the destination maximum length.
                Map<String,String> colDataTypeMismatch = new HashMap<String,String>();
                Map<String,Integer> colSizeMismatch = new HashMap<String,Integer>();
                List<String> colInExcess = new ArrayList<String>();
                List<String> colMissing = new ArrayList<String>();
                // Iterating the source columns finds the missing and differing ones; destination
                // columns left unmatched are listed as excess afterwards.
                columnNameIterator = srcTableDefinition.getColumnNames().iterator();
                while (columnNameIterator.hasNext()) {
                    String colName = (String) columnNameIterator.next();
                    String colNameDest = colName;
                    // In the DB pass on PostgreSQL the destination name is lower-cased before
                    // lookup, except for USER, ORDER and GROUP, which are looked up unchanged. For
                    // example "Status" is looked up as "status", while "ORDER" stays "ORDER".
                    if(!isTableDetails && isPostgresDB && !colNameDest.equalsIgnoreCase("USER") && !colNameDest.equalsIgnoreCase("ORDER") && !colNameDest.equalsIgnoreCase("GROUP")) {
                        colNameDest = colNameDest.toLowerCase();
                    }
                    if(destTableDefinition.getColumnDefinitionByName(colNameDest) != null) {
                        // Columns whose whole definitions are equal skip the type and length
                        // checks and go straight to tempList.
                        if(!srcTableDefinition.getColumnDefinitionByName(colName).equals(destTableDefinition.getColumnDefinitionByName(colNameDest))) { 
                            String srcColDataType = srcTableDefinition.getColumnDefinitionByName(colName).getDataType();
                            String destColDataType = destTableDefinition.getColumnDefinitionByName(colNameDest).getDataType();
                            
                            boolean isDataTypeMisMatch = false;
                            if(dataTypeMismatchTask != null && dataTypeMismatchTask.isScan()) {
                                // On PostgreSQL some pairs count as equal: CHAR or NCHAR against
                                // CHAR, SCHAR, BYTEA, BLOB or SBLOB against SCHAR, TINYINT or
                                // SMALLINT against TINYINT, FLOAT or REAL against FLOAT, TIMESTAMP
                                // or DATETIME against TIMESTAMP. For example source NCHAR with
                                // destination CHAR is not flagged, while any other differing pair
                                // is.
                                if(isPostgresDB) {
                                    if((srcColDataType.equalsIgnoreCase("CHAR") || srcColDataType.equalsIgnoreCase("NCHAR")) && destColDataType.equalsIgnoreCase("CHAR")) {
                                        isDataTypeMisMatch = false;
                                    } else if((srcColDataType.equalsIgnoreCase("SCHAR") ||  srcColDataType.equalsIgnoreCase("BYTEA") || srcColDataType.equalsIgnoreCase("BLOB") || srcColDataType.equalsIgnoreCase("SBLOB")) && destColDataType.equalsIgnoreCase("SCHAR")) { 
                                        isDataTypeMisMatch = false;
                                    } else if ((srcColDataType.equalsIgnoreCase("TINYINT") || srcColDataType.equalsIgnoreCase("SMALLINT")) && destColDataType.equalsIgnoreCase("TINYINT")) {
                                        isDataTypeMisMatch = false;
                                    } else if (srcColDataType.equalsIgnoreCase("DOUBLE") && destColDataType.equalsIgnoreCase("DOUBLE")) {
                                        isDataTypeMisMatch = false;
                                    } else if ((srcColDataType.equalsIgnoreCase("FLOAT") || srcColDataType.equalsIgnoreCase("REAL")) && destColDataType.equalsIgnoreCase("FLOAT")) {
                                        isDataTypeMisMatch = false;
                                    }else if ((srcColDataType.equalsIgnoreCase("TIMESTAMP") || srcColDataType.equalsIgnoreCase("DATETIME")) && destColDataType.equalsIgnoreCase("TIMESTAMP")) {
                                        isDataTypeMisMatch = false;
                                    } else if(!srcColDataType.equalsIgnoreCase(destColDataType)) {
                                        isDataTypeMisMatch = true;
                                    }
                                } else {
                                    // On other databases the allowed pairs apply only in the DB
                                    // pass, so in the TD pass a source SBLOB against a destination
                                    // SCHAR is flagged, while in the DB pass it is accepted.
                                    if(!isTableDetails && srcColDataType.equalsIgnoreCase("SBLOB") && destColDataType.equalsIgnoreCase("SCHAR")) { 
                                        isDataTypeMisMatch = false;
                                    } else if(!isTableDetails && srcColDataType.equalsIgnoreCase("BLOB") && destColDataType.equalsIgnoreCase("SCHAR")) { 
                                        isDataTypeMisMatch = false;
                                    } else if (!isTableDetails && srcColDataType.equalsIgnoreCase("TIMESTAMP") && destColDataType.equalsIgnoreCase("DATETIME")) {  // if src is TIMESTAMP and dest is DATETIME
                                        isDataTypeMisMatch = false;
                                    } else if (!isTableDetails && srcColDataType.equalsIgnoreCase("DATE") && destColDataType.equalsIgnoreCase("DATETIME")) {
                                        isDataTypeMisMatch = false;
                                    } else if (!isTableDetails && destColDataType.equalsIgnoreCase("DOUBLE") && srcColDataType.equalsIgnoreCase("FLOAT")) {
                                        isDataTypeMisMatch = false;
                                    } else if(!srcColDataType.equalsIgnoreCase(destColDataType)) {
                                        isDataTypeMisMatch = true;
                                    }
                                }

                                if(isDataTypeMisMatch) {
                                    logger.log(Level.SEVERE,(DBAnalyzerConstants.DB_ERROR+ tdordb +" ColumnAnalysis :: DATA TYPE MISMATCH found :: TableName : "+destTableDefinition.getTableName()+" :: isTableDetails :: "+isTableDetails+" :: colName  :: "+colName+" :: srcColDataType ::  "+srcColDataType+"  :: destColDataType :: "+destColDataType));
                                    // The destination's type is recorded, so the report shows what
                                    // the column actually has rather than what the DD expects.
                                    colDataTypeMismatch.put(colName, destTableDefinition.getColumnDefinitionByName(colNameDest).getDataType());
                                }
                            } else {
                                logger.log(Level.FINE,".....Skipping ColumnAnalysis For Table ["+destTableDefinition.getTableName()+"] Column ["+colName+"] :: DATA TYPE MISMATCH....." + tdordb);
                            }

                            if(lengthMismatchTask != null && lengthMismatchTask.isScan()) {
                                // Length is checked only when the types were not flagged, the
                                // source type is CHAR or NCHAR, and the source length is not -1;
                                // for example CHAR(100) against CHAR(50) is checked, while a
                                // source length of -1 is not.
                                if (!isDataTypeMisMatch && (srcColDataType.equalsIgnoreCase("CHAR") || srcColDataType.equalsIgnoreCase("NCHAR")) && srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() != -1 && srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() != destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength()) {
                                    // On a non-PostgreSQL database in the DB pass, a source longer
                                    // than 4000 against a destination length of -1 is only logged;
                                    // for example 8000 against -1 produces no entry.
                                    if(!isPostgresDB && (!isTableDetails && srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() > 4000) && (destTableDefinition.getColumnDefinitionByName(colName).getMaxLength() == -1)) {
                                        logger.log(Level.INFO,(tdordb +" ColumnAnalysis :: LENGTH MISMATCH [IGNORING TEXT DataType] For TableName : "+destTableDefinition.getTableName()+" :: isTableDetails :: "+isTableDetails+" :: colName  :: "+colName+" :: srcColLength ::  "+ srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() +"  :: destColLength :: "+destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength()));
                                        logger.log(Level.INFO, "MSSQL Database skipping for table " + srcTableDefinition.getTableName() + " column " + colName);
                                    } else {
                                        // Columns that the schema converter lists as text for this
                                        // table are left out of the length report; a null list
                                        // excludes nothing.
                                        List<String> textColumns = schemaConverter.getTextColumns(srcTableDefinition.getTableName());
                                        logger.log(Level.FINER,"TableName :: "+srcTableDefinition.getTableName()+" textColumns :: "+ textColumns);

                                        // This static map is keyed by the lower-cased table name
                                        // and holds lower-cased column names; a match is logged at
                                        // SEVERE but not recorded.
                                        List<String> textMaxLenColumns = DBAnalyzerUtil.textDataTypeColumn.get(srcTableDefinition.getTableName().toLowerCase());
                                        if (textMaxLenColumns != null && textMaxLenColumns.contains(colName.toLowerCase())) {
                                            logger.log(Level.SEVERE,(DBAnalyzerConstants.DB_ERROR+ tdordb +" ColumnAnalysis :: LENGTH MISMATCH found :: TableName : "+destTableDefinition.getTableName()+" :: isTableDetails :: "+isTableDetails+" :: colName  :: "+colName+" :: srcColLength ::  "+ srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() +"  :: destColLength :: "+destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength() + " Entry is found in Columns with type as text and Maximum Length defined. Hence skipping..."));
                                        } else if(textColumns == null || !textColumns.contains(colName)) {
                                            logger.log(Level.SEVERE,(DBAnalyzerConstants.DB_ERROR+ tdordb +" ColumnAnalysis :: LENGTH MISMATCH found :: TableName : "+destTableDefinition.getTableName()+" :: isTableDetails :: "+isTableDetails+" :: colName  :: "+colName+" :: srcColLength ::  "+ srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() +"  :: destColLength :: "+destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength()));
                                            // Only here does a length mismatch enter the result
                                            // map.
                                            colSizeMismatch.put(colName, destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength());
                                        }
                                    }
                                }
                            } else {
                                logger.log(Level.FINE,".....Skipping ColumnAnalysis For Table ["+srcTableDefinition.getTableName()+"] Column ["+colName+"] :: LENGTH MISMATCH....." + tdordb);
                            }
                        }
                        // The destination spelling is stored, lower-cased in the DB pass on
                        // PostgreSQL, so the excess check can compare it with the destination's
                        // own column names.
                        tempList.add(colNameDest);
                    } else {
                        // A column absent from the destination counts as missing only when that
                        // sub-task scans; otherwise it is only logged at FINE.
                        if(columnMissingTask != null && columnMissingTask.isScan()) {
                            colMissing.add(colName);
                        } else {
                            logger.log(Level.FINE,".....Skipping ColumnAnalysis For Table ["+srcTableDefinition.getTableName()+"] Column ["+ colName + " :: COLUMN MISSING....." + tdordb);
                        }
                    }
                }

                // Excess columns are destination columns whose exact names are not in tempList;
                // the comparison is case-sensitive, so a destination "extra" with no matching
                // source column is listed.
                if(excessColumnTask != null && excessColumnTask.isScan()) {
                    columnNameIterator = destTableDefinition.getColumnNames().iterator();
                    while (columnNameIterator.hasNext()) {
                        String colName = (String) columnNameIterator.next();
                        if(!tempList.contains(colName)) {
                            colInExcess.add(colName);
                        }
                    }
                } else {
                    logger.log(Level.FINE,".....Skipping ColumnAnalysis For Table ["+srcTableDefinition.getTableName()+"] :: EXCESS COLUMN....." + tdordb);
                }

                // Results are stored only when non-empty, under 9 for types, 8 for lengths, 7 for
                // excess and 6 for missing, each with the pass suffix; a later put replaces an
                // earlier value under the same key.
                if(!colDataTypeMismatch.isEmpty()) {
                    diffMap.put((isTableDetails ? "9a" : "9b"), colDataTypeMismatch);
                }

                if(!colSizeMismatch.isEmpty()) {
                    diffMap.put((isTableDetails ? "8a" : "8b"), colSizeMismatch);
                }

                if(!colInExcess.isEmpty()) {
                    logger.log(Level.SEVERE,(DBAnalyzerConstants.DB_ERROR+ tdordb +" ColumnAnalysis :: EXCESS COLUMN found for the table : "+destTableDefinition.getTableName()+" :: colInExcess ::"+colInExcess));
                    diffMap.put((isTableDetails ? "7a" : "7b"), colInExcess);
                }

                if(!colMissing.isEmpty()) {
                    logger.log(Level.SEVERE,(DBAnalyzerConstants.DB_ERROR+ tdordb +" ColumnAnalysis :: COLUMN MISSING found for the table : "+destTableDefinition.getTableName()+" :: colMissing ::"+colMissing));
                    diffMap.put((isTableDetails ? "6a" : "6b"), colMissing);
                }

                // Cleared so the FK check starts with no matched names.
                tempList.clear();
            } else {
                logger.log(Level.FINE,".....Skipping ColumnAnalysis tasks since \"scan\" is \"false\".....");
            }

            // ForeignKeyAnalysis
            DBAnalyzerTask fkAnalyzeTask = taskDetails.getTask(DBAnalyzerConstants.Task.FK_ANALYSIS);
            if(fkAnalyzeTask != null && fkAnalyzeTask.isScan()) {
                ForeignKeyDefinition fkDefSrc = null;
                // Maps each differing FK's name to the per-attribute map built by
                // compareForeignKey.
                Map<String,Object> fkModifiedDiffMap = new HashMap<String,Object>();
                List<String> fkExcessList = new ArrayList<String>();
                List<String> fkMissingList = new ArrayList<String>();

                DBAnalyzerSubTask fkMissingTask = fkAnalyzeTask.getSubTasks(isTableDetails ? "fkMissingInTD" : "fkMissingInDB");
                DBAnalyzerSubTask fkMismatchTask = fkAnalyzeTask.getSubTasks(isTableDetails ? "fkMismatchInTD" : "fkMismatchInDB");
                DBAnalyzerSubTask excessFkTask = fkAnalyzeTask.getSubTasks(isTableDetails ? "excessFkInTD" : "excessFkInDB");

                if(srcTableDefinition.getForeignKeyList() != null) {
                    Iterator<ForeignKeyDefinition> fkIterator = srcTableDefinition.getForeignKeyList().iterator();
                    while(fkIterator.hasNext()) {
                        fkDefSrc = fkIterator.next();
                        String fkName = fkDefSrc.getName();
                        // FK names are lower-cased in the DB pass on PostgreSQL, with no exception
                        // for reserved words, unlike column names.
                        if(!isTableDetails && isPostgresDB) {
                            fkName = fkName.toLowerCase();
                        }
                        if(destTableDefinition.getForeignKeyDefinitionByName(fkName) != null) {
                            // compareForeignKey runs only when the mismatch sub-task scans and the
                            // two definitions are not equal; the FINE skip message is also logged
                            // when the FKs are simply equal.
                            if(fkMismatchTask != null && fkMismatchTask.isScan() && !fkDefSrc.equals(destTableDefinition.getForeignKeyDefinitionByName(fkName))) {
                                compareForeignKey(fkDefSrc, destTableDefinition.getForeignKeyDefinitionByName(fkName), fkModifiedDiffMap);
                            } else {
                                logger.log(Level.FINE,".....Skipping FKAnalysis For "+srcTableDefinition.getTableName()+" :: FK MISMATCH....." + tdordb);
                            }
                            // The possibly lower-cased name is stored so the excess check can
                            // match destination FK names exactly.
                            tempList.add(fkName);
                        } else {
                            if(fkMissingTask != null && fkMissingTask.isScan()) {
                                // Known FKs of NetFlow_NetworkInterface are not reported as missing in NFA central mode
                                if(isNFADECentral() &&
                                        "NetFlow_NetworkInterface".equalsIgnoreCase(srcTableDefinition.getTableName()) &&
                                        (
                                                fkName.equalsIgnoreCase("NetFlow_NetworkInterface_FK")||fkName.equalsIgnoreCase("NetFlow_NetworkInterface_FK2")||fkName.equalsIgnoreCase("NetFlow_NetworkInterface_FK3")
                                        )
                                        ){
                                    logger.log(Level.FINE,".....Skipping FKAnalysis For "+srcTableDefinition.getTableName()+" :: FK MISSING....." + tdordb);
                                } else {
                                    // isNFADECentral reads its value from a file at most once per
                                    // process, so this check stays cheap inside the loop.
                                    fkMissingList.add(fkName);
                                }
                            } else {
                                logger.log(Level.FINE,".....Skipping FKAnalysis For "+srcTableDefinition.getTableName()+" :: FK MISSING....." + tdordb);
                            }
                        }
                    }
                }

                // Excess FKs need the sub-task and a non-null destination FK list; each branch
                // below only logs why the check was skipped.
                if(excessFkTask != null && excessFkTask.isScan() && destTableDefinition.getForeignKeyList() != null) {
                    fkTdIterator = destTableDefinition.getForeignKeyList().iterator();
                    while(fkTdIterator.hasNext()) {
                        String foreignKey = ((ForeignKeyDefinition) fkTdIterator.next()).getName();
                        // Destination FK names are compared case-sensitively with the matched
                        // names collected above.
                        if(!tempList.contains(foreignKey)) {
                            fkExcessList.add(foreignKey);
                        }
                    }
                } else if(destTableDefinition.getForeignKeyList() == null) {
                    logger.log(Level.FINE,".....Skipping FKAnalysis :: EXCESS FK....." + tdordb + " since the FK list is null for table ["+srcTableDefinition.getTableName()+"]");
                } else {
                    logger.log(Level.FINE,".....Skipping FKAnalysis For "+srcTableDefinition.getTableName()+" :: EXCESS FK....." + tdordb);
                }

                // FK results go under 15 for mismatches, 14 for excess and 13 for missing, each
                // with the pass suffix and only when non-empty.
                if(!fkModifiedDiffMap.isEmpty()) {
                    logger.log(Level.SEVERE,(DBAnalyzerConstants.DB_ERROR+ tdordb +" FKAnalysis :: FK MISMATCH found for the table : ["+srcTableDefinition.getTableName()+"] :: fkModifiedDiffMap :: "+fkModifiedDiffMap));
                    diffMap.put((isTableDetails ? "15a" : "15b"), fkModifiedDiffMap);
                }

                if(!fkExcessList.isEmpty()) {
                    logger.log(Level.SEVERE,(DBAnalyzerConstants.DB_ERROR+ tdordb +" FKAnalysis :: EXCESS FK found for the table : ["+srcTableDefinition.getTableName()+"] :: fkExcessList :: "+fkExcessList));
                    diffMap.put((isTableDetails ? "14a" : "14b"), fkExcessList);
                }

                if(!fkMissingList.isEmpty()) {
                    logger.log(Level.SEVERE,(DBAnalyzerConstants.DB_ERROR+ tdordb +" FKAnalysis :: FK MISSING found for the table : ["+srcTableDefinition.getTableName()+"] :: fkMissingList :: "+fkMissingList));
                    diffMap.put((isTableDetails ? "13a" : "13b"), fkMissingList);
                }
                // Cleared so the list starts empty in the next table's analysis.
                tempList.clear();
            } else {
                logger.log(Level.FINE,".....Skipping FKAnalysis tasks since \"scan\" is \"false\".....");
            }

            // unique key analysis
            doUKAnalysis(srcTableDefinition, destTableDefinition);

            // PrimaryKeyAnalysis
            DBAnalyzerTask pkAnalyzeTask = taskDetails.getTask(DBAnalyzerConstants.Task.PK_ANALYSIS);
            if(pkAnalyzeTask != null && pkAnalyzeTask.isScan()) {
                // Dynamic tables get no PK comparison; in the DB pass they get "skipped" markers
                // instead, written in the else branch below.
                if(!dynamicTablesMap.containsKey(srcTableDefinition.getTableName())) {
                    Map<String,Object> pkModifieddiffMap = new HashMap<String,Object>();
                    List<String> pkExcessList = new ArrayList<String>();
                    List<String> pkMissingList = new ArrayList<String>();

                    DBAnalyzerSubTask pkMissingTask = pkAnalyzeTask.getSubTasks(isTableDetails ? "pkMissingInTD" : "pkMissingInDB");
                    DBAnalyzerSubTask pkMismatchTask = pkAnalyzeTask.getSubTasks(isTableDetails ? "pkColumnMismatchInTD" : "pkColumnMismatchInDB");
                    DBAnalyzerSubTask excessPkTask = pkAnalyzeTask.getSubTasks(isTableDetails ? "excessPkInTD" : "excessPkInDB");

                    // Four cases: both sides have a PK and are compared; only the source has one
                    // and it is missing; only the destination has one and it is excess; neither
                    // has one and nothing is recorded.
                    if(srcTableDefinition.getPrimaryKey() != null) {
                        if(destTableDefinition.getPrimaryKey() != null) {
                            if(pkMismatchTask != null && pkMismatchTask.isScan() && !srcTableDefinition.getPrimaryKey().equals(destTableDefinition.getPrimaryKey())) {
                                comparePrimaryKeyDef(srcTableDefinition.getPrimaryKey(), destTableDefinition.getPrimaryKey(), pkModifieddiffMap);
                            } else {
                                logger.log(Level.FINE,".....Skipping PKAnalysis For "+srcTableDefinition.getTableName()+" :: PK MISMATCH....." + tdordb);
                            }
                        } else if(pkMissingTask != null && pkMissingTask.isScan()){
                            // The source PK's name is recorded as missing from the destination.
                            pkMissingList.add(srcTableDefinition.getPrimaryKey().getName()); 
                        } else {
                            logger.log(Level.FINE,".....Skipping PKAnalysis For "+srcTableDefinition.getTableName()+" :: PK MISSING....." + tdordb);
                        }
                    } else {
                        if(excessPkTask != null && excessPkTask.isScan() && destTableDefinition.getPrimaryKey() != null) {
                            // The destination PK's name is recorded as excess.
                            pkExcessList.add(destTableDefinition.getPrimaryKey().getName()); 
                        } else if(destTableDefinition.getPrimaryKey() == null) {
                            logger.log(Level.FINE,".....Skipping PKAnalysis :: EXCESS PK....." + tdordb + " since the PK list is null for table ["+srcTableDefinition.getTableName()+"]");
                        } else {
                            logger.log(Level.FINE,".....Skipping PKAnalysis For "+srcTableDefinition.getTableName()+" :: EXCESS PK....." + tdordb);
                        }
                    }

                    // PK results go under 12 for mismatches, 11 for excess and 10 for missing,
                    // each with the pass suffix.
                    if(!pkModifieddiffMap.isEmpty()) {
                        logger.log(Level.SEVERE,(DBAnalyzerConstants.DB_ERROR+ tdordb +" PKAnalysis :: PK MISMATCH found for the table : ["+srcTableDefinition.getTableName()+"] :: pkModifieddiffMap :: "+pkModifieddiffMap));
                        diffMap.put((isTableDetails ? "12a" : "12b"), pkModifieddiffMap);
                    }

                    if(!pkExcessList.isEmpty()) {
                        logger.log(Level.SEVERE,(DBAnalyzerConstants.DB_ERROR+ tdordb +" PKAnalysis :: EXCESS PK found for the table : ["+srcTableDefinition.getTableName()+"] :: pkExcessList :: "+pkExcessList));
                        diffMap.put((isTableDetails ? "11a" : "11b"), pkExcessList);
                    }

                    if(!pkMissingList.isEmpty()) {
                        logger.log(Level.SEVERE,(DBAnalyzerConstants.DB_ERROR+ tdordb +" PKAnalysis :: PK MISSING found for the table : ["+srcTableDefinition.getTableName()+"] :: pkMissingList :: "+pkMissingList));
                        diffMap.put((isTableDetails ? "10a" : "10b"), pkMissingList);
                    }
                } else {
                    // Markers are written only in the DB pass, so the suffix is always 'b'; in the
                    // TD pass startAnalysis writes the 'a' markers itself.
                    if(!isTableDetails) {
                        diffMap.put((isTableDetails ? "12a" : "12b"), "skipped");
                        diffMap.put((isTableDetails ? "11a" : "11b"), "skipped");
                        diffMap.put((isTableDetails ? "10a" : "10b"), "skipped");
                    }
                }
            } else {
                logger.log(Level.FINE,".....Skipping PKAnalysis tasks since \"scan\" is \"false\".....");
            }
            
            // The index check gets isTableDetails as an argument rather than reading the field,
            // but the value is the same.
            doIndexAnalysis(isTableDetails, srcTableDefinition, destTableDefinition, taskDetails, diffMap);

            // DuplicateRowAnalysis
            if(isPostgresDB) {
                // doDuplicateRowAnalysis does nothing in the DB pass, so duplicate rows are
                // scanned once per table at most.
                doDuplicateRowAnalysis(isTableDetails, srcTableDefinition, taskDetails, diffMap);
            }

            // OrphanRowAnalysis
            doOrphanRowAnalysis(isTableDetails, srcTableDefinition, taskDetails, diffMap);
        } catch(Exception e) {
            // Any exception ends the remaining checks for this table, and it is logged at
            // SEVERE.
            logger.log(Level.SEVERE,"Exception occured ",e);
        }
    }

    /**
     * Function to compare primary key definition
     * @param PrimaryKeyDefinition - pkDef_src
     * @param PrimaryKeyDefinition - pkDef_dest
     * @param Map - diffMap
     */
    private boolean comparePrimaryKeyDef(PrimaryKeyDefinition pkDef_src, PrimaryKeyDefinition pkDef_dest, Map<String,Object> diffMap) {
        // Builds a map of the PK attributes that differ, each valued with the destination's value,
        // and stores it in the given map under the source PK's name; returns true only when
        // something was stored. Any exception is logged and gives false.
        try {
            Map<String,Object> pkDiffMap = new HashMap<String,Object>();
            String colName = null;

            logger.info("Compare PK :: sourcePK name :: "+pkDef_src.getName()+" :: destination PK name :: "+pkDef_dest.getName());
            // The name check is skipped for tables where isOpmDbSchemaTable or isFWADbSchemaTable
            // is true; the other checks below still run for them.
            if(!dbUtil.isOpmDbSchemaTable(pkDef_src.getTableName()) && !dbUtil.isFWADbSchemaTable(!isPostgresDB, pkDef_src.getTableName())) {
                // StringUtils.equalsIgnoreCase is null-safe, so two null names count as equal, and
                // a null destination name alone is recorded as "Missing".
                if(!StringUtils.equalsIgnoreCase(pkDef_src.getName(), pkDef_dest.getName())) {
                    if(pkDef_dest.getName() == null) {
                        logger.log(Level.SEVERE,(" [DB_ERROR]  PKAnalysis :: PK Name Missing found :: TableName : "+pkDef_dest.getTableName()+" :: isTableDetails :: "+isTableDetails));
                        pkDiffMap.put("primary-key-name","Missing");
                    } else {
                        logger.log(Level.SEVERE,(" [DB_ERROR]  PKAnalysis :: PK Name MisMatch found :: TableName : "+pkDef_dest.getTableName()+" :: isTableDetails :: "+isTableDetails+" :: srcPKName :: "+pkDef_src.getName()+" :: destPKName :: "+pkDef_dest.getName()));
                        pkDiffMap.put("primary-key-name", pkDef_dest.getName());
                    }
                }
            }

            logger.info("Compare PK :: sourcePK table name :: "+pkDef_src.getTableName()+" :: destination PK table name :: "+pkDef_dest.getTableName());
            // The owning table names are compared the same way, with a null destination table
            // recorded as "Missing".
            if(!StringUtils.equalsIgnoreCase(pkDef_src.getTableName(), pkDef_dest.getTableName())) {
                if(pkDef_dest.getTableName() == null) {
                    logger.log(Level.SEVERE,(" [DB_ERROR]  PKAnalysis :: PK Table Missing found :: TableName : "+pkDef_dest.getTableName()+" :: isTableDetails :: "+isTableDetails));
                    pkDiffMap.put("table-name","Missing");
                } else {
                    logger.log(Level.SEVERE,(" [DB_ERROR]  PKAnalysis :: PK Table MisMatch found :: PKName : "+pkDef_src.getName()+" :: isTableDetails :: "+isTableDetails+" :: srcPKTableName :: "+pkDef_src.getTableName()+" :: destPKTableName :: "+pkDef_dest.getTableName()));
                    pkDiffMap.put("table-name", pkDef_dest.getTableName());
                }
            }

            logger.info("Compare PK :: sourcePK columns :: "+pkDef_src.getColumnList()+" :: destination PK columns :: "+pkDef_dest.getColumnList());
            // When the counts match, each source column, lower-cased in the DB pass on PostgreSQL
            // except USER, ORDER and GROUP, must appear somewhere in the destination list, so
            // order does not matter. For example source [A, B] against destination [b, a] in that
            // pass records nothing.
            if(pkDef_src.getColumnList().size() == pkDef_dest.getColumnList().size()) {
                Iterator<String> itr = pkDef_src.getColumnList().iterator();
                while(itr.hasNext()) {
                    colName = itr.next();
                    if(!isTableDetails && isPostgresDB && !colName.equalsIgnoreCase("USER") && !colName.equalsIgnoreCase("ORDER") && !colName.equalsIgnoreCase("GROUP")) {
                        colName = colName.toLowerCase();
                    }
                    if(!pkDef_dest.getColumnList().contains(colName)) {
                        logger.log(Level.SEVERE,(" [DB_ERROR]  PKAnalysis :: PK Column MisMatch found :: PKName : "+pkDef_src.getName()+" :: isTableDetails :: "+isTableDetails+" :: srcPKColumnList :: "+pkDef_src.getColumnList()+" :: destPKColumnList :: "+pkDef_dest.getColumnList()));
                        // The whole destination column list is recorded, and the loop stops at the
                        // first column not found.
                        pkDiffMap.put("primary-key-columns", pkDef_dest.getColumnList());
                        break;
                    }
                }
            } else {
                // Different counts are reported without a per-column check; for example [A]
                // against [A, B] records [A, B].
                logger.log(Level.SEVERE,(" [DB_ERROR]  PKAnalysis :: PK Column(s) count MisMatch found :: PKName : "+pkDef_src.getName()+" :: isTableDetails :: "+isTableDetails+" :: srcPKColumnList :: "+pkDef_src.getColumnList()+" :: destPKColumnList :: "+pkDef_dest.getColumnList()));
                pkDiffMap.put("primary-key-columns", pkDef_dest.getColumnList());
            }

            if(!pkDiffMap.isEmpty() || diffMap == null) {
                diffMap.put(pkDef_src.getName(), pkDiffMap);
                return true;
            }
        } catch(Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE,"TDDiffFetcher.comparePrimaryKeyDef() ::: Error occurred :: ", e);
        }
        return false;
    }

    /**
     * Function to compare foreign key definition
     * @param ForeignKeyDefinition - fkDefSrc
     * @param ForeignKeyDefinition - fkDefDestination
     * @param Map - diffMap
     */
    private boolean compareForeignKey(ForeignKeyDefinition fkDefSrc, ForeignKeyDefinition fkDefDestination, Map<String,Object> diffMap) {
        // Compares two FKs attribute by attribute and stores the differing ones, each valued with
        // the destination's value, in the given map under the FK's name. The keys used are name,
        // foreign-key-constraint (PostgreSQL only), master-table-name, slave-table-name and
        // foreign-key-columns.
        try {
            Map<String,Object> fkDiffMap = new HashMap<String,Object>();
            // A null destination name is recorded as "Missing", any other difference as the
            // destination's name.
            if(!StringUtils.equalsIgnoreCase(fkDefSrc.getName(), fkDefDestination.getName())) {
                if(fkDefDestination.getName() == null) {
                    logger.log(Level.SEVERE,(" [DB_ERROR]  FKAnalysis :: FK Name Missing found :: FKName : "+fkDefSrc.getName()+" :: isTableDetails :: "+isTableDetails+" :: fkSrcSlaveColumns :: "+fkDefSrc.getFkColumns()+" :: fkSrcMasterColumn :: "+fkDefSrc.getFkRefColumns()));
                    fkDiffMap.put("name","Missing");
                } else {
                    logger.log(Level.SEVERE,(" [DB_ERROR]  FKAnalysis :: FK Name Missing found :: FKName : "+fkDefSrc.getName()+" :: isTableDetails :: "+isTableDetails+" :: fkSrcSlaveColumns :: "+fkDefSrc.getFkColumns()+" :: fkSrcMasterColumn :: "+fkDefSrc.getFkRefColumns()));
                    fkDiffMap.put("name", fkDefDestination.getName());
                }
            }

            // Constraint text is compared only on PostgreSQL, again ignoring case and treating a
            // null destination as "Missing".
            if(isPostgresDB) {
                if(!StringUtils.equalsIgnoreCase(fkDefSrc.getConstraintsAsString(), fkDefDestination.getConstraintsAsString())) {
                    if(fkDefDestination.getConstraintsAsString() == null) {
                        logger.log(Level.SEVERE,(" [DB_ERROR]  FKAnalysis :: FK Constraint Missing found :: FKName : "+fkDefSrc.getName()+" :: isTableDetails :: "+isTableDetails+" :: fkSrcConstraint :: "+fkDefSrc.getConstraintsAsString()));
                        fkDiffMap.put("foreign-key-constraint","Missing");
                    } else {
                        logger.log(Level.SEVERE,(" [DB_ERROR]  FKAnalysis :: FK Constraint Missing found :: FKName : "+fkDefSrc.getName()+" :: isTableDetails :: "+isTableDetails+" :: fkSrcConstraint :: "+fkDefSrc.getConstraintsAsString()+" :: fkDestConstraint :: "+fkDefDestination.getConstraintsAsString()));
                        fkDiffMap.put("foreign-key-constraint", fkDefDestination.getConstraintsAsString());
                    }
                }
            }

            if(!StringUtils.equalsIgnoreCase(fkDefSrc.getMasterTableName(), fkDefDestination.getMasterTableName())) {
                if(fkDefDestination.getMasterTableName() == null) {
                    logger.log(Level.SEVERE,(" [DB_ERROR]  FKAnalysis :: FK Master Table Missing found :: FKName : "+fkDefSrc.getName()+" :: isTableDetails :: "+isTableDetails+" :: fkSrcMasterTable :: "+fkDefSrc.getMasterTableName()));
                    fkDiffMap.put("master-table-name","Missing");
                } else {
                    logger.log(Level.SEVERE,(" [DB_ERROR]  FKAnalysis :: FK Master Table Missing found :: FKName : "+fkDefSrc.getName()+" :: isTableDetails :: "+isTableDetails+" :: fkSrcMasterTable :: "+fkDefSrc.getMasterTableName()+" :: fkDefMasterTable :: "+fkDefDestination.getMasterTableName()));
                    fkDiffMap.put("master-table-name",fkDefDestination.getMasterTableName());
                }
            }

            if(!StringUtils.equalsIgnoreCase(fkDefSrc.getSlaveTableName(), fkDefDestination.getSlaveTableName())) {
                if(fkDefDestination.getSlaveTableName() == null) {
                    logger.log(Level.SEVERE,(" [DB_ERROR]  FKAnalysis :: FK Master Table Missing found :: FKName : "+fkDefSrc.getName()+" :: isTableDetails :: "+isTableDetails+" :: fkSrcSlaveTable :: "+fkDefSrc.getSlaveTableName()));
                    fkDiffMap.put("slave-table-name","Missing");
                } else {
                    logger.log(Level.SEVERE,(" [DB_ERROR]  FKAnalysis :: FK Master Table Missing found :: FKName : "+fkDefSrc.getName()+" :: isTableDetails :: "+isTableDetails+" :: fkSrcSlaveTable :: "+fkDefSrc.getSlaveTableName()+" :: fkDestinationSlaveTable :: "+fkDefDestination.getSlaveTableName()));
                    fkDiffMap.put("slave-table-name", fkDefDestination.getSlaveTableName());
                }
            }

            String fkDDColName = null;
            // With equal column counts, referencing columns are checked first and referenced
            // columns only if every referencing column was found; each list is checked by
            // membership, so order is ignored.
            if(fkDefSrc.getForeignKeyColumns().size() == fkDefDestination.getForeignKeyColumns().size()) {
                Iterator<String> it = fkDefSrc.getFkColumns().iterator();
                while(it.hasNext()) {
                    fkDDColName = it.next();
                    // Same lower-casing rule as for PK columns: DB pass on PostgreSQL, except
                    // USER, ORDER and GROUP.
                    if(!isTableDetails && isPostgresDB && !fkDDColName.equalsIgnoreCase("USER") && !fkDDColName.equalsIgnoreCase("ORDER") && !fkDDColName.equalsIgnoreCase("GROUP")) {
                        fkDDColName = fkDDColName.toLowerCase();
                    }
                    if(!fkDefDestination.getFkColumns().contains(fkDDColName)) {
                        logger.log(Level.SEVERE,(" [DB_ERROR]  FKAnalysis :: FK Columns Missing found :: FKName : "+fkDefSrc.getName()+" :: isTableDetails :: "+isTableDetails+" :: fkSrcColumns :: "+fkDefSrc.getFkColumns()+" :: fkDestinationColumns :: "+fkDefDestination.getFkColumns()));
                        fkDiffMap.put("foreign-key-columns", fkDefDestination.getForeignKeyColumns());
                        break;
                    }
                }
                // The referenced columns are checked only when the referencing columns produced no
                // entry, so at most one foreign-key-columns entry is written.
                if(fkDiffMap.get("foreign-key-columns") == null) {
                    Iterator<String> it1 = fkDefSrc.getFkRefColumns().iterator();
                    while(it1.hasNext()) {
                        fkDDColName = it1.next();
                        if(!isTableDetails && isPostgresDB && !fkDDColName.equalsIgnoreCase("USER") && !fkDDColName.equalsIgnoreCase("ORDER") && !fkDDColName.equalsIgnoreCase("GROUP")) {
                            fkDDColName = fkDDColName.toLowerCase();
                        }
                        if(!fkDefDestination.getFkRefColumns().contains(fkDDColName)) {
                            logger.log(Level.SEVERE,(" [DB_ERROR]  FKAnalysis :: FK Columns Missing found :: FKName : "+fkDefSrc.getName()+" :: isTableDetails :: "+isTableDetails+" :: fkSrcColumns :: "+fkDefSrc.getFkColumns()));
                            fkDiffMap.put("foreign-key-columns", fkDefDestination.getForeignKeyColumns());
                            break;
                        }
                    }
                }
            } else {
                // Different counts record the destination's column list without any per-column
                // check.
                logger.log(Level.SEVERE,(" [DB_ERROR]  FKAnalysis :: FK Columns Missing found :: FKName : "+fkDefSrc.getName()+" :: isTableDetails :: "+isTableDetails+" :: fkSrcColumns :: "+fkDefSrc.getFkColumns()+" :: fkDestinationColumns :: "+fkDefDestination.getFkColumns()));
                fkDiffMap.put("foreign-key-columns", fkDefDestination.getForeignKeyColumns());
            }

            if(!fkDiffMap.isEmpty()) {
                // The entry is keyed by the source FK name, or by the destination name when the
                // source has none.
                if(fkDefSrc.getName() != null) {
                    diffMap.put(fkDefSrc.getName(), fkDiffMap);
                } else {
                    diffMap.put(fkDefDestination.getName(), fkDiffMap);
                }
                return true;
            }
        } catch(Exception e) {
            // Exceptions are logged only at FINE and give false, so a failed comparison leaves no
            // trace in the results.
            logger.log(Level.FINE,"Exception occured ",e);
        }
        return false;
    }

    /**
     * Function to check for duplicate rows on the PK and unique key columns of a table
     * @TableDefinition tableDefSrc 
     * @tableName 
     * @Map<String,Object> diffMap 
     */
    private void checkforDuplicateRows(TableDefinition tableDefSrc, String tableName, Map<String,Object> diffMap) {
        // Runs populateDuplicateRows for the PK and then for every UK, collecting all of them in
        // one map that is stored under key 20. A table with no PK gets only the UK checks.
        try {
            Map<String,Object> duplicateRowMap = new HashMap<>();
            PrimaryKeyDefinition pkDef = tableDefSrc.getPrimaryKey();
            List<String> columnList = new ArrayList<String>();
            if(pkDef != null){
                columnList = pkDef.getColumnList();
                populateDuplicateRows(tableDefSrc, columnList, tableName, duplicateRowMap, pkDef.getName());
            }
            List<UniqueKeyDefinition> ukList = tableDefSrc.getUniqueKeys();
            if(ukList != null) {
                for(UniqueKeyDefinition ukDef:ukList) {
                    columnList = ukDef.getColumns();
                    populateDuplicateRows(tableDefSrc, columnList, tableName, duplicateRowMap, ukDef.getName());
                }
            }
            // The NetFlow_Router table records nothing here while isNFADECentral is true, although
            // its queries still run.
            if(!duplicateRowMap.isEmpty() && !("NetFlow_Router".equalsIgnoreCase(tableName) && isNFADECentral())) {
                diffMap.put("20", duplicateRowMap);
            }
        } catch(Exception e) {
            // Query failures are logged only at FINE, so a table that cannot be queried simply has
            // no key 20.
            logger.log(Level.FINE,"Exception occured while checking for duplicate rows in DB for table : {0} | {1}",new Object[]{tableName, e});
        }
    }

    /**
     * Function to populate duplicate rows for the table
     * @TableDefinition tableDefSrc 
     * @List<String> columnList
     * @tableName 
     * @Map<String,Object> diffMap 
     * @objName name of the PK or UniquekKey
     */
    private void populateDuplicateRows(TableDefinition tableDefSrc, List<String> columnList, String tableName, Map<String,Object> diffMap, String objName) throws Exception {
        // Finds the groups of rows that share values in one constraint's columns, then either
        // stores a DML query for them or records the constraint under the key "false". The map it
        // fills is the one passed in, not the diffMap field.
        PreparedStatement stmt = null;
        ResultSet rs =null;
        boolean isDuplicate = false;
        try {
            // The constraint columns are converted with getDBSpecificColumnName and joined with
            // commas, for use in both the SELECT list and the GROUP BY.
            String columns = StringUtils.join(DBAnalyzerUtil.getDBSpecificColumnName(columnList, isPostgresDB).toArray(new String[columnList.size()]),",");
            String pkColumns = columns;
            String criteria = "";
            PrimaryKeyDefinition pkDef = tableDefSrc.getPrimaryKey();
            // The constraint counts as the PK when its name equals the PK's name exactly; that
            // choice decides whether a null filter is added below.
            if(pkDef != null && !(pkDef.getName().equals(objName))){
                pkColumns = StringUtils.join(DBAnalyzerUtil.getDBSpecificColumnName(pkDef.getColumnList(), isPostgresDB).toArray(new String[pkDef.getColumnList().size()]),",");
            }
            // An empty column list builds no query and records nothing.
            if(columns.length() != 0) {
                String query = "SELECT "+columns+" FROM "+tableName;
                int count = 0;
                //WHERE is added only for the nullable columns of a constraint other than the PK
                if(pkDef == null || (pkDef.getName().equals(objName))){
                    criteria = "";
                } else {
                    for(String ukcol:columnList){
                        if(tableDefSrc.getColumnDefinitionByName(ukcol).isNullable()){
                            criteria = criteria + (count==0 ? " WHERE " : " AND ") +  DBAnalyzerUtil.getDBSpecificColumnName(ukcol, isPostgresDB) + " IS NOT NULL";
                            count = count + 1;
                        }
                    }
                }
                // For example: SELECT A,B FROM T WHERE B IS NOT NULL GROUP BY A,B HAVING COUNT(*)
                // > 1.
                query = query + criteria +  " GROUP BY " + columns + " HAVING COUNT(*) > 1";
                logger.log(Level.FINE,"[" + tableName + "] DuplicateRowAnalysis query :: "+query);
                //Execute the query
                stmt = connection.prepareStatement(query);
                rs = stmt.executeQuery();

                // Each result row is one duplicated value group, so count is the number of groups
                // and not of rows; value x three times and value y twice give a count of 2.
                count = 0;
                while(rs.next()){
                    isDuplicate = true;
                    count++;
                }

                if(isDuplicate) {
                    Map<String, String> duplicateColumnVsQuery = new HashMap<String, String>();
                    // getLookUpTableName supplies a second name to check against the whitelist,
                    // and an empty name is never treated as whitelisted.
                    String lookUpTable = DBAnalyzer.getInstance().getLookUpTableName(tableName);
                    boolean isLookupTableWhitelisted = !lookUpTable.isEmpty() && duplicateRowTablesSet.contains(lookUpTable);
                    // A DML query is built only on PostgreSQL, and only when the table, or its
                    // lookup table, is whitelisted. Every other case records the constraint in
                    // the one map under the key "false", mapped to its columns, and adds it to
                    // constraintWithDuplicates. That path no longer carries a query.
                    if(isPostgresDB && (duplicateRowTablesSet.contains(tableName) || isLookupTableWhitelisted)) {//Duplicate rows analysis only for PgSQL for whitelisted tables of duplicaterows.txt 
                        // The existing note above describes the branch; the count logged here is
                        // the number of duplicated groups.
                        logger.log(Level.SEVERE, "[{0}] Duplicate rows found for columns :: {1} :: Duplicate rows count :: {2} :: Constraint name :: {3}", new Object[]{tableName, columns, count, objName});
                        String dmlQuery = null;
                        // Rename-whitelisted tables get an UPDATE from getQueryToRenameDuplicates.
                        // Other whitelisted tables get a DELETE that numbers the rows in each
                        // group by ctid descending and removes all but the first, so the row with
                        // the highest ctid survives. An empty rename query falls back to the
                        // "false" entry and returns before the counts below are stored.
                        if (renameDuplicateRowTablesSet.contains(tableName)) {
                            logger.log(Level.INFO,"Table: {0} is whitelisted in renameduplicaterows.txt", tableName);
                            dmlQuery = getQueryToRenameDuplicates(tableDefSrc, columnList, isPostgresDB);
                            if(dmlQuery.isEmpty()) {
                                logger.log(Level.INFO, "Returned query is empty. Renaming duplicate records is not possible for this table : {0}", tableName);
                                ((Map<String, String>) diffMap.computeIfAbsent("false", key -> duplicateColumnVsQuery)).put(objName, columns);
                                DBAnalyzerUtil.constraintWithDuplicates.add(objName.toLowerCase());
                                return;
                            }
                        } else {
                            // DuplicateRow Analysis :: Building DML query to delete the duplicate rows.
                            dmlQuery = "DELETE FROM "+tableName+" WHERE ctid IN ( "
                                + "SELECT ctid FROM ( "
                                + "SELECT ctid, ROW_NUMBER() OVER (PARTITION BY "+columns+" ORDER BY ctid DESC) AS ROWNUM "
                                + "FROM "+tableName+criteria+") AS S1 "
                                + "WHERE ROWNUM > 1);";
                        }
                        // DuplicateRow Analysis :: Constructing difference map for duplicate rows
                        duplicateColumnVsQuery.put(columns, dmlQuery);
                        // Stored as constraint name mapped to {joined columns: DML};
                        // reindexForTables reads this shape back under the failing index's name.
                        diffMap.put(objName, duplicateColumnVsQuery);
                        // DuplicateRow Analysis :: Storing count of duplicate rows for further counting
                        Map<String,Integer> duplicateRowMap = new HashMap<String,Integer>();
                        // duplicateCountMap is static and keyed by table; each constraint column
                        // gets the group count, and a column shared by two constraints keeps the
                        // later count.
                        if(DBAnalyzerUtil.duplicateCountMap.containsKey(tableName)){
                            duplicateRowMap = DBAnalyzerUtil.duplicateCountMap.get(tableName);
                        }
                        for(String col:columnList){
                            duplicateRowMap.put(col, count);
                        }
                        DBAnalyzerUtil.duplicateCountMap.put(tableName, duplicateRowMap);
                    } else {
                        ((Map<String, String>) diffMap.computeIfAbsent("false", key -> duplicateColumnVsQuery)).put(objName, columns);
                        // Constraint names are stored lower-cased, so later lookups in
                        // constraintWithDuplicates need lower-case names.
                        DBAnalyzerUtil.constraintWithDuplicates.add(objName.toLowerCase());
                    }
                }
            }
        } catch (Exception e){
            // Any failure, the query itself included, is logged only at FINE and leaves the map
            // without an entry for this constraint.
            logger.log(Level.FINE,"Exception occured ",e);
        } finally {
            try {
                if(rs != null) {
                    rs.close();
                }
                if(stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex1) {
                logger.log(Level.FINE,"Exception occured ",ex1);
            }
        }
    }

    /**
     * Function to check for abandoned rows in tables
     * @TableDefinition tableDefSrc 
     * @tableName 
     */
    private void checkForOrphanedRows(TableDefinition tableDefSrc, String tableName, Map<String,Object> diffMap) throws Exception {
        // For each FK of the table, a LEFT JOIN to the master table finds the distinct referencing
        // values with no master row. The per-column counts, the isBackupNotRequired flag and a
        // deleteOrphanRow map of FK name to DELETE text all go under key 21.
        PreparedStatement stmt = null;
        ResultSet rs =null;
        boolean isOrphaned = false;
        boolean isBackupNotRequired = false;
        try {
            List<ForeignKeyDefinition> srcFKList = tableDefSrc.getForeignKeyList();
            String criteria = "";
            Map<String,Object> orphanedRowMap = new HashMap<String,Object>();
            // A null FK list throws here; the exception is caught below and logged.
            if(srcFKList.size() > 0) {
                for(ForeignKeyDefinition srcFKDef:srcFKList) {
                    List<String> fkColumns = srcFKDef.getFkColumns();
                    List<String> fkRefColumns = srcFKDef.getFkRefColumns();
                    String slaveTable = tableName;
                    String masterTable = srcFKDef.getMasterTableName();
                    String selectColumns = "";
                    String joinQuery = "";
                    criteria = "";
                    String sqlSlaveColumn = "";
                    String extraCriteria = "";
                    // Columns pair up by position. For FK (A, B) referencing (X, Y) this gives the
                    // select list "t1.A, t1.B", the join " ON t1.A = t2.X AND t1.B = t2.Y" and the
                    // filter " WHERE t1.A IS NOT NULL AND t2.X IS NULL AND t1.B IS NOT NULL AND
                    // t2.Y IS NULL".
                    for(int i=0;i<fkColumns.size();i++) {
                        String slaveColumn = "t1."+fkColumns.get(i);
                        sqlSlaveColumn = fkColumns.get(i);
                        String masterColumn = "t2."+fkRefColumns.get(i);
                        selectColumns = selectColumns + (i==0 ? "" : ", ") + slaveColumn;
                        joinQuery = joinQuery + (i==0 ? " ON " : " AND ") + slaveColumn + " = " + masterColumn;
                        criteria = criteria + (i==0 ? " WHERE " : " AND ") + slaveColumn + " IS NOT NULL AND " + masterColumn + " IS NULL";
                        //Corner case: composite FK columns in MSSQL
                        if(!isPostgresDB && fkColumns.size() > 1) {
                            // For composite FKs on other databases, this extra text ties the
                            // subquery's t1 rows back to the outer table so the EXISTS delete
                            // below removes only matching rows.
                            extraCriteria = extraCriteria + " AND " + slaveColumn + " = " + slaveTable + "." + sqlSlaveColumn;
                        }
                    }
                    // On other databases an FK is analysed only when canDoAnalysisForMSSQL finds a
                    // UK of the master table among the referenced columns; otherwise it is
                    // skipped.
                    if(!isPostgresDB && !canDoAnalysisForMSSQL(slaveTable, fkColumns, masterTable, fkRefColumns)) {
                        continue;
                    }
                    // For example: SELECT DISTINCT t1.A FROM S AS t1 LEFT JOIN M AS t2 ON t1.A =
                    // t2.X WHERE t1.A IS NOT NULL AND t2.X IS NULL.
                    String query = "SELECT DISTINCT "+selectColumns+" FROM "+slaveTable+" AS t1 LEFT JOIN "+masterTable+" AS t2"+joinQuery+criteria;
                    logger.log(Level.FINE,"[" + tableName + "] OrphanedRowsAnalysis query :: "+query);
                    //Execute the query
                    stmt = connection.prepareStatement(query);
                    rs = stmt.executeQuery();
                    // count is the number of distinct orphan value combinations, not of orphan
                    // rows.
                    int count = 0;
                    isOrphaned = false;
                    while(rs.next()){
                        isOrphaned = true;
                        count++;
                    }
                    stmt.close();

                    if(isOrphaned) {
                        boolean canDeleteOrphanRows = true;
                        // Whitelisted tables skip the row count, so a DELETE is always built for
                        // them.
                        if (orphanedRowTablesSet.contains(slaveTable)) {
                            orphanedRowMap.put("isBackupNotRequired", "true");
                            isBackupNotRequired = true;
                        } else {
                            orphanedRowMap.put("isBackupNotRequired", "false");
                            // When the count of distinct orphan values equals the table's total
                            // row count, no DELETE is built; for example 50 rows with 50 distinct
                            // orphan values leave only the counts.
                            String countQuery = "select count(*) from " + tableName;
                            long tableRowCount = 0;
                            stmt = connection.prepareStatement(countQuery);
                            rs = stmt.executeQuery();
                            while(rs.next()){
                                tableRowCount = rs.getLong(1);
                            }
                            stmt.close();
                            logger.log(Level.INFO, "checkForOrphanedRows() :: Table Name :: {0} :: No. of rows in table :: {1} :: No. of orphaned rows :: {2}", new Object[]{tableName, tableRowCount, count});
                            if(tableRowCount == count) {
                                logger.log(Level.SEVERE, "checkForOrphanedRows() :: {0} has {1} rows out of which all [{2}] are orphaned rows. Hence skipping query construction.", new Object[]{tableName, tableRowCount, count});
                                canDeleteOrphanRows = false;
                            }
                        }
                        // Counts are recorded per FK column even when no DELETE is built.
                        for(String col:fkColumns){
                            orphanedRowMap.put(col, count);
                        }
                        if(canDeleteOrphanRows) {
                            String delSlaveQuery = "";
                            // PostgreSQL matches the whole column tuple against the orphan query.
                            // Other databases use IN on a single column for single-column FKs, and
                            // an EXISTS with the extra criteria for composite ones.
                            if(isPostgresDB) {
                                delSlaveQuery = "delete from " + slaveTable + " AS t1 where (" + selectColumns + ") in (" + query + ")";
                            } else {
                                delSlaveQuery = "delete from " + slaveTable + " where (" + sqlSlaveColumn + ") in (" + query + ")";
                                if(fkColumns.size() > 1) {
                                    delSlaveQuery = "delete from " + slaveTable + " where exists (" + query + extraCriteria + ")";
                                }
                            }
                            //To support multiple foreignKey in the same slave table
                            Map<String,String> delQueries = null;
                            // Several FKs of the same table each add their own DELETE to one
                            // shared map, keyed by FK name.
                            if(orphanedRowMap.containsKey("deleteOrphanRow")){
                                delQueries = (Map)orphanedRowMap.get("deleteOrphanRow");
                            } else {
                                delQueries = new HashMap<String,String>();
                            }
                            delQueries.put(srcFKDef.getName(),delSlaveQuery);
                            if(!delQueries.isEmpty()){
                                orphanedRowMap.put("deleteOrphanRow", delQueries);
                            }
                            // orphanCountMap is static; tables from the orphanedrows whitelist are
                            // left out of it.
                            if(!isBackupNotRequired){
                                Map<String,Integer> rowCountMap = new HashMap<String,Integer>();
                                if(DBAnalyzerUtil.orphanCountMap.containsKey(tableName)) {
                                    rowCountMap = DBAnalyzerUtil.orphanCountMap.get(tableName);
                                }
                                for(String col:fkColumns){
                                    rowCountMap.put(col, count);
                                }
                                DBAnalyzerUtil.orphanCountMap.put(tableName, rowCountMap);
                            }
                        }
                    }
                }
                // Stored only when at least one FK had orphans, since the map stays empty
                // otherwise.
                if(!orphanedRowMap.isEmpty()) {
                    logger.log(Level.SEVERE,(" [DB_ERROR]  OrphanedRowsAnalysis :: ORPHANED ROWS found for the table : ["+tableName+"] :: orphanedRowMap :: "+orphanedRowMap));
                    diffMap.put("21", orphanedRowMap);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception occured while checking for abandoned rows in DB for table :: {0} | {1}",new Object[]{tableName, ex});
        } finally {
            try {
                if(rs != null) {
                    rs.close();
                }
                if(stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex1) {
                logger.log(Level.SEVERE,"Exception occured ",ex1);
            }
        }
    }

    /**
     * Function to check for table corruption for tables
     * @String tablename 
     * @Map<String,Object> diffMap 
     */
    private void checkTableCorruption(String tablename, Map<String,Object> diffMap){
        // Runs SELECT COUNT(*) on the table without reading the result; only a failure matters. A
        // PSQLException is stored under 5a with its error code and message, another SQLException
        // under 5b with its code alone, and any other exception is only logged.
        PreparedStatement stmt = null;
        ResultSet rs =null;
        try{
            String query = "SELECT COUNT(*) FROM "+ tablename;
            //Execute the query
            stmt = connection.prepareStatement(query);
            rs = stmt.executeQuery();
        } catch (PSQLException e){
            Map<String,Object> pgsqlCorruptionDetails = new HashMap<String,Object>();
            pgsqlCorruptionDetails.put("ErrorCode", e.getErrorCode());
            pgsqlCorruptionDetails.put("ErrorMessage", e.getMessage());
            diffMap.put("5a", pgsqlCorruptionDetails);
            logger.log(Level.SEVERE, " [DB_ERROR] TableCorruption :: TABLE CORRUPTION found for the table : ["+tablename+"]");
            logger.log(Level.FINE,"TDDiffFetcher.checkTableCorruption ::: "+tablename+" is corrupted",e);
        } catch (SQLException e){
            diffMap.put("5b", e.getErrorCode());
            logger.log(Level.SEVERE, " [DB_ERROR] TableCorruption :: TABLE CORRUPTION found for the table : ["+tablename+"]");
            logger.log(Level.FINE,"TDDiffFetcher.checkTableCorruption ::: "+tablename+" is corrupted",e);
        } catch (Exception ex) {
            logger.log(Level.FINE,"Exception occured ",ex);
        } finally {
            try {
                if(rs != null) {
                    rs.close();
                }
                if(stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex1) {
                logger.log(Level.FINE,"Exception occured ",ex1);
            }
        }
    }

    /*
      * Method to check whether a given column name exists in namedUniqueKeysVsCols or not
      */
    private boolean isPkColExistsInNamedUK(Map<String, List<String>> namedUniqueKeysVsCols, String pkColName){
        // True when any named UK's column list holds the column by dbUtil.existsInList; an empty
        // map is false at once.
        if(namedUniqueKeysVsCols.isEmpty()){
            return false;
        }
        Set<String> namedUkNames = namedUniqueKeysVsCols.keySet();
        for(String namedUkName : namedUkNames){
            List<String> namedUkCols = namedUniqueKeysVsCols.get(namedUkName);
            if(dbUtil.existsInList(namedUkCols, pkColName)){
                return true;
            }
        }
        return false;
    }

    /**
     * For each UK of the destination definition, a column not in pkNonUniqueCols whose DD column
     * of the same name (ignoring case) is not flagged unique puts the UK's name and columns into
     * the map. Columns with no DD counterpart add nothing.
     */
    private void getAllNamedUKDetails(TableDefinition srcTableDefinition, TableDefinition destTableDefinition, List<String> pkNonUniqueCols, Map<String, List<String>> allUniqueKeysVsCols) {
        List<UniqueKeyDefinition> destUniqueKeys = destTableDefinition.getUniqueKeys();
        if(destUniqueKeys  != null) {
            for (UniqueKeyDefinition uniqueKeyDefinition : destUniqueKeys) {
                List<String> columns = uniqueKeyDefinition.getColumns();
                for (String column : columns) {
                    if(!dbUtil.existsInList(pkNonUniqueCols, column)) {
                        logger.log(Level.INFO, "getAllNamedUKDetails() UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] UK Name :: "+uniqueKeyDefinition.getName() + " :: UK columns :: "+columns);

                        List<ColumnDefinition> columnList = srcTableDefinition.getColumnList();
                        for (ColumnDefinition ddColumnDefn : columnList) {
                            if(ddColumnDefn.getColumnName().equalsIgnoreCase(column)) {
                                if(!ddColumnDefn.isUnique()) {
                                    allUniqueKeysVsCols.put(uniqueKeyDefinition.getName(), columns);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only in the TD pass and compares DD, TD and the DB definition looked up here. It treats
     * single-column DD UKs on unique-flagged columns separately from named UKs that hold a
     * non-unique column, and writes keys 16, 17a, 17b, 18a, 18b and 25 into the diffMap field.
     */
    private void doUKAnalysis(TableDefinition srcTableDefinition, TableDefinition destTableDefinition) {
        if(isTableDetails) { // Should be done only in DD vs TD case
            // unique key analysis
            DBAnalyzerTask ukAnalyzeTask = this.dbUtil.getTaskDetails().getTask(DBAnalyzerConstants.Task.UK_ANALYSIS);

            // Holds the DD UKs that contain at least one column not flagged unique, from name to
            // columns; TD and DB get their own maps of the same kind.
            Map<String, List<String>> namedUniqueKeysVsCols = new HashMap<String, List<String>>();
            Map<String, List<String>> allTDUniqueKeysVsCols = new HashMap<String, List<String>>();
            Map<String, List<String>> allDBUniqueKeysVsCols = new HashMap<String, List<String>>();

            // One Properties object per single-column DD UK that is absent from TD or DB; a second
            // list holds those whose TD and DB names differ.
            List<Properties> ukMissingDiffProps = new ArrayList<Properties>();
            List<Properties> mismatchedUKNameProps = new ArrayList<Properties>();

            // When the table has no DB or no TD definition, no UK check runs at all, including
            // the checks against the other.
            TableDefinition dbTD = tableDefinitionFromDB.get(srcTableDefinition.getTableName());

            if(ukAnalyzeTask != null && ukAnalyzeTask.isScan() && dbTD != null && destTableDefinition != null){
                DBAnalyzerSubTask ukMissingTask = ukAnalyzeTask.getSubTasks("ukMissing");
                DBAnalyzerSubTask excessUkInTdTask = ukAnalyzeTask.getSubTasks("excessUkInTD");
                DBAnalyzerSubTask excessUkInDbTask = ukAnalyzeTask.getSubTasks("excessUkInDB");
                DBAnalyzerSubTask mismatchedUKName = ukAnalyzeTask.getSubTasks("mismatchedUKName");
                // Tables where isOpmDbSchemaTable is true are skipped entirely.
                if(!dbUtil.isOpmDbSchemaTable(srcTableDefinition.getTableName())) {
                    List<String> pkNonUniqueCols = new ArrayList<String>();

                    List<String> ddUkColumns = new ArrayList<String>();        //Contains all the DD columns that are defined with <unique> tag
                    List<String> tdUkColumns = new ArrayList<String>();             //Contains all the TD columns that are defined with <unique> tag
                    List<String> dbUkColumns = new ArrayList<String>();             //Contains all the DB columns that are defined with <unique> tag

                    // Columns of every DD UK are gathered, so a column in two UKs appears twice.
                    List<UniqueKeyDefinition> ddUniqueKeys = srcTableDefinition.getUniqueKeys();
                    if(ddUniqueKeys != null) {
                        for (UniqueKeyDefinition uniqueKeyDefinition : ddUniqueKeys) {
                            List<String> columns = uniqueKeyDefinition.getColumns();
                            logger.log(Level.INFO, "UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] DD UK Name :: "+uniqueKeyDefinition.getName() + " :: UK columns :: "+columns);
                            ddUkColumns.addAll(columns);
                        }
                    }

                    // Check whether the column in each named unique key is defined with <Unique> tag
                    for (String ddUkColumn : ddUkColumns) {
                        ColumnDefinition colDefn = srcTableDefinition.getColumnDefinitionByName(ddUkColumn);
                        // A column without the unique flag makes every DD UK containing it count
                        // as named; for example UK U1 (A, B) with A not flagged gives U1 mapped to
                        // [A, B].
                        if(!colDefn.isUnique()) {
                            //Named tag columns
                            List<UniqueKeyDefinition> uniqueKeys = srcTableDefinition.getUniqueKeys();
                            for (UniqueKeyDefinition uniqueKeyDefinition : uniqueKeys) {
                                if(uniqueKeyDefinition.getColumns().contains(ddUkColumn)) {
                                    namedUniqueKeysVsCols.put(uniqueKeyDefinition.getName(), uniqueKeyDefinition.getColumns());
                                }
                            }
                        }
                    }

                    if(!namedUniqueKeysVsCols.isEmpty()){
                        logger.log(Level.INFO, "UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] namedUniqueKeysVsCols :: "+namedUniqueKeysVsCols);
                        // The named UKs are passed to dbUtil, so they are available beyond this
                        // method.
                        dbUtil.addToTableVsNamedUniqueKeys(srcTableDefinition.getTableName(), namedUniqueKeysVsCols);
                    }

                    // Check if any of the pk is non-unique, consider only those pk in Named UK. Ignore fully non-unique pk
                    for (String pkCol : srcTableDefinition.getPrimaryKey() == null ? Collections.<String>emptyList() : srcTableDefinition.getPrimaryKey().getColumnList()) {
                        ColumnDefinition pkColDefn = srcTableDefinition.getColumnDefinitionByName(pkCol);
                        logger.log(Level.INFO, "UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] pkCol :: "+pkCol+" :: is Unique ::"+pkColDefn.isUnique());
                        // A single-column PK column is set aside whenever it is in no named UK,
                        // whatever its unique flag. A composite PK column is set aside only when
                        // it is also not flagged unique. Set-aside columns are removed from the UK
                        // column lists so they are never reported as excess.
                        if(srcTableDefinition.getPrimaryKey().getColumnList().size() == 1) {
                            if(!isPkColExistsInNamedUK(namedUniqueKeysVsCols, pkCol)){
                                //If a non - unique column, which is a PK and not part of NamedUK, collect it
                                pkNonUniqueCols.add(pkCol);
                            }
                        } else if(srcTableDefinition.getPrimaryKey().getColumnList().size() > 1) {
                            if(pkColDefn != null && !pkColDefn.isUnique() && !isPkColExistsInNamedUK(namedUniqueKeysVsCols, pkCol)) {
                                pkNonUniqueCols.add(pkCol);
                            }
                        }
                    }
                    logger.log(Level.INFO, "UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] pkCol(s) to be removed from UK list :: "+pkNonUniqueCols);

                    // The TD UK columns are gathered the same way as the DD ones.
                    List<UniqueKeyDefinition> tdUniqueKeys = destTableDefinition.getUniqueKeys();
                    if(tdUniqueKeys != null) {
                        for (UniqueKeyDefinition uniqueKeyDefinition : tdUniqueKeys) {
                            List<String> columns = uniqueKeyDefinition.getColumns();
                            logger.log(Level.INFO, "UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] TD UK Name :: "+uniqueKeyDefinition.getName() + " :: UK columns :: "+columns);
                            tdUkColumns.addAll(columns);
                        }
                    }
                    // Collects the TD UKs that the excess-named check compares with the DD named
                    // UKs.
                    getAllNamedUKDetails(srcTableDefinition, destTableDefinition, pkNonUniqueCols, allTDUniqueKeysVsCols);

                    // List.removeAll drops every occurrence of the set-aside columns from the DD
                    // and TD lists.
                    ddUkColumns.removeAll(pkNonUniqueCols);
                    tdUkColumns.removeAll(pkNonUniqueCols);

                    List<UniqueKeyDefinition> dbUniqueKeys = dbTD.getUniqueKeys();
                    if(dbUniqueKeys != null) {
                        for (UniqueKeyDefinition uniqueKeyDefinition : dbUniqueKeys) {
                            List<String> columns = uniqueKeyDefinition.getColumns();
                            logger.log(Level.INFO, "UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] DB UK Name :: "+uniqueKeyDefinition.getName() + " :: UK columns :: "+columns);
                            dbUkColumns.addAll(columns);
                        }
                        // List.remove drops only the first occurrence, lower-cased on PostgreSQL,
                        // and only when the DB has UKs.
                        for (String pkNonUniqueCol : pkNonUniqueCols) {
                            dbUkColumns.remove(isPostgresDB ? pkNonUniqueCol.toLowerCase():pkNonUniqueCol);
                        }
                    }
                    getAllNamedUKDetails(srcTableDefinition, dbTD, pkNonUniqueCols, allDBUniqueKeysVsCols);

                    logger.log(Level.INFO, "UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] DD UK columns :: "+ddUkColumns);
                    logger.log(Level.INFO, "UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] TD UK columns :: "+tdUkColumns);
                    logger.log(Level.INFO, "UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] DB UK columns :: "+dbUkColumns);

                    // Keeps single-column DD UKs on a unique-flagged column that is not set aside,
                    // in the order the DD lists them.
                    Map<String,String> nonNamedDdUkMap = new LinkedHashMap<String, String>();
                    if(ddUniqueKeys != null){
                        for (UniqueKeyDefinition uniqueKeyDefinition : ddUniqueKeys) {
                            List<String> columns = uniqueKeyDefinition.getColumns();
                            if(columns.size() == 1 && !pkNonUniqueCols.contains(columns.get(0))) {
                                //Capture all non-named unique key tags
                                ColumnDefinition ukColDefn = srcTableDefinition.getColumnDefinitionByName(columns.get(0));
                                if(ukColDefn != null && ukColDefn.isUnique()) {
                                    nonNamedDdUkMap.put(uniqueKeyDefinition.getName(), columns.get(0));
                                }
                            }
                        }
                    }

                    logger.log(Level.INFO, "UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] nonNamedDdUkMap  :: "+nonNamedDdUkMap);

                    if(!nonNamedDdUkMap.isEmpty()){
                        Set<Map.Entry<String, String>> entrySet = nonNamedDdUkMap.entrySet();
                        for (Map.Entry<String, String> entry : entrySet) {
                            String ukName = entry.getKey();
                            String ddUkColumn = entry.getValue();
                            boolean ukColExistInTD  = false;
                            boolean ukColExistInDB  = false;
                            //For each unique <unique> tags of DD, we should check whether corresponding tag in TD and DB
                            //We can not rely on the order in TD since even the order is different, DBAnalyzer should not consider them different
                            Properties ukDetailsProps = new Properties();
                            ukDetailsProps.setProperty("col-name", ddUkColumn);
                            ukDetailsProps.setProperty("uk-name", ukName);

                            // A TD match is any single-column TD UK on the same column ignoring
                            // case, with the first match used; multi-column TD UKs are ignored
                            // here.
                            if(tdUniqueKeys != null) {
                                for (UniqueKeyDefinition uniqueKeyDefinition : tdUniqueKeys) {
                                    List<String> tdNonNamedUkColumns = uniqueKeyDefinition.getColumns();
                                    if(tdNonNamedUkColumns.size() != 1) {
                                        continue;
                                    } else {
                                        logger.log(Level.INFO, "Compare UK : TD UK name :: "+uniqueKeyDefinition.getName() + " :: tdNonNamedUkColumns :: "+tdNonNamedUkColumns+" :: ddUkColumn :: "+ddUkColumn);
                                        if(tdNonNamedUkColumns.get(0).equalsIgnoreCase(ddUkColumn)) {
                                            ukColExistInTD = true;
                                            // ukName is reused for the matched name, but the
                                            // uk-name property set earlier keeps the DD name.
                                            ukName = uniqueKeyDefinition.getName();
                                            ukDetailsProps.put("exists-in-td",true);
                                            ukDetailsProps.setProperty("uk-name-td", ukName);
                                            break; //uk tag with given col is present
                                        }
                                    }
                                }
                                if(!ukColExistInTD) {
                                    ukDetailsProps.put("exists-in-td",false);
                                }
                            } else {
                                ukDetailsProps.put("exists-in-td",false);
                            }

                            // The DB side is matched the same way, and a DB definition with no UKs
                            // makes exists-in-db false.
                            if(dbUniqueKeys != null) {
                                for (UniqueKeyDefinition uniqueKeyDefinition : dbUniqueKeys) {
                                    List<String> dbNonNamedUkColumns = uniqueKeyDefinition.getColumns();
                                    if(dbNonNamedUkColumns.size() != 1) {
                                        continue;
                                    } else {
                                        logger.log(Level.INFO, "Compare UK : DB UK name :: "+uniqueKeyDefinition.getName() + " :: dbNonNamedUkColumns :: "+dbNonNamedUkColumns+" :: ddUkColumn :: "+ddUkColumn);
                                        if(dbNonNamedUkColumns.get(0).equalsIgnoreCase(ddUkColumn)) {
                                            ukColExistInDB = true;
                                            ukName = uniqueKeyDefinition.getName();
                                            ukDetailsProps.put("exists-in-db",true);
                                            ukDetailsProps.setProperty("uk-name-db", ukName);
                                            break; // uk tag with given col is present
                                        }
                                    }
                                }
                                if(!ukColExistInDB) {
                                    ukDetailsProps.put("exists-in-db",false);
                                }
                            } else {
                                ukDetailsProps.put("exists-in-db",false);
                            }
                            logger.log(Level.INFO, "UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] ukDetailsProps :: "+ukDetailsProps);
                            // The flags were stored with put as Boolean objects rather than as
                            // strings, so they are read with get and cast.
                            boolean existsInTD = (boolean) ukDetailsProps.get("exists-in-td");
                            boolean existsInDB = (boolean) ukDetailsProps.get("exists-in-db");
                            if(ukMissingTask != null && ukMissingTask.isScan()) {
                                logger.log(Level.INFO, "UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] UK column :: "+ddUkColumn+ " :: ukColExistInTD :: "+ukColExistInTD+ " :: ukColExistInDB :: "+ukColExistInDB);
                                // A unique column missing from either TD or DB is reported; it
                                // does not need to be missing from both.
                                if(!existsInTD || !existsInDB) {
                                    //Add the ukname:column out of DD to be highlighted as missing
                                    if(!(isNFADECentral() && "NetFlow_Router".equalsIgnoreCase(srcTableDefinition.getTableName()) && "ROUTER_IP".equalsIgnoreCase(ddUkColumn))){
                                        //ROUTER_IP of NetFlow_Router is not reported in NFA central mode
                                        ukMissingDiffProps.add(ukDetailsProps);
                                        logger.log(Level.INFO, "UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] ukMissingDiffProps :: "+ukMissingDiffProps);
                                    }
                                }
                            }

                            //<Unique> tag compare across TD and DB
                            String ukNameInTD = ukDetailsProps.getProperty("uk-name-td", "");
                            String ukNameInDB = ukDetailsProps.getProperty("uk-name-db", "");
                            if(mismatchedUKName != null && mismatchedUKName.isScan()) {
                                logger.log(Level.INFO, "UK Analysis :: table : [{0}] UK column :: {1} :: ukNameInTD :: {2} :: ukNameInDB :: {3}", new Object[]{srcTableDefinition.getTableName(), ddUkColumn, ukNameInTD, ukNameInDB});
                                // Names are compared ignoring case, so TD uk_a against DB UK_A is
                                // not reported; the Collector_Properties table is never reported.
                                if(existsInDB && existsInTD && !ukNameInTD.equalsIgnoreCase(ukNameInDB) && !srcTableDefinition.getTableName().equalsIgnoreCase("Collector_Properties")){ //UK that exists in both TD and DB should have the same name
                                    mismatchedUKNameProps.add(ukDetailsProps);
                                    logger.log(Level.INFO, "UK Analysis :: table : [{0}] mismatchedUKNameProps :: {1}", new Object[]{srcTableDefinition.getTableName(), mismatchedUKNameProps});
                                }
                            }
                        }
                    }

                    if(!ukMissingDiffProps.isEmpty()) {
                        logger.log(Level.SEVERE, (" [DB_ERROR]  UKAnalysis :: <unique> tag UK MISSING found for the table : ["+srcTableDefinition.getTableName()+"] :: ukMissingDiffProps :: "+ukMissingDiffProps));

                        // Missing unique columns go under 16 and TD-versus-DB name differences
                        // under 25; neither key has a pass suffix, because this runs only in the
                        // TD pass.
                        diffMap.put("16", ukMissingDiffProps);
                    }

                    if(!mismatchedUKNameProps.isEmpty()) {
                        logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: <unique> tag UK name mismatch between TD and DB found for the table : [{0}] :: mismatchedUKNameProps :: {1}", new Object[]{srcTableDefinition.getTableName(), mismatchedUKNameProps});

                        diffMap.put("25", mismatchedUKNameProps);
                    }

                    List<String> excessUkColInTD  = new ArrayList<String>();
                    List<String> excessUkColInDB  = new ArrayList<String>();

                    // TD UK columns absent from the DD list, after the set-aside removals, are
                    // listed once each as excess, whether they came from named or unnamed UKs.
                    if(!tdUkColumns.isEmpty()) {
                        for (String tdUkColumn : tdUkColumns) {
                            boolean ukColExistInDD = dbUtil.existsInList(ddUkColumns, tdUkColumn);
                            if(!ukColExistInDD) {
                                if(!excessUkColInTD.contains(tdUkColumn)) {
                                    excessUkColInTD.add(tdUkColumn);
                                }
                            }
                        }
                    }

                    if(!dbUkColumns.isEmpty()) {
                        for (String dbUkColumn : dbUkColumns) {
                            boolean ukColExistInDD = dbUtil.existsInList(ddUkColumns, dbUkColumn);
                            if(!ukColExistInDD) {
                                if(!excessUkColInDB.contains(dbUkColumn)) {
                                    excessUkColInDB.add(dbUkColumn);
                                }
                            }
                        }
                    }

                    //Consider only Named UK columns; ignore pk non - unique columns
                    Set<String> allDdNamedUkNames = namedUniqueKeysVsCols.keySet();
                    Set<String> allTdNamedUkNames = allTDUniqueKeysVsCols.keySet();

                    List<String> excessNamedUkInTD  = new ArrayList<String>();
                    List<String> excessNamedUkInDB  = new ArrayList<String>();
                    List<String> misMatchinTD  = new ArrayList<String>();
                    List<String> misMatchinDB  = new ArrayList<String>();

                    // TD named UKs whose exact names are not among the DD named UKs are excess.
                    for (String tdNamedUkName : allTdNamedUkNames) {
                        if(!allDdNamedUkNames.contains(tdNamedUkName)) {
                            excessNamedUkInTD.add(tdNamedUkName);
                        }
                    }

                    Set<String> allDBNamedUkNames = allDBUniqueKeysVsCols.keySet();
                    List<String> allDdNamedUkNameList = new ArrayList<String>();
                    for (String ddNamedUkName : allDdNamedUkNames) {
                        allDdNamedUkNameList.add(ddNamedUkName);
                    }
                    for (String dBNamedUkName : allDBNamedUkNames) {
                        // On PostgreSQL, DB names go through dbUtil.existsInList instead of exact
                        // matching, since DB names may differ from DD names in case.
                        if(isPostgresDB) {
                            if(!dbUtil.existsInList(allDdNamedUkNameList, dBNamedUkName)) {
                                excessNamedUkInDB.add(dBNamedUkName);
                            }
                        } else {
                            if(!allDdNamedUkNames.contains(dBNamedUkName)) {
                                excessNamedUkInDB.add(dBNamedUkName);
                            }
                        }
                    }

                    logger.log(Level.INFO, "UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] DD namedUniqueKeysVsCols :: "+namedUniqueKeysVsCols);
                    logger.log(Level.INFO, "UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] TD allTDUniqueKeysVsCols :: "+allTDUniqueKeysVsCols);
                    logger.log(Level.INFO, "UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] DB allDBUniqueKeysVsCols :: "+allDBUniqueKeysVsCols);
                    logger.log(Level.INFO, "UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] excessNamedUkInTD :: "+excessNamedUkInTD);
                    logger.log(Level.INFO, "UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] excessNamedUkInDB :: "+excessNamedUkInDB);

                    // Each DD named UK is looked up by name in TD, and in DB lower-cased on
                    // PostgreSQL. A missing key, a different column count, or each DD column
                    // absent from the other side adds the UK's name, so one name can appear more
                    // than once.
                    if(!namedUniqueKeysVsCols.isEmpty()){
                        Set<Map.Entry<String, List<String>>> entrySet = namedUniqueKeysVsCols.entrySet();
                        for (Map.Entry<String, List<String>> entry : entrySet) {
                            String ukName = entry.getKey();
                            List<String> ukDDColumns = entry.getValue();
                            logger.log(Level.INFO, "Named UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] [DD] ukName :: "+ukName + " :: ddUKColumns :: "+ukDDColumns);
                            UniqueKeyDefinition tdUKDef = destTableDefinition.getUniqueKeyDefinitionByName(ukName);
                            if(tdUKDef != null) {
                                List<String> tdUKCols = tdUKDef.getColumns();
                                logger.log(Level.INFO, "Named UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] [TD] ukName :: "+ukName + " :: tdUKCols :: "+tdUKCols);
                                if(ukDDColumns.size() != tdUKCols.size()) {
                                    logger.log(Level.SEVERE, (" [DB_ERROR]  UKAnalysis :: UK Column mistmatch found in TD for the table : ["+srcTableDefinition.getTableName()+"] :: ukName :: "+ukName));
                                    misMatchinTD.add(ukName);
                                } else {
                                    for (String ukDDColumn : ukDDColumns) {
                                        boolean existsInList = dbUtil.existsInList(tdUKCols, ukDDColumn);
                                        if(!existsInList) {
                                            logger.log(Level.SEVERE, (" [DB_ERROR]  UKAnalysis :::: UK Column mistmatch found in TD for the table : ["+srcTableDefinition.getTableName()+"] :: ukName :: "+ukName));
                                            misMatchinTD.add(ukName);
                                        }
                                    }
                                }
                            } else {
                                logger.log(Level.SEVERE, (" [DB_ERROR]  UKAnalysis :: UK Column missing found in TD for the table : ["+srcTableDefinition.getTableName()+"] :: ukName :: "+ukName));
                                misMatchinTD.add(ukName);
                            }

                            UniqueKeyDefinition dbUKDef = dbTD.getUniqueKeyDefinitionByName(isPostgresDB ? ukName.toLowerCase():ukName);
                            if(dbUKDef != null) {
                                List<String> dbUKCols = dbUKDef.getColumns();
                                logger.log(Level.INFO, "Named UK Analysis :: table : ["+srcTableDefinition.getTableName()+"] [DB] ukName :: "+ukName + " :: dbUKCols :: "+dbUKCols);
                                if(ukDDColumns.size() != dbUKCols.size()) {
                                    logger.log(Level.SEVERE, (" [DB_ERROR]  UKAnalysis :: UK Column mistmatch found in DB for the table : ["+srcTableDefinition.getTableName()+"] :: ukName :: "+ukName));
                                    misMatchinDB.add(ukName);
                                } else {
                                    for (String ukDDColumn : ukDDColumns) {
                                        boolean existsInList = dbUtil.existsInList(dbUKCols, ukDDColumn);
                                        if(!existsInList) {
                                            logger.log(Level.SEVERE, (" [DB_ERROR]  UKAnalysis :::: UK Column mistmatch found in DB for the table : ["+srcTableDefinition.getTableName()+"] :: ukName :: "+ukName));
                                            misMatchinDB.add(ukName);
                                        }
                                    }
                                }
                            } else {
                                logger.log(Level.SEVERE, (" [DB_ERROR]  UKAnalysis :: UK Column missing found in DB for the table : ["+srcTableDefinition.getTableName()+"] :: ukName :: "+ukName));
                                misMatchinDB.add(ukName);
                            }
                        }
                        // Named-UK mismatches go under 18b for DB and 18a for TD.
                        if(!misMatchinDB.isEmpty()) {
                            diffMap.put("18b", misMatchinDB);
                        }
                        if(!misMatchinTD.isEmpty()) {
                            diffMap.put("18a", misMatchinTD);
                        }
                    }//End of if(!namedUniqueKeysVsCols.isEmpty())

                    // Excess DB columns are stored under 17b as a plain list; excess named DB UKs
                    // use the same key as a Properties object with isNamed "true" and the name
                    // list under excessUK.
                    if(excessUkInDbTask != null && excessUkInDbTask.isScan()) {
                        logger.log(Level.INFO, " UKAnalysis :: excessUkColInDB : "+ excessUkColInDB);
                        if(!excessUkColInDB.isEmpty()) {
                            logger.log(Level.SEVERE, (" [DB_ERROR]  UKAnalysis :: Excess UK Column found in DB for the table : ["+srcTableDefinition.getTableName()+"] :: excessUkColInDB :: "+excessUkColInDB));
                            diffMap.put("17b", excessUkColInDB);
                        }
                        if(!excessNamedUkInDB.isEmpty()) {
                            logger.log(Level.SEVERE, (" [DB_ERROR]  UKAnalysis :: Excess NAMED UK Column found in DB for the table : ["+srcTableDefinition.getTableName()+"] :: excessNamedUkInDB :: "+excessNamedUkInDB));
                            Properties excessNamedUKPropsDB = new Properties();
                            excessNamedUKPropsDB.setProperty("isNamed", "true");
                            excessNamedUKPropsDB.put("excessUK", excessNamedUkInDB);
                            diffMap.put("17b", excessNamedUKPropsDB);
                        }
                    }

                    // The TD side writes 17a in the same two forms.
                    if(excessUkInTdTask != null && excessUkInTdTask.isScan()) {
                        if(!excessUkColInTD.isEmpty()) {
                            logger.log(Level.SEVERE, (" [DB_ERROR]  UKAnalysis :: Excess UK Column found in TD for the table : ["+srcTableDefinition.getTableName()+"] :: excessUkColInTD :: "+excessUkColInTD));
                            diffMap.put("17a", excessUkColInTD);
                        }
                        if(!excessNamedUkInTD.isEmpty()) {
                            logger.log(Level.SEVERE, (" [DB_ERROR]  UKAnalysis :: Excess NAMED UK Column found in TD for the table : ["+srcTableDefinition.getTableName()+"] :: excessNamedUkInTD :: "+excessNamedUkInTD));
                            Properties excessNamedUKPropsTD = new Properties();
                            excessNamedUKPropsTD.setProperty("isNamed", "true");
                            excessNamedUKPropsTD.put("excessUK", excessNamedUkInTD);
                            diffMap.put("17a", excessNamedUKPropsTD);
                        }
                    }
                } else {
                    logger.log(Level.FINE,".....Skipping UKAnalysis for the table ["+srcTableDefinition.getTableName()+"] since it is in DatabaseSchema.conf.....");
                }
            } else if(dbTD == null){
                logger.log(Level.FINE,".....Skipping UKAnalysis for the table ["+srcTableDefinition.getTableName()+"], Please check if the table exists in Database.....");
            } else {
                logger.log(Level.FINE,".....Skipping UKAnalysis tasks since \"scan\" is \"false\".....");
            }
        }
    }

    /**
     * Reads WORKING_MODE as an integer from conf/netflow/nfa.properties under PureUtils.rootDir
     * and caches it in the static field. A missing file or a non-numeric value prints a stack
     * trace and returns -1, and the next call tries again.
     */
    private int getWorkingMode() {
        if (workingMode != -1) {
            return workingMode;
        }

        logger.info("Getting working mode..!!");
        Properties p;
        String opmPath = PureUtils.rootDir+File.separator+"conf"+File.separator+"netflow"+File.separator+"nfa.properties";
        FileInputStream fis = null;
        try{
            fis = new FileInputStream(opmPath);
            p = new Properties();
            p.load(fis);
            workingMode= Integer.parseInt(p.getProperty("WORKING_MODE"));
        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            try{
                if(fis != null)
                    fis.close();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        logger.info("WorkMode = "+workingMode);
        return workingMode;
    }

    /**
     * True only when the working mode read from the file is 1.
     */
    public boolean isNFADECentral() {
        return getWorkingMode() == 1;
    }

    /**
     * Function to Reindex tables from DB
     * The Difference map doesn't have any details 
     */
    private void reindexForTables() {
        // skip.reindex.tables set to ALL skips reindexing entirely; otherwise it is a
        // comma-separated list of table names, and an unset property means nothing is skipped.
        String tablesToSkipReindex = System.getProperty("skip.reindex.tables","");
        logger.log(Level.INFO, "Tables to skip Reindex :: {0}", tablesToSkipReindex);
        if ("ALL".equalsIgnoreCase(tablesToSkipReindex)) {
            logger.log(Level.WARNING, "TDDiffFetcher.reindexForTables() :: Not going to perform reindex for the tables.");
            return;
        }
        boolean isPPM = Boolean.getBoolean("isPPM");
        logger.log(Level.INFO, "TDDiffFetcher.reindexForTables() :: isPPM :: {0}", isPPM);
        logger.log(Level.INFO, "TDDiffFetcher.reindexForTables() :: isPostgresDB :: {0}", isPostgresDB);
        // performing reindex for tables only in patch mode(ppm) and PgSQL.
        if(isPPM && isPostgresDB) {
            // Trimmed, lower-cased and split on commas with surrounding spaces, so " A , b" gives
            // [a, b], compared with lower-cased table names.
            List<String> tablesToSkipReindexList = Arrays.asList(tablesToSkipReindex.trim().toLowerCase().split("\\s*,\\s*"));
            logger.log(Level.INFO, "Tables list to skip Reindex :: {0}", tablesToSkipReindexList);
            logger.log(Level.INFO, "Going to reindex tables fetched from data-dictionary");
            PreparedStatement stmt = null;
            try {
                int count = 0;
                int totalTablesInDD = tableDefinitionFromDD.size();
                String messageToShow = "";
                long startTime = System.currentTimeMillis();
                for (Iterator it = tableDefinitionFromDD.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String tableName = (String) entry.getKey();
                    TableDefinition ddTD = (TableDefinition) entry.getValue();
                    // The counter also counts the tables skipped below, so the progress figures
                    // cover every DD table.
                    count = count + 1;
                    //skipping dynamically created tables
                    if(dynamicTablesMap.containsKey(ddTD.getTableName())){
                        logger.log(Level.INFO,"[{0} / {1}] -> Going to skip reindex for the current dynamic table :: {2}", new Object[]{count, totalTablesInDD, tableName});
                        continue;
                    } else if(tablesToSkipReindexList.contains(tableName.toLowerCase())) {
                        logger.log(Level.WARNING,"[{0} / {1}] -> Going to skip reindex for the table mentioned in skip list :: {2}", new Object[]{count, totalTablesInDD, tableName});
                        continue;
                    } else if(templateTablesSet.contains(tableName)) {
                        continue;
                    }
                    try {
                        logger.log(Level.INFO,"[{0} / {1}] -> Going to reindex for the table :: {2}", new Object[]{count, totalTablesInDD, tableName});
                        // Progress is shown only when the counter reaches a multiple of 100, such
                        // as table 100 or 200.
                        if(count%100==0) { // dont update progress for all iteration, update for every 100 tables
                            messageToShow = "Reindexing tables ("+count+" / "+totalTablesInDD+")";
                            dbUtil.showDBAnalyzerProgress(messageToShow, 35);
                        }
                    } catch(Exception ex) {
                    	logger.log(Level.SEVERE,"Exception while trying to update DBAnalyzer progress ",ex);
                    }
                    try {
                        // A successful REINDEX moves straight on to the next table.
                        String query = "REINDEX TABLE " + tableName;
                        stmt = connection.prepareStatement(query);
                        stmt.execute();
                        stmt.close();
                    } catch(PSQLException ex) {
                        logger.log(Level.SEVERE, "Exception while trying to reindex the table ",ex);
                        Map<String,Object> pgsqlCorruptionDetails;
                        try {
                            String errorMessage = ex.getMessage().toLowerCase();
                            //If duplicate rows issue in reindex, then it should be handled
                            try {
                                // SQLState 23505 is the unique-violation code; the message pattern
                                // catches the same failure when it is reported as an index that
                                // could not be created.
                                if(ex.getSQLState().equals("23505") || (errorMessage.startsWith("error: could not create") && errorMessage.endsWith("is duplicated."))){
                                    logger.log(Level.INFO, "Reindex failure is due to duplicates rows. Going to check if this can be handled..");
                                    // getErrorIndexes rebuilds the PK index and each UK index on
                                    // its own to find which one fails.
                                    Map<String, List<String>> errorIndexes = getErrorIndexes(ddTD);
                                    if(errorIndexes.isEmpty()) {
                                        logger.log(Level.SEVERE, "Unable to get the troublesome index, returned list is empty. PPM might be blocked after general corruption handling..");
                                    } else if(errorIndexes.size()>1 || (errorIndexes.get("uk")!=null && errorIndexes.get("uk").size()>1)) {
                                        logger.log(Level.SEVERE, "Problem with more than one indexes. PPM might be blocked after general corruption handling..");
                                    } else {
                                        String key = errorIndexes.keySet().iterator().next();
                                        String errorIndex = errorIndexes.get(key).get(0);
                                        List<String> indexColumnsList = new ArrayList<String>();
                                        boolean isPkIndex = false;
                                        // The failing index's columns come from the DD PK or from
                                        // the DD UK with that name.
                                        if("pk".equals(key)) {
                                            isPkIndex = true;
                                            indexColumnsList = ddTD.getPrimaryKey().getColumnList();
                                        } else if ("uk".equals(key)) {
                                            indexColumnsList = ddTD.getUniqueKeyDefinitionByName(errorIndex).getColumns();
                                        }
                                        if(errorIndex!=null && !indexColumnsList.isEmpty()) {
                                            logger.log(Level.INFO, "Troublesome index: {0}", errorIndex);
                                            logger.log(Level.INFO, "Columns associated with the index: {0}", indexColumnsList);
                                            logger.log(Level.INFO, "Handling exception :: Preparing to initiate complete vacuuming for table {0}, followed by the removal of any hidden rows if found" , tableName);
                                            // Recovery steps run in order, each followed by
                                            // reindexTable, and the first success moves on to the
                                            // next table: remove hidden rows after a backup, apply
                                            // the whitelisted duplicate-row DML, delete duplicates
                                            // when their other columns all match, and finally
                                            // delete duplicates of a PK index on a table with no
                                            // child tables.
                                            DBAnalyzerAction dbAnalyzerAction = new DBAnalyzerAction(null, dbUtil);
                                            boolean isBackupTaken = dbAnalyzerAction.takeBackupAndRemoveHiddenRows(connection, ddTD, isPostgresDB);
                                            // hidden rows removal worked, then reindex table again.
                                            if(reindexTable(tableName)) {
                                                continue;
                                            }
                                            boolean isHandled = false;
                                            Map<String, Object> duplicateRowMap = new HashMap<>();
                                            // The map gets an entry under the index's name only
                                            // when the table is whitelisted on PostgreSQL;
                                            // otherwise the entry sits under "false" and this step
                                            // is skipped.
                                            populateDuplicateRows(ddTD, indexColumnsList, tableName, duplicateRowMap, errorIndex);
                                            if(!duplicateRowMap.isEmpty() && (duplicateRowMap.get(errorIndex) != null)){
                                                // This local map shadows the diffMap field and holds
                                                // only the failing index's query, in the shape
                                                // deleteDuplicateRows expects.
                                                Map<String, Map<String, String>> diffMap = new HashMap<String, Map<String, String>>();
                                                diffMap.put(errorIndex, (Map<String, String>)duplicateRowMap.get(errorIndex));
                                                isHandled = dbAnalyzerAction.deleteDuplicateRows(connection, ddTD, diffMap, isPostgresDB, null, false,isBackupTaken);
                                                logger.log(Level.INFO, "deleteDuplicateRows () :: isHandled : {0}", isHandled);
                                                // duplicate rows handler worked, then reindex table again.
                                                if(isHandled && reindexTable(tableName)) {
                                                    continue;
                                                }
                                            } else {
                                                logger.log(Level.INFO, "Table : {0} is either not whitelisted for duplicate rows removal/renaming or it doesn't meet the specified criteria for processing.", tableName);
                                            }
                                            // check if all the columns except the index columns have same values for the rows with duplicates. if yes, delete them, as this is duplicates
                                            if(isAllOtherColumnsHaveSameValue(ddTD, tableName, indexColumnsList, isPostgresDB)) {
                                                isHandled = dbAnalyzerAction.deleteDuplicatesForReindex(connection, ddTD, indexColumnsList, tableName, errorIndex, isPostgresDB,isBackupTaken);
                                                logger.log(Level.INFO, "deleteDuplicatesForReindex () :: isHandled : {0}", isHandled);
                                                // fall back solution worked, then reindex table again.
                                                if(isHandled && reindexTable(tableName)) {
                                                    continue;
                                                }
                                            } else if(isPkIndex && !hasChildTable(tableName)) {
                                                    isHandled = dbAnalyzerAction.deleteDuplicatesForReindex(connection, ddTD, indexColumnsList, tableName, errorIndex, isPostgresDB,isBackupTaken);
                                                    logger.log(Level.INFO, "deleteDuplicatesForReindex () :: isHandled : {0}", isHandled);
                                                    // fall back solution worked, then reindex table again.
                                                    if(isHandled && reindexTable(tableName)) {
                                                        continue;
                                                    }
                                            } else {
                                                logger.log(Level.SEVERE, "Problematic index is not from a PK constraint or the table has child, can't handle this case.");
                                            }
                                        } else {
                                            logger.log(Level.SEVERE,"Could not get the troublesome index and it's associated columns. PPM might be blocked after general corruption handling..");
                                        }
                                    }
                                }
                            } catch(Exception exi) {
                                logger.log(Level.SEVERE, "Exception while trying to handle reindex failure due to duplicate rows.", exi);
                            }
                            // The general handler receives only the error message of the original
                            // reindex failure.
                            pgsqlCorruptionDetails = new HashMap<String,Object>();
                            pgsqlCorruptionDetails.put("ErrorMessage", ex.getMessage());
                            logger.log(Level.SEVERE, "Going to proceed with PgSQL corruption handler..");
                            //In case, reindex fails, proceed with general corruption handling
                            boolean isCorruptionHandled = DBAnalyzerAction.handleCorruptions(connection, tableName, pgsqlCorruptionDetails, logger);
                            // An unhandled corruption sets the exit flag and moves on to the next
                            // table, without another reindex.
                            if(!isCorruptionHandled) {
                                dbUtil.setExit(true);
                                logger.log(Level.SEVERE, "================== Post DBAnalyzer upgrade will be blocked. setExit is made true as PgSQL corruption cannot be handled for the table ==================");
                                continue;
                            }
                            // After a successful handler the table is reindexed once more; a
                            // second failure also sets the exit flag.
                            try{
                                // corruption handler worked, then reindex table again.
                                logger.log(Level.INFO, "Going to reindex again to verify if exception is handled.");
                                String query = "REINDEX TABLE " + tableName;
                                stmt = connection.prepareStatement(query);
                                stmt.execute();
                                stmt.close();
                            } catch(Exception exo) {
                                logger.log(Level.SEVERE, "Exception while trying to reindex the table after corruption handling ",exo);
                                dbUtil.setExit(true);
                                logger.log(Level.SEVERE, "================== Post DBAnalyzer upgrade will be blocked. setExit is made true as PgSQL corruption not handled for the table ==================");
                            }
                        } catch(Exception exc) {
                            logger.log(Level.WARNING, "Exception while trying to handle reindex failure. ", exc);
                        }
                    } catch(Exception e) {
                        logger.log(Level.SEVERE, "Exception while trying to reindex the table ",e);
                        dbUtil.setExit(true);
                        logger.log(Level.SEVERE, "================== Post DBAnalyzer upgrade will be blocked. setExit is made true as reindex failed for the table ==================");
                    }
                }
                long endTime = System.currentTimeMillis();
                logger.log(Level.INFO, "TDDiffFetcher :: Time taken(in milliseconds) to reindex all tables : {0}", (endTime-startTime));
            } catch(Exception e) {
                logger.log(Level.SEVERE, "Exception occured while trying to reindex the table",e);
            } finally {
                try {
                    if(stmt!=null) {
                        stmt.close();
                    }
                } catch(Exception ex) {
                    logger.log(Level.SEVERE,"Exception occured ",ex);
                }
            }
        } else {
            logger.log(Level.INFO, "TDDiffFetcher.reindexForTables() :: Not going to reindex tables as the DBAnalyzer is invoked either as standalone or the database is MSSQL");
        }
    }

    /*
    * Method to find the duplicate rows and store in map
    */
    private void doDuplicateRowAnalysis(boolean isTableDetails, TableDefinition srcTableDefinition, DBAnalyzerTaskDetails taskDetails, Map<String,Object> diffMap) {
        // Scans only in the TD pass, when the task and its findDuplicateRows sub-task both scan;
        // in the DB pass it does nothing unless the task's scan is off, when it only logs.
        DBAnalyzerTask duplicateRowAnalyzeTask = taskDetails.getTask(DBAnalyzerConstants.Task.DUPLICATE_ROW_ANALYSIS);
        if(isTableDetails && duplicateRowAnalyzeTask != null && duplicateRowAnalyzeTask.isScan()) {
            DBAnalyzerSubTask findDuplicateRowsTask = duplicateRowAnalyzeTask.getSubTasks("findDuplicateRows");
            if(findDuplicateRowsTask != null && findDuplicateRowsTask.isScan()) {
                checkforDuplicateRows(srcTableDefinition, srcTableDefinition.getTableName(), diffMap);
            } else {
                logger.log(Level.FINE,".....Skipping DuplicateRowAnalysis For "+srcTableDefinition.getTableName()+" :: DUPLICATE ROWS.....");
            }
        } else if(duplicateRowAnalyzeTask != null && !duplicateRowAnalyzeTask.isScan()) {
            logger.log(Level.FINE,".....Skipping DuplicateRowAnalysis tasks since \"scan\" is \"false\".....");
        }
    }

    /**
     * Method to check for orphan rows and populate in map
     * @param isTableDetails
     * @param srcTableDefinition
     * @param taskDetails
     * @param diffMap 
     */
    private void doOrphanRowAnalysis(boolean isTableDetails, TableDefinition srcTableDefinition, DBAnalyzerTaskDetails taskDetails, Map<String,Object> diffMap) {
        // Same gating as the duplicate-row scan, with the findOrphanedRows sub-task; exceptions
        // from the orphan check are caught here.
        try {
            DBAnalyzerTask orphanRowAnalyzeTask = taskDetails.getTask(DBAnalyzerConstants.Task.ORPHANED_ROW_ANALYSIS);
            if(isTableDetails && orphanRowAnalyzeTask != null && orphanRowAnalyzeTask.isScan()) {
                DBAnalyzerSubTask findOrphanedRowsTask = orphanRowAnalyzeTask.getSubTasks("findOrphanedRows");
                if(findOrphanedRowsTask != null && findOrphanedRowsTask.isScan()) {
                    checkForOrphanedRows(srcTableDefinition, srcTableDefinition.getTableName(), diffMap);
                } else {
                    logger.log(Level.FINE,".....Skipping OrphanedRowsAnalysis For "+srcTableDefinition.getTableName()+" :: ORPHANED ROWS.....");
                }
            } else if(orphanRowAnalyzeTask != null && !orphanRowAnalyzeTask.isScan()) {
                logger.log(Level.FINE,".....Skipping OrphanedRowsAnalysis tasks since \"scan\" is \"false\".....");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in orphan row analysis ",ex);
        }
    }

    /**
     * Method to check for table corruption and populate in map
     * @param destTableDefinition
     * @param taskDetails
     * @param diffMap 
     */
    private void doTableCorruptionAnalysis(TableDefinition destTableDefinition, DBAnalyzerTaskDetails taskDetails, Map<String,Object> diffMap) {
        // Not tied to a pass; startAnalysis calls it with the DD definition, before either pass,
        // for every non-template table.
        DBAnalyzerTask tableCorruptionTask = taskDetails.getTask(DBAnalyzerConstants.Task.TABLE_CORRUPTION);
        if(tableCorruptionTask != null && tableCorruptionTask.isScan()) {
            DBAnalyzerSubTask findTableCorruptionTask = tableCorruptionTask.getSubTasks("findTableCorruption");
            if(findTableCorruptionTask != null && findTableCorruptionTask.isScan()) {
                checkTableCorruption(destTableDefinition.getTableName(), diffMap);
            } else {
                logger.log(Level.FINE,".....Skipping TableCorruption For "+destTableDefinition.getTableName()+" ::  TABLE CORRUPTION.....");
            }
        } else if(tableCorruptionTask != null && !tableCorruptionTask.isScan()) {
            logger.log(Level.FINE,".....Skipping TableCorruption tasks since \"scan\" is \"false\".....");
        }
    }

    /**
     * Lower-cases the list in place through ListIterator.set and returns it; callers pass fresh
     * ArrayList copies so no definition is changed. It applies only in the DB pass on PostgreSQL,
     * with no exception for reserved words.
     */
    private List<String> getPgDBSpecificIndexCol(List<String> colList, boolean isTableDetails) {    //No I18N
        if (isPostgresDB && !isTableDetails) {
            
            ListIterator<String> itr = colList.listIterator();
            while (itr.hasNext()) {
                itr.set(itr.next().toLowerCase());
            }
        }

        return colList;
    }

    /**
     * Same rule as the list version, for one index name.
     */
    private String getPgDBSpecificIndexCol(String column, boolean isTableDetails) {    //No I18N
        if (isPostgresDB && !isTableDetails) {
            return column.toLowerCase();
        }
        return column;
    }

    /**
     * Method to Remove FK cols from map of indexes which are considered for index excess analysis for PgSQL DB.
     * @param fkColumns
     * @param destIndexNameVsColumnList
     */
    private void removeFKcolsFromIndexExcessList(List<TreeSet<String>> fkColumns, Map<String, TreeSet<String>> destIndexNameVsColumnList) {
        // Drops destination indexes whose column set equals some FK's column set; TreeSet equality
        // ignores order, so (B, A) matches (A, B).
        logger.log(Level.INFO, "Going to remove foreignKey indexes from excess list :: fkColumns :: {0} :: destIndexNameVsColumnList :: {1}", new Object[]{fkColumns, destIndexNameVsColumnList});
        // Keys are collected first and removed afterwards, since removing while iterating entrySet
        // would throw ConcurrentModificationException.
        List<String> keysToRemove = new ArrayList<>();
        // Find the keys to remove
        for (Map.Entry<String, TreeSet<String>> entry : destIndexNameVsColumnList.entrySet()) {
            if (fkColumns.contains(entry.getValue())) {
                keysToRemove.add(entry.getKey());
            }
        }

        // Remove the entries
        for (String key : keysToRemove) {
            destIndexNameVsColumnList.remove(key);
        }
    }
    
    /**
     * Method to check for table index analysis and populate in map
     * @param isTableDetails
     * @param srcTableDefinition
     * @param destTableDefinition
     * @param taskDetails
     * @param diffMap 
     */
    private void doIndexAnalysis(boolean isTableDetails, TableDefinition srcTableDefinition, TableDefinition destTableDefinition, DBAnalyzerTaskDetails taskDetails, Map<String,Object> diffMap) {
        // Builds a map of destination index name to sorted column set. Each source index then
        // consumes a destination entry by name (column mismatch) or by column set (name mismatch),
        // or is missing. Entries left over are excess, and results go under 19, 24 and 23 with the
        // pass suffix.
        DBAnalyzerTask idxAnalyzeTask = taskDetails.getTask(DBAnalyzerConstants.Task.INDEX_ANALYSIS);
        try {
            if(idxAnalyzeTask != null && idxAnalyzeTask.isScan()) {
                if(!dynamicTablesMap.containsKey(srcTableDefinition.getTableName())) {
                    DBAnalyzerSubTask indexMissingTask = idxAnalyzeTask.getSubTasks(isTableDetails ? "idxMissingInTD" : "idxMissingInDB");
                    DBAnalyzerSubTask indexMisMatchTask = idxAnalyzeTask.getSubTasks(isTableDetails ? "idxMismatchInTD" : "idxMismatchInDB");
                    DBAnalyzerSubTask indexExcessTask = idxAnalyzeTask.getSubTasks(isTableDetails ? "idxExcessInTD" : "idxExcessInDB");

                    List<String> indexMissingList = new ArrayList<String>();
                    List<String> indexNameMisMatchList = new ArrayList<String>();
                    List<String> indexColumnMisMatchList = new ArrayList<String>();
                    List<String> indexExcessList = new ArrayList<String>();

                    Map<String, TreeSet<String>> destIndexNameVsColumnList = new HashMap<String, TreeSet<String>>();
                    if(destTableDefinition.getIndexes() != null) {
                        Iterator<IndexDefinition> destIndexIterator = destTableDefinition.getIndexes().iterator();
                        while(destIndexIterator.hasNext()) {
                            IndexDefinition destIndex = destIndexIterator.next();
                            // Column sets are TreeSets, so order is ignored; destination indexes
                            // sharing a name collapse into one entry.
                            destIndexNameVsColumnList.put(destIndex.getName(), new TreeSet<String>(destIndex.getColumns()));
                        }
                    }

                    if(srcTableDefinition.getIndexes() != null) {
                        Iterator<IndexDefinition> srcIndexIterator = srcTableDefinition.getIndexes().iterator();
                        while(srcIndexIterator.hasNext()) {
                            IndexDefinition srcIndex = srcIndexIterator.next();
                            // The name used for lookup is lower-cased in the DB pass on
                            // PostgreSQL, but reports use the original source name.
                            String srcIndexName = getPgDBSpecificIndexCol(srcIndex.getName(), isTableDetails);
                            TreeSet<String> srcIndexCols = new TreeSet<String>(getPgDBSpecificIndexCol(new ArrayList<String>(srcIndex.getColumns()),isTableDetails));
                            
                            if(destIndexNameVsColumnList.containsKey(srcIndexName)) {
                                if(indexMisMatchTask != null && indexMisMatchTask.isScan()) {
                                    if(!destIndexNameVsColumnList.get(srcIndexName).equals(srcIndexCols)) {
                                        logger.log(Level.INFO, "IndexColumnMisMatch found for table :: {0} :: srcIndexColumn :: {1} :: destIndexColumn :: {2} :: isTableDetails :: {3}", new Object[]{srcTableDefinition.getTableName(), srcIndexCols, destIndexNameVsColumnList.get(srcIndexName), isTableDetails});
                                        indexColumnMisMatchList.add(srcIndex.getName());
                                    }
                                } else {
                                    logger.log(Level.INFO, "Skipping IndexAnalysis :: INDEX_MISMATCH_{0} task since \"scan\" is \"false\"", (isTableDetails ? "IN_TD" : "IN_DB"));
                                }
                                // The matched destination entry is removed so it cannot count as
                                // excess or match another source index.
                                destIndexNameVsColumnList.remove(srcIndexName);
                            } else if(destIndexNameVsColumnList.containsValue(srcIndexCols)) {
                                String indexMismatchName = "";
                                for(Map.Entry<String,TreeSet<String>> entry : destIndexNameVsColumnList.entrySet()) {
                                    if(entry.getValue().equals(srcIndexCols)) {
                                        indexMismatchName = entry.getKey();
                                        break;
                                    }
                                }
                                if(indexMisMatchTask != null && indexMisMatchTask.isScan()) {
                                    logger.log(Level.INFO, "IndexNameMisMatch found for table :: {0} :: srcIndexName :: {1} :: destIndexName :: {2} :: isTableDetails :: {3}", new Object[]{srcTableDefinition.getTableName(), srcIndex.getName(), indexMismatchName, isTableDetails});
                                    indexNameMisMatchList.add(srcIndex.getName()+","+indexMismatchName);
                                } else {
                                    logger.log(Level.INFO, "Skipping IndexAnalysis :: INDEX_MISMATCH_{0} task since \"scan\" is \"false\"", (isTableDetails ? "IN_TD" : "IN_DB"));
                                }
                                destIndexNameVsColumnList.remove(indexMismatchName);
                            } else {
                                if(indexMissingTask != null && indexMissingTask.isScan()) {
                                    // Missing indexes are recorded only in the DB pass and only
                                    // for tables where isOpmDbSchemaTable is false.
                                    if(!isTableDetails && !dbUtil.isOpmDbSchemaTable(srcTableDefinition.getTableName())) {
                                        logger.log(Level.INFO, "IndexMissing found for table :: {0} :: srcIndexName :: {1} :: destIndexNameVsColumnList :: {2} :: isTableDetails :: {3}", new Object[]{srcTableDefinition.getTableName(), srcIndexName, destIndexNameVsColumnList, isTableDetails});
                                        indexMissingList.add(srcIndex.getName());
                                    } else {
                                        logger.log(Level.INFO, "Skipping IndexAnalysis :: INDEX_MISSING_{0} task since table is a OPM schema table", (isTableDetails ? "IN_TD" : "IN_DB"));
                                    }
                                } else {
                                    logger.log(Level.INFO, "Skipping IndexAnalysis :: INDEX_MISSING_{0} task since \"scan\" is \"false\"", (isTableDetails ? "IN_TD" : "IN_DB"));
                                }
                            }
                        }
                    }

                    if(indexExcessTask != null && indexExcessTask.isScan()) {
                        List<TreeSet<String>> fkColumns = new ArrayList<TreeSet<String>>();
                        // In the DB pass, indexes on exactly an FK's columns are not reported as
                        // excess, except for tables where isOpmDbSchemaTable is true.
                        if(srcTableDefinition.getForeignKeyList() != null && !isTableDetails) {
                            Iterator<ForeignKeyDefinition> fkIterator = srcTableDefinition.getForeignKeyList().iterator();
                            while(fkIterator.hasNext()) {
                                ForeignKeyDefinition fkDefSrc = fkIterator.next();
                                fkColumns.add(new TreeSet(getPgDBSpecificIndexCol(new ArrayList(fkDefSrc.getFkColumns()),isTableDetails)));
                            }
                            if(!isTableDetails && !dbUtil.isOpmDbSchemaTable(srcTableDefinition.getTableName())){
                               removeFKcolsFromIndexExcessList(fkColumns, destIndexNameVsColumnList);
                            }
                        }
                        if(!destIndexNameVsColumnList.keySet().isEmpty()) {
                            logger.log(Level.INFO, "Index Excess found for table :: {0} :: destIndexNameVsColumnList :: {1} :: isTableDetails :: {2}", new Object[]{srcTableDefinition.getTableName(), destIndexNameVsColumnList, isTableDetails});
                            indexExcessList.addAll(destIndexNameVsColumnList.keySet());
                        }
                    } else {
                        logger.log(Level.INFO, "Skipping IndexAnalysis :: INDEX_EXCESS_{0} task since \"scan\" is \"false\"", (isTableDetails ? "IN_TD" : "IN_DB"));
                    }

                    if(!indexMissingList.isEmpty()) {
                        logger.log(Level.SEVERE, "{0}IndexAnalysis :: Index Missing found for the table :: {1} :: isTableDetails :: {2} :: indexMissingList :: {3}", new Object[]{DBAnalyzerConstants.DB_ERROR, srcTableDefinition.getTableName(), isTableDetails, indexMissingList});
                        diffMap.put((isTableDetails ? "19a" : "19b"), indexMissingList);
                    }

                    if(!indexExcessList.isEmpty()) {
                        logger.log(Level.SEVERE, "{0}IndexAnalysis :: Index Excess found for the table :: {1} :: isTableDetails :: {2} :: indexExcessList :: {3}", new Object[]{DBAnalyzerConstants.DB_ERROR, srcTableDefinition.getTableName(), isTableDetails, indexExcessList});
                        diffMap.put((isTableDetails ? "24a" : "24b"), indexExcessList);
                    }

                    // Both mismatch kinds share one key, as lists under IndexNameMisMatch and
                    // IndexColumnMisMatch.
                    if(!indexNameMisMatchList.isEmpty() || !indexColumnMisMatchList.isEmpty()) {
                        HashMap<String,List<String>> indexMisMatchMap = new HashMap<String,List<String>>();
                        if(!indexNameMisMatchList.isEmpty()) {
                            indexMisMatchMap.put("IndexNameMisMatch", indexNameMisMatchList);
                        }
                        if(!indexColumnMisMatchList.isEmpty()) {
                            indexMisMatchMap.put("IndexColumnMisMatch", indexColumnMisMatchList);
                        }
                        logger.log(Level.SEVERE, "{0}IndexAnalysis :: Index MisMatch found for the table :: {1} :: isTableDetails :: {2} :: indexMisMatchMap :: {3}", new Object[]{DBAnalyzerConstants.DB_ERROR, srcTableDefinition.getTableName(), isTableDetails, indexMisMatchMap});
                        diffMap.put((isTableDetails ? "23a" : "23b"), indexMisMatchMap);
                    }
                } else {
                    logger.log(Level.INFO, "Skipping IndexAnalysis task for dynamic table {0} :: isTableDetails :: {1}", new Object[]{srcTableDefinition.getTableName(), isTableDetails});
                }
            } else {
                logger.log(Level.INFO, "Skipping IndexAnalysis tasks since \"scan\" is \"false\".....");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while performing index analysis scan " ,ex);
        }
    }

    /**
     * This method checks and handles general table corruption for all the tables of the data-dictionary,
     * before the table details or database-specific checks are done.
     * Tables whose corruption cannot be handled are removed from further analysis.
     */
    private void checkAndHandleTableCorruption() {
        // First collects corruption results for every non-template DD table and merges them into
        // tableDiffMap; then, on PostgreSQL with action enabled for sub-task 5a, tries to handle
        // each table. A table that cannot be handled is removed from all three definition maps, so
        // the reindex and both passes skip it.
        logger.log(Level.INFO, "checkAndHandleTableCorruption() :: Entered");
        Map.Entry entry = null;
        String tableName = "";
        TableDefinition ddTD = null;
        Map<String,Map<String,Object>> corruptionTableDiffMap = new TreeMap<String,Map<String,Object>>();
        for (Iterator it = tableDefinitionFromDD.entrySet().iterator(); it.hasNext();) {
            entry = (Map.Entry) it.next();
            tableName = (String) entry.getKey();
            if(!templateTablesSet.contains(tableName)) {
                ddTD = (TableDefinition) entry.getValue();
                // Each table gets a fresh map, so only tables with a failure end up in the
                // collected results.
                Map<String,Object> corruptionMap = new TreeMap<String,Object>();
                doTableCorruptionAnalysis(ddTD, dbUtil.getTaskDetails(), corruptionMap);
                if(!corruptionMap.isEmpty()) {
                    corruptionTableDiffMap.put(tableName, corruptionMap);
                }
            }
        }
        
        logger.log(Level.INFO, "checkAndHandleTableCorruption() :: corruptionTableDiffMap :: {0}", corruptionTableDiffMap);
        if(!corruptionTableDiffMap.isEmpty()) {
            // putAll replaces any inner map the caller already had for those tables, so such
            // tables start with only their corruption entry.
            tableDiffMap.putAll(corruptionTableDiffMap);
            DBAnalyzerSubTask subTask = dbUtil.getSubTaskDetails("5a");
            if(isPostgresDB && subTask != null && subTask.isAction()) {
                for (Map.Entry mapentry : corruptionTableDiffMap.entrySet()) {
                    tableName = (String) mapentry.getKey();
                    Map<String,Object> corruptionMap = (Map) mapentry.getValue();
                    // Only 5a entries hold the detail map the handler expects.
                    Map<String,Object> pgsqlCorruptionDetails = (HashMap) corruptionMap.get("5a");
                    boolean action = DBAnalyzerAction.handleCorruptions(connection, tableName, pgsqlCorruptionDetails, logger);
                    if(action){
                        dbUtil.setIssueFixed(tableName, "5a");
                        logger.log(Level.SEVERE, "Corruption handled successfully for [{0}]", tableName);
                    } else {
                        logger.log(Level.SEVERE, "Corruption handling FAILED for [{0}]", tableName);
                        dbUtil.setExit(true);
                        logger.log(Level.SEVERE, "Going to skip other analysis for table [{0}], as the table was corrupted & corruption can't be handled.", tableName);
                        // These are the caller's maps, so the removal also hides the table from
                        // the caller; its corruption entry stays in tableDiffMap.
                        tableDefinitionFromDD.remove(tableName);
                        tableDefinitionFromTD.remove(tableName);
                        tableDefinitionFromDB.remove(tableName);
                        logger.log(Level.SEVERE, "================== Post DBAnalyzer upgrade will be blocked. setExit is made true as PgSQL corruption cannot be handled for the table ==================");
                    }
                }
            } else {
                logger.log(Level.INFO, "checkAndHandleTableCorruption() :: Action disabled for table corruption.");
                // With action disabled or on another database, any corruption at all sets the exit
                // flag.
                dbUtil.setExit(true);
                logger.log(Level.SEVERE, "================== Post DBAnalyzer upgrade will be blocked. setExit is made true as action for table corruption is disabled ==================");
            }
        }
    }
    
    /**
     * Returns the trimmed lines of a whitelist file as a set. It looks first for
     * Patch/<name>_patched.txt under server.dir and then for <name>.txt in the patch's
     * PreInstall/conf directory; with neither file, or on a read error, the set is empty or holds
     * only the lines read so far.
     */
    private Set readCleanupFiles(String fileName){
        logger.log(Level.INFO, "TDDiffFetcher.readCleanupFiles() :: Entered for file {0}", fileName);
        Set<String> tablesSet = new HashSet();
        FileReader fr = null;
        BufferedReader br = null;
        try{
            String tablename = null;

            String patchDir = System.getProperty("server.dir")+File.separator+"Patch"+File.separator+System.getProperty("patchversion")+File.separator+System.getProperty("context")+File.separator+"PreInstall"+File.separator+"conf"+File.separator; 
            // For example the name "orphanedrows" looks for orphanedrows_patched.txt here first.
            File file = new File(System.getProperty("server.dir")+File.separator+"Patch"+File.separator+fileName+"_patched.txt"); //searching for <filename>_patched.txt file
            logger.log(Level.INFO, "TDDiffFetcher.readCleanupFiles() :: patched file exists :: {0}", file.exists());
            if(!file.exists()) {
                String ppmFilePath = patchDir+fileName+".txt"; //searching for <filename>.txt file inside ppm patch
                logger.log(Level.INFO, "TDDiffFetcher.readCleanupFiles() :: patched file does not exists. Going with file {0} in PPM.", ppmFilePath);
                file = new File(ppmFilePath);
            } else {
                logger.log(Level.INFO, "TDDiffFetcher.readCleanupFiles() :: patched file exists.");
            }
            boolean isfileExist = file.exists();
            logger.log(Level.INFO, "TDDiffFetcher.readCleanupFiles() :: isfileExist :: {0}", isfileExist);
            if(isfileExist){
                fr = new FileReader(file);
                br = new BufferedReader(fr);
                while((tablename = br.readLine()) != null) {
                    // Lines are trimmed but keep their case, and the later contains checks are
                    // case-sensitive.
                    tablesSet.add(tablename.trim());
                }
            }
            logger.log(Level.INFO, "TDDiffFetcher.readCleanupFiles() :: tablesSet :: {0}", tablesSet);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while parsing file." , e);

        } finally {
            try {
               if(br != null) {
                    br.close();
                   }
            } catch(Exception e) {
                logger.log(Level.INFO, "Exception while closing BufferedReader " ,e);
            }
            try {
               if(fr != null) {
                   fr.close();
                   }
            } catch(Exception e) {
                logger.log(Level.INFO, "Exception while closing FileReader " ,e);
               }
           }
        return tablesSet;
    }

    /**
     * Runs REINDEX TABLE once and returns true on success; any exception gives false, logged only
     * at INFO, so the caller moves on to its next recovery step.
     */
    private boolean reindexTable(String tableName) {
        logger.log(Level.INFO, "Going to reindex table {0} again to verify if exception is handled.", tableName);
        PreparedStatement stmt = null;
        try {
            String query = "REINDEX TABLE " + tableName;
            stmt = connection.prepareStatement(query);
            stmt.execute();
            logger.log(Level.INFO, "reindexTable() :: Reindex is success for the table {0}. Exception is handled.", tableName);
            return true;
        } catch(Exception ex) {
            logger.log(Level.INFO, "reindexTable() :: Exception is still not handled. Proceeding with next steps..");
            return false;
        } finally {
            try {
                if(stmt!=null) {
                    stmt.close();
                }
            } catch(Exception ex1) {
                logger.log(Level.WARNING,"reindexTable() :: Exception occured while closing statement ",ex1);
            }
        }
    }

    /**
     * Method to get the error indexes if reindex is failed for a table
     * @param tableDef tabledefinition object
     * @return Map of "pk" / "uk" to the names of the indexes that failed to build
     */
    private Map<String, List<String>> getErrorIndexes(TableDefinition tableDef) {
        // Rebuilds the PK index and then each UK index by name with REINDEX INDEX, and returns
        // "pk" with a single name list or "uk" with every failing UK; a map with no entries means
        // every index rebuilt.
        logger.log(Level.INFO, "getErrorIndexes() :: Going to fetch the troublesome indexes for the table {0}", tableDef.getTableName());
        Map<String, List<String>> errorConstraints = new HashMap<>();
        PreparedStatement stmt = null;
        String constraintName = null;
        try {
            try {
                constraintName = tableDef.getPrimaryKey().getName();
                String reindexQuery = "REINDEX INDEX " + constraintName;
                stmt = connection.prepareStatement(reindexQuery);
                stmt.execute();
            } catch(Exception ex) {
                logger.log(Level.INFO, "getErrorIndexes() :: Exception occured while trying to build the index {0}. Adding it to the error indexes", constraintName);
                // Arrays.asList gives a fixed-size list, which reindexForTables only reads.
                errorConstraints.put("pk", Arrays.asList(constraintName));
            }
            List<String> ukConstraints = new ArrayList<>();
            List<UniqueKeyDefinition> uniqueKeyDefinitions = tableDef.getUniqueKeys();
            if(uniqueKeyDefinitions != null) {
                for(UniqueKeyDefinition ukDef:uniqueKeyDefinitions) {
                    constraintName = ukDef.getName();
                    try {
                        String reindexQuery = "REINDEX INDEX " + constraintName ;
                        // The PK's or the previous UK's statement is closed first, whether its
                        // REINDEX failed or not.
                        if(stmt != null) {
                            stmt.close();
                        }
                        stmt = connection.prepareStatement(reindexQuery);
                        stmt.execute();
                    } catch(Exception ex) {
                        logger.log(Level.INFO, "getErrorIndexes() :: Exception occured while trying to build the index {0}. Adding it to the error indexes",constraintName);
                        ukConstraints.add(constraintName);
                    }
                }
                // The uk key is added only when at least one UK failed, so its absence means every
                // UK index rebuilt.
                if(!ukConstraints.isEmpty()) {
                    errorConstraints.put("uk", ukConstraints);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "getErrorIndexes() :: Exception occured while getting troublesome indexes", ex);
        } finally {
            try {
                if(stmt!=null) {
                    stmt.close();
                }
            } catch(Exception ex1) {
                logger.log(Level.WARNING,"getErrorIndexes() :: Exception occured while closing statement ",ex1);
            }
        }
        logger.log(Level.INFO, "getErrorIndexes() :: Error PKIndex -> {0}",  String.valueOf(errorConstraints.get("pk")));
        logger.log(Level.INFO, "getErrorIndexes() :: Error UKIndexes -> {0}",  String.valueOf(errorConstraints.get("uk")));
        return errorConstraints;
    }

    /**
     * Method to check if all the other columns has the same value for the rows with duplicate value of a given set of columns
     *
     * @param tableDef
     * @param tableName
     * @param indexColumnsList
     * @param isPostgresDB
     * @return boolean
     */
    private boolean isAllOtherColumnsHaveSameValue(TableDefinition tableDef, String tableName, List<String> indexColumnsList, boolean isPostgresDB) {
        // Looks for any group of rows that share the index columns but differ in another column,
        // and returns true only when none exists; query failures return false.
        boolean toRet = false;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String columns = StringUtils.join(DBAnalyzerUtil.getDBSpecificColumnName(indexColumnsList, isPostgresDB).toArray(new String[indexColumnsList.size()]),",");
            List<String> allOtherColumns = tableDef.getColumnNames();
            // The index columns are removed so only the remaining columns are compared within each
            // group.
            allOtherColumns.removeAll(indexColumnsList);
            String query = "SELECT 1 AS DIFF_DUPS FROM " + tableName + " GROUP BY " + columns + " HAVING COUNT(*)>1";
            StringBuilder criteria = new StringBuilder();
            int count = 0;
            for(String col : allOtherColumns) {
                if(count==0) {
                    // MIN and MAX of each column cast to text differ only when the group holds two
                    // values; COALESCE turns null into the empty string, so null and '' count as
                    // the same.
                    criteria.append("COALESCE(MIN("+col+"::text),'')<>"+"COALESCE(MAX("+col+"::text),'')");
                } else {
                    criteria.append(" OR");
                    criteria.append(" COALESCE(MIN("+col+"::text),'')<>"+"COALESCE(MAX("+col+"::text),'')");
                }
                count = count + 1;
            }
            if(!criteria.toString().isEmpty()) {
                // For example: SELECT 1 AS DIFF_DUPS FROM T GROUP BY ID HAVING COUNT(*)>1 AND
                // (COALESCE(MIN(NAME::text),'')<>COALESCE(MAX(NAME::text),'')) LIMIT 1.
                query = query + " AND (" + criteria.toString() + ")";
            }
            // With no other columns the query simply finds any duplicate group, so a table with
            // duplicates then returns false.
            query = query + " LIMIT 1";
            logger.log(Level.INFO, "isAllOtherColumnsHaveSameValue() :: Query to be executed to check if all values in the remaining columns match for each set of duplicates : {0};", query);
            stmt = connection.prepareStatement(query);
            rs = stmt.executeQuery();
            if(rs.next()) {
                logger.log(Level.INFO, "isAllOtherColumnsHaveSameValue() :: Differences observed in the values of several other columns for some duplicate entries.");
            } else {
                logger.log(Level.INFO, "isAllOtherColumnsHaveSameValue() :: All values in the remaining columns match for each set of duplicates. Returning true");
                toRet = true;
            }
        } catch(Exception ex) {
            logger.log(Level.SEVERE,"isAllOtherColumnsHaveSameValue() :: Exception occured while checking if all other columns have the same value for each duplicates.", ex);
        } finally {
            try {
                if(rs!=null) {
                    rs.close();
                }
            } catch(Exception ex1) {
                logger.log(Level.WARNING,"isAllOtherColumnsHaveSameValue() :: Exception occured while closing resultset ",ex1);
            }
            try {
                if(stmt!=null) {
                    stmt.close();
                }
            } catch(Exception ex1) {
                logger.log(Level.WARNING,"isAllOtherColumnsHaveSameValue() :: Exception occured while closing statement ",ex1);
            }
        }
        return toRet;
    }

    private boolean hasChildTable(String tableName){
        // Starts as true so that a lookup failure counts as having children, which blocks the
        // PK-index deletion in reindexForTables; a null result from the metadata lookup counts as
        // no children.
        boolean hasChild = true;
        try {
            if(MetaDataUtil.getReferringForeignKeyDefinitions(tableName) != null){
                hasChild = !dbUtil.getAllChildTables(MetaDataUtil.getReferringForeignKeyDefinitions(tableName)).isEmpty();
            }else{
                hasChild = false;
            }
        }catch(Exception ex){
             logger.log(Level.SEVERE,"hasChildTable () :: Exception occured while fetching the child tables of table {0}", tableName);
        }
        logger.log(Level.INFO,"Table {0} hasChild : {1}", new Object[]{tableName, hasChild});
        return hasChild;
    }

    /**
     * Generates an SQL query to rename duplicate rows in the specified table.
     *
     * @param tableDef       The table definition containing the table's name, columns, and foreign key information.
     * @param columnsList    The list of column names to be updated with their duplicate rows.
     * @param isPostgresDB   A boolean indicating whether the database is PostgreSQL.
     * @return A SQL UPDATE query string to rename the duplicate rows.
     */
    protected String getQueryToRenameDuplicates(TableDefinition tableDef, List<String> columnsList, boolean isPostgresDB) {

    // Returns an empty string when any column is not CHAR, when any FK of the table uses one of
    // the columns, or when a child table refers to one of them; exceptions also leave it empty.
    // Callers treat an empty result as "cannot rename".
    String tableName = tableDef.getTableName();
    String query = "";

    try {
        // Check if all columns in the columnsList are of character type
        for (String column : columnsList) {
            if (!"CHAR".equalsIgnoreCase(tableDef.getColumnDefinitionByName(column).getDataType())) {
                logger.log(Level.SEVERE, "getQueryToRenameDuplicates() :: Table: {0}, Column: {1} is not a character type. Hence returning empty query..", new Object[]{tableName, column});
                return query;
            }
        }

        // Check if any of the columns from columnsList refers to other tables
        List<ForeignKeyDefinition> foreignKeyDefinitions = tableDef.getForeignKeyList();
        for (ForeignKeyDefinition fkDefinition : foreignKeyDefinitions) {
            if (!Collections.disjoint(columnsList, fkDefinition.getFkColumns())) {
                logger.log(Level.SEVERE, "getQueryToRenameDuplicates() :: Foreign Key constraint : {0} refers one of the columns in : {1}. Hence returning empty query..", new Object[]{fkDefinition.getName(), columnsList});
                return query;
            }
        }

        // Check if the duplicate rows are referenced by any other rows / Child tables, using MetaDataUtil method getReferringForeignKeyDefinitions
        for (String column : columnsList) {
            if (!MetaDataUtil.getReferringForeignKeyDefinitions(tableName, column).isEmpty()) {
                logger.log(Level.SEVERE, "getQueryToRenameDuplicates() :: Columns : {0} are being referred by the child tables. Hence returning empty query..", columnsList);
                return query;
            }
        }

        // Building update query to rename duplicate rows
        StringBuilder setClause = new StringBuilder();
        // Each column is set to its value plus "_" plus rank minus one; arithmetic binds tighter
        // than the concatenation operator in PostgreSQL, so rank 2 appends "_1".
        for (String column : columnsList) {
            setClause.append(DBAnalyzerUtil.getDBSpecificColumnName(column, isPostgresDB))
                     .append(" = t.")
                     .append(column)
                     .append(" || '_' || dr.rank - 1, ");
        }
        // Removes the trailing ", " left by the last column.
        setClause.delete(setClause.length() - 2, setClause.length());
        // Rows in each group are ranked by ctid descending, so the highest ctid keeps its value;
        // three rows holding 'x' become 'x', 'x_1' and 'x_2'.
        query = String.format("UPDATE %s t SET %s FROM (SELECT ctid, ROW_NUMBER() OVER (PARTITION BY %s ORDER BY ctid desc) AS rank FROM %s) dr WHERE t.ctid = dr.ctid AND dr.rank > 1;", tableName, setClause.toString(), StringUtils.join(DBAnalyzerUtil.getDBSpecificColumnName(columnsList, isPostgresDB).toArray(new String[columnsList.size()]),","), tableName);
        logger.log(Level.SEVERE, "getQueryToRenameDuplicates() :: Query : {0} ", query);

    } catch( Exception ex ) {
        logger.log(Level.SEVERE, "getQueryToRenameDuplicates() :: Exception occurred while getting query to rename duplicate rows. Trace :: ", ex);
    }
    // Return the generated query
    return query;
}

    /**
     * Returns true when some UK of the master table in the DD map shares a column with the
     * referenced columns; a master table missing from the DD map throws, is logged, and gives
     * false.
     */
    private boolean canDoAnalysisForMSSQL(String tableName, List<String> slaveColumnList, String masterTable, List<String> masterColumnList) {
        boolean isAnalysisRequired = false;
        try {
            TableDefinition masterTableDefinition = tableDefinitionFromDD.get(masterTable);
            List<UniqueKeyDefinition> masterTableUKs = masterTableDefinition.getUniqueKeys();
            if( masterTableUKs != null) {
                for( UniqueKeyDefinition masterTableUKDef : masterTableUKs ) {
                    List<String> masterTableUKColumns = masterTableUKDef.getColumns();
                    if( ! Collections.disjoint(masterTableUKColumns, masterColumnList) ) {
                        isAnalysisRequired = true;
                        logger.log(Level.INFO, "canDoAnalysisForMSSQL() :: Going to do OrphanedRow analysis for Column(s) {0} of Table [{1}] :: Referenced Column(s) {2} of Table [{3}] contains a UniqueKey.", new Object[]{slaveColumnList, tableName, masterColumnList, masterTable});
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "canDoAnalysisForMSSQL() :: Exception occurred while executing canDoAnalysisForMSSQL.", e);
        }
        return isAnalysisRequired;
    }
}
