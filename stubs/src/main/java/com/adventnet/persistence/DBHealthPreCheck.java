/*
 * Stand-in for the host's persistence start-up (the framework cannot be had).
 * startDB connects to the database of conf/database_params.conf; on a database without the meta
 * tables it installs the dictionaries' tables and their TD rows first; then it loads the TD.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBHealthPreCheck {

    private static final Logger LOGGER = Logger.getLogger("DBAnalyzer");

    private static DBHealthPreCheck instance;

    public static synchronized DBHealthPreCheck getInstance() {
        if (instance == null) {
            instance = new DBHealthPreCheck();
        }
        return instance;
    }

    /** Installs the database when it holds none of the meta tables, then loads the TD from them. */
    public void startDB() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            List<TableDefinition> metaTables = DataDictionaryParser.getDataDictionary(DataDictionary.class.getResource("conf/meta-dd.xml")).getTableDefinitions();
            if (!hasAnyTable(connection, metaTables)) {
                install(connection, metaTables);
            }
            MetaDataUtil.loadTableDefinitions(connection);
        }
    }

    /** Forgets the TD; the stand-in keeps no connection open. */
    public void stopDB() throws Exception {
        MetaDataUtil.clear();
    }

    private boolean hasAnyTable(Connection connection, List<TableDefinition> tables) throws Exception {
        String sql = "SELECT 1 FROM information_schema.tables WHERE table_schema = current_schema() AND lower(table_name) = lower(?)";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            for (TableDefinition td : tables) {
                stmt.setString(1, td.getTableName());
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Creates every non-template table of the persistence dictionary, meta-dd and the modules'
     * dictionaries (dd-files.xml before data-dictionary.xml), parents first, with their indexes;
     * then writes each table's TD rows through SchemaBrowserUtil and DataAccess.add, TABLE_IDs
     * counting from 1 in that order.
     */
    private void install(Connection connection, List<TableDefinition> metaTables) throws Exception {
        List<TableDefinition> all = new ArrayList<TableDefinition>();
        all.addAll(DataDictionaryParser.getDataDictionary(DataDictionary.class.getResource("conf/data-dictionary.xml")).getTableDefinitions());
        all.addAll(metaTables);
        for (String module : MetaDataUtil.getAllModuleNames()) {
            File moduleDir = new File(PureUtils.rootDir + "conf" + File.separator + module);
            File ddFiles = new File(moduleDir, "dd-files.xml");
            File dataDictionary = new File(moduleDir, "data-dictionary.xml");
            all.addAll(DataDictionaryParser.getDataDictionary((ddFiles.exists() ? ddFiles : dataDictionary).toURI().toURL()).getTableDefinitions());
        }
        List<TableDefinition> tables = new ArrayList<TableDefinition>();
        for (TableDefinition td : PersistenceUtil.sortDefinitions(all)) {
            if (!td.isTemplate()) {
                tables.add(td);
            }
        }
        LOGGER.log(Level.INFO, "Installing the database: creating {0} tables", tables.size());
        try (Statement stmt = connection.createStatement()) {
            for (TableDefinition td : tables) {
                stmt.execute(RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForCreateTable(td));
            }
        }
        long tableId = 0;
        for (TableDefinition td : tables) {
            td.setTableID(++tableId);
            MetaDataUtil.addTableDefinition(td.getModuleName(), td);
        }
        for (TableDefinition td : tables) {
            DataObject dataObject = DataAccess.constructDataObject();
            SchemaBrowserUtil.addTableDefinitionInDO(td.getModuleName(), td, dataObject);
            SchemaBrowserUtil.fillTableOrderInDO(dataObject);
            DataAccess.add(dataObject);
        }
        LOGGER.log(Level.INFO, "Installed the database: {0} tables and their TD rows", tables.size());
    }
}
