/*
 * Defines the fixed string codes and labels used across the analyzer. These are numbered issue
 * codes grouped by kind of check, two space-padded marker tags, nested groups of task and sub-task
 * names, PostgreSQL corruption values and origin labels. Every member is a static constant except
 * one mutable static list. The outer class cannot be created from outside because its only
 * constructor is private. Codes are Strings, so any comparison with them must use equals rather
 * than ==.
 */
package jdbc.dbanalyze;

import java.util.ArrayList;
import java.util.List;

public final class DBAnalyzerConstants {

	 // Table check
    public static final String TABLE_MISSING_IN_TD = "1";
    public static final String TABLE_MISSING_IN_DB = "2";
    public static final String STALE_TABLE_ENTRY_TD = "3";
    public static final String STALE_TABLE_ENTRY_DB = "4";
    /**
     * Code 22 sits with the table checks out of numeric order, and 23, 24 and 25 appear under the
     * index and unique key groups. The numbers therefore do not follow the grouping and cannot be
     * used to infer a check's kind.
     */
    public static final String STALE_TABLE_ENTRY_DB_FOR_PPM = "22";
    
    // Table Corruption specifics
    public static final String PGSQL_CORRUPTION = "5a";
    public static final String MSSQL_CORRUPTION = "5b";
    
    // Column Check
    public static final String COLUMN_MISSING_IN_TD = "6a";
    /**
     * Most checks from here on come in pairs that share a number, with suffix a for the TD side
     * and b for the DB side. For example, 6a and 6b report a column missing in TD or in DB. Codes
     * without a suffix, such as 16 and 25, cover a single case.
     */
    public static final String COLUMN_MISSING_IN_DB = "6b";
    public static final String EXCESS_COLUMN_IN_TD = "7a";
    public static final String EXCESS_COLUMN_IN_DB = "7b";
    public static final String COLUMN_SIZE_MISMATCH_IN_TD = "8a";
    public static final String COLUMN_SIZE_MISMATCH_IN_DB = "8b";
    public static final String COLUMN_DATA_TYPE_MISMATCH_IN_TD = "9a";
    public static final String COLUMN_DATA_TYPE_MISMATCH_IN_DB = "9b";
    
    
    // Primary Key Check
    
    public static final String PRIMARY_KEY_MISSING_IN_TD = "10a";
    public static final String PRIMARY_KEY_MISSING_IN_DB = "10b";
    public static final String PRIMARY_KEY_EXCESS_IN_TD = "11a";
    public static final String PRIMARY_KEY_EXCESS_IN_DB = "11b";
    public static final String PRIMARY_KEY_NAME_MISMATCH_IN_TD = "12a";
    public static final String PRIMARY_KEY_NAME_MISMATCH_IN_DB = "12b";
    
    
    // Foreign key check

    public static final String FOREIGN_KEY_MISSING_IN_TD = "13a";
    public static final String FOREIGN_KEY_MISSING_IN_DB = "13b";
    public static final String FOREIGN_KEY_EXCESS_IN_TD = "14a";
    public static final String FOREIGN_KEY_EXCESS_IN_DB = "14b";
    public static final String FOREIGN_KEY_NAME_MISMATCH_IN_TD = "15a";
    public static final String FOREIGN_KEY_NAME_MISMATCH_IN_DB = "15b";
    
    // Unique key check
    public static final String UNIQUE_KEY_MISSING = "16";
    public static final String UNIQUE_KEY_EXCESS_IN_TD = "17a";
    public static final String UNIQUE_KEY_EXCESS_IN_DB = "17b";
    public static final String UNIQUE_KEY_COLUMN_MISMATCH_IN_TD = "18a";
    public static final String UNIQUE_KEY_COLUMN_MISMATCH_IN_DB = "18b";
    public static final String UNIQUE_KEY_NAME_MISMATCHED = "25";
    
    // Index check
    public static final String INDEX_MISSING_IN_TD = "19a";
    public static final String INDEX_MISSING_IN_DB = "19b";
    public static final String INDEX_MISMATCH_IN_TD = "23a";
    public static final String INDEX_MISMATCH_IN_DB = "23b";
    public static final String INDEX_EXCESS_IN_TD = "24a";
    public static final String INDEX_EXCESS_IN_DB = "24b";
   
    // Duplicate row check
    public static final String DUPLICATE_ROW = "20";

    // Orphaned row check
    public static final String ORPHANED_ROW = "21";
     
    // DB error flag
    public static final String DB_ERROR = " [DB_ERROR] ";

    // Type of rectification
    public static final String DB_ACTION = " [DB_ACTION] ";


    /**
     * This nested class is not static, but its members are compile-time constants, so they are
     * read as DBAnalyzerConstants.Task.TABLE_ANALYSIS without any instance. Being protected, it is
     * reachable only from this package and subclasses.
     */
    protected class Task {

        protected static final String TABLE_ANALYSIS = "TableAnalysis";
     
        protected static final String COLUMN_ANALYSIS = "ColumnAnalysis";
        protected static final String FK_ANALYSIS = "FKAnalysis";
        protected static final String UK_ANALYSIS = "UKAnalysis";
        protected static final String PK_ANALYSIS = "PKAnalysis";
        protected static final String INDEX_ANALYSIS ="IndexAnalysis";
        protected static final String DUPLICATE_ROW_ANALYSIS = "DuplicateRowAnalysis";
        protected static final String ORPHANED_ROW_ANALYSIS = "OrphanedRowsAnalysis";
        protected static final String TABLE_CORRUPTION = "TableCorruption";
    }
    
    protected class SubTask {

        /**
         * These values are lower camel case, unlike the Task values, which start with a capital
         * letter. Code matching either set must respect that case.
         */
        protected static final String TABLE_MISSING_IN_TD = "tableMissingInTD";
        protected static final String TABLE_MISSING_IN_DB = "tableMissingInDB";
        protected static final String STALE_TABLE_IN_TD = "staleEntryInTD";
        protected static final String STALE_TABLE_IN_DB = "staleEntryInDB";
        protected static final String STALE_TABLE_IN_MT = "staleEntryInMetaTable";
       
    }
    
    //For PgSQL corruptions
    protected class PgSQLCorruption {
        /**
         * This holds fixed operating-system error text, so any match against it depends on that
         * exact wording.
         */
        protected static final String PGSQL_CORRUPTION_1 = "No such file or directory";
        /**
         * The letters r, t and i match PostgreSQL's one-letter relkind values in pg_class for an
         * ordinary table, a TOAST table and an index.
         */
        protected static final String ORGINAL_TABLE = "r";
        protected static final String TOAST_TABLE = "t";
        protected static final String INDEX = "i";
        protected static final int MAX_CORRUPTION_HANDLE_COUNT = 3;

    }
    
    /**
     * The list is not final and starts empty. Because it is static, entries added to it are shared
     * by every user within the same class loader, and the reference itself can be replaced.
     */
    public static List<String> ukDuplicateVerificationIssueConstants = new ArrayList<String>();

    public class Origin {

        /**
         * Origin labels are lower case, so a caller comparing with equals must pass them in that
         * exact case.
         */
        public static final String PPM = "ppm";
        public static final String SCHEDULER = "scheduler";
        public static final String BACKUP = "backup";
        public static final String DB_MIGRATION = "dbmigration";
        public static final String STANDALONE = "standalone";

    }

    // Do not instantiate
    private DBAnalyzerConstants() {
        
    }
    


}
