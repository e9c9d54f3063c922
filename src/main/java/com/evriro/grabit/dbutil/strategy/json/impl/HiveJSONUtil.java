/*
 * Fits the shared JSON export to a metadata data source. testConnection requires a database name,
 * tests the connection, sets which databases to extract or exclude, and publishes the source to
 * tsqlDataSource. usrSql builds a lowercase use statement, and exportHistory returns false without
 * touching the connection or var.
 */
package com.evriro.grabit.dbutil.strategy.json.impl;

import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.dbutil.strategy.json.AbstractJSONUtil;
import com.evriro.grabit.model.DataSource;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.util.StrUtil;

import evriro.gsqlparser.sqlenv.THiveMetadataDataSource;

import java.sql.Connection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class HiveJSONUtil extends AbstractJSONUtil {
    private static final Logger LOG = LogManager.getLogger(HiveJSONUtil.class);

    @Override
    protected String usrSql(String database) {
        /**
         * hive use database语法
         */
        if (StrUtil.isBlank(database)) {
            // A blank name gets the literal "failed" instead of a statement.
            return "failed";
        }
        return "use " + database;
    }

    @Override
    protected boolean exportHistory(String queryHistorySqlType, Integer min, Connection connection, JSONObject var, String database, String excludedHistoryDbsSchemas, int duplicateQueryHistory) {
        // 暂时不实现
        return false;
    }

    @Override
    public Result<Boolean> testConnection(DataSource dataSource) {
        // The name is checked before any connection is attempted.
        if (StrUtil.isBlank(dataSource.getDatabase())) {
            LOG.error("db connect failed. database can't be empty.");
            return new Result<Boolean>().error("db connect failed. database can't be empty.");
        }
        THiveMetadataDataSource hive = new THiveMetadataDataSource(dataSource.getHostName(), dataSource.getPort(), dataSource.getAccount(), dataSource.getPassword(), dataSource.getDatabase());
        if (!hive.testConnection()) {
            LOG.error("db connect failed.");
            return new Result<Boolean>().error("db connect failed.");
        }
        // Here the filters are set as database lists, though they are fed the same extracted and
        // excluded values the schema-based sources use.
        hive.setExtractedDatabases(dataSource.getExtractedDbsSchemas());
        hive.setExcludedDatabases(dataSource.getExcludedDbsSchemas());
        // Assigned only after a passing test, so any failure leaves the earlier source in place.
        this.tsqlDataSource = hive;
        return new Result<Boolean>().ok(true);
    }

    /**
     * Standalone run that builds a source with an empty database name, tests it and exports JSON,
     * without the blank-name check in testConnection.
     */
    public static void main(String[] args) {
        THiveMetadataDataSource hive = new THiveMetadataDataSource("203.0.113.10", "10000", "hive", "<password>", "");
        hive.testConnection();
        hive.exportJSON();
        System.out.println();
    }
}
