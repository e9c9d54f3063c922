/*
 * Fits the shared JSON export to a database that needs a name to connect. testConnection builds a
 * data source from host, port, account, password and database, and tests it. It then sets the
 * extracted and excluded schema filters and stores the source in the inherited tsqlDataSource
 * field. usrSql returns null and exportHistory returns false.
 */
package com.evriro.grabit.dbutil.strategy.json.impl;

import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.dbutil.strategy.json.AbstractJSONUtil;
import com.evriro.grabit.model.DataSource;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.util.StrUtil;

import evriro.gsqlparser.sqlenv.TRedshiftSQLDataSource;

import java.sql.Connection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RedshiftJSONUtil extends AbstractJSONUtil {

    private static final Logger LOG = LogManager.getLogger(RedshiftJSONUtil.class);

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
    public Result<Boolean> testConnection(DataSource dataSource) throws Exception {
        // A blank name fails before any connection attempt. On this or a failed test,
        // tsqlDataSource keeps its earlier value.
        if (StrUtil.isBlank(dataSource.getDatabase())) {
            LOG.error("db connect failed. database can't be empty.");
            return new Result<Boolean>().error("db connect failed. database can't be empty.");
        }
        TRedshiftSQLDataSource tRedshiftSQLDataSource = new TRedshiftSQLDataSource(dataSource.getHostName(), dataSource.getPort(), dataSource.getAccount(), dataSource.getPassword(), dataSource.getDatabase());
        if (!tRedshiftSQLDataSource.testConnection()) {
            LOG.error("db connect failed.");
            return new Result<Boolean>().error("db connect failed.");
        }
        // Filters are set only after the test passes, right before the source is published.
        tRedshiftSQLDataSource.setExtractedDbsSchemas(dataSource.getExtractedDbsSchemas());
        tRedshiftSQLDataSource.setExcludedDbsSchemas(dataSource.getExcludedDbsSchemas());

        this.tsqlDataSource = tRedshiftSQLDataSource;
        return new Result<Boolean>().ok(true);
    }
}
