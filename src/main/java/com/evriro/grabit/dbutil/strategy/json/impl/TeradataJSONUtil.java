/*
 * Supplies the Teradata pieces of AbstractJSONUtil: a DATABASE statement that switches the default
 * database, a history export that does nothing, and a connection check. Only testConnection stores
 * state: it puts the checked data source into the inherited tsqlDataSource field once the
 * connection succeeds.
 */
package com.evriro.grabit.dbutil.strategy.json.impl;

import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.dbutil.strategy.json.AbstractJSONUtil;
import com.evriro.grabit.model.DataSource;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.util.StrUtil;

import evriro.gsqlparser.sqlenv.TTeradataSQLDataSource;

import java.sql.Connection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Teradata strategy. It switches databases with DATABASE and has no query history; the database
 * name is optional.
 */
public class TeradataJSONUtil extends AbstractJSONUtil {

    private static final Logger LOG = LogManager.getLogger(TeradataJSONUtil.class);

    @Override
    protected String usrSql(String database) {
        // teradata: DATABASE dbname sets the default database
        if (StrUtil.isBlank(database)) {
            // A blank name gives the literal "failed" instead of a statement.
            return "failed";
        }
        return "database " + database;
    }

    /**
     * Returns false for every input without touching var or the connection, so no history rows are
     * added.
     */
    @Override
    protected boolean exportHistory(String queryHistorySqlType, Integer min, Connection connection, JSONObject var, String database, String excludedHistoryDbsSchemas, int duplicateQueryHistory) {
        // 暂时不实现
        return false;
    }

    @Override
    public Result<Boolean> testConnection(DataSource dataSource) {
        TTeradataSQLDataSource tTeradataSQLDataSource = null;
        // A blank database picks the constructor that takes none; any other value is passed on as
        // the database.
        if (StrUtil.isBlank(dataSource.getDatabase())) {
            tTeradataSQLDataSource = new TTeradataSQLDataSource(dataSource.getHostName(), dataSource.getPort(), dataSource.getAccount(), dataSource.getPassword());
        } else {
            tTeradataSQLDataSource = new TTeradataSQLDataSource(dataSource.getHostName(), dataSource.getPort(), dataSource.getAccount(), dataSource.getPassword(), dataSource.getDatabase());
        }
        // On failure the error is returned and tsqlDataSource keeps its previous value.
        if (!tTeradataSQLDataSource.testConnection()) {
            LOG.error("db connect failed.");
            return new Result<Boolean>().error("db connect failed.");
        }
        // Teradata databases are schemas: the configured lists go to the schema-level setters.
        tTeradataSQLDataSource.setExtractedSchemas(dataSource.getExtractedDbsSchemas());
        tTeradataSQLDataSource.setExcludedSchemas(dataSource.getExcludedDbsSchemas());
        // The field is set last, so it only receives a source whose check passed and whose schema
        // lists are set.
        this.tsqlDataSource = tTeradataSQLDataSource;
        return new Result<Boolean>().ok(true);
    }
}
