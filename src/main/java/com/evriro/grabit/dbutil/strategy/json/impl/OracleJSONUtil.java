/*
 * Fits the shared JSON export to a server where the database name is optional. testConnection
 * picks a constructor with or without the name and tests the connection. It then sets which
 * schemas to extract or exclude and stores the source in tsqlDataSource. usrSql returns null and
 * exportHistory returns false.
 */
package com.evriro.grabit.dbutil.strategy.json.impl;

import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.dbutil.strategy.json.AbstractJSONUtil;
import com.evriro.grabit.model.DataSource;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.util.StrUtil;

import evriro.gsqlparser.sqlenv.TOracleSQLDataSource;

import java.sql.Connection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class OracleJSONUtil extends AbstractJSONUtil {

    private static final Logger LOG = LogManager.getLogger(OracleJSONUtil.class);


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
        TOracleSQLDataSource tOracleSQLDataSource = null;
        // With no database, the four-argument constructor is used. Otherwise the name is passed as
        // the fifth argument.
        if (StrUtil.isBlank(dataSource.getDatabase())) {
            tOracleSQLDataSource = new TOracleSQLDataSource(dataSource.getHostName(), dataSource.getPort(), dataSource.getAccount(), dataSource.getPassword());
        } else {
            tOracleSQLDataSource = new TOracleSQLDataSource(dataSource.getHostName(), dataSource.getPort(), dataSource.getAccount(), dataSource.getPassword(), dataSource.getDatabase());
        }
        // On failure tsqlDataSource is left unchanged.
        if (!tOracleSQLDataSource.testConnection()) {
            LOG.error("db connect failed.");
            return new Result<Boolean>().error("db connect failed.");
        }
        // The DataSource's database-or-schema lists are applied here as schema filters.
        tOracleSQLDataSource.setExtractedSchemas(dataSource.getExtractedDbsSchemas());
        tOracleSQLDataSource.setExcludedSchemas(dataSource.getExcludedDbsSchemas());
        this.tsqlDataSource = tOracleSQLDataSource;
        return new Result<Boolean>().ok(true);
    }
}
