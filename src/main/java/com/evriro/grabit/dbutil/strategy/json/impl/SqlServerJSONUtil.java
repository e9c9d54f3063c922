package com.evriro.grabit.dbutil.strategy.json.impl;

import com.evriro.grabit.model.DataSource;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.util.StrUtil;

import evriro.gsqlparser.sqlenv.TMssqlSQLDataSource;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * SQL Server strategy. It switches databases with USE and reads recent statements from the plan
 * cache views as AzureJSONUtil does, and registers a TMssqlSQLDataSource only after a live
 * connection check passes.
 */
public class SqlServerJSONUtil extends AzureJSONUtil {

    private static final Logger LOG = LogManager.getLogger(SqlServerJSONUtil.class);

    @Override
    public Result<Boolean> testConnection(DataSource dataSource) {
        // SQL Server needs a database name, and a blank one fails before any connection is tried.
        if (StrUtil.isBlank(dataSource.getDatabase())) {
            LOG.error("db connect failed. database can't be empty.");
            return new Result<Boolean>().error("db connect failed. database can't be empty.");
        }
        TMssqlSQLDataSource tMssqlSQLDataSource = new TMssqlSQLDataSource(dataSource.getHostName(), dataSource.getPort(), dataSource.getAccount(), dataSource.getPassword(), dataSource.getDatabase());
        if (!tMssqlSQLDataSource.testConnection()) {
            LOG.error("db connect failed.");
            return new Result<Boolean>().error("db connect failed.");
        }
        tMssqlSQLDataSource.setExtractedDbsSchemas(dataSource.getExtractedDbsSchemas());
        tMssqlSQLDataSource.setExcludedDbsSchemas(dataSource.getExcludedDbsSchemas());
        this.tsqlDataSource = tMssqlSQLDataSource;
        return new Result<Boolean>().ok(true);
    }
}
