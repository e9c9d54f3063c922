/*
 * Exports database metadata to a JSON file and then enriches that file in place. export checks the
 * connection through the subclass's testConnection, asks tsqlDataSource for the metadata JSON and
 * writes it to filePath. It then reopens the file for each later step: stamping createdBy,
 * optionally appending queries read from a user table, and optionally adding query history through
 * a subclass hook. Each step reads the whole file, changes the parsed object, deletes the file and
 * writes it again.
 */
package com.evriro.grabit.dbutil.strategy.json;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.dbutil.DbUtilService;
import com.evriro.grabit.model.DataSource;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.util.FileUtil;
import com.evriro.grabit.util.StrUtil;

import evriro.gsqlparser.sqlenv.TSQLDataSource;
import evriro.gsqlparser.util.json.JSON;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class AbstractJSONUtil implements DbUtilService {

    private static final Logger LOG = LogManager.getLogger(AbstractJSONUtil.class);

    /**
     * Not set here; export and both enrichment steps dereference it, so it must be non-null once
     * testConnection reports success.
     */
    public TSQLDataSource tsqlDataSource;

    @Override
    public Result<String> export(DataSource dataSource, String filePath) {

        String result = null;
        try {
            // The connection check comes first, and its message becomes the export error
            // unchanged.
            Result<Boolean> testConnection = testConnection(dataSource);
            if(!testConnection.success()){
                return new Result<String>().error(testConnection.getMsg());
            }
            // export json
            tsqlDataSource.setExtractedViews(dataSource.getExtractedViews());
            tsqlDataSource.setExtractedStoredProcedures(dataSource.getExtractedStoredProcedures());
            // Runs after the view and stored-procedure options are copied from dataSource, so
            // those options apply to this export.
            result = tsqlDataSource.exportJSON();
            if (StrUtil.isBlank(result)) {
                LOG.error("metadata is empty.");
                return new Result<String>().error("metadata is empty.");
            }
            // Parsed before writing; malformed text throws into the catch below, which logs the
            // raw result.
            Object json = JSON.parseObject(result);

            FileUtil.writeFile(filePath, json);

            updateVersion(filePath);

            // Both the table name and the query-source column must be non-blank; the query-name
            // column is optional.
            if(!StrUtil.isBlank(dataSource.getSqlsourceTableName()) && !StrUtil.isBlank(dataSource.getSqlsourceColumnQuerySource())){

                String usrSqlResult = exportDDLByQuery(dataSource.getDatabase(), dataSource.getSqlsourceTableName()
                        , dataSource.getSqlsourceColumnQuerySource(), dataSource.getSqlsourceColumnQueryName(),filePath);

                // Only "failed" stops the export here; "" and "success" both continue.
                if("failed".equals(usrSqlResult)){
                    String errorMsg =  "if you want to store SQL queries in a specific column of a table, you must set the database in database server.";
                    LOG.error(errorMsg);
                    return new Result<String>().error(errorMsg);
                }
            }

            // When history is enabled, its Result replaces the plain ok below, so a history
            // failure fails the export even though the metadata file is already written.
            if(dataSource.getEnableQueryHistory()){
                return exportHistory(dataSource.getQueryHistorySqlType(), dataSource.getMin(), filePath
                    ,dataSource.getDatabase(), dataSource.getExcludedHistoryDbsSchemas(),dataSource.getDuplicateQueryHistory());

            }

            return new Result<String>().ok(filePath);
        } catch (Exception e) {
            // Any exception, including those rethrown from exportDDLByQuery, becomes one generic
            // message; the details are only in the log.
            LOG.error("export metadata failed.result is " + result, e);
            return new Result<String>().error("export metadata failed.");
        }
    }

    /**
     * Rereads the file just written, adds the "createdBy" field and replaces the file with the
     * updated object.
     */
    private void updateVersion(String filePath) throws IOException {
        File file = new File(filePath);
        String s = FileUtil.readFileContent(file);
        JSONObject jsonObject = JSONObject.parseObject(s);

        jsonObject.put("createdBy", "grabit v3.1.8");
        file.delete();
        FileUtil.writeFile(filePath,jsonObject);
    }
    /**
     * Subclass hook whose result exportDDLByQuery uses before its query: "failed" aborts and
     * anything non-null is executed as SQL.
     */
    protected abstract String usrSql(String database);

    /**
     * Subclass hook that adds history entries to jsonObject in place using the open connection;
     * returning false leaves the file unchanged.
     */
    protected abstract boolean exportHistory(String queryHistorySqlType, Integer min, Connection kbConnection
            ,JSONObject jsonObject, String database, String excludedHistoryDbsSchemas, int duplicateQueryHistory
    ) throws Exception;

    private Result<String> exportHistory(String queryHistorySqlType, Integer min, String filePath
            ,String database, String excludedHistoryDbsSchemas, int duplicateQueryHistory) throws Exception {

        // Borrowed from tsqlDataSource; neither this method nor exportDDLByQuery closes it.
        Connection kbConnection = tsqlDataSource.getConnection();

        File file = new File(filePath);

        String str = FileUtil.readFileContent(file);

        JSONObject jsonObject = JSONObject.parseObject(str);

        if (!exportHistory(queryHistorySqlType, min, kbConnection,jsonObject,database,excludedHistoryDbsSchemas,duplicateQueryHistory)) {
            LOG.error("export history sql failed.");
            return new Result<String>().error("export history sql failed.");
        }

        // Rewritten only after the hook succeeds, so a failed history step keeps the earlier file.
        file.delete();
        FileUtil.writeFile(filePath,jsonObject);

        return new Result<String>().ok(filePath);
    }

    /**
     * Returns "failed" from usrSql, "" if the file does not parse to an object, and otherwise
     * "success". A failed query or rewrite of the file is thrown on, so export() reports it.
     */
    private String exportDDLByQuery(String sqlsourceDbName, String sqlsourceTableName
            , String sqlsourceColumnQuerySource, String sqlsourceColumnQueryName,String filePath){

        Connection kbConnection = tsqlDataSource.getConnection();
         
        File file = new File(filePath);
        String str = FileUtil.readFileContent(file);

        JSONObject metadata = JSONObject.parseObject(str);

        if(null != metadata){
            JSONArray queries = metadata.getJSONArray("queries");
            // Existing queries are kept and new rows are appended; a file without the key gets a
            // new array.
            if(null == queries){
                queries = new JSONArray();
            }

            //usr dbServer, set usr sql
            String sql = usrSql(sqlsourceDbName);

            // Checked before the try, so "failed" returns without rewriting the file.
            if("failed".equals(sql)){
                return "failed";
            }
            try (Statement dbServerStatement = kbConnection.createStatement()) {
                // null from usrSql: the vendor has no switch statement (the connection's database is used)
                if (null != sql) {
                    dbServerStatement.execute(sql);
                }
                String querySql;

                // With a name column, each row is (name, source); otherwise it is just (source).
                // For example, name "qn", source "qs" and table "db.t" give "select qn as
                // queryName, qs as querySource from db.t". All three values are inserted as given.
                if(!StrUtil.isBlank(sqlsourceColumnQueryName)){
                    querySql = String.format("select %s as queryName, %s as querySource from %s"
                            ,sqlsourceColumnQueryName,sqlsourceColumnQuerySource,sqlsourceTableName);
                }else {
                    querySql = String.format("select  %s as querySource from %s",sqlsourceColumnQuerySource,sqlsourceTableName);
                }

                // Closed together with dbServerStatement when the try block ends.
                ResultSet dbServerStatementResultSet = dbServerStatement.executeQuery(querySql);

                String schema;
                // qualified table name: the first dotted part is the schema
                String[] sqlSourceTableArr = sqlsourceTableName.replaceAll("\\.", "/").split("/");

                // For example, "sales.orders" splits into ["sales","orders"], giving schema
                // "sales". The plain name "orders" has one part, so the schema is the whole table
                // name.
                if(sqlSourceTableArr.length>1){
                    schema = sqlSourceTableArr[0];
                }else {
                    schema = sqlsourceTableName;
                }
                // Counts generated names only. With a name column it advances only on blank names,
                // so rows named "a", blank and blank get "a", "QUERY_NAME1" and "QUERY_NAME2".
                int sequence = 1;

                while (dbServerStatementResultSet.next()){
                    String QUERY_NAME = "";
                    String QUERY_SOURCE = "";

                    if(!StrUtil.isBlank(sqlsourceColumnQueryName)){

                        QUERY_NAME = dbServerStatementResultSet.getString(1);
                        if(StrUtil.isBlank(QUERY_NAME)){
                            QUERY_NAME = "QUERY_NAME" + sequence ++;
                        }
                        QUERY_SOURCE = dbServerStatementResultSet.getString(2);
                    }else {
                        QUERY_NAME = "QUERY_NAME" + sequence ++;
                        QUERY_SOURCE = dbServerStatementResultSet.getString(1);
                    }

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("schema", schema);
                    jsonObject.put("sourceCode", QUERY_SOURCE);
                    jsonObject.put("database", sqlsourceDbName);
                    jsonObject.put("groupName", sqlsourceTableName);
                    jsonObject.put("name", QUERY_NAME);
                    // Each row becomes one entry tagged "fromTable", grouped under the full table
                    // name.
                    jsonObject.put("type", "fromTable");
                    queries.add(jsonObject);

                }
            } catch (Exception e) {
                // Rethrown unchecked, but the finally block still writes the rows gathered before
                // the failure.
                throw new RuntimeException(e);
            } finally {
                // Runs on success and failure alike, replacing the file with the metadata plus
                // whatever rows were added.
                metadata.put("queries", queries);
                file.delete();
                try {
                    FileUtil.writeFile(filePath,metadata);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }else {
            return "";
        }
        return "success";
    }
}
