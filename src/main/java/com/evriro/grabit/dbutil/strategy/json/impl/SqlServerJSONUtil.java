package com.evriro.grabit.dbutil.strategy.json.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.dbutil.strategy.json.AbstractJSONUtil;
import com.evriro.grabit.model.DataSource;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.util.DateUtil;
import com.evriro.grabit.util.StrUtil;

import evriro.gsqlparser.EDbVendor;
import evriro.gsqlparser.TGSqlParser;
import evriro.gsqlparser.sqlenv.TMssqlSQLDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Random;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * SQL Server strategy. It switches databases with USE, reads recent statements from the plan
 * cache views as AzureJSONUtil does, and registers a TMssqlSQLDataSource only after a live
 * connection check passes.
 */
public class SqlServerJSONUtil extends AbstractJSONUtil {

    private static final Logger LOG = LogManager.getLogger(SqlServerJSONUtil.class);

    // 通过 sys.dm_exec_query_stats 和 sys.dm_exec_sql_text 获得时间段内的查询语句
    private static final String HISTORYQUERYSQL = "SELECT QS.creation_time, SUBSTRING(ST.text, (QS.statement_start_offset / 2) + 1,\n"
            + "  ((CASE QS.statement_end_offset WHEN - 1 THEN DATALENGTH(st.text) ELSE QS.statement_end_offset END - QS.statement_start_offset) / 2) + 1)\n"
            + "  AS statement_text, ST.text\n"
            + "FROM sys.dm_exec_query_stats QS CROSS APPLY sys.dm_exec_sql_text(QS.sql_handle) ST\n"
            + "WHERE QS.creation_time BETWEEN ? AND ?\n"
            + "ORDER BY QS.creation_time DESC";

    @Override
    protected String usrSql(String database) {
        if (StrUtil.isBlank(database)) {
            return "failed";
        }
        return "USE " + database;
    }

    /**
     * Collects every parseable ST.text whose plan was created in the last min minutes into
     * var.queries.
     */
    @Override
    protected boolean exportHistory(String queryHistorySqlType, Integer min, Connection connection, JSONObject var, String database, String excludedHistoryDbsSchemas, int duplicateQueryHistory) throws Exception {
        if (null == var) {
            return false;
        }
        PreparedStatement statement = connection.prepareStatement(HISTORYQUERYSQL);
        statement.setTimestamp(1, new Timestamp(DateUtil.getTimeGapMin(min).getTime()));
        statement.setTimestamp(2, new Timestamp(new Date().getTime()));
        ResultSet resultSet = statement.executeQuery();
        JSONArray queries = var.getJSONArray("queries");
        if (null == queries)
            queries = new JSONArray();
        TGSqlParser parser = new TGSqlParser(EDbVendor.dbvmssql);
        while (resultSet.next()) {
            // ST.text
            String execSql = resultSet.getString(3);
            try {
                // 判断是否是可以解析的sql语句
                parser.sqltext = execSql;
                if (parser.parse() == 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("schema", "dbo");
                    jsonObject.put("sourceCode", execSql);
                    jsonObject.put("database", database);
                    jsonObject.put("groupName", "queryhistory");
                    jsonObject.put("name", "query" + new Random().nextInt(Integer.MAX_VALUE));
                    jsonObject.put("type", "query");
                    queries.add(jsonObject);
                }
            } catch (Exception e) {
                // 不能解析的语句，跳过
            }
        }
        var.put("queries", queries);
        return true;
    }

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
