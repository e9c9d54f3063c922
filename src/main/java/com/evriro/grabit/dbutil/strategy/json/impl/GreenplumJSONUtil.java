/*
 * Fits the shared JSON export to a database that needs a name to connect. testConnection builds a
 * data source from host, port, account, password and database, and tests it. It then attaches the
 * extracted and excluded schema filters and stores the source in the inherited tsqlDataSource
 * field. No database-switch statement is produced, and exportHistory returns false.
 */
package com.evriro.grabit.dbutil.strategy.json.impl;

import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.dbutil.strategy.json.AbstractJSONUtil;
import com.evriro.grabit.model.DataSource;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.util.StrUtil;

import evriro.gsqlparser.sqlenv.TGreenplumSQLDataSource;

import java.sql.Connection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class GreenplumJSONUtil extends AbstractJSONUtil {

    private static final Logger LOG = LogManager.getLogger(GreenplumJSONUtil.class);

    @Override
    protected String usrSql(String database) {
        // Returns null for any database argument.
        return null;
    }

    @Override
    protected boolean exportHistory(String queryHistorySqlType, Integer min, Connection connection, JSONObject var, String database, String excludedHistoryDbsSchemas, int duplicateQueryHistory) {
        // Returns false without using the connection or changing var.
        return false;
    }

    @Override
    public Result<Boolean> testConnection(DataSource dataSource) {
        // A blank database name fails before any connection is made. On this or a failed test,
        // tsqlDataSource keeps its earlier value.
        if (StrUtil.isBlank(dataSource.getDatabase())) {
            LOG.error("db connect failed. database can't be empty.");
            return new Result<Boolean>().error("db connect failed. database can't be empty.");
        }

        TGreenplumSQLDataSource tGreenplumSQLDataSource = new TGreenplumSQLDataSource(dataSource.getHostName(), dataSource.getPort(), dataSource.getAccount(), dataSource.getPassword(), dataSource.getDatabase());
        if (!tGreenplumSQLDataSource.testConnection()) {
            LOG.error("db connect failed.");
            return new Result<Boolean>().error("db connect failed.");
        }
        // Filters are applied only once the test has passed, just before the source is published.
        tGreenplumSQLDataSource.setExtractedDbsSchemas(dataSource.getExtractedDbsSchemas());
        tGreenplumSQLDataSource.setExcludedDbsSchemas(dataSource.getExcludedDbsSchemas());

        this.tsqlDataSource = tGreenplumSQLDataSource;
        return new Result<Boolean>().ok(true);
    }
}
