/*
 * Carries out the corrective actions of a database analyzer, reconciling tables, columns, keys and
 * indexes between the database, the TD metadata tables and the data-dictionary definitions, and
 * repairing duplicate rows, orphan rows and PostgreSQL file corruption. Each protected action
 * applies its change as SQL on the passed connection or through DataAccess.alterTable with the
 * query set not executable, and returns whether it succeeded. Failures mostly go to isBlock, which
 * sets dbaUtil's exit flag for blocking sub-tasks; some key and duplicate actions instead set the
 * isActionFailureSkippable property for tables outside the DDModified list. The alteredConstraints
 * list ties an alterConstraints drop call to its later restore call.
 */
package jdbc.dbanalyze;

import com.adventnet.db.adapter.postgres.ITOMPostgresSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.postgresql.util.PSQLException;

/**
 * One instance serves one analyzer run. Its methods share the dbaUtil helper for sub-task
 * settings, the exit flag and the DDModified table list, and they share the alteredConstraints
 * list between the drop and restore calls of alterConstraints. Callers must therefore drop and
 * restore foreign keys through the same instance.
 */
public class DBAnalyzerAction {

	/**
	 * Logger.getLogger returns the same logger object for the same name, so every class logging
	 * under "DBAnalyzer" writes through the handlers and level set on that one logger.
	 */
	private Logger logger = Logger.getLogger("DBAnalyzer");
	private DBAnalyzerTaskDetails taskDetails = null;
	private DBAnalyzerUtil dbaUtil = null;
	/**
	 * Used only for PostgreSQL-specific SQL pieces: the column type name in forceActionWithUsing
	 * and the max-size check constraint text in verifyAndAddCheckConstraint. All other generated
	 * SQL comes from the adapter of the current database, through getSQLQueryForAlterTableObject.
	 */
	private ITOMPostgresSQLGenerator itompgSQLGenerator = null;
	/**
	 * Holds the names of referring foreign keys that alterConstraints dropped in drop mode.
	 * Restore mode re-adds each referring key whose name is in this list and then clears it, so a
	 * drop call with no matching restore leaves names here that a later restore on another table
	 * would not match.
	 */
	private List<String> alteredConstraints = new ArrayList<String>();

	/**
	 * Both collaborators are stored as given. The PostgreSQL SQL generator is created here once
	 * and reused by every column action on this instance.
	 */
	protected DBAnalyzerAction(DBAnalyzerTaskDetails taskDetails, DBAnalyzerUtil dbaUtil) {
		this.taskDetails = taskDetails;
		this.dbaUtil = dbaUtil;
		this.itompgSQLGenerator = new ITOMPostgresSQLGenerator();
	}

