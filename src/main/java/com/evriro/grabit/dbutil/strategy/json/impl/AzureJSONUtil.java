/*
 * Implements the AbstractJSONUtil hooks for a server whose history lives in the sys.dm_exec_*
 * views. usrSql builds a USE statement. testConnection checks and configures a data source, then
 * stores it in the inherited tsqlDataSource field. exportHistory reads statements created in a
 * recent time window and keeps those the parser accepts. It appends each kept statement as a query
 * record to the "queries" array of the JSON object it is given.
 */
package com.evriro.grabit.dbutil.strategy.json.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.constant.DbTypeConstant;
import com.evriro.grabit.dbutil.strategy.json.AbstractJSONUtil;
import com.evriro.grabit.model.DataSource;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.util.DateUtil;
import com.evriro.grabit.util.StrUtil;

import evriro.gsqlparser.TGSqlParser;
import evriro.gsqlparser.sqlenv.TAzureSQLDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Random;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AzureJSONUtil extends AbstractJSONUtil {

    private static final Logger LOG = LogManager.getLogger(AzureJSONUtil.class);

    // 通过 sys.dm_exec_query_stats 和 sys.dm_exec_sql_text 获得时间段内的查询语句

    private static final String HISTORYQUERYSQL = "SELECT QS.creation_time, SUBSTRING(ST.text, (QS.statement_start_offset / 2) + 1,\n"
            + "  ((CASE QS.statement_end_offset WHEN - 1 THEN DATALENGTH(st.text) ELSE QS.statement_end_offset END - QS.statement_start_offset) / 2) + 1)\n"
            + "  AS statement_text, ST.text, QS.total_worker_time, QS.last_worker_time, QS.max_worker_time, QS.min_worker_time\n"
            + "FROM sys.dm_exec_query_stats QS CROSS APPLY sys.dm_exec_sql_text(QS.sql_handle) ST\n"
            + "WHERE QS.creation_time BETWEEN '%s' AND '%s' AND ST.text LIKE '%%'\n"
            + "ORDER BY QS.creation_time DESC;";

    /**
     * @param database
     * @return 切换数据库的sql，database为空时返回 failed
     */
    @Override
    protected String usrSql(String database) {

        // A blank name gets the literal string "failed" in place of a statement.
        if (StrUtil.isBlank(database)) {
            return "failed";
        }
        return "USE " + database;
    }

    @Override
    protected boolean exportHistory(String queryHistorySqlType, Integer min, Connection connection, JSONObject var, String database, String excludedHistoryDbsSchemas, int duplicateQueryHistory) throws Exception {
        // The window starts at the time DateUtil.getTimeGapMin derives from min and ends now. Both
        // ends use the yyyy-MM-dd HH:mm:ss pattern that creation_time is compared against.
        Date timeGapMin = DateUtil.getTimeGapMin(min);
        String sql = String.format(HISTORYQUERYSQL, DateUtil.format(timeGapMin, "yyyy-MM-dd HH:mm:ss"), DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        Statement statement = connection.createStatement();

        // The query runs even when var is null. In that case no row is read, and the statement is
        // closed before false is returned.
        ResultSet resultSet = statement.executeQuery(sql);
        if (null != var) {
            // Existing entries are kept and new ones are appended. A missing array is created here
            // and written back into var after the loop.
            JSONArray queries = var.getJSONArray("queries");
            if (null == queries)
                queries = new JSONArray();
            // One parser serves every row. Its dialect comes from the global
            // DbTypeConstant.dataBaseType, not from this instance.
            TGSqlParser parser = new TGSqlParser(DbTypeConstant.dbTypes.get(DbTypeConstant.dataBaseType));
            while (resultSet.next()) {
                // ST.text
                String execSql = resultSet.getString(3);
                try {
                    // 判断是否是可以解析的sql语句
                    parser.sqltext = execSql;
                    int parse = parser.parse();
                    // Only a return of 0 counts as parsed. Any other code, like a thrown
                    // exception, drops the row without a log entry.
                    if (parse == 0) {
                        JSONObject jsonObject = new JSONObject();
                        // The schema is fixed to dbo, and database is the caller's argument rather
                        // than a value read from the row.
                        jsonObject.put("schema", "dbo");
                        jsonObject.put("sourceCode", execSql);
                        jsonObject.put("database", database);
                        jsonObject.put("groupName", "queryhistory");
                        // Random yields a non-negative int below Integer.MAX_VALUE, for example
                        // query184467. Names are not compared with earlier ones.
                        jsonObject.put("name", "query" + new Random().nextInt(Integer.MAX_VALUE));
                        jsonObject.put("type", "query");
                        queries.add(jsonObject);
                    }
                } catch (Exception e) {
                    // 不能解析的语句，跳过
                }
            }
            // This write-back is what stores a newly created array. For an array that already
            // existed it puts the same object back.
            var.put("queries", queries);
            statement.close();
            // True means var was processed, even when no row parsed.
            return true;
        }
        statement.close();
        return false;
    }


    @Override
    public Result<Boolean> testConnection(DataSource dataSource) {

        // A blank database fails before any connection attempt. tsqlDataSource is assigned only
        // after a passing test, so on either failure it keeps its earlier value.
        if (StrUtil.isBlank(dataSource.getDatabase())) {
            LOG.error("db connect failed. database can't be empty.");
            return new Result<Boolean>().error("db connect failed. database can't be empty.");
        }

        TAzureSQLDataSource tAzureSQLDataSource = new TAzureSQLDataSource(dataSource.getHostName(), dataSource.getPort(), dataSource.getAccount(), dataSource.getPassword(), dataSource.getDatabase());
        if (!tAzureSQLDataSource.testConnection()) {
            LOG.error("db connect failed.");
            return new Result<Boolean>().error("db connect failed.");
        }

        // Schema filters are set after the test and before the source is published to the
        // inherited field.
        tAzureSQLDataSource.setExtractedDbsSchemas(dataSource.getExtractedDbsSchemas());
        tAzureSQLDataSource.setExcludedDbsSchemas(dataSource.getExcludedDbsSchemas());

        this.tsqlDataSource = tAzureSQLDataSource;
        return new Result<Boolean>().ok(true);
    }

}
