/*
 * Fits the shared JSON export to a server where the database name is optional. testConnection
 * picks a constructor with or without the name and tests the connection. It then sets the schema
 * filters, adjusts the parser's global case-sensitivity flags for this vendor, and stores the
 * source in tsqlDataSource. usrSql builds a lowercase use statement, and exportHistory returns
 * false.
 */
package com.evriro.grabit.dbutil.strategy.json.impl;

import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.constant.DbTypeConstant;
import com.evriro.grabit.dbutil.strategy.json.AbstractJSONUtil;
import com.evriro.grabit.model.DataSource;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.util.StrUtil;

import evriro.gsqlparser.EDbVendor;
import evriro.gsqlparser.sqlenv.TMysqlSQLDataSource;
import evriro.gsqlparser.sqlenv.TSQLEnv;

import java.sql.Connection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MySQLJSONUtil extends AbstractJSONUtil {

    private static final Logger LOG = LogManager.getLogger(MySQLJSONUtil.class);


    @Override
    protected String usrSql(String database) {
        // A blank name gets the literal "failed" instead of a use statement.
        if (StrUtil.isBlank(database)) {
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
        TMysqlSQLDataSource tMysqlSQLDataSource = null;
        // With no database, the four-argument constructor is used. Otherwise the name goes in as
        // the fifth argument.
        if (StrUtil.isBlank(dataSource.getDatabase())) {
            tMysqlSQLDataSource = new TMysqlSQLDataSource(dataSource.getHostName(), dataSource.getPort(), dataSource.getAccount(), dataSource.getPassword());
        } else {
            tMysqlSQLDataSource = new TMysqlSQLDataSource(dataSource.getHostName(), dataSource.getPort(), dataSource.getAccount(), dataSource.getPassword(), dataSource.getDatabase());
        }
        // A failed test returns before any filter, flag or field is changed.
        if (!tMysqlSQLDataSource.testConnection()) {
            LOG.error("db connect failed.");
            return new Result<Boolean>().error("db connect failed.");
        }
        tMysqlSQLDataSource.setExtractedDbsSchemas(dataSource.getExtractedDbsSchemas());
        tMysqlSQLDataSource.setExcludedDbsSchemas(dataSource.getExcludedDbsSchemas());
        // 默认大小写不敏感，表名大小写敏感
        EDbVendor dbVendor = DbTypeConstant.dbTypes.get(dataSource.getDbType());
        TSQLEnv.defaultCollationCaseSensitive[dbVendor.ordinal()] = false;
        TSQLEnv.tableCollationCaseSensitive[dbVendor.ordinal()] = true;
        // Published last, after the flags, so the stored source and the collation settings change
        // together.
        this.tsqlDataSource = tMysqlSQLDataSource;
        return new Result<Boolean>().ok(true);
    }
}