	/**
	 * Registers a table definition in the in-memory metadata and persists it as TD rows. It
	 * returns true on success. On any failure it calls isBlock, removes the definition from
	 * MetaDataUtil again so the cache does not keep a table whose TD rows were never written, and
	 * returns false.
	 */
	protected boolean addMissingTableinTD(TableDefinition tableDefinition, String tableName, String issueConstant) {
		Connection conn = null;
		DataSet ds = null;
		try {
			logger.log(Level.FINE, "-------------------------------------------------------------");
			logger.log(Level.INFO, " [DB_ACTION] addMissingTableinTD() :: tableName :: " + tableName);
			DataObject dataObj = DataAccess.constructDataObject();

			String moduleName = "";
			// A missing table id is taken as the highest TABLE_ID in TableDetails plus one, for
			// example 412 becomes 413. If the aggregate query returns no row the id stays unset.
			if (tableDefinition.getTableID() == null) {
				SelectQueryImpl sq = new SelectQueryImpl(new Table("TableDetails"));
				Column clmn = new Column("TableDetails", "TABLE_ID").maximum();
				clmn.setColumnAlias("MAXID");
				sq.addSelectColumn(clmn);
				RelationalAPI relapi = RelationalAPI.getInstance();
				conn = relapi.getConnection();
				ds = relapi.executeQuery(sq, conn);
				if (ds.next()) {
					tableDefinition.setTableID(Long.parseLong(ds.getValue("MAXID").toString()) + 1);
				}
			}
			// A definition without a module name is assigned a fixed default module, and that same
			// name is used for both the metadata cache and the persisted rows.
			if (tableDefinition.getModuleName() == null) {
				moduleName = "OpManager";
				tableDefinition.setModuleName("OpManager");
			} else {
				moduleName = tableDefinition.getModuleName();
			}
			// Order matters: the definition is first added to the metadata cache, then turned into
			// rows of the data object, then table order is filled in, and only then does
			// DataAccess.add write everything in one call.
			MetaDataUtil.addTableDefinition(moduleName, tableDefinition);
			SchemaBrowserUtil.addTableDefinitionInDO(moduleName, tableDefinition, dataObj);
			SchemaBrowserUtil.fillTableOrderInDO(dataObj);
			logger.log(Level.INFO, " [DB_ACTION] addMissingTableinTD() :: dataObj :: " + dataObj);
			DataAccess.add(dataObj);
			logger.log(Level.INFO, " [DB_ACTION] Successfully added missing TD for the table " + tableName);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.SEVERE, " [DB_ACTION] addMissingTableinTD() ::: Error occurred :: ", ex);
			// isBlock runs before the cleanup so the exit flag is set even when
			// removeTableDefinition itself fails.
			isBlock(issueConstant);
			try {
				MetaDataUtil.removeTableDefinition(tableName);
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, "DBAnalyzerAction.addMissingTableinTD() ::: Error occurred :: ", e);
				return false;
			}
		} finally {
			logger.log(Level.FINE, "-------------------------------------------------------------");
			// A connection is opened only when a table id had to be computed, so both handles may
			// still be null here.
			try{
				if (conn != null) {
					conn.close();
				}
				if (ds != null) {
					ds.close();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Adds every listed column of the DD definition to the TD through one AlterTableQuery, marked
	 * not executable and applied with DataAccess.alterTable. Because all columns share one query,
	 * one bad column fails the whole set. Success returns true; any exception blocks through
	 * isBlock and returns false.
	 */
	protected boolean addMissingColumnTD(Map<String, TableDefinition> tableDefinitionFromDD, String tableName, Set<String> columnSet, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] Entering addMissingColumnTD() " + tableName);

		try {
			TableDefinition td = tableDefinitionFromDD.get(tableName);
			AlterTableQuery atq = new AlterTableQueryImpl(tableName);
			List<UniqueKeyDefinition> ukdList = td.getUniqueKeys();
			// Column names from the diff are trimmed before lookup, since a name with surrounding
			// spaces would not match the DD column definition.
			for (String column : columnSet) {
				column = column.trim();
				boolean isunique = false;
				ColumnDefinition cd = td.getColumnDefinitionByName(column);
				if (ukdList != null) {
					// A column that belongs to a DD unique key is added with that key's name. If
					// it appears in two unique keys it is added once per key; a column in no
					// unique key is added plainly below.
					for (UniqueKeyDefinition ukd : ukdList) {
						if (ukd.getColumns().contains(cd.getColumnName())) {
							atq.addColumn(cd, ukd.getName());
							isunique = true;
						}
					}
				}
				if (!isunique) {
					atq.addColumn(cd);
				}
			}
			atq.setIsExecutable(false);
			logger.log(Level.FINE, " [DB_ACTION] addMissingColumnTD() - AlterTableQuery object  ::: " + atq);
			logger.log(Level.FINE, " [DB_ACTION] addMissingColumnTD() - AlterTable Query ::: " + getSQLQueryForAlterTableObject(atq));
			DataAccess.alterTable(atq);
			logger.log(Level.INFO, " [DB_ACTION] addMissingColumnTD() " + columnSet + " in table " + tableName + " has been added in ColumnDetails....");
			logger.log(Level.FINE, "------------------------------------------------------");
			return true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, " [DB_ACTION] addMissingColumnTD() ::: Error occurred :: ", ex);
			ex.printStackTrace();
			isBlock(issueConstant);
		}
		logger.log(Level.FINE, "------------------------------------------------------");
		return false;
	}

	/**
	 * Brings each listed column in line with its DD definition. Each column runs in its own try,
	 * so one failure does not stop the others. The result is true only if every column either
	 * succeeded, including its check-constraint step, or was skipped for the length rule.
	 * isDatabase picks direct SQL on the connection; otherwise the change goes to the TD through
	 * DataAccess.alterTable.
	 */
	protected boolean modifyColumnMisMatch(Connection connection, Map<String, TableDefinition> tableDefinitionFromDD, String tableName, Set<String> columnSet, boolean isDatabase, boolean isPostgresDB, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] modifyColumnMisMatch() " + tableName);
		boolean action = true;
		// The statement is closed after each successful execute. This last close only matters when
		// execute threw and left the latest statement open.
		PreparedStatement stmt = null;
		for (String column : columnSet) {
			try {
				column = column.trim();
				ColumnDefinition columnDefinition = tableDefinitionFromDD.get(tableName).getColumnDefinitionByName(column);
				AlterTableQuery atq = new AlterTableQueryImpl(tableName);
				atq.modifyColumn(column, columnDefinition);
				// The SQL is generated in both modes; on the TD path it is used only for logging.
				String sqlForAlterTable = getSQLQueryForAlterTableObject(atq);
				logger.log(Level.INFO, "modifyColumnMisMatch() :: AlterTableQuery object for column {0} :: {1}", new Object[] {
						column, atq });
				logger.log(Level.INFO, "modifyColumnMisMatch() :: Alter table SQL query for column {0} :: {1}", new Object[] {
						column, sqlForAlterTable });
				if (!isDatabase) {
					atq.setIsExecutable(false);
					DataAccess.alterTable(atq);
				} else {
					stmt = connection.prepareStatement(sqlForAlterTable);
					stmt.execute();
					stmt.close();
				}
				// Both flags must be true for a check constraint to be added. The test is an AND,
				// so their order in this call does not matter. A column that failed earlier keeps
				// action false.
				action = verifyAndAddCheckConstraint(connection, columnDefinition, isDatabase, isPostgresDB, issueConstant) && action;
				logger.log(Level.INFO, " [DB_ACTION] modifyColumnMisMatch() - has been altered for " + column);
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "DBAnalyzerAction.modifyColumnMisMatch() ::: Error occurred :: ", ex);
				// A message starting with "MaxLength of the column" means the change would shorten
				// a column that holds data. That column is skipped without setting action to false
				// and without blocking.
				if (ex.getMessage() != null && ex.getMessage().startsWith("MaxLength of the column")) {
					logger.log(Level.INFO, " [DB_ACTION] modifyColumnMisMatch() - Trying to reduce the length of the column while having data in it is not recommended.. Hence skipping the action.");
					logger.log(Level.INFO, " [DB_ACTION] modifyColumnMisMatch() - " + ex.getMessage());
					continue;
				}
				// Only for PostgreSQL and issue "9b" is a failed alter retried with an ALTER
				// COLUMN ... USING cast. The retry's own result decides whether this column counts
				// as failed.
				if (isPostgresDB && "9b".equals(issueConstant)) { // for POSTGRES
					ColumnDefinition columnDefinition = tableDefinitionFromDD.get(tableName).getColumnDefinitionByName(column);
					if (!forceActionWithUsing(connection, columnDefinition, issueConstant)) {
						isBlock(issueConstant);
						action = false;
					}
					continue;
				}
				isBlock(issueConstant);
				action = false;
			}
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "modifyColumnMisMatch() :: Exception while closing statement ", ex);
		}
		logger.log(Level.FINE, "------------------------------------------------------");
		return action;
	}

	/**
	 * The SQL dialect follows the adapter of the configured database, so the same AlterTableQuery
	 * produces PostgreSQL or MSSQL syntax depending on the running system.
	 */
	private String getSQLQueryForAlterTableObject(AlterTableQuery atq) throws QueryConstructionException{
		return RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
	}

	/**
	 * Adds the DD primary key of the table. It returns true when the key was added, and also when
	 * the step is skipped for a table outside the DDModified list. It returns false and blocks
	 * when the table is in that list and the key cannot be added.
	 */
	protected boolean addMissingPKinDB(Connection connection, Map<String, TableDefinition> tableDefinitionFromDD, String tableName, String issueConstant, boolean isPostgresDB) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] addMissingPKinDB() :: Table : {0} Issue : {1}", new Object[] {
				tableName, issueConstant });
		PreparedStatement stmt = null;
		boolean action = false;
		try {
			PrimaryKeyDefinition pkDef = tableDefinitionFromDD.get(tableName).getPrimaryKey();
			// Constraints in constraintWithDuplicates have duplicate rows in the DB, so they cannot be added.
			if (DBAnalyzerUtil.constraintWithDuplicates.contains(pkDef.getName().toLowerCase())) {
			    // Block only for tables in the DDModified list; otherwise skip the action.
			    if(isTablePresentInDDModifiedList(tableName)){
			        logger.log(Level.SEVERE , "DBAnalyzerAction.addMissingPKinDB() :: table {0} is present in DDModified list. Hence stopping upgrade",tableName);
			        isBlock(issueConstant);
	                return false;
			    }
			    logger.log(Level.SEVERE , "DBAnalyzerAction.addMissingPKinDB() :: table {0} is NOT present in DDModified list. Hence skipping add missing PK.",tableName);
			    // This JVM-wide system property is only ever set to true in this class, never
			    // cleared. Once set, it stays set for every later reader in the same process.
			    System.setProperty("isActionFailureSkippable","true");
                return true;
            }
			AlterTableQuery atq = new AlterTableQueryImpl(tableName, 9);
			atq.setConstraintName(pkDef.getName());
			atq.setPKColumns(pkDef.getColumnList());
			String addPKConstraintQuery = getSQLQueryForAlterTableObject(atq);
			logger.log(Level.FINE, " [DB_ACTION] addMissingPKinTD() - AlterTableQuery object for table ::: "+atq);
			logger.log(Level.FINE, " [DB_ACTION] addMissingPKinDB() - pkconstraintquery for table " + tableName + " ::: " + addPKConstraintQuery);
			// Issue "10a" records the key in the TD through DataAccess.alterTable; every other
			// issue runs the generated SQL directly on the connection.
			if (issueConstant.equals("10a")) {
				atq.setIsExecutable(false);
				DataAccess.alterTable(atq);
			} else {
				stmt = connection.prepareStatement(addPKConstraintQuery);
				stmt.execute();
			}
			logger.log(Level.INFO, " [DB_ACTION] addMissingPKinDB() primary key added in db for :: " + tableName);
			action = true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, " [DB_ACTION] addMissingPKinDB() ::: Error occurred :: ", ex);
			// A failure blocks the upgrade only for tables in the DDModified list.
			if(!isTablePresentInDDModifiedList(tableName)){
			    logger.log(Level.INFO, "DBAnalyzerAction.addMissingPKinDB() :: failed for table {0} NOT present in DDModified list. Hence NOT blocking upgrade.",tableName);
	            System.setProperty("isActionFailureSkippable","true");
	            action = true;
			}
			else{
			    logger.log(Level.SEVERE, "DBAnalyzerAction.addMissingPKinDB() :: failed for table {0} present in DDModified list. Hence blocking upgrade.",tableName);
			    isBlock(issueConstant);
	             action = false;
			}
		} finally {
			logger.log(Level.FINE, "------------------------------------------------------");
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return action;
	}

	/**
	 * Renames the table's primary key in the database. The generated SQL for modifyPrimaryKey from
	 * pkName to the DD key is executed on the connection. A failure blocks through isBlock and
	 * returns false.
	 */
	protected boolean renamePKMisMatchinDB(Connection connection, Map<String, TableDefinition> tableDefinitionFromDD, String tableName, String pkName, boolean isPGSQL, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] renamePKMisMatchinDB() :: " + tableName);
		PreparedStatement stmt = null;
		boolean action = false;
		try {
			PrimaryKeyDefinition pkDefinition = tableDefinitionFromDD.get(tableName).getPrimaryKey();
			AlterTableQuery atq = new AlterTableQueryImpl(tableName);
			atq.modifyPrimaryKey(pkName, pkDefinition);
			String renamePKQuery = getSQLQueryForAlterTableObject(atq);
			stmt = connection.prepareStatement(renamePKQuery);
			logger.log(Level.FINE, " [DB_ACTION] renamePKMisMatchinDB() - query to rename PK Name MisMatch ::: " + stmt + "query ::: " + renamePKQuery);
			stmt.execute();
			logger.log(Level.INFO, " [DB_ACTION] renamePKMisMatchinDB() primary key mismatch in db corrected for :: " + tableName);
			action = true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, " [DB_ACTION] renamePKMisMatchinDB() ::: Error occurred :: ", ex);
			ex.printStackTrace();
			isBlock(issueConstant);
			action = false;
		} finally {
			logger.log(Level.FINE, "------------------------------------------------------");
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return action;
	}

	/**
	 * Renames the TD constraint row named pkName to the DD primary key name, so that the TD
	 * matches the data dictionary. With the isPPM system property set, the rows are loaded and
	 * updated one by one through a DataObject; otherwise one UpdateQuery with the same criteria is
	 * issued.
	 */
	protected boolean renamePKMisMatchinTD(Map<String, TableDefinition> tableDefinitionFromDD, String tableName, String pkName, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO," [DB_ACTION] renamePKMisMatchinTD() :: " + tableName);
		boolean action = false;
		try {
			String newPKName = tableDefinitionFromDD.get(tableName).getPrimaryKey().getName();
			// Boolean.getBoolean is true only when the system property exists and equals "true"
			// ignoring case. An unset isPPM therefore selects the bulk-query branch, and the same
			// rule applies to every isPPM check in this class.
			if(Boolean.getBoolean("isPPM")){
				SelectQuery selQuery = new SelectQueryImpl(new Table("ConstraintDefinition"));
				selQuery.addSelectColumn(new Column("ConstraintDefinition","*"));
				selQuery.setCriteria(new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), pkName, 0));
				logger.log(Level.FINE, " [DB_ACTION] renamePKMisMatchinTD() - query for checking pk mistmach record in td ::: "+selQuery);
				DataObject dObj = DataAccess.get(selQuery);
				// No matching row is not an error: nothing is updated and the method still reports
				// success.
				if(dObj != null && !dObj.isEmpty()){
					Iterator itr = dObj.getRows("ConstraintDefinition");
					while(itr.hasNext()){
						Row row = (Row) itr.next();
						row.set("CONSTRAINT_NAME", newPKName);
						dObj.updateRow(row);
					}
					DataAccess.update(dObj);
				}
			}else{
				UpdateQuery updQuery = new UpdateQueryImpl("ConstraintDefinition");
				Criteria crit = new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), pkName, 0);
				updQuery.setCriteria(crit);
				updQuery.setUpdateColumn("CONSTRAINT_NAME", newPKName);
				logger.log(Level.FINE, " [DB_ACTION] renamePKMisMatchinTD() - query for renaming pk mistmach in td ::: "
						+ updQuery);
				DataAccess.update(updQuery);
			}
			logger.log(Level.INFO, " [DB_ACTION] renamePKMisMatchinTD() primary key mismatch in db updated for :: " + tableName);
			action = true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, " [DB_ACTION] renamePKMisMatchinTD() ::: Error occurred :: ", ex);
			ex.printStackTrace();
			isBlock(issueConstant);
			action = false;
		}
		return action;
	}

	/**
	 * Replaces the primary key definition of the table with the DD one through
	 * DataAccess.alterTable. isDatabase only decides whether the query stays executable, so both
	 * modes share the same call. A failure blocks and returns false.
	 */
	protected boolean alterPKColumnMisMatchinDBTD(Connection connection, Map<String, TableDefinition> tableDefinitionFromDD, String tableName, String pkName, boolean isDatabase, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] alterPKColumnMisMatchinDBTD() :: " + tableName);
		boolean action = false;
		try {
			PrimaryKeyDefinition pkDefinition = tableDefinitionFromDD.get(tableName).getPrimaryKey();
			AlterTableQuery atq = new AlterTableQueryImpl(tableName);
			atq.modifyPrimaryKey(pkName, pkDefinition);
			if (!isDatabase) {
				atq.setIsExecutable(false);
			}
			logger.log(Level.FINE, " [DB_ACTION] alterPKColumnMisMatchinDBTD() - AlterTableQuery object used ::: " + atq);
			logger.log(Level.FINE, " [DB_ACTION] alterPKColumnMisMatchinDBTD() - AlterTable Query used ::: " + getSQLQueryForAlterTableObject(atq));
			DataAccess.alterTable(atq);
			logger.log(Level.INFO, " [DB_ACTION] alterPKColumnMisMatchinDBTD() ::: Primary Key Column mismatch has been corrected for " + tableName);
			action = true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "DBAnalyzerAction.alterPKColumnMisMatchinDBTD() ::: Error occurred :: ", ex);
			ex.printStackTrace();
			isBlock(issueConstant);
			action = false;
		}
		logger.log(Level.FINE, "------------------------------------------------------");
		return action;
	}

	/**
	 * Adds the named foreign keys, matched case-insensitively against the DD definition, either as
	 * hand-built SQL on the connection or in the TD. Names without a DD match are skipped
	 * silently. The result is true if at least one key was added and no exception occurred. An
	 * exception stops the loop, blocks and returns false, leaving any keys added before it in
	 * place.
	 */
	protected boolean addMissingFKinDBTD(Connection connection, Map<String, TableDefinition> tableDefinitionFromDD, String tableName, String[] fkNames, boolean isDatabase, boolean isPGSQL, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] addMissingFKinDBTD() :: " + tableName + "  isDB :: " + isDatabase);
		PreparedStatement stmt = null;
		boolean action = false;
		try {
			TableDefinition tableDefinition = tableDefinitionFromDD.get(tableName);
			for (String fkName : fkNames) {
				fkName = fkName.trim();
				ForeignKeyDefinition fkDefUsed = null;
				List<ForeignKeyDefinition> fkDefList = tableDefinition.getForeignKeyList();
				for (ForeignKeyDefinition fkDef : fkDefList) {
					if (fkName.equalsIgnoreCase(fkDef.getName())) {
						fkDefUsed = fkDef;
						break;
					}
				}
				if (fkDefUsed != null) {
					if (isDatabase) {
						// For local columns A,B referencing M(X,Y) the builder produces "ALTER
						// TABLE T ADD CONSTRAINT FK FOREIGN KEY (A,B) REFERENCES M (X,Y ) ". Each
						// deleteCharAt removes the trailing comma left by its loop.
						StringBuilder fkConstraintQuery = new StringBuilder("ALTER TABLE " + tableName + " ADD CONSTRAINT " + fkDefUsed.getName() + " FOREIGN KEY (");
						List<String> localColumnList = fkDefUsed.getFkColumns();
						for (String localColumn : localColumnList) {
							fkConstraintQuery.append(localColumn + ",");
						}
						fkConstraintQuery.deleteCharAt(fkConstraintQuery.length() - 1);
						fkConstraintQuery.append(") REFERENCES ").append(fkDefUsed.getMasterTableName()).append(
								" (");
						List<String> refColumnList = fkDefUsed.getFkRefColumns();
						for (String refColumn : refColumnList) {
							fkConstraintQuery.append(refColumn + ",");
						}
						fkConstraintQuery.deleteCharAt(fkConstraintQuery.length() - 1);
						fkConstraintQuery.append(" ) ");
						// Only PostgreSQL gets the constraint clauses appended, with any hyphens
						// in that text replaced by spaces before it is added to the SQL.
						if (isPGSQL) {
							fkConstraintQuery.append(fkDefUsed.getConstraintsAsString().replaceAll("-", " "));
						}
						stmt = connection.prepareStatement(fkConstraintQuery.toString());
						logger.log(Level.FINE, " [DB_ACTION] addMissingFKinDB - Query to add FK in DB for Table " + tableName + " ::: " + fkConstraintQuery.toString());
						stmt.execute();
						logger.log(Level.INFO, " [DB_ACTION] addMissingFKinDB foreign key added in db for :: " + tableName);
						action = true;
					} else {
						// Any TD constraint row with the same name is deleted first, so the TD add
						// below starts without an existing entry of that name. The boolean result
						// of the delete is not checked.
						checkAndDeleteConstraintDefinition(fkDefUsed.getName());
						AlterTableQuery atq = new AlterTableQueryImpl(tableName);
						atq.addForeignKey(fkDefUsed);
						atq.setIsExecutable(false);
						logger.log(Level.FINE, " [DB_ACTION] addMissingFKinTD() - AlterTableQuery for adding foreign key in table " + tableName + " ::: " + atq);
						logger.log(Level.FINE, " [DB_ACTION] addMissingFKinTD() - AlterTable Query for adding foreign key in table " + tableName + " ::: " + getSQLQueryForAlterTableObject(atq));
						DataAccess.alterTable(atq);
						logger.log(Level.INFO, " [DB_ACTION] addMissingFKinTD() foreign key added in td for :: " + tableName);
						action = true;
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, " [DB_ACTION] addMissingFKinDBTD() ::: Error occurred :: ", e);
			e.printStackTrace();
			isBlock(issueConstant);
			action = false;
		} finally {
			logger.log(Level.FINE, "------------------------------------------------------");
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return action;
	}

	/**
	 * Deletes the TD constraint rows whose names are in the trimmed list. It uses one DeleteQuery
	 * normally, or a select followed by row-by-row deletes when isPPM is set. The connection and
	 * isFK arguments are only logged. Any exception blocks and returns false.
	 */
	protected boolean removeExcessFKUKinTD(Connection connection, String tableName, String[] excesskeys, boolean isFK,
	        String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] removeExcessFKinTD() :: " + tableName + "isFK :: " + isFK);
		boolean action = false;
		try {
			String[] trimmedExcessKeys = trimArray(excesskeys);
			if (!Boolean.getBoolean("isPPM")) {
				DeleteQuery delQuery = new DeleteQueryImpl("ConstraintDefinition");
				delQuery.setCriteria(new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"),
					trimmedExcessKeys, 8));
				logger.log(Level.FINE, " [DB_ACTION] removeExcessFKinTD() - DeleteQuery ::: " + delQuery);
				DataAccess.delete(delQuery);
			} else {
				SelectQuery selQuery = new SelectQueryImpl(new Table("ConstraintDefinition"));
				selQuery.addSelectColumn(new Column("ConstraintDefinition", "*"));
				selQuery.setCriteria(new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"),
					trimmedExcessKeys, 8));
				logger.log(Level.FINE, " [DB_ACTION] removeExcessFKinTD() - SelectQuery ::: " +selQuery);
				DataObject dObj = DataAccess.get(selQuery);
				if (dObj != null && !dObj.isEmpty()) {
					Iterator itr = dObj.getRows("ConstraintDefinition");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						DataAccess.delete(row);
					}
				}
			}
			logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.removeExcessFKinTD() - " + Arrays.toString(trimmedExcessKeys) + " has been removed from ConstraintDefinition...");
			action = true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, " [DB_ACTION] removeExcessFKUKinTD() ::: Error occurred :: ", ex);
			ex.printStackTrace();
			isBlock(issueConstant);
			action = false;
		}
		logger.log(Level.FINE, "------------------------------------------------------");
		return action;
	}

	/**
	 * Drops each listed constraint from the database with plain ALTER TABLE ... DROP CONSTRAINT
	 * SQL. The first failure stops the loop; constraints dropped before it stay dropped. An empty
	 * array returns false without blocking.
	 */
	protected boolean removeExcessFKUKinDB(Connection connection, String tableName, String[] excesskeys, boolean isFK,
	        String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] removeExcessFKUKinDB() :: " + tableName + "isFK :: " + isFK);
		PreparedStatement stmt = null;
		boolean action = false;
		try {
			for (String excessKey : excesskeys) {
				excessKey = excessKey.trim();
				String alterTableQuery = "ALTER TABLE " + tableName + " DROP CONSTRAINT " + excessKey;
				stmt = connection.prepareStatement(alterTableQuery);
				logger.log(Level.FINE, " [DB_ACTION] removeExcessFKUKinDB() - Query to remove excess FKUK in " + tableName + " ::: " + alterTableQuery);
				stmt.execute();
				stmt.close();
				logger.log(Level.INFO, " [DB_ACTION] removeExcessFKUKinDB() - " + excessKey + " has been removed...");
				action = true;
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, " [DB_ACTION] removeExcessFKUKinDB() ::: Error occurred :: ", ex);
			ex.printStackTrace();
			isBlock(issueConstant);
			action = false;
		} finally {
			logger.log(Level.FINE, "------------------------------------------------------");
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return action;
	}

	/**
	 * Recreates a unique key. It drops the constraint in the database, removes its TD entry if one
	 * exists, then adds the key again through DataAccess.alterTable. On success the name is
	 * recorded with dbaUtil.setAlteredUkConstraint(name, false), which handleExcessUK checks with
	 * isUkAlteredAlready(name, false) so the key is not altered twice in the database mode.
	 */
	protected boolean alterDropAddUKConstraintInDB(Connection connection, UniqueKeyDefinition uniqueKeyDefinition, String tableName, boolean isPGSQL, String issueConstant) {
		PreparedStatement stmt = null;
		logger.log(Level.FINE, "------------------------------------------------------");
		boolean action = false;
		try {
			logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInDB() :: " + tableName + " UK :: " + uniqueKeyDefinition);
			if (DBAnalyzerUtil.constraintWithDuplicates.contains(uniqueKeyDefinition.getName().toLowerCase())) {
                // The constraint has duplicate rows in the DB. On PostgreSQL the action is skipped for
                // tables outside the DDModified list; otherwise the upgrade is blocked.
                if (isPGSQL && !isTablePresentInDDModifiedList(tableName)) {
                    logger.log(Level.SEVERE , "DBAnalyzerAction.alterDropAddUKConstraintInDB() :: table {0} is NOT present in DDModified list. Hence skipping add missing UK.",tableName);
                    System.setProperty("isActionFailureSkippable", "true");
                    return true;
                }
                logger.log(Level.SEVERE , "DBAnalyzerAction.alterDropAddUKConstraintInDB() :: table {0} is present in DDModified list or the database is MSSQL. Hence stopping upgrade", tableName);
                isBlock(issueConstant);
                return false;
            }
			// The drop result is ignored on both paths, so a constraint that is not in the
			// database does not stop the re-add. MSSQL goes through checkAndDropConstraintInDB
			// because the key may exist there as a unique index rather than a constraint.
			if (!isPGSQL) {
				checkAndDropConstraintInDB(connection, uniqueKeyDefinition.getName(), tableName);
			} else {
				dropUKConstraintIfExistsInDB(connection, uniqueKeyDefinition.getName(), tableName);
			}

			// Check and delete the existing constraint if present.
			SelectQueryImpl sq = new SelectQueryImpl(new Table("ConstraintDefinition"));
			sq.addSelectColumn(new Column("ConstraintDefinition", "CONSTRAINT_ID"));
			Criteria constDefExistCriteria = new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"),
			        uniqueKeyDefinition.getName(), 0);
			sq.setCriteria(constDefExistCriteria);
			logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInDB() - SelectQuery ::: " + RelationalAPI.getInstance().getSelectSQL(sq));
			DataObject dObj = DataAccess.get(sq);
			logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInDB() - dObj ::: " + dObj);
			// The TD entry is removed first, with a non-executable query, so that the add below
			// does not meet an existing definition of the same name.
			if (!dObj.isEmpty()) {
				AlterTableQuery atqDel = new AlterTableQueryImpl(tableName);
				atqDel.removeUniqueKey(uniqueKeyDefinition.getName());
				atqDel.setIsExecutable(false);
				logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInDB() - atqDel :: " + atqDel);
				DataAccess.alterTable(atqDel);
			}

			// Unlike the removal above, this query is left executable when passed to
			// DataAccess.alterTable.
			AlterTableQuery atq = new AlterTableQueryImpl(tableName);
			atq.addUniqueKey(uniqueKeyDefinition);
			String query = getSQLQueryForAlterTableObject(atq);
			logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInDB() - query to add missing UK in DB for table " + tableName + " ::: " + query);
			logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInDB() atq :: " + atq);
			DataAccess.alterTable(atq);
			logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInDB() unique key [" + uniqueKeyDefinition.getName() + "] cols :: " + uniqueKeyDefinition.getColumns() + " added in db for :: " + tableName);
			action = true;
			dbaUtil.setAlteredUkConstraint(uniqueKeyDefinition.getName(), false);
		} catch (Exception ex) {
		    logger.log(Level.SEVERE, " [DB_ACTION] alterDropAddUKConstraintInDB() ::: Error occurred :: ", ex);
			// As in the duplicate check, only PostgreSQL tables outside the DDModified list are
			// tolerated; MSSQL failures always block.
			if(isPGSQL && !isTablePresentInDDModifiedList(tableName)){
                logger.log(Level.INFO , "DBAnalyzerAction.alterDropAddUKConstraintInDB() :: failed for table {0} NOT present in DDModified list. Hence NOT blocking upgrade.",tableName);
                System.setProperty("isActionFailureSkippable","true");
                action = true;
            }
            else{
                logger.log(Level.SEVERE , "DBAnalyzerAction.alterDropAddUKConstraintInDB() :: failed for table {0} present in DDModified list or the database is MSSQL. Hence blocking upgrade.",tableName);
                isBlock(issueConstant);
                action = false;
            }
		} finally {
			logger.log(Level.FINE, "------------------------------------------------------");
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return action;
	}

	/**
	 * Returns true only for a single-column unique key whose DD column exists and is nullable. A
	 * key with several columns, or with a column missing from the DD definition, gives false.
	 */
	private boolean isNullableUniqueKey(TableDefinition tdInDD, UniqueKeyDefinition ukd)
	{
		if(ukd.getColumns().size()==1){
			ColumnDefinition cd = tdInDD.getColumnDefinitionByName(ukd.getColumns().get(0));
			if(cd != null && cd.isNullable()){
				logger.log(Level.INFO, " [DB_ACTION] isNullableUniqueKey() [" + tdInDD.getTableName() + "] DD unique key [" + ukd.getName() + "] cols :: " + ukd.getColumns() + " is nullable true");
				return true;
			}
		}
		logger.log(Level.INFO, " [DB_ACTION] isNullableUniqueKey() [" + tdInDD.getTableName() + "] DD unique key [" + ukd.getName() + "] cols :: " + ukd.getColumns() + " is nullable false");
		return false;
	}

	/**
	 * Removes one unique key from the TD with a non-executable AlterTableQuery. A failure blocks
	 * through isBlock and returns false.
	 */
	protected boolean alterDropUKConstraintInTD(String tableName, String excessNamedUkinTD, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		boolean action = false;
		try {
			logger.log(Level.INFO, " [DB_ACTION] alterDropUKConstraintInTD() :: " + tableName + " excessNamedUkinTD :: " + excessNamedUkinTD);
			AlterTableQuery atq = new AlterTableQueryImpl(tableName);
			atq.removeUniqueKey(excessNamedUkinTD);
			atq.setIsExecutable(false);
			logger.log(Level.FINE, " [DB_ACTION] alterDropUKConstraintInTD() - AlterTableQuery object for table " + tableName + " ::: " + atq);
			logger.log(Level.FINE, " [DB_ACTION] alterDropUKConstraintInTD() - AlterTable Query for table " + tableName + " ::: " + getSQLQueryForAlterTableObject(atq));
			DataAccess.alterTable(atq);
			logger.log(Level.INFO, " [DB_ACTION] alterDropUKConstraintInTD() unique key [" + excessNamedUkinTD + "] has been removed from TD td for :: " + tableName);
			action = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.SEVERE, " [DB_ACTION] alterDropAddUKConstraintInTD() ::: Error occurred :: ", ex);
			isBlock(issueConstant);
			action = false;
		}
		return action;
	}

	/**
	 * Writes a unique key into the TD. It is modified if ConstraintDefinition already has a row of
	 * that name, and added otherwise. On success it is recorded with setAlteredUkConstraint(name,
	 * true), the TD-side counterpart of the flag set by alterDropAddUKConstraintInDB. The
	 * duplicate and failure handling match that method.
	 */
	protected boolean alterDropAddUKConstraintInTD(Connection connection, UniqueKeyDefinition uniqueKeyDefinition, String tableName, boolean isPGSQL, String issueConstant) {
		PreparedStatement stmt = null;
		logger.log(Level.FINE, "------------------------------------------------------");
		boolean action = false;
		try {
			logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInTD() :: " + tableName + " UK :: " + uniqueKeyDefinition);
			if (DBAnalyzerUtil.constraintWithDuplicates.contains(uniqueKeyDefinition.getName().toLowerCase())) {
                // The constraint has duplicate rows in the DB. On PostgreSQL the action is skipped for
                // tables outside the DDModified list; otherwise the upgrade is blocked.
			    if(isPGSQL && !isTablePresentInDDModifiedList(tableName)){
			        logger.log(Level.SEVERE , "DBAnalyzerAction.alterDropAddUKConstraintInTD() :: table {0} is NOT present in DDModified list. Hence skipping add missing UK.",tableName);
		            System.setProperty("isActionFailureSkippable","true");
		            return true;
			    }
		        logger.log(Level.SEVERE , "DBAnalyzerAction.alterDropAddUKConstraintInTD() :: table {0} is present in DDModified list or the database is MSSQL. Hence stopping upgrade",tableName);
			    isBlock(issueConstant);
	            return false;
            }

			// Check whether the constraint already exists in ConstraintDefinition.
			SelectQueryImpl sq = new SelectQueryImpl(new Table("ConstraintDefinition"));
			sq.addSelectColumn(new Column("ConstraintDefinition", "CONSTRAINT_ID"));
			Criteria constDefExistCriteria = new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), uniqueKeyDefinition.getName(), 0);
			sq.setCriteria(constDefExistCriteria);
			logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInTD() - SelectQuery ::: " + RelationalAPI.getInstance().getSelectSQL(sq));
			DataObject dObj = DataAccess.get(sq);
			// The existence check only decides between modifyUniqueKey and addUniqueKey. Both go
			// through the same non-executable DataAccess.alterTable call.
			boolean existsInConstraintDefnTable = !dObj.isEmpty();

			logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInTD() :: " + tableName + " UK :: " + uniqueKeyDefinition.getName() + " ::existsInConstraintDefnTable ::" + existsInConstraintDefnTable);
			AlterTableQuery atq = new AlterTableQueryImpl(tableName);
			if (existsInConstraintDefnTable) {
				atq.modifyUniqueKey(uniqueKeyDefinition);
			} else {
				atq.addUniqueKey(uniqueKeyDefinition);
			}
			atq.setIsExecutable(false);
			logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInTD() - AlterTableQuery object for table " + tableName + " ::: " + atq);
			logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInTD() - AlterTable Query for table " + tableName + " ::: " + getSQLQueryForAlterTableObject(atq));
			DataAccess.alterTable(atq);
			logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInTD() unique key [" + uniqueKeyDefinition.getName() + "] cols :: " + uniqueKeyDefinition.getColumns() + " added in td for :: " + tableName);
			action = true;
			dbaUtil.setAlteredUkConstraint(uniqueKeyDefinition.getName(), true);
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.SEVERE, " [DB_ACTION] alterDropAddUKConstraintInTD() ::: Error occurred :: ", ex);
            // On PostgreSQL a failure does not block the upgrade for tables outside the DDModified list.
            if(isPGSQL && !isTablePresentInDDModifiedList(tableName)){
                logger.log(Level.INFO , "DBAnalyzerAction.alterDropAddUKConstraintInTD() :: failed for table {0} NOT present in DDModified list. Hence NOT blocking upgrade.",tableName);
                System.setProperty("isActionFailureSkippable","true");
                action = true;
            }
            else{
                logger.log(Level.SEVERE , "DBAnalyzerAction.alterDropAddUKConstraintInTD() :: failed for table {0} present in DDModified list or the database is MSSQL. Hence blocking upgrade.",tableName);
                isBlock(issueConstant);
                action = false;
            }
		} finally {
			logger.log(Level.FINE, "------------------------------------------------------");
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return action;
	}

	/**
	 * Delegates to alterDropAddUKConstraintInDB and returns its result, so the drop-then-add
	 * sequence and its duplicate guard apply here too.
	 */
	protected boolean addMissingUK(Connection connection, TableDefinition tableDefinition, UniqueKeyDefinition uniqueKeyDefinition, String tableName, boolean isPGSQL, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] addMissingUK() :: " + tableName + "  UniqueKeyDefinition :: " + uniqueKeyDefinition);
		boolean issueFixed = alterDropAddUKConstraintInDB(connection, uniqueKeyDefinition, tableName, isPGSQL, issueConstant);
		logger.log(Level.INFO, " [DB_ACTION] addMissingUK() :: " + tableName + "  Added UK in DB ? " + issueFixed);
		return issueFixed;
	}

	/**
	 * Drops every named unique key from the database: MSSQL through checkAndDropConstraintInDB,
	 * PostgreSQL through dropUKConstraintIfExistsInDB. A failure does not stop the loop. isBlock
	 * is called once at the end if any drop failed. An empty list returns true.
	 */
	protected boolean handleExcessNamedUKinDB(Connection connection, String tableName, List<String> excessUKNames, boolean isPostgresDB, String issueConstant) {
		boolean issueFixed = true;
		for (String excessUKName : excessUKNames) {
			if (!isPostgresDB) {
				logger.log(Level.INFO, " [DB_ACTION] handleExcessNamedUKinDB() UK Name :: [" + excessUKName
				        + "], Going to checkAndDropConstraintInDB()");
				if (!checkAndDropConstraintInDB(connection, excessUKName, tableName)) {
					issueFixed = false;
				}
			} else {
				logger.log(Level.INFO, " [DB_ACTION] handleExcessNamedUKinDB() UK Name :: [" + excessUKName
				        + "], Going to dropUKConstraintIfExists()");
				if (!dropUKConstraintIfExistsInDB(connection, excessUKName, tableName)) {
					issueFixed = false;
				}
			}
		}
		if (!issueFixed) {
			isBlock(issueConstant);
		}
		return issueFixed;
	}

	/**
	 * Removes each named unique key from the TD, carrying on after a failure.
	 * alterDropUKConstraintInTD already calls isBlock for its own failure, and this method calls
	 * it once more when any removal failed. An empty list returns true.
	 */
	protected boolean handleExcessNamedUKinTD(String tableName, List<String> excessUKNames, String issueConstant) {
		boolean issueFixed = true;
		for (String excessUKName : excessUKNames) {
			logger.log(Level.INFO, " [DB_ACTION] handleExcessNamedUKinTD() UK Name :: [" + excessUKName
					+ "], Going to alterDropUKConstraintInTD()");
			if (!alterDropUKConstraintInTD(tableName, excessUKName, issueConstant)) {
				issueFixed = false;
			}
		}
		if (!issueFixed) {
			isBlock(issueConstant);
		}
		return issueFixed;
	}

	/**
	 * Removes excess columns from unique keys, in the TD when isTD is true and otherwise in the
	 * database. Keys are first grouped by name with the excess columns they contain; then each key
	 * is either narrowed to its remaining columns or dropped when none remain. The returned value
	 * is the outcome of the last key handled; with no matching keys it is false.
	 */
	protected boolean handleExcessUK(Connection connection, Map<String, TableDefinition> tableDefinitions, Map<String, TableDefinition> tableDefinitionFromDD, String tableName, List<String> excessUKCols, boolean isPostgresDB, boolean isTD, String issueConstant) {
		logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() tableName :: [" + tableName + "], isTD [" + isTD + "], Excess UKCol :: [" + excessUKCols + "]");
		TableDefinition tableDefinition = tableDefinitions.get(tableName);
		List<UniqueKeyDefinition> ukDefList = tableDefinition.getUniqueKeys();
		logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() tableName :: [" + tableName + "], isTD [" + isTD + "], ukDefList :: " + ukDefList);
		Map<String, Map<String, Object>> ukNameVsExcessUKCols = new HashMap<String, Map<String, Object>>();
		boolean issueFixed = false;
		// Build UK name vs excess columns map
		if (ukDefList != null) {
			for (String excessUKCol : excessUKCols) {
				for (UniqueKeyDefinition uniqueKeyDefinition : ukDefList) {
					List<String> ukCols = uniqueKeyDefinition.getColumns();
					boolean ukColMatched = dbaUtil.existsInList(ukCols,excessUKCol);
					if (ukColMatched) {
						logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() tableName :: [" + tableName
						        + "], isTD [" + isTD + "], Excess UKCol :: [" + excessUKCol + "] UK Name :: "
						        + uniqueKeyDefinition.getName());
						if (ukNameVsExcessUKCols.containsKey(uniqueKeyDefinition.getName())) {
							Map<String, Object> excessMap = ukNameVsExcessUKCols.get(uniqueKeyDefinition.getName());
							List<String> excessUKColNames = (List<String>) excessMap.get("excessUKColumns");
							excessUKColNames.add(excessUKCol);
							excessMap.put("excessUKColumns", excessUKColNames);
							// For a named key the definition is swapped for the DD one, so the
							// remaining columns below are computed from the DD column list rather
							// than the compared definition.
							uniqueKeyDefinition = getNamedUKDefn(tableDefinitionFromDD, tableName, isTD,
							        uniqueKeyDefinition);
							excessMap.put("ukDefn", uniqueKeyDefinition);
							ukNameVsExcessUKCols.put(uniqueKeyDefinition.getName(), excessMap);
						} else {
							List<String> excessUKColNames = new ArrayList<String>();
							excessUKColNames.add(excessUKCol);
							Map<String, Object> excessMap = new HashMap<String, Object>();
							excessMap.put("excessUKColumns", excessUKColNames);
							uniqueKeyDefinition = getNamedUKDefn(tableDefinitionFromDD, tableName, isTD,
							        uniqueKeyDefinition);
							excessMap.put("ukDefn", uniqueKeyDefinition);
							ukNameVsExcessUKCols.put(uniqueKeyDefinition.getName(), excessMap);
						}
					}
				}
			}
		}
		logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() isTD [" + isTD + "], ukNameVsExcessUKCols  :: "
		        + ukNameVsExcessUKCols);
		if (!ukNameVsExcessUKCols.isEmpty()) {
			Set<Map.Entry<String, Map<String, Object>>> entrySet = ukNameVsExcessUKCols.entrySet();
			for (Map.Entry<String, Map<String, Object>> entry : entrySet) {
				// A key already rebuilt by an earlier action in the same mode counts as fixed and
				// is not touched again.
				if (dbaUtil.isUkAlteredAlready(entry.getKey(), isTD)) {
					issueFixed = true;
					logger.log(Level.INFO,
					        " [DB_ACTION] handleExcessUK() UK Name :: " + entry.getKey()
					                + "  :: Ignoring this action as it has been already altered.");
					continue;
				}
				Map<String, Object> excessValues = entry.getValue();
				List<String> excessUKColNames = (List<String>) excessValues.get("excessUKColumns");
				UniqueKeyDefinition ukDefn = (UniqueKeyDefinition) excessValues.get("ukDefn");
				List<String> actualUKCols = new ArrayList<String>();

				List<String> columns = ukDefn.getColumns();
				for (String column : columns) {
					actualUKCols.add(column);
				}
				// Continuing the example, UK1(A,B,C) minus [C] leaves [A,B]. The TD path deletes C
				// from the key's column rows, while the database path recreates UK1 on (A,B)
				// through alterDropAddUKConstraintInDB.
				actualUKCols.removeAll(excessUKColNames);

				logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName() + "],  isTD ["
				        + isTD + "], :: actualUKCols :: " + actualUKCols + " excessUKColNames :" + excessUKColNames);
				if (!actualUKCols.isEmpty()) {
					UniqueKeyDefinition newUKDefn = new UniqueKeyDefinition();
					newUKDefn.setName(ukDefn.getName());
					for (String actualUKCol : actualUKCols) {
						newUKDefn.addColumn(actualUKCol);
					}
					logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName() + "], isTD ["
					        + isTD + "], :: newUKDefn :: " + newUKDefn);
					if (isTD) {
						logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName()
						        + "], isTD [" + isTD + "] Going to delExcessColsFromUniqueKeyDefn()");
						issueFixed = delExcessColsFromUniqueKeyDefn(tableName, ukDefn.getName(), excessUKColNames);

					} else {
						logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName()
						        + "], isTD [" + isTD + "] Going to alterDropAddUKConstraintInDB()");
						issueFixed = alterDropAddUKConstraintInDB(connection, newUKDefn, tableName, isPostgresDB,
						        issueConstant);
					}
				} else {
					// All columns excess: the whole key is dropped, from the TD through
					// alterDropUKConstraintInTD, or from the database through the MSSQL or
					// PostgreSQL drop helper.
					if (isTD) {
						logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName()
						        + "], isTD [" + isTD + "] Going to checkAndDeleteConstraintDefinition()");
						issueFixed = alterDropUKConstraintInTD(tableName, ukDefn.getName(), issueConstant);
					} else {
						if (!isPostgresDB) {
							logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName()
							        + "], isTD [" + isTD + "] Going to checkAndDropConstraintInDB()");
							issueFixed = checkAndDropConstraintInDB(connection, ukDefn.getName(), tableName);
						} else {
							logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName()
							        + "], isTD [" + isTD + "] Going to dropUKConstraintIfExists()");
							issueFixed = dropUKConstraintIfExistsInDB(connection, ukDefn.getName(), tableName);
						}
					}
				}
			}
		}
		return issueFixed;
	}

	/**
	 * Returns the DD definition with the same name, compared ignoring case, when dbaUtil reports
	 * the key as named for this table and mode. Otherwise, or when the DD table has no such key,
	 * it returns the given definition unchanged.
	 */
	private UniqueKeyDefinition getNamedUKDefn(Map<String, TableDefinition> tableDefinitionFromDD, String tableName,
	        boolean isTD, UniqueKeyDefinition uniqueKeyDefinition) {
		boolean isNamedUK = dbaUtil.isNamedUK(tableName, uniqueKeyDefinition.getName(), isTD);
		if (isNamedUK) {
			List<UniqueKeyDefinition> uniqueKeys = tableDefinitionFromDD.get(tableName).getUniqueKeys();
			if (uniqueKeys != null) {
				for (UniqueKeyDefinition ddUKDefn : uniqueKeys) {
					if (ddUKDefn.getName().equalsIgnoreCase(uniqueKeyDefinition.getName())) {
						uniqueKeyDefinition = ddUKDefn;
						break;
					}
				}
			}
		}
		return uniqueKeyDefinition;
	}

	/**
	 * Re-applies every foreign key of the DD definition, not only the mismatched ones, with
	 * modifyForeignKey through DataAccess.alterTable. isDatabase only sets whether the query is
	 * executable. The first failure stops the loop, blocks and returns false. A DD table listing
	 * no foreign keys alters nothing and returns false.
	 */
	protected boolean alterFKColumnMisMatchinDBTD(Map<String, TableDefinition> tableDefinitionFromDD, String tableName,
			boolean isDatabase, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] alterFKColumnMisMatchinDBTD() :: " + tableName + "  isDB :: " + isDatabase);
		boolean action = false;
		try {
			TableDefinition tableDefinition = tableDefinitionFromDD.get(tableName);
			List<ForeignKeyDefinition> fkDefList = tableDefinition.getForeignKeyList();
			for (ForeignKeyDefinition fkDef : fkDefList) {
				AlterTableQuery atq = new AlterTableQueryImpl(tableName);
				atq.modifyForeignKey(fkDef);
				if (!isDatabase) {
					atq.setIsExecutable(false);
				}
				logger.log(Level.FINE, " [DB_ACTION] alterFKColumnMisMatchinDBTD() - AlterTableQuery object for FK column mismatch ::: " + atq);
				String sqlForAlterTable = getSQLQueryForAlterTableObject(atq);
				logger.log(Level.FINE, " [DB_ACTION] alterFKColumnMisMatchinDBTD() - AlterTableQuery for FK column mismatch ::: " + sqlForAlterTable);
				DataAccess.alterTable(atq);
				logger.log(Level.INFO, " [DB_ACTION] alterFKColumnMisMatchinDBTD() - Fk column MisMatch for " + fkDef.getName() + " has been altered");
				action = true;
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, " [DB_ACTION] alterFKColumnMisMatchinDBTD() ::: Error occurred :: ", ex);
			ex.printStackTrace();
			isBlock(issueConstant);
			action = false;
		}
		logger.log(Level.FINE, "------------------------------------------------------");
		return action;
	}

	/**
	 * Deletes the TD row for a table that no longer exists, either with one DeleteQuery or, with
	 * isPPM set, by loading and deleting the matching rows. Only DataAccessException is caught
	 * here; any other exception propagates to the caller without blocking.
	 */
	protected boolean removeStaleTablesinTD(String tableName, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, "{0}removeStaleTablesinTD() :: tableName :: {1}", new Object[] {
				DBAnalyzerConstants.DB_ACTION, tableName });
		boolean action = false;
		try {
			if (!Boolean.getBoolean("isPPM")) {
				DeleteQuery delQuery = new DeleteQueryImpl("TableDetails");
				delQuery.setCriteria(new Criteria(new Column("TableDetails", "TABLE_NAME"), tableName, 0));
				logger.log(Level.INFO, "{0}removeStaleTablesinTD() :: delQuery :: {1}", new Object[] {
						DBAnalyzerConstants.DB_ACTION, delQuery });
				DataAccess.delete(delQuery);
				logger.log(Level.INFO, "{0}removeStaleTablesinTD() :: Stale entry in table details for {1} removed successfully", new Object[] {
						DBAnalyzerConstants.DB_ACTION, tableName });
			} else {
				SelectQuery selQuery = new SelectQueryImpl(new Table("TableDetails"));
				selQuery.addSelectColumn(new Column("TableDetails","*"));
				selQuery.setCriteria(new Criteria(new Column("TableDetails", "TABLE_NAME"), tableName, 0));
				logger.log(Level.INFO, "{0}removeStaleTablesinTD() - SelectQuery :: {1}", new Object[] {
						DBAnalyzerConstants.DB_ACTION, selQuery });
				DataObject dObj = DataAccess.get(selQuery);
				if (dObj != null && !dObj.isEmpty()) {
					Iterator itr = dObj.getRows("TableDetails");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						DataAccess.delete(row);
					}
				}
				logger.log(Level.INFO, "{0}removeStaleTablesinTD() :: Stale entry in table details for {1} removed successfully", new Object[] {
						DBAnalyzerConstants.DB_ACTION, tableName });
			}
			action = true;
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, " [DB_ACTION] removeStaleTablesinTD() ::: Error occurred :: ", e);
			e.printStackTrace();
			isBlock(issueConstant);
			action = false;
		}
		logger.log(Level.FINE, "------------------------------------------------------");
		return action;
	}

	/**
	 * Deletes orphan rows using ready-made SQL from the map: "deleteOrphanRow" maps to the delete
	 * queries, and "isBackupNotRequired" holds a "true"/"false" string. A missing flag parses as
	 * false, so a backup of the table and its child tables is taken first. Queries run one by one
	 * and each failure blocks. The result reflects the last query run.
	 */
	protected boolean deleteOrphanedRows(Connection connection, TableDefinition tableDefinition, String tableName, Map orphanRowMap, boolean isPostgresDB, String issueConstant) {
		logger.log(Level.FINE, "------------------------------------------------------");
		boolean deleteKey = orphanRowMap.containsKey("deleteOrphanRow"); // NO I18N
		boolean isBackupNotRequired = Boolean.parseBoolean((String) orphanRowMap.get("isBackupNotRequired"));
		logger.log(Level.INFO, " [DB_ACTION] deleteOrphanedRows() :: orphanRowMap :: {0}", orphanRowMap);
		logger.log(Level.INFO, " [DB_ACTION] deleteOrphanedRows() :: tableName :: {0} :: contains delete query :: {1} :: backup not required :: {2}", new Object[] {
				tableName, deleteKey, isBackupNotRequired });
		boolean action = false;

		boolean backupTaken = false;
		if (!isBackupNotRequired) {
			backupTaken = takeBackup(connection, tableDefinition, isPostgresDB);
		}
		logger.log(Level.INFO, "deleteOrphanedRows() :: isBackupNotRequired :: {0}", isBackupNotRequired);

		// Nothing is deleted unless delete queries exist and either no backup is needed or the
		// backup succeeded. Otherwise the action blocks and returns false.
		if (deleteKey && (isBackupNotRequired || backupTaken)) {
			Map<String, String> deleteQueryMap = (Map<String, String>) orphanRowMap.get("deleteOrphanRow");
			for (Map.Entry<String, String> entry : deleteQueryMap.entrySet()) {
				String delQuery = entry.getValue();
				PreparedStatement stmt = null;
				try {
					stmt = connection.prepareStatement(delQuery);
					logger.log(Level.INFO, " [DB_ACTION] Query to del orphan rows :: {0} ", delQuery);
					long startTime = System.currentTimeMillis();
					stmt.execute();
					long endTime = System.currentTimeMillis();
					logger.log(Level.INFO, "deleteOrphanedRows() :: Time taken(in milliseconds) to execute the query :: {0}", (endTime - startTime));
					action = true;
				} catch (Exception ex) {
					logger.log(Level.SEVERE, " [DB_ACTION] deleteOrphanedRows() ::: Error occurred :: ", ex);
					ex.printStackTrace();
					isBlock(issueConstant);
					action = false;
				} finally {
					logger.log(Level.FINE, "------------------------------------------------------");
					try {
						if (stmt != null) {
							stmt.close();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} else {
			logger.log(Level.INFO, "deleteOrphanedRows() :: Delete queries not available or backup failed for table {0}.", tableName);
			isBlock(issueConstant);
		}
		return action;
	}

	/**
	 * Drops the named unique constraint, or the unique index of that name, from the DB (MSSQL).
	 * @param connection
	 * @param ukName
	 * @param tableName
	 * @return
	 */
	private boolean checkAndDropConstraintInDB(Connection connection, String ukName, String tableName){
	    // When the catalog reports a unique index of this name, it is dropped as a constraint with
	    // the generated SQL. Otherwise, including when the catalog lookup failed, a T-SQL DROP
	    // INDEX guarded by IF EXISTS runs. The guard makes a missing index a no-op that still
	    // returns true. The name is bound as a parameter only in the existence check; the DROP
	    // part is concatenated.
	    if(isUniqueInDB(connection,tableName,ukName)){
	        logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: tableName ::" + tableName + " :: ukName :: " + ukName + ". Going to drop UNIQUE Constraint");
	        return dropUKConstraintIfExistsInDB(connection, ukName, tableName);
	    } else{
	        logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: tableName ::" + tableName + " :: ukName :: " + ukName + ". Going to drop UNIQUE Index");
	       PreparedStatement stmt = null;
	       String dropConstraintQuery = "IF EXISTS (SELECT NAME FROM sysindexes WHERE NAME = ?) DROP INDEX " + ukName + " ON " + tableName;
	       try{
	            stmt = connection.prepareStatement(dropConstraintQuery);
	            stmt.setString(1, ukName);
	            logger.log(Level.INFO, " [DB_ACTION]"+" DBAnalyzerAction.checkAndDropConstraint() :: Drop Constraint Query to be executed - " + dropConstraintQuery + " stmt :: " + stmt);
	            stmt.execute();
	            logger.log(Level.INFO, " [DB_ACTION]"+" DBAnalyzerAction.checkAndDropConstraint() :: Drop Constraint Query executed successfully for " + tableName);
	            return true;
	        }catch(Exception ex){
	            ex.printStackTrace();
	            logger.log(Level.INFO, " [DB_ACTION]"+" DBAnalyzerAction.checkAndDropConstraint() :: Drop Constraint Query failed for " + tableName);
	            return false;
	        }finally{
	            if(stmt != null){
	                try{
	                    stmt.close();
	                }catch(Exception e){e.printStackTrace();}
	            }
	         }
	    }
	}
	
	/**
	 * Checks whether the named non-primary index of the table is unique in the DB (MSSQL).
	 * @param connection
	 * @param tableName
	 * @param constraintName
	 * @return
	 */
	private boolean isUniqueInDB(Connection connection, String tableName, String constraintName)
	{
	    // Reads the SQL Server catalog for a non-primary-key index with this table and index name.
	    // The query returns one row per indexed column, all carrying the same is_unique value, so
	    // the first row decides. No row, or any error, gives false.
	    PreparedStatement stmt = null;
	    ResultSet result = null;
	    boolean isUnique = false;
	    String query = "SELECT DISTINCT Tab.name AS TableName, Ind.name AS IndexName, Col.name AS ColumnName, Ind.is_unique AS IsUnique FROM sys.indexes Ind "
            + "INNER JOIN sys.tables AS Tab ON Tab.object_id = Ind.object_id " 
            + "INNER JOIN sys.index_columns IC ON Ind.object_id = IC.object_id AND Ind.index_id = IC.index_id";
	     query = query + " INNER JOIN sys.all_columns Col ON Tab.object_id = Col.object_id AND IC.column_id = Col.column_id "
	            + "WHERE Ind.is_primary_key = 0 AND Tab.name = ? AND Ind.name = ? ORDER BY TableName , Ind.name ";
	    
	     
	    try {
	        stmt = connection.prepareStatement(query);
	        stmt.setString(1, tableName);
	        stmt.setString(2, constraintName);
	        logger.log(Level.INFO, " [DB_ACTION]"+" DBAnalyzerAction.isUniqueInDB() :: tableName ::  " + tableName +" :: constraintName :: " + constraintName+ " :: query - " + query);
	        result = stmt.executeQuery();
	        if(result != null){
		        if (result.next()) {
		            isUnique = result.getBoolean("IsUnique");
		        }
	        }
	        logger.log(Level.INFO, " [DB_ACTION]"+" DBAnalyzerAction.isUniqueInDB() :: constraintName - " + constraintName + " isUnique :: " +isUnique);
	        return isUnique;
	    } catch (Exception ex) {
	        logger.log(Level.SEVERE, " [DB_ACTION]"+" DBAnalyzerAction.isUniqueInDB() :: Error occurred", ex);
	        return false;
	    }  finally{
	        if(result != null){
	            try{
	                result.close();
	            }catch(Exception e){e.printStackTrace();}
	        }
	        if(stmt != null){
	            try{
	                stmt.close();
	            }catch(Exception e){e.printStackTrace();}
	         }
	    }
	}
	
	/**
	 * To Drop Unique Key Constraint
	 *
	 * @param connection
	 * @param ukName
	 * @param tableName
	 * @return
	 */
	private boolean dropUKConstraintIfExistsInDB(Connection connection, String ukName, String tableName) {
		// No existence check happens in this method. A missing constraint shows up as a failed
		// execute, which is logged and returns false, while success returns true.
		PreparedStatement stmt = null;
		try {
			AlterTableQuery atq = new AlterTableQueryImpl(tableName);
			atq.removeUniqueKey(ukName);
			String dropConstraintQuery = getSQLQueryForAlterTableObject(atq);
			stmt = connection.prepareStatement(dropConstraintQuery);
			logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.dropUKConstraintIfExistsInDB() :: Drop Constraint Query to be executed - " + dropConstraintQuery + " stmt :: " + stmt);
			stmt.execute();
			logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.dropUKConstraintIfExistsInDB() :: Drop Constraint Query executed successfully for " + tableName);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.dropUKConstraintIfExistsInDB() :: Drop Constraint Query failed for " + tableName);
			return false;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Deletes the TD constraint rows with this name, either by query or, with isPPM set, row by
	 * row. Finding no row still returns true; only an exception returns false.
	 */
	private boolean checkAndDeleteConstraintDefinition(String constraintName) {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("ConstraintDefinition"));
        sq.addSelectColumn(new Column("ConstraintDefinition", "CONSTRAINT_ID"));
        Criteria constDefExistCriteria = new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"),constraintName, 0);
        sq.setCriteria(constDefExistCriteria);
        try {
        	logger.log(Level.FINE, " [DB_ACTION] checkAndDeleteConstraintDefinition() - SelectQuery ::: " + RelationalAPI.getInstance().getSelectSQL(sq));
            DataObject dObj = DataAccess.get(sq);
            if (dObj != null && !dObj.isEmpty()) {
            	if (!Boolean.getBoolean("isPPM")) {
	                DeleteQuery delQuery = new DeleteQueryImpl("ConstraintDefinition");
	                delQuery.setCriteria(new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), constraintName, 0));
	                logger.log(Level.FINE, " [DB_ACTION] checkAndDeleteConstraintDefinition() - DeleteQuery ::: " + delQuery);
	                DataAccess.delete(delQuery);
            	}else{
            		Iterator itr = dObj.getRows("ConstraintDefinition");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        DataAccess.delete(row);
                    }
            	}
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

	/**
	 * Removes the excess columns from one unique key in the TD. It looks up the COLUMN_IDs of
	 * those columns for the table through a join of TableDetails and ColumnDetails on TABLE_ID,
	 * and the CONSTRAINT_ID of the key. It then deletes the UniqueKeyDefinition rows matching
	 * both. If either lookup finds nothing, or any step throws, it returns false without blocking.
	 */
	private boolean delExcessColsFromUniqueKeyDefn(String tableName, String constraintName, List<String> excessColumns) {
	    boolean action = false;
	    try{
			SelectQuery sq = new SelectQueryImpl(new Table("TableDetails"));
	        sq.addSelectColumn(new Column("ColumnDetails", "COLUMN_ID"));
	        sq.addJoin(new Join("TableDetails", "ColumnDetails", new String[] {"TABLE_ID"}, new String[] {"TABLE_ID"}, 2));
	        Criteria columnNameCriteria = new Criteria(new Column("ColumnDetails", "COLUMN_NAME"), excessColumns.toArray(), 8);
	        Criteria tableNameCriteria = new Criteria(new Column("TableDetails", "TABLE_NAME"), tableName, 0);
	        sq.setCriteria(tableNameCriteria.and(columnNameCriteria));

	        SelectQuery constraintSq = new SelectQueryImpl(new Table("ConstraintDefinition"));
	        constraintSq.addSelectColumn(new Column("ConstraintDefinition", "CONSTRAINT_ID"));
	        Criteria constraintCri = new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), constraintName, 0);
	        constraintSq.setCriteria(constraintCri);

	        logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - SelectQuery ::: " + RelationalAPI.getInstance().getSelectSQL(sq));
	        logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - constraintSq ::: " + RelationalAPI.getInstance().getSelectSQL(constraintSq));

	        DataObject dObj = DataAccess.get(sq);
	        DataObject constraintDobj = DataAccess.get(constraintSq);
	        Set<Long> excessColIds = new HashSet<Long>();
	        if (!dObj.isEmpty() && !constraintDobj.isEmpty()) {
	        	Row constraintRow = constraintDobj.getRow("ConstraintDefinition");
	        	// If the constraint data object has no ConstraintDefinition row the id stays -1
	        	// and the delete criteria match that id.
	        	long constraintId = -1;
	        	if (constraintRow != null) {
	        		constraintId = (Long) constraintRow.get("CONSTRAINT_ID");
	        	}
	            Iterator rows = dObj.getRows("ColumnDetails");
	            // Collecting the ids of the excess columns
	            while(rows.hasNext()){
	            	Row row = (Row)rows.next();
	            	excessColIds.add((Long)row.get("COLUMN_ID"));
	            }
	            logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - excessColIds ::: " + excessColIds + " :: constraintId :: " + constraintId);
	            Criteria columnIdCriteria = new Criteria(new Column("UniqueKeyDefinition", "COLUMN_ID"), excessColIds.toArray(), 8);
	            Criteria constraintIdCriteria = new Criteria(new Column("UniqueKeyDefinition", "UNIQUE_CONS_ID"), constraintId, 0);
	            if (!Boolean.getBoolean("isPPM")) {
	            	DeleteQuery delQuery = new DeleteQueryImpl("UniqueKeyDefinition");
	                delQuery.setCriteria(columnIdCriteria.and(constraintIdCriteria));
	                logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - DeleteQuery ::: " + delQuery);
	                DataAccess.delete(delQuery);
	            } else {
	            	SelectQuery selQuery = new SelectQueryImpl(new Table("UniqueKeyDefinition"));
	            	selQuery.addSelectColumn(new Column("UniqueKeyDefinition", "*"));
	            	selQuery.setCriteria(columnIdCriteria.and(constraintIdCriteria));
	            	logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - SelectQuery ::: " +selQuery);
		            DataObject dataObj = DataAccess.get(selQuery);
		            if (dataObj != null && !dataObj.isEmpty()) {
		            	Iterator itr = dataObj.getRows("UniqueKeyDefinition");
		            	while (itr.hasNext()) {
		            		Row row = (Row) itr.next();
		            		DataAccess.delete(row);
		            	}
		            }
	            }
	            action = true;
	            logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - Successfully deleted excess columns ::: " + excessColumns + " from UK constraint :" + constraintName);
	        }
	    } catch (Exception ex) {
	        ex.printStackTrace();
	        action = false;
	    }
	    return action;
	}

    /**
     *
     * Method to check PgSQL corruption & handle it.
     *
     * @param connection
     * @param tableName
     * @param pgsqlCorruptionDetails
     * @param issueConstant
     * @return true if corruption has been handled successfully else returns false.
     */
    protected boolean checkPGSQLCorruption(Connection connection, String tableName, Map<String, Object> pgsqlCorruptionDetails, String issueConstant) {
        // Runs the static corruption handler and blocks through isBlock when the table could not
        // be repaired.
        boolean status = handleCorruptions(connection, tableName, pgsqlCorruptionDetails, logger);
        if (!status) {
            isBlock(issueConstant);
        }
        return status;
    }

    /**
     *
     * Method to handle PgSQL corruption. After the first attempt the handling is retried up to three times for the same table.
     *
     * Note: Corruption recheck is done to verify if the corruption has been completely handled or not for that particular table.
     *
     * @param connection
     * @param tableName
     * @param pgsqlCorruptionDetails
     * @param corruptionHandlerLog
     * @return true if PgSQL corruption is handled successfully else returns false.
     */
    public static boolean handleCorruptions(Connection connection, String tableName, Map<String, Object> pgsqlCorruptionDetails, Logger corruptionHandlerLog) {
        // Each pass repairs according to the current error message and then rechecks by reading
        // the whole table. A clean recheck returns true. A failed recheck may store a new message,
        // and the loop repeats until the retry count exceeds MAX_CORRUPTION_HANDLE_COUNT. Any
        // exception returns false. The method is static so it can run with its own logger, without
        // an instance.
        List<String> handledCorruptions = new ArrayList<>();
        String errorMsg = (String) pgsqlCorruptionDetails.get("ErrorMessage");
        // The data directory comes from the db.home system property when isPPM is set; otherwise
        // it comes from the PgSQLHome entry of the details map.
        String pgHome = System.getProperty("db.home");
        if (!Boolean.getBoolean("isPPM")) {
            pgHome = (String) pgsqlCorruptionDetails.get("PgSQLHome");
        }
        int count = 0;
        try {
            do {
                // A message already handled means the last repair did not change the error.
                // Stopping here keeps the same fix from being repeated; this also happens when the
                // recheck failed with a non-PSQLException, since it then leaves ErrorMessage
                // unchanged.
                if (handledCorruptions.contains(errorMsg)) {
                    return false;
                }
                handledCorruptions.add(errorMsg);
                pgsqlCorruptionDetails.put("HandledCorruptions", handledCorruptions);
                if (errorMsg.contains(DBAnalyzerConstants.PgSQLCorruption.PGSQL_CORRUPTION_1)) {
                    // The relfilenode is parsed from the file path in the message and looked up in
                    // pg_class. The found relname and relkind are put into the shared details map
                    // for the switch below.
                    String relfilenode = getRelfilenodeFromException(errorMsg, false, corruptionHandlerLog);
                    getRelfilenodeDetails(connection, relfilenode, pgsqlCorruptionDetails, corruptionHandlerLog);
                    corruptionHandlerLog.log(Level.INFO, "Going to handle corruption for Table: " + tableName + " :: Corruption details: " + pgsqlCorruptionDetails);
                    String relname = (String) pgsqlCorruptionDetails.get("relname");
                    String relkind = (String) pgsqlCorruptionDetails.get("relkind");
                    // Switching on a null String throws NullPointerException. If the pg_class
                    // lookup found nothing and no relkind was stored in an earlier pass, the catch
                    // below ends handling with false.
                    switch (relkind) {
                        case DBAnalyzerConstants.PgSQLCorruption.ORGINAL_TABLE: // r -> ordinary table
                            truncateTable(connection, tableName, pgsqlCorruptionDetails, corruptionHandlerLog);
                            // truncateTable sets NeedNewFile: false after a successful truncate or
                            // when the truncate was refused because of a referencing foreign key,
                            // and true for any other failure. An empty relation file is then
                            // created in its place.
                            if ((boolean) pgsqlCorruptionDetails.get("NeedNewFile")) {
                                createNewFileWithRelfilenode(errorMsg, pgHome, corruptionHandlerLog);
                            }
                            reindex(connection, tableName, "TABLE", relfilenode, corruptionHandlerLog);
                            break;
                        case DBAnalyzerConstants.PgSQLCorruption.TOAST_TABLE: // t -> toast table
                            createNewFileWithRelfilenode(errorMsg, pgHome, corruptionHandlerLog);
                            reindex(connection, tableName, "TABLE", relfilenode, corruptionHandlerLog);
                            break;
                        case DBAnalyzerConstants.PgSQLCorruption.INDEX: // i -> index
                            reindex(connection, relname, "INDEX", relfilenode, corruptionHandlerLog);
                            break;
                        default:
                            reindex(connection, tableName, "TABLE", relfilenode, corruptionHandlerLog);
                            corruptionHandlerLog.log(Level.INFO, "Corruption in " + relname + " of relkind " + relkind + " cannot be handled. Reindexing table done.");
                            break;
                    }
                } else {
                    corruptionHandlerLog.log(Level.INFO, "Corruption cannot be handled for Table: " + tableName + " :: Corruption details: " + pgsqlCorruptionDetails + " :: Proceeding with reindexing the table.");
                    reindex(connection, tableName, "TABLE", null, corruptionHandlerLog);
                }
                // The below "if" condition rechecks the corruption.
                // Corruption handling is repeated until no corruption is found for that particular table or the retries run out.
                if (recheckForCorruption(connection, tableName, pgsqlCorruptionDetails, corruptionHandlerLog)) {
                    corruptionHandlerLog.log(Level.INFO, "Corruption has been handled for Table: " + tableName + " :: Corruption details: " + pgsqlCorruptionDetails);
                    return true;
                }
                // recheckForCorruption stores the message of a new PSQLException here, so the next
                // pass works on the new error.
                errorMsg = (String) pgsqlCorruptionDetails.get("ErrorMessage");
                if (++count > DBAnalyzerConstants.PgSQLCorruption.MAX_CORRUPTION_HANDLE_COUNT) {
                    corruptionHandlerLog.log(Level.INFO, "Corruption handling is running for more than 3 times, so exiting corruption handling for Table: " + tableName + " :: Corruption details: " + pgsqlCorruptionDetails);
                    return false;
                }
            } while (true);
        } catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while handling corruption for table: " + tableName + " :: ", e);
        }
        return false;
    }

    /**
     *
     * Method to recheck PgSQL corruption for a particular table by iterating all the rows of that particular table
     * in batches (five thousand rows by default).
     * Corruption is considered as handled if it has iterated all the rows without raising any errors.
     *
     * @param connection
     * @param tableName
     * @param pgsqlCorruptionDetails
     * @param corruptionHandlerLog
     * @return true if there is no corruption in table else false.
     */
    private static boolean recheckForCorruption(Connection connection, String tableName, Map<String, Object> pgsqlCorruptionDetails, Logger corruptionHandlerLog) {
        // Counts the table's rows, then reads the table in pages with LIMIT and OFFSET, so any
        // page touching damaged storage raises an error. The page size comes from the
        // pgsql.corruption.recheck.rowiteratelimit property, default 5000. For example, 12000 rows
        // give offsets 0, 5000 and 10000. Only PSQLException messages are stored for the next
        // pass; any failure returns false.
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            corruptionHandlerLog.log(Level.INFO, "Going to recheck PgSQL corruption for table: {0}", tableName);
            String countQuery = "SELECT COUNT(*) FROM " + tableName;
            ps = connection.prepareStatement(countQuery);
            rs = ps.executeQuery();
            long tableRowCount = 0;
            while (rs.next()) {
                tableRowCount = rs.getLong(1);
            }
            ps.close();
            corruptionHandlerLog.log(Level.INFO, "\"{0}\" query executed successfully..!", countQuery);
            long rowIterateLimit = Long.parseLong(System.getProperty("pgsql.corruption.recheck.rowiteratelimit", "5000"));
            for (long rowIterateOffset = 0; rowIterateOffset < tableRowCount; rowIterateOffset += rowIterateLimit) {
                String query = "SELECT * FROM " + tableName + " LIMIT " + rowIterateLimit + " OFFSET " + rowIterateOffset;
                corruptionHandlerLog.log(Level.INFO, "Going to execute query: {0}", query);
                ps = connection.prepareStatement(query);
                ps.executeQuery();
                ps.close();
            }
        } catch (PSQLException ex) {
            pgsqlCorruptionDetails.put("ErrorMessage", ex.getMessage());
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred during recheck for corruption: ", ex);
            return false;
        } catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred during recheck for corruption: ", e);
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing result set: ", ex);
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing statement: ", ex);
            }
        }
        return true;
    }

    /**
     *
     * Method to get the relfilenode from the error message.
     *
     * @param exceptionMsg
     * @param withDBOID If true, returns relfilenode along with database oid.
     * @return relfilenode.
     */
    private static String getRelfilenodeFromException(String exceptionMsg, boolean withDBOID, Logger corruptionHandlerLog) {
        // Takes the part of the message that follows "base/" up to the closing double quote. For
        // example, with ..."base/16384/24576"... it returns "24576", or "16384-24576" when
        // withDBOID is true. A message without "base/", or one whose indexes go out of range,
        // yields null.
        String relfilenode = null;
        try {
            if (exceptionMsg.contains("base/")) {
                int dbOidStart = exceptionMsg.indexOf("base/") + "base/".length();
                int dbOidEnd = exceptionMsg.indexOf("/", dbOidStart);
                int pathEnd = exceptionMsg.indexOf("\"", dbOidEnd);
                relfilenode = exceptionMsg.substring(dbOidEnd + 1, pathEnd);
                if (withDBOID) {
                    relfilenode = exceptionMsg.substring(dbOidStart, dbOidEnd) + "-" + relfilenode;
                }
            }
        } catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while getting relfilenode from Error message: ", e);
        }
        return relfilenode;
    }

    /**
     *
     * Method to get relname, relkind from pg_class for the specified relfilenode.
     *
     * @param connection
     * @param relfilenode
     * @param pgsqlCorruptionDetails
     */
    private static void getRelfilenodeDetails(Connection connection, String relfilenode, Map<String, Object> pgsqlCorruptionDetails, Logger corruptionHandlerLog) {
        // Stores relname, relkind and relfilenode in the map only when pg_class has a row for the
        // relfilenode. A null or non-numeric relfilenode fails the parse, which is logged. Because
        // handleCorruptions reuses one map across passes, a failed lookup leaves the values of an
        // earlier pass in place.
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String query = "SELECT RELNAME, RELKIND FROM PG_CLASS WHERE RELFILENODE=?";
            ps = connection.prepareStatement(query);
            ps.setLong(1, Long.parseLong(relfilenode));
            rs = ps.executeQuery();
            if (rs.next()) {
                pgsqlCorruptionDetails.put("relname", String.valueOf(rs.getString("relname")));
                pgsqlCorruptionDetails.put("relkind", String.valueOf(rs.getString("relkind")));
                pgsqlCorruptionDetails.put("relfilenode", relfilenode);
            }
        } catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while getting relfilenode details from pg_class: ", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing result set: ", ex);
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing statement: ", ex);
            }
        }

    }

    /**
     * Method to reindex particular table/index.
     * @param connection
     * @param name table/index name
     * @param type TABLE/INDEX
     * @param relfilenode
     */
    private static void reindex(Connection connection, String name, String type, String relfilenode, Logger corruptionHandlerLog) {
        // Runs REINDEX TABLE or REINDEX INDEX on the named object. The pg_class lookup only runs
        // when the type or name is null and a relfilenode is given. In this class every call
        // passes the type as a literal and a table or found index name. Errors are only logged, so
        // the caller goes on to the recheck.
        PreparedStatement ps = null;
        Map relDetails = new HashMap();
        try {
            if ((type == null || name == null) && relfilenode != null) {
                getRelfilenodeDetails(connection, relfilenode, relDetails, corruptionHandlerLog);
            }
            String relkind = (String) relDetails.get("relname");
            if (DBAnalyzerConstants.PgSQLCorruption.ORGINAL_TABLE.equals(relkind) || DBAnalyzerConstants.PgSQLCorruption.TOAST_TABLE.equals(relkind)) {
                relkind = "TABLE";
            } else if (DBAnalyzerConstants.PgSQLCorruption.INDEX.equals(relkind)) {
                relkind = "INDEX";
            }
            type = type == null ? relkind : type;
            name = name == null ? (String) relDetails.get("relname") : name;
            corruptionHandlerLog.log(Level.INFO, "Going to reindex " + type + " :: " + name);
            String query = "REINDEX " + type + " " + name;
            ps = connection.prepareStatement(query);
            ps.execute();
        } catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while reindexing " + name + " :: ", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing statement: ", ex);
            }
        }
    }

    /**
     * Method to truncate the particular table.
     * @param connection
     * @param tableName
     */
    private static void truncateTable(Connection connection, String tableName, Map<String, Object> pgsqlCorruptionDetails, Logger corruptionHandlerLog) {
        // Empties the table with TRUNCATE TABLE and records the outcome in the details map. The
        // flags it leaves decide in handleCorruptions whether an empty relation file is created
        // before reindexing.
        PreparedStatement ps = null;
        try {
            corruptionHandlerLog.log(Level.INFO, "Going to truncate table: " + tableName);
            String query = "TRUNCATE TABLE " + tableName;
            ps = connection.prepareStatement(query);
            ps.execute();
            pgsqlCorruptionDetails.put("TableTrunctaed", true);
            pgsqlCorruptionDetails.put("NeedNewFile", false);
        } catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while truncating " + tableName + " :: ", e);
            pgsqlCorruptionDetails.put("TableTrunctaed", false);
            pgsqlCorruptionDetails.put("NeedNewFile", true);
            // A truncate refused because another table references this one does not ask for a new
            // file, so NeedNewFile is reset to false for that message.
            if (e.getMessage().contains("ERROR: cannot truncate a table referenced in a foreign key constraint")) {
                corruptionHandlerLog.log(Level.SEVERE, "Truncating for Table: " + tableName + " can't be done as it has child table reference.");
                pgsqlCorruptionDetails.put("NeedNewFile", false);
            }
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing statement: ", ex);
            }
        }
    }

    /**
     *
     * Method to create a new file for the relfilenode which is used by the table.
     *
     * @param errorMsg
     * @param pgHome
     */
    private static void createNewFileWithRelfilenode(String errorMsg, String pgHome, Logger corruptionHandlerLog) {
        // Builds the path <pgHome>/data/base/<database oid>/<relfilenode> from the message, for
        // example pgHome/data/base/16384/24576. File.createNewFile creates an empty file only when
        // none exists, so an existing file is left as it is. Errors, including a message without a
        // path, are only logged.
        String filePath = null;
        try {
            String relfilenode = getRelfilenodeFromException(errorMsg, true, corruptionHandlerLog);
            filePath = pgHome + File.separator + "data"
                    + File.separator + "base"
                    + File.separator + relfilenode.substring(0, relfilenode.indexOf("-"))
                    + File.separator + relfilenode.substring(relfilenode.indexOf("-") + 1);
            corruptionHandlerLog.log(Level.INFO, "Going to create new relation file: " + filePath);
            File file = new File(filePath);
            if (file.createNewFile()) {
                corruptionHandlerLog.log(Level.INFO, "New relation file: " + filePath + " has been created.");
            }
        } catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while creating new relation file " + filePath + " :: ", e);
        }

    }

    /**
     * Collects duplicate values for the table's primary key and each unique key into a map for
     * deleteDuplicateRows. Table NetFlow_Router is skipped when TDDiffFetcher.workingMode equals
     * 1. Errors are logged at FINE level and give back whatever was collected so far.
     */
    protected Map checkforDuplicateRows(Connection connection,TableDefinition tableDefSrc, String tableName, boolean isPostgresDB){
        logger.log(Level.INFO, "Entered into checkforDuplicateRows() :: table : {0}", tableName);

        Map<String, Object> duplicateRowMap = new HashMap();

        try{
            // Keys are checked in order: primary key first, then each unique key. Each call may
            // add an entry to the shared result map.
            if (!"NetFlow_Router".equalsIgnoreCase(tableName) || TDDiffFetcher.workingMode != 1) {
                PrimaryKeyDefinition pkDef = tableDefSrc.getPrimaryKey();
                List<String> columnList = new ArrayList<String>();
                if (pkDef != null) {
                    columnList = pkDef.getColumnList();
                    populateDuplicateRows(connection,tableDefSrc, columnList, tableName,duplicateRowMap, pkDef.getName(), isPostgresDB);
                }
                List<UniqueKeyDefinition> ukList = tableDefSrc.getUniqueKeys();
                if (ukList != null) {
                    for (UniqueKeyDefinition ukDef : ukList) {
                        columnList = ukDef.getColumns();
                        populateDuplicateRows(connection,tableDefSrc, columnList, tableName, duplicateRowMap, ukDef.getName(), isPostgresDB);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception occured while checking for duplicate rows in DB for table : {0} | {1}", new Object[]{tableName, e});

        }
        return duplicateRowMap;
    }

     /**
      * Runs "SELECT cols FROM T [WHERE ...] GROUP BY cols HAVING COUNT(*) > 1" and records any
      * duplicates. Deletable duplicates, on PostgreSQL tables listed in
      * TDDiffFetcher.duplicateRowTablesSet, go in as constraint -> {cols -> delete SQL}. Others go
      * under the key "false" and into constraintWithDuplicates. Exceptions are logged and leave
      * the map unchanged.
      */
     private void populateDuplicateRows(Connection connection,TableDefinition tableDefSrc, List<String> columnList, String tableName, Map<String, Object> diffMap, String objName, Boolean isPostgresDB) throws Exception {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isDuplicate = false;
        try {
                        //convert columnList to DB specific Columns
            String columns = StringUtils.join(dbaUtil.getDBSpecificColumnName(columnList,isPostgresDB).toArray(new String[columnList.size()]), ",");
            String pkColumns = columns;
            PrimaryKeyDefinition pkDef = tableDefSrc.getPrimaryKey();
            if(pkDef != null && !pkDef.getName().equals(objName)) {
                pkColumns = StringUtils.join(dbaUtil.getDBSpecificColumnName(pkDef.getColumnList(),isPostgresDB).toArray(new String[pkDef.getColumnList().size()]), ",");
            }
            if (columns.length() != 0) {
                String query = "SELECT " + columns + " FROM " + tableName;
            String criteria="";

                // For a unique key, which is any key whose name differs from the primary key's,
                // each nullable column adds an IS NOT NULL filter. For UK(A,B) with only B
                // nullable the query reads SELECT A,B FROM T WHERE B IS NOT NULL GROUP BY A,B
                // HAVING COUNT(*) > 1.
                if(pkDef!=null && !pkDef.getName().equals(objName)) {
                    int count = 0;
                    for (String ukcol : columnList) {
                        if (tableDefSrc.getColumnDefinitionByName(ukcol).isNullable()) {
                    criteria+=(count==0 ? " WHERE ":" AND ");
                            criteria +=dbaUtil.getDBSpecificColumnName(ukcol,isPostgresDB)+" IS NOT NULL";
                     count++;
                }
                }
                }

                query+=criteria;
            query = query + " GROUP BY " + columns + " HAVING COUNT(*) > 1";
            stmt = connection.prepareStatement(query);
            rs = stmt.executeQuery();

            // count is the number of duplicated value groups, not the number of surplus rows.
            // Three groups of two rows each give 3.
            int count=0;
                // Counts the duplicated value groups returned by the query
            while (rs.next()) {
                isDuplicate = true;
                count++;
            }

            if (isDuplicate) {
                Map<String, String> duplicateColumnVsQuery = new HashMap<String, String>();
                if(isPostgresDB && TDDiffFetcher.duplicateRowTablesSet.contains(tableName)) {
                    logger.log(Level.SEVERE, "[{0}] Duplicate rows found for columns :: {1} :: Duplicate rows count :: {2} :: Constraint name :: {3}", new Object[]{tableName, columns, count, objName});
                    // Keeps one row per duplicated value and deletes the rest, for example:
                    // DELETE FROM NetDNSResultLatestConfig WHERE ctid IN ( SELECT ctid FROM ( SELECT ctid, ROW_NUMBER() OVER (PARTITION BY "RESOURCEID,CONFTYPE" ORDER BY ctid DESC) AS ROWNUM FROM NetDNSResultLatestConfig  ) AS S1 WHERE ROWNUM > 1);
                    String delQuery = "DELETE FROM " + tableName + " WHERE ctid IN ( SELECT ctid FROM ( SELECT ctid, ROW_NUMBER() OVER (PARTITION BY " + columns +" ORDER BY ctid DESC) AS ROWNUM FROM " +tableName+criteria+") AS S1 WHERE ROWNUM > 1);";
                    duplicateColumnVsQuery.put(columns, delQuery);
                    diffMap.put(objName, duplicateColumnVsQuery);

                    Map<String, Integer> duplicateRowMap;
                    if(DBAnalyzerUtil.duplicateCountMap.containsKey(tableName)) {
                        duplicateRowMap = DBAnalyzerUtil.duplicateCountMap.get(tableName);
                    } else {
                        duplicateRowMap = new HashMap<String, Integer>();
                    }
                    // Storing the duplicate count for each column of the constraint
                    for(String col : columnList) {
                        // The same group count is stored for every column of the key, so a table's
                        // per-column counts reflect the last key checked that uses each column.
                        duplicateRowMap.put(col, count);
                    }
                    DBAnalyzerUtil.duplicateCountMap.put(tableName, duplicateRowMap);
                }
                else {
                    // The "false" entry is replaced for each non-deletable key, so it holds only
                    // the last such key. constraintWithDuplicates, by contrast, collects every
                    // such key name in lower case.
                    duplicateColumnVsQuery.put(objName, columns);
                    diffMap.put("false", duplicateColumnVsQuery);
                    // Gather the constraints with duplicates so that "addMissingPKinDB"
                    // and "alterDropAddUKConstraintInTD" skip them
                    DBAnalyzerUtil.constraintWithDuplicates.add(objName.toLowerCase());
                }
            }}
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception occured ", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.FINE, "Exception occured ", ex);
            }
        }
    }

	/**
	 * Returns a new array with each element trimmed. A null element throws NullPointerException.
	 */
	private String[] trimArray(String[] inputArray) {
		String[] trimmedArray = new String[inputArray.length];
		for (int i = 0; i < inputArray.length; i++) {
			trimmedArray[i] = inputArray[i].trim();
		}
		return trimmedArray;

	}

	/**
     *
     * @param issueId
     * @param tableName
     * @param diffEntry
     * @return TRUE - If action required.
     *
     * Returns false if the sub task's action is disabled, or if the table is an opmanager schema
     * table not listed in DatabaseSchema.conf (except for issues 20, 21 and 5a).
     */
    protected boolean canDoAction(String issueId, String tableName, Map.Entry<String, Object> diffEntry) {
        // A missing sub-task definition returns false without blocking. A sub-task with action
        // disabled returns false and sets the exit flag if it is a blocking one.
        DBAnalyzerSubTask subTask = dbaUtil.getSubTaskDetails(issueId);
        if (subTask == null) {
            logger.log(Level.INFO, " [DB_ACTION] Cannot do action since [subTask] Details is null");
            return false;
        }
        if (!subTask.isAction()) {
            logger.log(Level.INFO," [DB_ACTION]  Not going to do action for the task [" + subTask.getName() + "] as \"action\" is \"false\" :: isBlock ? " + subTask.isBlock() + " :: isExit :: " + dbaUtil.isExit() + " :: diffEntry :: " + diffEntry);
            if (!dbaUtil.isExit() && subTask.isBlock()) {
                logger.log(Level.INFO, " [DB_ACTION] ==================[" + subTask.getName() + "] Post DBAnalyzer this process will be blocked. setExit is made true (1) ==================");
                dbaUtil.setExit(true);
            }
            return false;
        }
        List<String> schemaDDTables = DBSchema2TableDefnConverter.getInstance().getSchemaDDTables(FileConstants.DATABASE_SCHEMA_CONF);
        // The table name is lowered before the lookup, so the schema list is compared in lower
        // case. For schema tables not in that list, only issues "20", "21" and "5a" may proceed.
        if (dbaUtil.isOpmDbSchemaTable(tableName) && (schemaDDTables == null || !schemaDDTables.contains(tableName.toLowerCase()))) {
            if (issueId.equals("21") || issueId.equals("20")) {
                return true;
            }
            if(issueId.equals("5a")){
            	return true;
            } else {
                logger.log(Level.INFO," [DB_ACTION]  Not going to do action for the table [" + tableName+ "]  since it is in DatabaseSchema.conf. isBlock ? " + subTask.isBlock()+ " :: isExit :: " + dbaUtil.isExit() + " :: diffEntry :: " + diffEntry);
                if (!dbaUtil.isExit() && subTask.isBlock()) {
                    logger.log(Level.INFO, " [DB_ACTION] ================== [" + subTask.getName() + "] Post DBAnalyzer this process will be blocked. setExit is made true (2) ==================");
                    dbaUtil.setExit(subTask.isBlock());
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Despite its name this sets state: the first failure of a blocking sub-task sets dbaUtil's
     * exit flag, and calls for non-blocking or unknown sub-tasks do nothing.
     */
    protected void isBlock(String issueId) {
        DBAnalyzerSubTask subTask = dbaUtil.getSubTaskDetails(issueId);
        if (subTask != null && subTask.isBlock() && !dbaUtil.isExit()) {
            logger.log(Level.INFO, " [DB_ACTION] ================== [" + subTask.getName() + "] Post DBAnalyzer this process will be blocked. setExit is made true (3) ==================");
            dbaUtil.setExit(true);
        }
    }

    /**
     * Forces a PostgreSQL type change with "ALTER TABLE T ALTER COLUMN C TYPE dt USING C::dt;", so
     * existing values are cast to the new type. dt comes from the PostgreSQL generator, or from
     * the DD data type name if that call throws. The check-constraint step then runs with both
     * flags true, and its result is returned.
     */
    private boolean forceActionWithUsing(Connection connection, ColumnDefinition columnDefinition, String issueConstant) {
        boolean action = true;
        PreparedStatement stmt = null;
        try {
            String tableName = columnDefinition.getTableName();
            String columnName = columnDefinition.getColumnName();
            String dataType = "";
            try {
                dataType = itompgSQLGenerator.getDBDataType(columnDefinition);
            } catch (Exception ex) { // Fall back to the column definition's data type
                logger.log(Level.SEVERE, "forceActionWithUsing() :: Exception while trying to get datatype from PostgresSQLGenerator ", ex);
                dataType = columnDefinition.getDataType();
            }
            logger.log(Level.INFO, "forceActionWithUsing() :: {0}Going to force action for data type mismatch for table :: {1} :: columnName :: {2} :: dataType :: {3} ", new Object[] {
                DBAnalyzerConstants.DB_ACTION,
                tableName,
                columnName,
                dataType });
            String usingAlterQuery = "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " TYPE " + dataType + " USING " + columnName + "::" + dataType + ";";
            logger.log(Level.INFO, "forceActionWithUsing() :: Query to be executed :: {0}", usingAlterQuery);
            stmt = connection.prepareStatement(usingAlterQuery);
            stmt.execute();
            logger.log(Level.INFO, "forceActionWithUsing() :: Data type mismatch updated successfully with USING query for {0}.{1}", new Object[] {
                tableName,
                columnName });
            action = verifyAndAddCheckConstraint(connection, columnDefinition, true, true, issueConstant);
            return action;
        } catch (Exception ex) {
            action = false;
            isBlock(issueConstant);
            logger.log(Level.SEVERE, "Exception while trying to update datatype with using query ", ex);
            return false;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing PreparedStatement ", ex);
            }
        }
    }

    /**
     * Only when both flags are true: an entry in checkConstraintMap for the table and column, both
     * lower-cased, names a length check that is dropped and re-added in one ALTER, for max length
     * 50 as CHECK(length(col::text)<=50). CHAR and NCHAR columns without such an entry get a new
     * max-size check. Otherwise nothing runs and true is returned.
     */
    private boolean verifyAndAddCheckConstraint(
        Connection connection,
        ColumnDefinition columnDefinition,
        boolean isPostgresDB,
        boolean isDatabase,
        String issueConstant) {
        PreparedStatement stmt = null;
        boolean action = true;
        try {
            String tableName = columnDefinition.getTableName();
            String column = columnDefinition.getColumnName();
            if (isPostgresDB && isDatabase) {
                if (DBAnalyzerUtil.checkConstraintMap.containsKey(tableName.toLowerCase())
                    && DBAnalyzerUtil.checkConstraintMap.get(tableName.toLowerCase()).containsKey(column.toLowerCase())) {
                    String constraintName = DBAnalyzerUtil.checkConstraintMap.get(tableName.toLowerCase()).getProperty(column.toLowerCase());
                    String modifyLengthQuery = "ALTER TABLE " + tableName + " DROP CONSTRAINT " + constraintName + ", ADD CONSTRAINT " + constraintName
                        + " CHECK(length(" + column.toLowerCase() + "::text)<=" + columnDefinition.getMaxLength() + ");";
                    stmt = connection.prepareStatement(modifyLengthQuery);
                    logger.log(Level.INFO, "{0} verifyAndAddCheckConstraint() 1 :: Alter Query Mismatch for check constraint column [{1}] :: {2}", new Object[] {
                        DBAnalyzerConstants.DB_ACTION,
                        column,
                        modifyLengthQuery });
                    stmt.execute();
                } else if ("CHAR".equalsIgnoreCase(columnDefinition.getDataType()) || "NCHAR".equalsIgnoreCase(columnDefinition.getDataType())) {
                    String maxSizeConstraint = "ALTER TABLE "
                        + tableName
                        + " ADD "
                        + itompgSQLGenerator.getSQLForMaxSizeCheckConstraint(tableName, column, columnDefinition.getMaxLength());
                    stmt = connection.prepareStatement(maxSizeConstraint);
                    logger.log(Level.INFO, "{0} verifyAndAddCheckConstraint() 2 :: Alter Query Mismatch for check constraint column [{1}] :: {2}", new Object[] {
                        DBAnalyzerConstants.DB_ACTION,
                        column,
                        maxSizeConstraint });
                    stmt.execute();
                } else {
                    logger.log(Level.INFO, "verifyAndAddCheckConstraint() :: Check constraint not required as the datatype is {0}", columnDefinition.getDataType());
                }
            } else {
                logger.log(Level.INFO, "verifyAndAddCheckConstraint() :: Check constraint not required for Mismatch in TD or MSSQL");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "verifyAndAddCheckConstraint() :: Exception while verifying and adding check constraint ", ex);
            action = false;
            isBlock(issueConstant);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "verifyAndAddCheckConstraint() :: Exception while closing statement ", ex);
            }
        }
        return action;
    }

    /**
     * Adds each listed index from the DD definition, looked up by trimmed name, either in the TD
     * or as SQL on the connection. Each index has its own try, so the rest still run after a
     * failure. The result is false if any index failed, and each failure calls isBlock.
     */
    protected boolean addMissingIndex(
        Connection connection,
        TableDefinition tableDefinition,
        List<String> indexMissingList,
        boolean isDatabase,
        String issueConstant) {
        String tableName = tableDefinition.getTableName();
        logger.log(Level.INFO, "Tablename :: {0} isDB :: {1} indexMissingList :: {2}", new Object[] {
            tableName,
            isDatabase,
            indexMissingList });
        PreparedStatement stmt = null;
        boolean action = true;
        try {
            for (String idxName : indexMissingList) {
                try {
                    IndexDefinition idxUsed = tableDefinition.getIndexDefinitionByName(idxName.trim());
                    AlterTableQuery atq = new AlterTableQueryImpl(tableName);
                    atq.addIndex(idxUsed);
                    String addIndexQuery = getSQLQueryForAlterTableObject(atq);
                    logger.log(Level.INFO, " [DB_ACTION] AlterTable Query for adding missing index in table {0} ::: {1}", new Object[] {
                        tableName,
                        addIndexQuery });
                    if (!isDatabase) {
                        atq.setIsExecutable(false);
                        logger.log(Level.INFO, "AlterTableQuery for adding missing index in table {0} :::  {1}", new Object[] {
                            tableName,
                            atq });
                        DataAccess.alterTable(atq);
                    } else {
                        stmt = connection.prepareStatement(addIndexQuery);
                        stmt.execute();
                    }
                    logger.log(Level.INFO, "Index added in td for :: {0}", tableName);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while adding missing index :: ", e);
                    isBlock(issueConstant);
                    action = false;
                }
            }
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing statement :: ", ex);
            }
        }
        return action;
    }

    /**
     * Drops each listed index, in the TD through DataAccess.alterTable or in the database by
     * executing the generated SQL. A statement is prepared in both modes but executed only in
     * database mode. Failures are per index: each one blocks and makes the result false.
     */
    protected boolean deleteExcessIndex(
        Connection connection,
        TableDefinition tableDefinition,
        List<String> indexExcessList,
        boolean isDatabase,
        String issueConstant) {
        logger.log(Level.FINE, "------------------------------------------------------");
        String tableName = tableDefinition.getTableName();
        logger.log(Level.INFO, "{0}Going to perform action for index excess task for table :: {1} :: isDatabase :: {2} :: indexExcessList :: {3}", new Object[] {
            DBAnalyzerConstants.DB_ACTION, tableName, isDatabase, indexExcessList });

        boolean action = true;
        PreparedStatement stmt = null;
        try {
            for (String index : indexExcessList) {
                try {
                    AlterTableQuery atq = new AlterTableQueryImpl(tableName);
                    atq.dropIndex(index);
                    if (!isDatabase) {
                        atq.setIsExecutable(false);
                    }
                    logger.log(Level.INFO, "{0}AlterTableQuery object used :: {1}", new Object[] {
                        DBAnalyzerConstants.DB_ACTION,
                        atq });
                    logger.log(Level.INFO, "{0}AlterTable query used :: {1}", new Object[] {
                        DBAnalyzerConstants.DB_ACTION,
                        getSQLQueryForAlterTableObject(atq) });
                    stmt = connection.prepareStatement(getSQLQueryForAlterTableObject(atq));
                    if (isDatabase) {
                        stmt.execute();
                    } else {
                        DataAccess.alterTable(atq);
                    }
                    logger.log(Level.INFO, "{0}Excess index has been deleted successfully for table :: {1}", new Object[] {
                        DBAnalyzerConstants.DB_ACTION,
                        tableName });
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error occurred while deleting the excess index ::", ex);
                    isBlock(issueConstant);
                    action = false;
                }
            }
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, " [DB_ACTION] Error occurred while closing the preparedStatement ", ex);
            }
        }
        logger.log(Level.FINE, "------------------------------------------------------");
        return action;
    }

    /**
     * Handles two kinds of entries. "IndexNameMisMatch" values are "actual,mismatched" pairs:
     * "IDX_A,IDX_OLD" drops IDX_OLD and adds IDX_A from the DD definition. "IndexColumnMisMatch"
     * values are index names rebuilt with modifyIndex. Other keys are ignored.
     */
    protected boolean alterIndexMisMatch(
        Connection connection,
        TableDefinition tableDefinition,
        Map<String, List<String>> indexMisMatchMap,
        boolean isDatabase,
        String issueConstant) {
        logger.log(Level.FINE, "------------------------------------------------------");
        String tableName = tableDefinition.getTableName();
        logger.log(Level.INFO, "{0}Going to perform action for index mismatch task for table :: {1} :: isDatabase :: {2} :: indexMisMatchMap :: {3}", new Object[] {
            DBAnalyzerConstants.DB_ACTION, tableName, isDatabase, indexMisMatchMap });

        boolean action = true;
        PreparedStatement stmt = null;
        try {

            for (Map.Entry<String, List<String>> entry : indexMisMatchMap.entrySet()) {

                try {
                    if (entry.getKey().equals("IndexNameMisMatch")) {
                        for (String indexName : entry.getValue()) {
                            String actualIndex = indexName.split(",")[0];
                            String mismatchIndex = indexName.split(",")[1];
                            // The results of the drop and add are not checked here; both helpers
                            // call isBlock on their own failures, so this method's result stays
                            // true for them.
                            deleteExcessIndex(
                                connection,
                                tableDefinition,
                                Arrays.asList(new String[] { mismatchIndex }),
                                isDatabase,
                                issueConstant);
                            addMissingIndex(connection, tableDefinition, Arrays.asList(new String[] { actualIndex }), isDatabase, issueConstant);

                        }
                    }

                    if (entry.getKey().equals("IndexColumnMisMatch")) {
                        for (String index : entry.getValue()) {
                            IndexDefinition indexDefinition = tableDefinition.getIndexDefinitionByName(index);
                            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
                            atq.modifyIndex(indexDefinition);
                            if (!isDatabase) {
                                atq.setIsExecutable(false);
                            }
                            logger.log(Level.INFO, "{0}AlterTableQuery object used :: {1}", new Object[] {
                                DBAnalyzerConstants.DB_ACTION,
                                atq });
                            logger.log(Level.INFO, "{0}AlterTable query used :: {1}", new Object[] {
                                DBAnalyzerConstants.DB_ACTION,
                                getSQLQueryForAlterTableObject(atq) });

                            if (isDatabase) {
                                stmt = connection.prepareStatement(getSQLQueryForAlterTableObject(atq));
                                stmt.execute();
                            } else {
                                DataAccess.alterTable(atq);
                            }

                        }
                    }

                    logger.log(Level.INFO, "{0}Index mismatch has been corrected successfully for table :: {1}", new Object[] {
                        DBAnalyzerConstants.DB_ACTION,
                        tableName });
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error occurred while correcting the index mismatch ::", ex);
                    isBlock(issueConstant);
                    action = false;
                }

            }
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, " [DB_ACTION] Error occurred while closing the preparedStatement ", ex);
            }
        }
        logger.log(Level.FINE, "------------------------------------------------------");
        return action;
    }

    /**
     * Removes duplicate rows with the queries built by populateDuplicateRows. For each deletable
     * key it runs VACUUM FULL ANALYZE on PostgreSQL, backs the tables up once, drops referring
     * foreign keys over the key's columns and runs the delete. After all keys the dropped foreign
     * keys are re-added. Keys that could not be cleaned are added to constraintWithDuplicates, so
     * the later PK and UK actions skip them.
     */
    protected boolean deleteDuplicateRows(
        Connection connection,
        TableDefinition tableDefinition,
        Map<String, Map<String, String>> duplicateRowMap,
        Boolean isPostgresDB,
        String issueConstant,
        boolean blockPPM,
        boolean isBackupTaken) {
        logger.log(Level.INFO, "------------------------------------------------------");
        logger.log(Level.INFO, "{0}Going to perform action for DuplicateRows :: tableName :: {1} :: duplicateRowMap :: {2} ", new Object[] {
            DBAnalyzerConstants.DB_ACTION,
            tableDefinition.getTableName(),
            duplicateRowMap });

        boolean action = true;
        PreparedStatement stmt = null;
        PreparedStatement vacuumStatement = null;
        try {
            for (Map.Entry<String, Map<String, String>> entry : duplicateRowMap.entrySet()) {
                String constraintName = "";
                boolean isConstraintCleaned = true;
                try {
                    // The "false" entry holds duplicates without a delete query; it is counted as
                    // not cleaned and adds no name to constraintWithDuplicates, since
                    // constraintName stays empty.
                    if (!"false".equalsIgnoreCase(entry.getKey())) {

                        constraintName = entry.getKey();
                        Map<String, String> columnVsQueryMap = entry.getValue();

                        if (isPostgresDB) {
                            long startTime = System.currentTimeMillis();
                            vacuumStatement = connection.prepareStatement("VACUUM FULL ANALYZE " + tableDefinition.getTableName());
                            vacuumStatement.execute();
                            vacuumStatement.close();
                            long endTime = System.currentTimeMillis();
                            long elapsedTime = endTime - startTime;
                            logger.log(Level.INFO, "DBAnalyzerAction.deleteDuplicateRows() :: Time taken to run VACUUM :: " + elapsedTime + " milliseconds.");
                        }

                        for (Map.Entry<String, String> queryEntry : columnVsQueryMap.entrySet()) {
                            // isBackupTaken carries across keys, so the table and its child tables
                            // are backed up at most once per call, and not at all when the caller
                            // passed true.
                            if (!isBackupTaken) {
                                isBackupTaken = takeBackup(connection, tableDefinition, isPostgresDB);
                            }
                            logger.log(Level.INFO, "deleteDuplicateRows() :: queryEntry.getKey() :: {0}", queryEntry.getKey());
                            // Column lists come quoted per database. For example "A","B" on
                            // PostgreSQL or [A],[B] on MSSQL both become A,B, the form
                            // alterConstraints compares against foreign key parent columns.
                            String constraintColumns = isPostgresDB ? queryEntry.getKey().replaceAll("\"", StringUtils.EMPTY) : queryEntry.getKey().replaceAll("[\\[]", StringUtils.EMPTY).replaceAll("[\\]]", StringUtils.EMPTY);
                            logger.log(Level.INFO, "deleteDuplicateRows() :: constraintColumns :: {0}", constraintColumns);
                            boolean isConstraintsDropped = alterConstraints(connection, tableDefinition, constraintColumns, true, false);
                            logger.log(Level.INFO, "deleteDuplicateRows() :: isBackupSuccess :: {0} :: isConstraintsDropped :: {1}", new Object[] {
                                isBackupTaken,
                                isConstraintsDropped });
                            // alterConstraints also returns true when the table has no referring
                            // foreign keys, so the delete then depends only on the backup.
                            if (isBackupTaken && isConstraintsDropped) {
                                stmt = connection.prepareStatement(queryEntry.getValue());
                                logger.log(Level.INFO, "{0}Query to delete duplicate rows :: {1} :: Constraint name :: {2}", new Object[] {
                                    DBAnalyzerConstants.DB_ACTION,
                                    entry.getValue(),
                                    entry.getKey() });
                                stmt.execute();
                                logger.log(Level.INFO, "{0}Query to delete duplicate rows has been executed successfully", DBAnalyzerConstants.DB_ACTION);
                            } else {
                                logger.log(Level.SEVERE, "deleteDuplicateRows() :: Backup failed or constraints drop failure for duplicate row cleanup.");
                                isConstraintCleaned = false;
                            }
                        }
                    } else {
                        logger.log(Level.SEVERE, "deleteDuplicateRows() :: Query NOT listed for duplicate row cleanup.");
                        isConstraintCleaned = false;
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error occurred while performing action for DuplicateRows ", ex);
                    isConstraintCleaned = false;
                }
                if (!isConstraintCleaned && !constraintName.isEmpty()) {
                    DBAnalyzerUtil.constraintWithDuplicates.add(constraintName.toLowerCase());
                }
                action = action && isConstraintCleaned;

            }
            // The restore runs even when a key failed, so foreign keys dropped for earlier keys
            // are re-added. A failed re-add also makes the result false.
            action = alterConstraints(connection, tableDefinition, null, false, false) && action;

            if (!action) {
                // On PostgreSQL a failure is skipped for tables outside the DDModified list.
                if (isPostgresDB && !isTablePresentInDDModifiedList(tableDefinition.getTableName())) {
                    logger.log(Level.SEVERE, "DBAnalyzerAction.deleteDuplicateRows() :: Table name {0} is not present in DDModified list. Hence skipping duplicate row handling.", new Object[] {
                        tableDefinition.getTableName() });
                    action = true;
                    System.setProperty("isActionFailureSkippable", "true");
                } else {
                    logger.log(Level.SEVERE, "DBAnalyzerAction.deleteDuplicateRows() :: Table name {0} is present in DDModified list. Hence stopping upgrade.", new Object[] {
                        tableDefinition.getTableName() });
                    action = false;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error occurred while performing action for DuplicateRows ", ex);
            action = false;
        } finally {
            logger.log(Level.INFO, "------------------------------------------------------");
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing preparedStatement ", ex);
            }
        }
        logger.log(Level.INFO, "deleteDuplicateRows() :: return value :: {0}", action);
        // blockPPM decides whether a final failure also sets the exit flag; without it the caller
        // only gets false.
        if (blockPPM && !action) {
            isBlock(issueConstant);
        }
        return action;
    }

    /**
     * @return true if the table is present in DDModified list
     */
    protected boolean isTablePresentInDDModifiedList(String tableName){
        // Compares ignoring case against every name from dbaUtil.getOnlyDDModifiedTables and does
        // not stop at the first match.
        boolean isTableinDDModifiedList=false;
        for(String str : dbaUtil.getOnlyDDModifiedTables()){
            if(tableName.equalsIgnoreCase(str)){
                isTableinDDModifiedList=true;
            }
        }
        logger.log(Level.INFO, "isTablePresentInDDModifiedList() :: Table : {0} isTableinDDModifiedList : {1}", new Object[] {tableName,isTableinDDModifiedList});
        return isTableinDDModifiedList;
    }

     /**
     * Backs up the table and its referring child tables into the DBAnalyzer cleanup directory.
     * @param connection
     * @param tableDefinition
     * @param isPostgresDB
     * @return whether the backup succeeded
     */
    private boolean takeBackup(Connection connection, TableDefinition tableDefinition,Boolean isPostgresDB) {
        // Writes the table and every table referring to it by foreign key into text files under
        // server.home/Patch/<backup dir property>/DBAnalyzer/DBAnalyzer_Cleanup/. An unset
        // property shows up as "null" in the path through string concatenation. The COPY path is
        // used for PostgreSQL and the row-by-row writer otherwise; any exception returns false.
        logger.log(Level.INFO, "Entered into takeBackup for table [{0}]",tableDefinition.getTableName());
        String backupDir = System.getProperty("server.home") + File.separator + "Patch" + File.separator
				+ System.getProperty("12.7.mig.bkp.dir") + File.separator + "DBAnalyzer" + File.separator + "DBAnalyzer_Cleanup" + File.separator;
		boolean status = false;
        try {
            List<String> childTables;
            if(MetaDataUtil.getReferringForeignKeyDefinitions(tableDefinition.getTableName())!=null){
                childTables = dbaUtil.getAllChildTables(MetaDataUtil.getReferringForeignKeyDefinitions(tableDefinition.getTableName()));
            }else{
                childTables = new ArrayList<String>();
            }
            childTables.add(tableDefinition.getTableName());
            logger.log(Level.INFO, "takeBackup() :: childTables :: {0}",childTables);

            // The result of mkdirs is only logged. If the directory cannot be created, the file
            // writes below fail and the backup reports false.
            if(!new File(backupDir).exists()){
                logger.log(Level.INFO, "takeBackup() :: Going to take create backup directory :: {0}",new File(backupDir).mkdirs());
            }
            if(isPostgresDB){
                status = takeBackupPgSQL(connection,childTables,backupDir);
            }else{
                status = takeBackupMSSQL(connection,childTables,backupDir);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "takeBackup() :: Error while taking backup ", ex);
            status = false;
        }
        return status;
    }

    /**
     * Streams each table with COPY ... TO STDOUT into <dir><table>.txt. A file that already exists
     * is skipped, so the first backup of a table is kept across later calls. The first failure
     * returns false and may leave a partial file, which later calls then skip.
     */
    private boolean takeBackupPgSQL(Connection connection, List<String> childTables, String backupDir){
        logger.log(Level.INFO, "takeBackupPgSQL() :: Entered for {0}", childTables);
        try{
            CopyManager copyManager = new CopyManager((BaseConnection) connection);
            for (String tableName : childTables) {
                String filePath = backupDir + tableName + ".txt";
                if(!new File(filePath).exists()){
                    logger.log(Level.INFO, "takeBackupPgSQL() :: Going to take backup for table [{0}] in file :: {1}", new Object[]{tableName,filePath});
                    try (OutputStream outputStream = new FileOutputStream(filePath)) {
                        copyManager.copyOut("COPY " + tableName + " TO STDOUT", outputStream);
                    }
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "takeBackupPgSQL() :: Error while taking backup ", ex);
            return false;
        }
        return true;
    }

    /**
     * Writes each row as its column values joined by commas, one row per line. Writer.append of a
     * null value writes the text "null". A table whose file exists is still queried but not
     * written again. Any exception returns false.
     */
    private boolean takeBackupMSSQL(Connection connection, List<String> childTables, String backupDir){
        logger.log(Level.INFO, "takeBackupMSSQL() :: Entered for {0}", childTables);
        FileWriter writer;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            for (String childName : childTables) {
                logger.log(Level.INFO, "takeBackupMSSQL() :: Going to take backup for table {0}", childName);
                String query = "SELECT * FROM " + childName;
                ps = connection.prepareStatement(query);
                rs = ps.executeQuery();
                File file = new File(backupDir + childName + ".txt");
                if (!file.exists()) {
                    writer = new FileWriter(file);
                    try{
                    int columnCount = rs.getMetaData().getColumnCount();

                    while (rs.next()) {
                        for (int i = 1; i <= columnCount; i++) {
                            writer.append(rs.getString(i));
                            if (i < columnCount) {
                                writer.append(",");
                            }
                        }
                        writer.append("\n");
                    }
                    logger.log(Level.INFO, "takeBackupMSSQL() :: Backup completed for table {0}", childName);
                } finally{
                        try{
                            if (writer != null) {
                                writer.close();
                            }
                        } catch(Exception ex){
                            logger.log(Level.INFO, "takeBackupMSSQL() :: Exception while closing FileWriter ", ex);
                        } 
                }
                }
                ps.close();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "takeBackupMSSQL() :: Error while taking backup ", ex);
            return false;
        } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "takeBackupMSSQL() :: Exception while closing resultset ", ex);
                }

                try {
                    if (ps != null) {
                        ps.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "takeBackupMSSQL() :: Exception while closing statement ", ex);
                }
            }
        return true;
    }

    /**
     * Drop mode drops each foreign key referring to this table whose parent columns equal the
     * given columns, or every such key when isDropAllFK is true, and records its name. Restore
     * mode re-adds each referring key recorded in alteredConstraints and then clears the list. The
     * result is false if any drop or re-add failed. An exception outside those per-key blocks is
     * only logged.
     */
    private boolean alterConstraints(Connection connection, TableDefinition tableDefinition,String constraintColumns, boolean isDrop, boolean isDropAllFK) {
        PreparedStatement stmt = null;
        boolean action = true;
        String tableName=tableDefinition.getTableName();
        logger.log(Level.INFO, "alterConstraints() :: Entered for table [{0}] :: isDrop :: {1}", new Object[]{tableName,isDrop});
        try {
            List<ForeignKeyDefinition> refFkDefs = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
            if (refFkDefs != null) {
                if (isDrop) {
                    // Both lists are sorted before comparing, so "B,A" matches a foreign key on
                    // parent columns (A,B). Names must match exactly, including case and quoting.
                    List<String> constraintColumnsList = Arrays.asList(constraintColumns.split(","));
                    Collections.sort(constraintColumnsList);
                    for (ForeignKeyDefinition refFkDef : refFkDefs) {
                        List<String> refFKColumns = refFkDef.parentColumnNames();
                        Collections.sort(refFKColumns);
                        logger.log(Level.INFO,"alterConstraints() :: constraintColumns :: " + constraintColumns);
                        logger.log(Level.INFO,"alterConstraints() :: refFKColumns :: {0} :: constraintColumnsList :: {1}",new Object[]{refFKColumns,constraintColumnsList});
                        if (refFKColumns.equals(constraintColumnsList) || isDropAllFK) {
                            try {
                                AlterTableQuery atq = new AlterTableQueryImpl(refFkDef.getSlaveTableName());
                                atq.removeForeignKey(refFkDef.getName());
                                String removeFKQuery = getSQLQueryForAlterTableObject(atq);
                                logger.log(Level.INFO, "Alter query to drop referring FK :: {0}", removeFKQuery);
                                stmt = connection.prepareStatement(removeFKQuery);
                                stmt.execute();
                                stmt.close();
                                alteredConstraints.add(refFkDef.getName());
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "alterConstraints() :: Error while dropping fk constraints executed for duplicate or orphan ", ex);
                                logger.log(Level.SEVERE, "alterConstraints() :: Exception message :: {0}", ex.getMessage());
                                // A key that is already gone counts as dropped for the result,
                                // though its name is not recorded for restore.
                                if(ex.getMessage() != null && (ex.getMessage().contains("does not exist") || ex.getMessage().endsWith("is not a constraint"))) {
                                    continue;
                                }
                                action = false;
                            }
                        } else {
                            logger.log(Level.INFO, "alterConstraints() :: FK reference column and the duplicated columns are not same. Hence skipping.");
                        }
                    }
                } else {
                    logger.log(Level.INFO, "alteredConstraints ::  " + alteredConstraints);
                    logger.log(Level.INFO, "refFkDefs ::  " + refFkDefs);
                    for (ForeignKeyDefinition refFkDef : refFkDefs) {
                        if(alteredConstraints.contains(refFkDef.getName())) {
                            try {
                                AlterTableQuery atq = new AlterTableQueryImpl(refFkDef.getSlaveTableName());
                                atq.addForeignKey(refFkDef);
                                String addFKQuery = getSQLQueryForAlterTableObject(atq);
                                logger.log(Level.INFO, "Alter query to add referring FK :: {0}", addFKQuery);
                                stmt = connection.prepareStatement(addFKQuery);
                                stmt.execute();
                                stmt.close();
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "Error while adding fk constraints executed for duplicate ", ex);
                                action = false;
                            }
                        }
                    }
                    alteredConstraints.clear();
                }
            } else {
                logger.log(Level.INFO, "alterConstraints() :: table {0} does not have a referring FK.", tableName);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while alterConstraints ", ex);
        } finally {
            try{
                if(stmt != null){
                    stmt.close();
                }

        } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error while closing statement ", ex);
        }
        }
        logger.log(Level.SEVERE, "alterConstraints() :: return value :: {0}", action);
        return action;
    }

    /**
     * Renames each TD constraint row from its TD name to the name found in the database with a
     * direct UPDATE on ConstraintDefinition, so the TD follows the database. The col-name property
     * is only logged. Each entry has its own try: a failure blocks and makes the result false, and
     * the remaining entries still run.
     */
    protected boolean handleUKNameMismatch(Connection connection, List<Properties> mismatchedUKNameProps, String issueConstant){
        PreparedStatement stmt = null;
        boolean action = true;
        try {
            for (Properties mismatchedUKNameProp : mismatchedUKNameProps) {
                String ukNameInDB = null;
                try {
                    ukNameInDB = mismatchedUKNameProp.getProperty("uk-name-db");
                    String ukNameInTD = mismatchedUKNameProp.getProperty("uk-name-td");
                    String ukColumn = mismatchedUKNameProp.getProperty("col-name");
    
                    logger.log(Level.INFO, "{0} handleUKNameMismatch() :: ukColumn = {1} :: ukNameInTD = {2} :: ukNameInDB = {3}", new Object[]{
                        DBAnalyzerConstants.DB_ACTION,
                        ukColumn,
                        ukNameInTD,
                        ukNameInDB });
                    String query = "UPDATE ConstraintDefinition SET CONSTRAINT_NAME=? WHERE CONSTRAINT_NAME=?";
                    stmt = connection.prepareStatement(query);
                    stmt.setString(1, ukNameInDB);
                    stmt.setString(2, ukNameInTD);
                    stmt.execute();
                    stmt.close();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "handleUKNameMismatch() :: Error while handling UK name mismatch for Unique key: {0} :: {1} ", new Object[]{ukNameInDB, ex});
                    action = false;
                    isBlock(issueConstant);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "handleUKNameMismatch() :: Error while handleUKNameMismatch ", e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch(Exception ex) {
                logger.log(Level.SEVERE, "Error while closing statement ", ex);
            }
        }
        return action;
    }

    /**
     * @param connection
     * @param tableDef
     * @param isPostgresDB
     * @return whether backup is success or not
     *  Backs up the table, copies it into a temporary table and runs a full vacuum on it. Rows that
     *  reappear after the vacuum but are missing from the copy are treated as hidden rows and deleted
     *  by primary key.
     */
    protected boolean takeBackupAndRemoveHiddenRows(Connection connection, TableDefinition tableDef, boolean isPostgresDB) {
        // Returns the backup result, not the outcome of the hidden-row step, so an error after a
        // successful backup still returns true. The copy is named REINDEX_COPY_<table>. The EXCEPT
        // delete compares primary key tuples: if the table has ids 1,2,3 after the vacuum and the
        // copy has 1,2, row 3 is deleted. Tables without a primary key are vacuumed but nothing is
        // deleted.
        PreparedStatement stmt = null;
        String query = null;
        String tempTableName = null;
        boolean isCopiedTablePresent = false;
        boolean isBackupSuccess = false;
        try {
            String tableName = tableDef.getTableName();
            tempTableName = "REINDEX_COPY_" + tableName;
            logger.log(Level.INFO, "takeBackupAndRemoveHiddenRows():: Going to check for hidden rows in the table {0}", tableName);
            isBackupSuccess = takeBackup(connection, tableDef, isPostgresDB);
            if (isBackupSuccess) {
                logger.log(Level.INFO, "takeBackupAndRemoveHiddenRows():: Table {0} backedup successfully.",tableName);
                query = "CREATE TEMPORARY TABLE " + tempTableName + " AS SELECT * FROM " + tableName;
                stmt = connection.prepareStatement(query);
                stmt.execute();
                stmt.close();
                logger.log(Level.INFO, "takeBackupAndRemoveHiddenRows():: New table {0} created by copying table {1}",new Object[]{tempTableName,tableName});
                isCopiedTablePresent=true;

                stmt = connection.prepareStatement("VACUUM FULL " + tableName);
                stmt.execute();
                stmt.close();
                logger.log(Level.INFO, "takeBackupAndRemoveHiddenRows():: Full vacuum completed for table {0}",tableName);
                PrimaryKeyDefinition pkDef = tableDef.getPrimaryKey();
                if(pkDef!=null){
                    String columns = StringUtils.join(dbaUtil.getDBSpecificColumnName(pkDef.getColumnList(),isPostgresDB).toArray(new String[pkDef.getColumnList().size()]), ",");
                    query = "DELETE FROM " + tableName + " WHERE (" + columns + ") IN (SELECT " +columns+ " FROM " + tableName + " EXCEPT SELECT " + columns + " FROM " + tempTableName+ ");" ;
                    logger.log(Level.INFO, "takeBackupAndRemoveHiddenRows():: Query to be executed to remove any hidden rows that reappeared after vacuum : {0}",query);
                    stmt = connection.prepareStatement(query);
                    int rowsDeleted = stmt.executeUpdate();
                    stmt.close();
                    if(rowsDeleted == 0){
                        logger.log(Level.INFO, "takeBackupAndRemoveHiddenRows():: No hidden rows found. Query executed successfully.");
                    } else {
                        logger.log(Level.INFO, "takeBackupAndRemoveHiddenRows():: Query executed successfully. Number of rows deleted is {0}",rowsDeleted);
                    }
                } else {
                    logger.log(Level.INFO, "takeBackupAndRemoveHiddenRows():: Primary key definition not found for table {0} ",tableName);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "takeBackupAndRemoveHiddenRows():: Exception occured while checking for any hidden rows ", ex);
            return isBackupSuccess;
        } finally {
            try {
                // The copy is dropped whenever it was created, even if a later step failed. If the
                // drop fails, the temporary table goes away when the session ends.
                if (isCopiedTablePresent) {
                    query = "DROP TABLE " + tempTableName;
                    stmt = connection.prepareStatement(query);
                    stmt.execute();
                    logger.log(Level.INFO, "takeBackupAndRemoveHiddenRows():: Dropped temporary table {0} ", tempTableName);
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "takeBackupAndRemoveHiddenRows():: Exception occured while dropping temporary table. Table will be dropped when the current session ends.", e);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "takeBackupAndRemoveHiddenRows():: Exception occured while closing statement ", ex);
            }
        }
        return isBackupSuccess;
    }

    /**
     * Deletes duplicate values of an index's columns before a reindex. It backs up the table
     * unless the caller already did, then drops every referring foreign key, since isDropAllFK
     * ignores the column match. On PostgreSQL it deletes all but the highest-ctid row per value
     * group. On other databases nothing is deleted and the result stays false.
     */
    protected boolean deleteDuplicatesForReindex(Connection connection, TableDefinition tableDef, List<String> indexColumnsList, String tableName, String constraint, boolean isPostgresDB, boolean isBackupTaken) {
        boolean isSuccess = false;
        boolean isConstraintDropped = false;
        logger.log(Level.INFO, "deleteDuplicatesForReindex() :: Going to check duplicate rows for the given index {0}", constraint);
        PreparedStatement stmt = null;
        try {
            String columns = StringUtils.join(dbaUtil.getDBSpecificColumnName(indexColumnsList,isPostgresDB).toArray(new String[indexColumnsList.size()]), ",");
            if(!isBackupTaken){
                isBackupTaken = takeBackup(connection, tableDef, isPostgresDB);
            }
            if (isBackupTaken) {
                isConstraintDropped = alterConstraints(connection, tableDef, columns, true, true);
                if (isConstraintDropped && isPostgresDB) {
                    String delQuery = "DELETE FROM " + tableName + " WHERE ctid IN ( SELECT ctid FROM ( SELECT ctid, ROW_NUMBER() OVER (PARTITION BY " + columns +" ORDER BY ctid DESC) AS ROWNUM FROM " + tableName +") AS S1 WHERE ROWNUM > 1);";
                    logger.log(Level.INFO, "deleteDuplicatesForReindex() :: Query to be executed to delete duplicates : {0}", delQuery);
                    stmt = connection.prepareStatement(delQuery);
                    int numberOfRowsDeleted = stmt.executeUpdate();
                    logger.log(Level.INFO, "deleteDuplicatesForReindex() :: Duplicates removed successfully!! Number of rows deleted is {0}", numberOfRowsDeleted);
                    isSuccess = true;
                }
            } else {
                logger.log(Level.SEVERE, "deleteDuplicatesForReindex() :: Failed to backup the table or drop the constraints before removing the duplicates.");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "deleteDuplicatesForReindex() :: Exception occured while checking for duplicate rows ", ex);
            return isSuccess;
        } finally {
            // The foreign keys the drop step dropped are re-added in every case, also when another
            // drop failed, and a failed re-add makes the result false.
            if (!alteredConstraints.isEmpty()) {
                isSuccess = alterConstraints(connection, tableDef, null, false, false) && isSuccess;
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "deleteDuplicatesForReindex() :: Exception occured while closing statement ", ex);
            }
        }
        return isSuccess;
    }

}
