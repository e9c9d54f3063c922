/*
 * Runs one lineage job against a SQLFlow server from an Info request. handler validates and
 * defaults the request and can export database metadata through dataBaseCase. It then stages SQL
 * from a git repository, a single file or a directory into local working paths. toSqlFlow zips and
 * submits the staged files and stores the server token and jobId in this instance's fields.
 * handler then polls getJobStatus and downloads the result through toSqlFlowExportResult using
 * those same fields, so the calls must run in that order. It can also push the result to Neo4j and
 * the metadata to Atlas. del separately looks a job up by name and deletes it.
 */
package com.evriro.grabit.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.evriro.grabit.atlas.AtlasHandler;
import com.evriro.grabit.atlas.model.metadata.Column;
import com.evriro.grabit.atlas.model.metadata.Database;
import com.evriro.grabit.atlas.model.metadata.Metadata;
import com.evriro.grabit.atlas.model.metadata.Query;
import com.evriro.grabit.atlas.model.metadata.Synonym;
import com.evriro.grabit.atlas.model.metadata.Table;
import com.evriro.grabit.constant.DbTypeConstant;
import com.evriro.grabit.model.DataBaseInfo;
import com.evriro.grabit.model.DataSource;
import com.evriro.grabit.model.Info;
import com.evriro.grabit.model.LineageReturnFormat;
import com.evriro.grabit.model.LocalDirHistoryInfo;
import com.evriro.grabit.model.LocalFileHistoryInfo;
import com.evriro.grabit.model.Neo4jConnection;
import com.evriro.grabit.model.RepoHistoryInfo;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.model.SQLFlowHistoryInfo;
import com.evriro.grabit.model.ScriptSource;
import com.evriro.grabit.neo4j.SqlFlowToNeo4j;
import com.evriro.grabit.sqlflow.SqlFlowUtil;
import com.evriro.grabit.sqlflow.req.ExportLineageReq;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Instances carry state between calls: toSqlFlow overwrites token, jobId and jobName on each
 * submission, and handler reads them back for polling and export.
 */
public class GrabitHandler {

    private static final Logger LOG = LogManager.getLogger(GrabitHandler.class);

    /**
     * Filled by toSqlFlow from the generateToken call and reused by handler for status polling and
     * result export.
     */
    private String token;
    /**
     * Set from the submit response. In split directory mode it is set only from the response of
     * the part numbered 1. handler reads it for polling, export and the final log line.
     */
    private String jobId;
    /**
     * Written by toSqlFlow with the task name of the last submission. Nothing in this class reads
     * it back.
     */
    private String jobName;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    /**
     * 根据job name删除job
     */
    public void del(String hostName,String port,String delJobName){
        // Two calls are chained here: the job summary lookup by name supplies the jobId, and the
        // delete call then uses that jobId. Both calls use a fixed user id and the literal "token"
        // as credentials.
        try {
            String response = SqlFlowUtil.getStatus(IPUtil.extensionUrl(hostName,port, "%s/gspLive_backend/sqlflow/job/displayUserJobSummary"), "gudu|0123456789", "token", null, delJobName);
            JSONObject json = JSONObject.parseObject(response);
            if (null != json) {//请求状态
                Integer code = json.getInteger("code");//200请求成功
                // Only a 200 summary yields the jobId needed for deletion. Any other code logs the
                // whole response, and nothing is deleted.
                if (code == 200) {
                    JSONObject data = json.getJSONObject("data");
                    String jobId = data.getString("jobId");//任务ID
                    //删除job
                    response = SqlFlowUtil.deleteUserJob(IPUtil.extensionUrl(hostName,port, "%s/gspLive_backend/sqlflow/job/deleteUserJob"), "gudu|0123456789", "token", jobId);
                    JSONObject deleteJson = JSONObject.parseObject(response);
                    if (null != deleteJson) {//请求状态
                        Integer deleteCode = deleteJson.getInteger("code");//200请求成功
                        // Both outcomes are logged at error level. A delete response that does not
                        // parse to an object logs nothing at all.
                        if (deleteCode != 200) {
                            LOG.error("delete job by job name failed. result:" + response);
                        }else{
                            LOG.error("delete job by job name success.");
                        }
                    }
                }else
                {
                    LOG.error("delete job by job name failed. result:" + response);
                }
            }
        } catch (IOException e) {
            // I/O failures are printed rather than rethrown, so a caller cannot tell a failed
            // delete from a successful one.
            e.printStackTrace();
        }
    }

    /** 提交sql */
    public Result<String> handler(Info info) throws Exception {
        // r stays null if neither the metadata step nor any staging branch assigns it. The null
        // check near the end then returns the "select the correct type of operation" error.
        Result<String> r = null;
        Integer optionType = info.getOptionType();
        String sqlScriptSource = info.getSQLScriptSource();
        String lineageReturnFormat = info.getLineageReturnFormat();
        String dbType = info.getDatabaseType();
        // Blank values are defaulted here: format to json, source to database, and the local
        // dbType to mysql. Info's own database type is not changed, and toSqlFlow later reads
        // Info's value.
        if(StrUtil.isBlank(lineageReturnFormat)){
            LOG.warn("LineageReturnFormat cannot be empty. It is set to json by default.");
            lineageReturnFormat = LineageReturnFormat.json.name();
        }
        // A blank source falls back to database, which by itself also triggers the metadata export
        // step below.
        if(StrUtil.isBlank(sqlScriptSource)){
            sqlScriptSource = ScriptSource.database.name();
        }
        if(StrUtil.isBlank(dbType)){
            LOG.warn("dbType cannot be empty. It is set to mysql by default.");
            dbType = "mysql";
        }
        // After the defaults above, the value is never blank here. Anything other than the four
        // ScriptSource names is rejected, and equals is case-sensitive, so "Database" fails.
        if (!StrUtil.isBlank(sqlScriptSource) && !ScriptSource.database.name().equals(sqlScriptSource) && !ScriptSource.gitserver.name().equals(sqlScriptSource)
                && !ScriptSource.singleFile.name().equals(sqlScriptSource) && !ScriptSource.directory.name().equals(sqlScriptSource)) {
            return new Result<>().error("sqlScriptSource is valid, support source are database,gitserver,singleFile,directory.");
        }
        // Same check for the return format: only the exact names json, csv and graphml pass.
        if (!StrUtil.isBlank(lineageReturnFormat) && !LineageReturnFormat.json.name().equals(lineageReturnFormat)
                && !LineageReturnFormat.csv.name().equals(lineageReturnFormat) && !LineageReturnFormat.graphml.name().equals(lineageReturnFormat)) {
            return new Result<>().error("lineageReturnFormat is valid, support types are json,csv,graphml.");
        }
        //第一步. 连接db并导出元数据
        String metaDataPath = null;
        // The metadata step runs when any one of these holds. For example, optionType 4 with
        // source "database" still exports metadata first.
        if (optionType == 1 || info.getEnableGetMetadataInJSONFromDatabase() == 1 || ScriptSource.database.name().equals(sqlScriptSource)) {
            DataBaseInfo databaseServer = info.getDatabaseServer();
            if (null == databaseServer) {
                return new Result<>().error("databaseServer is required.");
            }
            if (StrUtil.isBlank(databaseServer.getHostname())) {
                return new Result<>().error("hostname is required.");
            }
            // For a hive, spark or sparksql metastore the two values swap. With dbType "mysql" and
            // metastore "hive", Info's database type becomes "hive" and the metastore becomes
            // "mysql". The swap happens before DataSource is built, so DataSource receives the
            // swapped pair. The local dbType stays "mysql" for the staging calls below.
            if(null != databaseServer.getMetaStore() && ("hive".equals(databaseServer.getMetaStore()) || "spark".equals(databaseServer.getMetaStore()) || "sparksql".equals(databaseServer.getMetaStore()))){
                info.setDatabaseType(databaseServer.getMetaStore());
                databaseServer.setMetaStore(dbType);
            }
            // Connection details come from databaseServer, but the database type is Info's value,
            // which may have just been swapped.
            DataSource dataSource = new DataSource(databaseServer.getHostname(), databaseServer.getPort(),
                    databaseServer.getUsername(), databaseServer.getPassword(),
                    databaseServer.getDatabase(), info.getDatabaseType(), databaseServer.getExtractedDbsSchemas(),
                    databaseServer.getExcludedDbsSchemas(), databaseServer.getExtractedStoredProcedures(), databaseServer.getExtractedViews());

            // The remaining settings are copied one to one. setMin receives the query-history
            // block size in minutes.
            dataSource.setPrivateKeyFile(databaseServer.getPrivateKeyFile());
            dataSource.setPrivateKeyFilePwd(databaseServer.getPrivateKeyFilePwd());
            dataSource.setSnowflakeDefaultRole(databaseServer.getSnowflakeDefaultRole());
            dataSource.setEnableQueryHistory(databaseServer.getEnableQueryHistory());
            dataSource.setMin(databaseServer.getQueryHistoryBlockOfTimeInMinutes());
            dataSource.setQueryHistorySqlType(databaseServer.getQueryHistorySqlType());
            dataSource.setMetaStoreDbType(databaseServer.getMetaStore());
            dataSource.setSqlsourceTableName(databaseServer.getSqlsourceTableName());
            dataSource.setSqlsourceColumnQuerySource(databaseServer.getSqlsourceColumnQuerySource());
            dataSource.setSqlsourceColumnQueryName(databaseServer.getSqlsourceColumnQueryName());
            dataSource.setDuplicateQueryHistory(databaseServer.getDuplicateQueryHistory());
            dataSource.setExcludedHistoryDbsSchemas(databaseServer.getExcludedHistoryDbsSchemas());
            // On success, dataBaseCase returns the exported JSON path, which is kept in
            // metaDataPath for the Atlas upload. A failure returns at once, so no staging or
            // submission happens.
            r = dataBaseCase(dataSource);
            if (!r.success()) {
                return r;
            }
            metaDataPath = r.getData();
        }
        // simple becomes true when either the single-file or the directory settings have
        // redshiftLog set to 1. It turns on log extraction in simpleHandler and makes the polling
        // loop below exit right after submission.
        boolean simple = false;
        if (null != info.getSQLInSingleFile() && 1 == info.getSQLInSingleFile().getRedshiftLog()) {
            simple = true;
        }
        if (null != info.getSQLInDirectory() && 1 == info.getSQLInDirectory().getRedshiftLog()) {
            simple = true;
        }


        // isDir and csvPath are set only in the non-affect directory branch. They make toSqlFlow
        // submit the files in parts, with the CSV metadata part first.
        boolean isDir = false;
        String csvPath = null;
        String jobType = info.getJobType();
        // Branch order decides the source. A gitserver source wins over any optionType; then come
        // optionType 2, 3, 4 or singleFile, and 5 or directory. For example, optionType 2 with
        // source "directory" takes the getGithubRepo branch. With source "database" and optionType
        // 1, no branch runs and r still holds the metadata result, so only metadata is submitted.
        if (ScriptSource.gitserver.name().equals(sqlScriptSource)) {
            RepoHistoryInfo repo = info.getGitServer();
            if (null == repo) {
                return new Result<>().error("repo info is required.");
            }
            r = remoteWarehouseCase(dbType, repo.getUrl(), repo.getUsername(), repo.getPassword(), repo.getSshkeyPath());
        } else
        if (optionType == 2) {
            RepoHistoryInfo repo = info.getGithubRepo();
            if (null == repo) {
                return new Result<>().error("repo info is required.");
            }
            r = remoteWarehouseCase(dbType, repo.getUrl(), repo.getUsername(), repo.getPassword(), repo.getSshkeyPath());
        } else if (optionType == 3) {
            RepoHistoryInfo repo = info.getBitbucketRepo();
            if (null == repo) {
                return new Result<>().error("repo info is required.");
            }
            r = remoteWarehouseCase(dbType, repo.getUrl(), repo.getUsername(), repo.getPassword(), repo.getSshkeyPath());
        } else if (optionType == 4 || ScriptSource.singleFile.name().equals(sqlScriptSource)) {
            LocalFileHistoryInfo sqlInSingleFile = info.getSQLInSingleFile();
            if (null == sqlInSingleFile) {
                return new Result<>().error("sqlInSingleFile info is required.");
            }
            // The upload codes are turned into two booleans. Upload 1 makes simpleHandler exit the
            // JVM after extraction, and upload 2 makes it skip extraction. dumpDDL 1 switches to
            // DDL-to-JSON conversion.
            r = singleFileCase(sqlInSingleFile.getFilePath(), dbType, simple, sqlInSingleFile.getDumpDDL() == 1, sqlInSingleFile.getDatabaseName(), info.getUpload() == 1, info.getUpload() == 2);
        } else if (optionType == 5 || ScriptSource.directory.name().equals(sqlScriptSource)) {
            LocalDirHistoryInfo sqlInDirectory = info.getSQLInDirectory();
            if (null == sqlInDirectory) {
                return new Result<>().error("sqlInDirectory info is required.");
            }
            // For the affect job type, .sql files are only copied to the affect path. The
            // directory path, CSV path and custom handling are not used.
            if (StringUtils.isNotEmpty(jobType) && "affect".equals(jobType)) {//affect
                r = affectDirCase(sqlInDirectory.getDirectoryPath());
            } else {
                isDir = true;
                csvPath = sqlInDirectory.getCsvMetadataPath();
                r = dirCase(sqlInDirectory.getDirectoryPath(), sqlInDirectory.getCustom(), dbType, simple, info.getUpload() == 1, info.getUpload() == 2);
            }
        }
        if (null != r && r.success()) {
            // With this flag set to 1, the staged result is returned without contacting the
            // server. The logged path is FileNameUtil.jsonPath, not r's data.
            if (info.getDonotConnectToSQLFlowServer() == 1) {
                LOG.info("metadata file path is: " + FileNameUtil.jsonPath());
                return r;
            }
            SQLFlowHistoryInfo sqlFlowServer = info.getSQLFlowServer();
            if (null == sqlFlowServer) {
                return new Result<>().error("sqlFlow server info is required.");
            }
            String objectCodeEncloseChar = null;
            String objectCodeEscapeChar = null;
            String csvFormat = null;
            // The CSV options are read only when the staged path ends in ".csv", and they always
            // come from the single-file settings, which must then be present.
            if(null != r.getData() && r.getData().endsWith(".csv")){
                csvFormat = info.getSQLInSingleFile().getCsvFormat();
                objectCodeEncloseChar = info.getSQLInSingleFile().getObjectCodeEncloseChar();
                objectCodeEscapeChar = info.getSQLInSingleFile().getObjectCodeEscapeChar();
            }
            // The submit path comes from FileNameUtil, not from r. A successful call sets the
            // token and jobId fields that the polling below reads.
            r = toSqlFlow(sqlFlowServer.getServer(), sqlFlowServer.getServerPort(), sqlFlowServer.getUserId(), sqlFlowServer.getUserSecret(), FileNameUtil.getSubmitPath(), info.getDatabaseType(),csvFormat,objectCodeEncloseChar,objectCodeEscapeChar, simple, jobType, isDir, info.getJobNameToId() == 1, info.getTaskName(), csvPath, info.isColumnLevel());
            if (!r.success()) {
                return r;
            }
            //距离发送提交job或者job是否运行成功
            while (true) {
                if (simple) {
                    System.exit(0);
                } else {
                    Thread.sleep(2000);
                }
                r = getJobStatus(sqlFlowServer.getServer(), sqlFlowServer.getServerPort(), sqlFlowServer.getUserId(), token, jobId);
                if (r.success()) {
                    if ("success".equals(r.getData()) || "partial_success".equals(r.getData())) {
                        break;
                    } else if ("fail".equals(r.getData())) {
                        LOG.error("the SQLFlow task failed to run.");
                        System.exit(1);
                    }
                } else {
                    LOG.error("the SQLFlow task failed to run.");
                    System.exit(1);
                }
            }
            //分析后文件导出
            r = toSqlFlowExportResult(sqlFlowServer.getServer(), sqlFlowServer.getServerPort(), info.getResultType(), token, jobId, sqlFlowServer.getUserId(),lineageReturnFormat,info.getLineageReturnOutputFile());
            if(r.getCode() != 200){
                return r;
            }
            //上传结果到neo4j------------------------------------------------------------------
            if (((info.getResultType() == 1 || LineageReturnFormat.json.name().equals(lineageReturnFormat)) && info.getIsUploadNeo4j() == 1)) {
                Neo4jConnection neo4jConnection = info.getNeo4jConnection();
                if (null == neo4jConnection) {
                    return new Result<>().error("neo4j connection info is required.");
                }
                r = toNeo4J(neo4jConnection.getUrl(), neo4jConnection.getUserName(), neo4jConnection.getPassword(), r.getData());
            }
            //上传元数据到altas---------------------------------------------
            if (info.getIsUploadAtlas() == 1 && null != info.getAtlasServer() && null != metaDataPath) {
                Result<Boolean> ar = AtlasHandler.create().saveMetadata(new File(metaDataPath), info.getAtlasServer(), DbTypeConstant.dbTypes.get(info.getDatabaseType()));
                if (!ar.success()) {
                    LOG.error("save entity to atlas failed.");
                } else {
                    LOG.info("save entity to atlas success.");
                }
            }

            // The jobId here is the instance field set by toSqlFlow, or by setJobId before the
            // call.
            if (!"".equals(jobId) && null != jobId) {
                LOG.info("==============job id is: " + jobId + " ==============");
            }
            return r;
        }
        return new Result<>().error("select the correct type of operation.");
    }

    /**
     * 元数据导出 并将导出路径返回进行sql上传
     */
    public Result<String> dataBaseCase(DataSource dataSource) {
        // These checks repeat the hostname check in handler because this method is public and may
        // be called directly. account must also be non-blank.
        if (StrUtil.isBlank(dataSource.getHostName())) {
            LOG.error("db connection hostname cannot be empty.");
            return new Result<>().error("db connection hostname cannot be empty.");
        }
        if (StrUtil.isBlank(dataSource.getAccount())) {
            LOG.error("db connection username cannot be empty.");
            return new Result<>().error("db connection username cannot be empty.");
        }
        LOG.info("db connection and export metadata in json start.");
        // The "mssql" type is renamed to "sqlserver" before export, which changes the caller's
        // DataSource object.
        if ("mssql".equals(dataSource.getDbType())) {
            dataSource.setDbType("sqlserver");
        }
        // On success the result data is the path of the exported JSON file.
        Result<String> result = ExportUtil.exportMetaData(dataSource);
        if (result.success()) {
            LOG.info("export metadata in json successful. the resulting metadata is as follows：");
            // The file is read back only to log counts; the returned result is not changed by this
            // block.
            File file = new File(result.getData());
            String fileContent = FileUtil.readFileContent(file);
            Metadata metadata = JSONObject.parseObject(fileContent, Metadata.class);
            List<Database> databases = metadata.getDatabases();
            int databaseCount = 0;
            int tableCount = 0;
            int viewCount = 0;
            int synonymCount = 0;

            int columnCount = 0;
            if (CollectionUtils.isNotEmpty(databases)) {
                databaseCount = databases.size();
                for (Database database : databases) {
                    List<Table> tables = database.getTables();
                    if (CollectionUtils.isNotEmpty(tables)) {
                        for (Table table : tables) {
                            // isView is compared as a string to "true", and anything else counts
                            // as a table. Columns of views and tables are counted together. Two
                            // databases of three tables each, one a view, with four columns each,
                            // give table 4, view 2, column 24.
                            if ("true".equals(table.getIsView())) {
                                viewCount++;
                            } else {
                                tableCount++;
                            }
                            List<Column> columns = table.getColumns();
                            if (CollectionUtils.isNotEmpty(columns)) {
                                columnCount += columns.size();
                            }
                        }
                    }
                    List<Synonym> synonyms = database.getSynonyms();
                    if (CollectionUtils.isNotEmpty(synonyms)) {
                        synonymCount += synonyms.size();
                    }
                }
            }
            // Queries are counted at the metadata level and logged under the "procedure" label.
            List<Query> queries = metadata.getQueries();
            int queriesCount = 0;
            if (CollectionUtils.isNotEmpty(queries)) {
                queriesCount = queries.size();
            }
            LOG.info("[database: " + databaseCount + "  table: " + tableCount + "  view: " + viewCount + "  procedure: " + queriesCount + "  column: "
                    + columnCount + "  synonym: " + synonymCount + "]");
            LOG.info("the time taken to export: " + metadata.getExportTime() + "ms");
        } else {
            LOG.error("export metadata in json failed.");
        }
        return result;
    }


    /**
     * 仓库文件 处理
     */
    public Result<String> remoteWarehouseCase(String database, String url, String userName, String password, String sshKeyPath) {
        // A blank URL fails without a pull. A non-blank URL is trimmed so that stray spaces do not
        // reach the pull.
        if (StrUtil.isBlank(url)) {
            LOG.error("remote warehouse url cannot be empty.");
            return new Result<>().error("remote warehouse url cannot be empty.");
        }
        url = url.trim();
        try {
            LOG.info("remote warehouse pull start.url is " + url);
            // The pull target is the metadata path, and that same path is returned as the result
            // data for later zipping.
            String path = FileNameUtil.getMetadataPath();
            boolean rs = false;
            // A non-blank key path selects key-based pulling, and the username and password are
            // then ignored.
            if (!StrUtil.isBlank(sshKeyPath)) {
                rs = RepoInfoPullUtil.pull(database, url, path, sshKeyPath);
            } else {
                rs = RepoInfoPullUtil.pull(database, url, path, userName, password);
            }
            if (!rs) {
                return new Result<>().error("remote warehouse pull failed.");
            } else {
                // Repositories for the snowflake type are post-processed in place in the pulled
                // directory before returning.
                if ("snowflake".equals(database)) {
                    SnowflakeFileHandler snowflakeFileHandler = new SnowflakeFileHandler();
                    snowflakeFileHandler.handler(path);
                }
            }
            LOG.info("remote warehouse file to zip successful. path is " + path);
            return new Result<>().ok(path);
        } catch (Exception e) {
            LOG.error("remote warehouse pull failed.", e);
            return new Result<>().error("remote warehouse pull failed.");
        }
    }

    /**
     * 单文件处理
     */
    public Result<String> singleFileCase(String path, String database, boolean simple, boolean isDumpDDL, String databaseName, boolean upload, boolean upload2) throws Exception {
        // Both a blank path and a path that does not exist fail before any copying.
        if (StrUtil.isBlank(path)) {
            LOG.error("file path cannot be empty.");
            return new Result<>().error("file path cannot be empty.");
        }
        File file = new File(path);
        if (!file.exists()) {
            LOG.error("file is no exist.");
            return new Result<>().error("file is no exist.");
        }
        //dump ddl 将ddl导出为json
        if (isDumpDDL) {
            AnalysisDDLUtil analysisDDLUtil = new AnalysisDDLUtil();
            Metadata collect = analysisDDLUtil.collect(path, databaseName, database);
            long timeMillis = System.currentTimeMillis();
            new File(timeMillis + ".json").createNewFile();
            FileUtil.writeFile(timeMillis + ".json", collect);
            String t = FileNameUtil.getDataPath() + timeMillis + ".json";
            FileUtil.copyFile(timeMillis + ".json", t);
            new File(timeMillis + ".json").delete();
            return new Result<>().ok(t);
        }
        //移动路径
        try {
            // The file keeps its own name under the SQL file path, and the copy's path becomes the
            // result data.
            String t = FileNameUtil.getSqlFilePath() + file.getName();
            FileUtil.copyFile(path, t);

            if ("snowflake".equals(database)) {
                SnowflakeFileHandler snowflakeFileHandler = new SnowflakeFileHandler();
                snowflakeFileHandler.handler(FileNameUtil.getMetadataPath());
            }
            // In simple mode with upload set, this call ends the JVM and the return below is never
            // reached.
            simpleHandler(simple, FileNameUtil.getMetadataPath(), upload, upload2);

            return new Result<>().ok(t);
        } catch (Exception e) {
            LOG.error("file is no exist.", e);
            return new Result<>().error("file is no exist.");
        }
    }

    public void simpleHandler(Boolean simple, String path, boolean upload, boolean upload2) throws IOException {
        // Nothing happens unless simple is true. upload2 returns before the archive is unzipped,
        // so no files are touched.
        if (simple) {
            if (upload2) {
                return;
            }
            // The archive at path is unzipped first, and then every file below path is collected
            // recursively.
            FileUtil.unZip(path);
            List<File> files = new ArrayList<>();
            FileUtil.getAllFiles(new File(path), files);
            // The iterator allows removal during the loop. Files whose name contains
            // "connectionlog" are dropped from the list and deleted from disk, so they are never
            // extracted.
            for (Iterator<File> iterator = files.iterator(); iterator.hasNext(); ) {
                File next = iterator.next();
                if (next.getName().contains("connectionlog")) {
                    iterator.remove();
                    next.delete();
                }
            }
            // Each remaining file except .DS_Store goes through extraction. A failure prints the
            // path and trace and moves on to the next file.
            for (File file : files) {
                if (!file.getName().endsWith(".DS_Store")) {
                    try {
                        RedshiftLogUtil.extractSQL(file);
                    } catch (Exception e) {
                        System.out.println(file.getPath());
                        e.printStackTrace();
                    }
                }
            }
            // With upload set, the JVM exits with status 0 after extraction and the caller never
            // gets a return value.
            if (upload) {
                LOG.info("detect success.");
                System.exit(0);
            }
        }
    }

    /**
     * affect 一键  directory
     */
    public Result<String> affectDirCase(String path) {
        // Only .sql files are copied, flattened by name into the affect path. Two files with the
        // same name in different subdirectories target the same destination.
        if (StrUtil.isBlank(path)) {
            LOG.error("affect directory path cannot be empty.");
            return new Result<>().error("directory path cannot be empty.");
        }
        File file = new File(path);
        if (!file.exists()) {
            LOG.error("affect directory is no exist.path: " + path);
            return new Result<>().error("affect directory is no exist.");
        }
        try {
            List<File> files = new ArrayList<>();
            FileUtil.getAllFiles(new File(path), files);
            for (File f : files) {
                String name = f.getName();
                if (!name.endsWith(".sql")) {
                    continue;
                }
                FileUtil.copyFile(f.getPath(), FileNameUtil.getAffectSqlFilePath() + name);
            }
            // The result carries no data, so handler's ".csv" check sees null here.
            return new Result<String>().ok();
        } catch (Exception e) {
            LOG.error("affect directory exceute exception.", e);
            return new Result<>().error("affect directory is no exist.");
        }
    }

    /**
     * 目录处理
     */
    public Result<String> dirCase(String path, String custom, String database, boolean simple, boolean upload, boolean upload2) {
        // Same guards as the single-file case: a blank path or a missing directory returns an
        // error before any work.
        if (StrUtil.isBlank(path)) {
            LOG.error("directory path cannot be empty.");
            return new Result<>().error("directory path cannot be empty.");
        }
        File file = new File(path);
        if (!file.exists()) {
            LOG.error("directory is no exist.path: " + path);
            return new Result<>().error("directory is no exist.");
        }
        try {
            // A custom value of "1" runs CustomFileHandler and writes its JSON output to jsonPath;
            // any other value takes the default branch. A null custom value makes the switch
            // throw, and the catch below turns that into the error result.
            switch (custom) {
                case "1":
                    CustomFileHandler customFileHandler = new CustomFileHandler();
                    String r = customFileHandler.handler(file);
                    FileUtil.writeFile(FileNameUtil.jsonPath(), JSONObject.parseObject(r));
                    break;
                default:
                    // The default branch refreshes the .sql file list for the database type and
                    // simple flag, then moves the directory content. Snowflake post-processing of
                    // the metadata path follows.
                    FileUtil.refreshFileList(file, ".sql", database, simple);
                    FileUtil.dirToMove(path);
                    if ("snowflake".equals(database)) {
                        SnowflakeFileHandler snowflakeFileHandler = new SnowflakeFileHandler();
                        snowflakeFileHandler.handler(FileNameUtil.getMetadataPath());
                    }
            }
            // simpleHandler runs after both branches and may exit the JVM.
            simpleHandler(simple, FileNameUtil.getMetadataPath(), upload, upload2);

            return new Result<>().ok();
        } catch (Exception e) {
            LOG.error("directory exceute exception.", e);
            return new Result<>().error("directory is no exist.");
        }
    }

    /**
     * 提交任务到sqlflow
     */
    public Result<String> toSqlFlow(String hostName, String port, String userId, String userSecret, String path, String database,String csvFormat,String objectCodeEncloseChar,String objectCodeEscapeChar, Boolean simple, String jobType, boolean isDir, boolean jobNameToId, String jobName, String csvPath, boolean columnLevel) {
        // A blank job type defaults to simple, so the later isEmpty test on jobType is always
        // false.
        if(StringUtils.isEmpty(jobType)){
            LOG.warn("JobType cannot be empty. The default value is simple.");
            jobType = "simple";
        }
        if (StrUtil.isBlank(hostName)) {
            return new Result<String>().error("sqlflow connection info hostName cannot be empty.");
        }
        if (StrUtil.isBlank(userId)) {
            return new Result<String>().error("sqlflow connection info userId cannot be empty.");
        }
        try {
            // One token is fetched and stored in the field. Every request below and handler's
            // later polling reuse it.
            String token = SqlFlowUtil.getToken(IPUtil.extensionUrl(hostName,port, "%s/gspLive_backend/user/generateToken"), userId, userSecret, 0);
            if (StrUtil.isBlank(token)) {
                return new Result<String>().error("connection to sqlflow failed.");
            }
            this.token = token;
            String result = null;
            if (StringUtils.isEmpty(jobType) || "simple".equals(jobType)) {
                String taskName = FileNameUtil.getGrabitJobName();
                // Simple mode zips the whole data path into path and submits it as one user job.
                // DbTypeConstant maps the database type to the value sent; an unmapped type is
                // sent as the text "null" through String.valueOf.
                FileUtil.toZip(FileNameUtil.getDataPath(), FileUtil.outStream(path), true);
                this.jobName = taskName;
                result = SqlFlowUtil.submitJob(path, IPUtil.extensionUrl(hostName,port, "%s/gspLive_backend/sqlflow/job/submitUserJob"), String.valueOf(DbTypeConstant.dbTypes.get(database)), userId, token, taskName,csvFormat,objectCodeEncloseChar,objectCodeEscapeChar, simple);
                JSONObject json = JSONObject.parseObject(result);
                if (null != json) {//请求状态
                    Integer code = json.getInteger("code");//200请求成功
                    // A 200 reply stores jobId and returns the raw response. Another code returns
                    // an error. A response that does not parse to an object falls through to the
                    // error after the try.
                    if (code == 200) {
                        JSONObject data = json.getJSONObject("data");
                        this.jobId = data.getString("jobId");//任务ID
                        LOG.info("submit job to sqlflow successful. result is " + JSONObject.toJSONString(data));
                        return new Result<String>().ok(result);
                    }
                    return new Result<String>().error("submit job to sqlflow failed.");
                }
            } else if ("affect".equals(jobType)) {
                String jobId = null;
                // Affect mode first waits for the named job to exist. It polls every 20 s until a
                // 200 summary supplies jobId, with no limit on attempts.
                while (true) {
                    String response = SqlFlowUtil.getStatus(IPUtil.extensionUrl(hostName,port, "%s/gspLive_backend/sqlflow/job/displayUserJobSummary"), userId, token, jobId, jobName);
                    JSONObject json = JSONObject.parseObject(response);
                    if (null != json) {//请求状态
                        Integer code = json.getInteger("code");//200请求成功
                        if (code == 200) {
                            JSONObject data = json.getJSONObject("data");
                            jobId = data.getString("jobId");//任务ID
                            break;
                        }
                    }
                    Thread.sleep(20000);//未获取到job则等待20秒后重试
                }
                List<File> list = new ArrayList<>();
                FileUtil.getAllFiles(new File(FileNameUtil.getAffectDataPath()), list);
                int index = 0;
                StringJoiner joiner = new StringJoiner(",");
                // Files are sent in chunks of 120000. Each chunk is moved into a partN folder,
                // zipped to partN.zip and submitted, and then the folder is deleted. For example,
                // 250000 files give part0, part1 and part2 with 120000, 120000 and 10000 files.
                for (List<File> files : Lists.partition(list, 120000)) {
                    String ph = FileNameUtil.getAffectDataPath() + "part" + index + File.separator;
                    FileUtil.move(ph, files);
                    String zipath = FileNameUtil.getAffectDataPath() + "part" + index + ".zip";
                    FileUtil.toZip(ph, FileUtil.outStream(zipath), true);

                    result = SqlFlowUtil.submitAffectJob(zipath, IPUtil.extensionUrl(hostName,port, "%s/gspLive_backend/sqlflow/job/submitTableAffectSQLJob"), columnLevel, userId, token, jobName, jobId);
                    FileUtil.delFile(new File(ph));

                    JSONObject json = JSONObject.parseObject(result);
                    if (null != json) {//请求状态
                        Integer code = json.getInteger("code");//200请求成功
                        if (code == 200) {
                            JSONObject data = json.getJSONObject("data");
                            // index starts at 0 in this mode, so the response jobId replaces the
                            // looked-up one only for the part submitted while index is 1.
                            if (index == 1) {
                                jobId = data.getString("jobId");//任务ID
                                this.jobId = jobId;
                            }
                            // Each part's batchId is collected in submission order for the id file
                            // written after the loop.
                            String batchId = data.getString("batchId");
                            joiner.add(batchId);
                            // The index++ inside the log message is what advances the part number,
                            // and it runs only on a 200 reply. A reply that does not parse leaves
                            // index unchanged, so the next chunk reuses the same part name.
                            LOG.info("submit affect part" + index++ + " job to sqlflow successfully.file path: " + zipath);
                        } else {
                            return new Result<String>().error("submit affect job to sqlflow failed.jobId is " + jobId + "." + JSONObject.toJSONString(json));
                        }
                    }
                }
                // The id file is replaced with two lines, "jobId=<id>" and
                // "batchId=<id1>,<id2>,...", for later reading.
                FileUtil.delFile(new File(FileNameUtil.getAffectIdPath()));
                StringBuilder builder = new StringBuilder();
                builder.append("jobId=").append(jobId).append("\n").append("batchId=").append(joiner.toString());
                FileUtil.writeText(FileNameUtil.getAffectIdPath(), builder.toString());
                LOG.info("affect jobid and batchid file path：" + FileNameUtil.getAffectIdPath());
                this.jobId = jobId;
                return new Result<String>().ok(result);
            } else {
                if (isDir) {
                    List<File> list = new ArrayList<>();
                    FileUtil.getAllFiles(new File(FileNameUtil.getDataPath()), list);
                    // index starts at 1 in this mode, so the first submitted part's response
                    // supplies jobId.
                    int index = 1;
                    String jobId = null;
                    String taskName = FileNameUtil.getGrabitJobName();
                    // With jobNameToId, the caller's job name becomes the task name, and the
                    // existing job is looked up so that the parts append to it. If the lookup
                    // fails, jobId stays null.
                    if (jobNameToId) {
                        taskName = jobName;
                        //获取jobId
                        String response = SqlFlowUtil.getStatus(IPUtil.extensionUrl(hostName,port, "%s/gspLive_backend/sqlflow/job/displayUserJobSummary"), userId, token, jobId, jobName);
                        JSONObject json = JSONObject.parseObject(response);
                        if (null != json) {//请求状态
                            Integer code = json.getInteger("code");//200请求成功
                            if (code == 200) {
                                JSONObject data = json.getJSONObject("data");
                                jobId = data.getString("jobId");//任务ID
                            }
                        }
                    }
                    JSONObject json = null;
                    // The CSV metadata is submitted before the SQL parts, as csv.zip. On a 200
                    // reply it uses index 1, sets jobId and advances index, so the SQL parts then
                    // start at part2.
                    if (StringUtils.isNotEmpty(csvPath)) {
                        List<File> files = new ArrayList<>();
                        FileUtil.getAllFiles(new File(csvPath), files);
                        String ph = FileNameUtil.getDataPath() + "csv" + File.separator;
                        FileUtil.move(ph, files);
                        String zipath = FileNameUtil.getDataPath() + "csv.zip";
                        FileUtil.toZip(ph, FileUtil.outStream(zipath), true);

                        result = SqlFlowUtil.submitPersistJob(zipath, IPUtil.extensionUrl(hostName,port, "%s/gspLive_backend/sqlflow/job/submitPersistJob"), String.valueOf(DbTypeConstant.dbTypes.get(database)), userId, token, taskName, true, jobId, false);
                        FileUtil.delFile(new File(ph));

                        json = JSONObject.parseObject(result);
                        if (null != json) {//请求状态
                            Integer code = json.getInteger("code");//200请求成功
                            if (code == 200) {
                                JSONObject data = json.getJSONObject("data");
                                if (index == 1) {
                                    jobId = data.getString("jobId");//任务ID
                                    this.jobId = jobId;
                                }
                                LOG.info("submit part" + index++ + " job to sqlflow successfully.file path: " + zipath);
                            } else {
                                return new Result<String>().error("submit persist job to sqlflow failed.jobId is " + jobId + "." + JSONObject.toJSONString(json));
                            }
                        }
                    }
                    // The same 120000-file chunking as affect mode, but each part is sent through
                    // submitPersistJob.
                    for (List<File> files : Lists.partition(list, 120000)) {
                        String ph = FileNameUtil.getDataPath() + "part" + index + File.separator;
                        FileUtil.move(ph, files);
                        String zipath = FileNameUtil.getDataPath() + "part" + index + ".zip";
                        FileUtil.toZip(ph, FileUtil.outStream(zipath), true);

                        this.jobName = taskName;
                        // Before each part, once jobId is known, the loop waits until the job
                        // reports success or partial_success, checking every 60 s. A fail status
                        // returns an ok result holding "fail", which handler's polling then
                        // reports as a failure.
                        if (StringUtils.isNotEmpty(jobId)) {
                            while (true) {
                                String response = SqlFlowUtil.getStatus(IPUtil.extensionUrl(hostName,port, "%s/gspLive_backend/sqlflow/job/displayUserJobSummary"), userId, token, jobId, jobName);
                                json = JSONObject.parseObject(response);
                                if (null != json) {//请求状态
                                    Integer code = json.getInteger("code");//200请求成功
                                    if (code == 200) {
                                        JSONObject data = json.getJSONObject("data");
                                        String status = data.getString("status");
                                        if ("success".equals(status) || "partial_success".equals(status)) {
                                            break;
                                        } else if ("fail".equals(status)) {
                                            LOG.error(data.getString("errorMessage"));
                                            return new Result<String>().ok(status);
                                        }
                                    }
                                    json.clear();
                                }
                                Thread.sleep(60000);
                            }
                        }

                        // Every part is sent with the true flag and the current jobId. Whichever
                        // part is numbered 1 replaces jobId, and later parts wait on that job.
                        result = SqlFlowUtil.submitPersistJob(zipath, IPUtil.extensionUrl(hostName,port, "%s/gspLive_backend/sqlflow/job/submitPersistJob"), String.valueOf(DbTypeConstant.dbTypes.get(database)), userId, token, taskName, true, jobId, false);
                        json = JSONObject.parseObject(result);
                        if (null != json) {//请求状态
                            Integer code = json.getInteger("code");//200请求成功
                            if (code == 200) {
                                JSONObject data = json.getJSONObject("data");
                                if (index == 1) {
                                    jobId = data.getString("jobId");//任务ID
                                    this.jobId = jobId;
                                }
                                LOG.info("submit part" + index++ + " job to sqlflow successfully.file path: " + zipath);
                            } else {
                                return new Result<String>().error("submit persist job to sqlflow failed.jobId is " + jobId + "." + JSONObject.toJSONString(json));
                            }
                        }
                    }
                } else {
                    // A non-directory persist run zips the whole data path into one archive. It is
                    // sent with false and no jobId, so the server creates a new job.
                    String taskName = FileNameUtil.getGrabitJobName();
                    FileUtil.toZip(FileNameUtil.getDataPath(), FileUtil.outStream(path), true);
                    this.jobName = taskName;
                    result = SqlFlowUtil.submitPersistJob(path, IPUtil.extensionUrl(hostName,port, "%s/gspLive_backend/sqlflow/job/submitPersistJob"), String.valueOf(DbTypeConstant.dbTypes.get(database)), userId, token, taskName, false, null, false);
                    JSONObject json = JSONObject.parseObject(result);
                    if (null != json) {//请求状态
                        Integer code = json.getInteger("code");//200请求成功
                        if (code == 200) {
                            JSONObject data = json.getJSONObject("data");
                            this.jobId = data.getString("jobId");//任务ID
                            LOG.info("submit persist job to sqlflow successful. result is " + JSONObject.toJSONString(data));
                            return new Result<String>().ok(result);
                        }
                        return new Result<String>().error("submit persist job to sqlflow failed.jobId is " + this.jobId + "." + JSONObject.toJSONString(json));
                    }
                }
                // After all parts, the last raw response is returned. With no files and no CSV
                // path, the data is null.
                return new Result<String>().ok(result);
            }
        } catch (Exception e) {
            // A JSONException means a response did not parse as JSON, and that is reported with
            // the https hint.
            if(e instanceof JSONException){
                return new Result<>().error("submit job to sqlflow failed, please input https with url.");
            }
            LOG.error("submit job to sqlflow failed.", e);
            return new Result<>().error("submit job to sqlflow failed.");
        }
        // Reached only when the simple branch gets a response that does not parse to an object.
        return new Result<>().error("submit job to sqlflow failed.");
    }

    public Result<String> getJobStatus(String hostName, String port, String userId, String token, String jobId) {
        try {
            // The lookup is by jobId with an empty job name. A 200 reply returns the status as is,
            // and 201 returns "process". Any other code or an exception yields an error, on which
            // handler exits the JVM.
            String response = SqlFlowUtil.getStatus(IPUtil.extensionUrl(hostName,port, "%s/gspLive_backend/sqlflow/job/displayUserJobSummary"), userId, token, jobId,"");
            JSONObject json = JSONObject.parseObject(response);
            if (null != json) {//请求状态
                Integer code = json.getInteger("code");//200请求成功
                if (code == 200) {
                    JSONObject data = json.getJSONObject("data");
                    String status = data.getString("status");
                    if ("success".equals(status) || "partial_success".equals(status)) {
                        LOG.info("job executed successfully.");
                    } else if ("fail".equals(status)) {
                        LOG.error(data.getString("errorMessage"));
                    }
                    return new Result<String>().ok(status);
                }else if(code == 201){
                    return new Result<String>().ok("process");
                }
            }
        } catch (Exception e) {
            LOG.error("get job to status failed.", e);
        }
        return new Result<String>().error("get job to status failed.");
    }

    public Result<String> toSqlFlowExportResult(String hostName,String port, Integer outType, String token, String jobId, String userId,String lineageReturnFormat,String lineageReturnOutputFile) {
        try {
            //resultType == 1 或者 是application/json
            if (outType == 1 || LineageReturnFormat.json.name().equals(lineageReturnFormat)) {
                String json = StringUtils.isNotEmpty(lineageReturnOutputFile) ? lineageReturnOutputFile : FileNameUtil.getResultPath() + String.format(FileNameUtil.resultFileName, "json");
                String result = exportLineage(IPUtil.extensionUrl(hostName,port, "%s/gspLive_backend/sqlflow/job/exportLineageAsJson"), json, token, jobId, userId);
                // Success is judged only by the response text containing "success". On success the
                // file path is returned for the Neo4j step.
                if (result.contains("success")) {
                    LOG.info("export json result successful,downloaded file path is " + json);
                    return new Result<>().ok(json);
                } else {
                    LOG.error("export json result failed");
                }
            }else if (outType == 2 || LineageReturnFormat.csv.name().equals(lineageReturnFormat)) {
                String csv = StringUtils.isNotEmpty(lineageReturnOutputFile) ? lineageReturnOutputFile : FileNameUtil.getResultPath() + String.format(FileNameUtil.resultFileName, "csv");
                String result = exportLineage(IPUtil.extensionUrl(hostName,port, "%s/gspLive_backend/sqlflow/job/exportFullLineageAsCsv"), csv, token, jobId, userId);
                if (result.contains("success")) {
                    LOG.info("export csv result successful,downloaded file path is " + csv);
                    return new Result<>().ok(csv);
                } else {
                    LOG.error("export csv result failed");
                }
            }else if (outType == 3 || LineageReturnFormat.graphml.name().equals(lineageReturnFormat)) {
                String graphml = StringUtils.isNotEmpty(lineageReturnOutputFile) ? lineageReturnOutputFile : FileNameUtil.getResultPath() + String.format(FileNameUtil.resultFileName, "graphml");
                String result = exportLineage(IPUtil.extensionUrl(hostName,port, "%s/gspLive_backend/sqlflow/job/exportLineageAsGraphml"), graphml, token, jobId, userId);
                if (result.contains("success")) {
                    LOG.info("export diagram result successful,downloaded file path is " + graphml);
                    return new Result<>().ok(graphml);
                } else {
                    LOG.error("export diagram result failed");
                }
            }
        } catch (Exception e) {
            LOG.error("export result failed.", e);
        }
        // Reached when no branch matched, when a download was not judged successful, or after an
        // exception.
        return new Result<>().error("get data result from sqlflow failed.");
    }

    public Result<String> toNeo4J(String url, String userName, String password, String path) {
        // Neo4j reads the downloaded JSON file at path; a false return becomes an error result.
        boolean isSuccess = SqlFlowToNeo4j.toNeo4j(userName, password, url, path);
        if (!isSuccess) {
            LOG.error("upload json to neo4j failed.");
            return new Result<>().error("upload json to neo4j failed.");
        }
        return new Result<>().ok();
    }

    private String exportLineage(String url, String path, String token, String jobId, String userId) throws IOException {
        ExportLineageReq request = new ExportLineageReq();
        request.setToken(token);
        request.setJobId(jobId);
        // Both export helpers ask for full lineage rather than table-to-table.
        // exportLineageInFormat also passes a format.
        request.setTableToTable(false);
        request.setUserId(userId);
        request.setUrl(url);
        request.setDownloadFilePath(path);
        LOG.info("start export result from sqlflow.");
        // Returns the server's response text, which the export branches search for "success".
        return SqlFlowUtil.exportLineage(request);
    }

    /**
     * Builds the same request as exportLineage and adds the export format.
     */
    private String exportLineageInFormat(String url, String path, String token, String jobId, String userId,String format) throws IOException {
        ExportLineageReq request = new ExportLineageReq();
        request.setToken(token);
        request.setJobId(jobId);
        request.setTableToTable(false);
        request.setUserId(userId);
        request.setUrl(url);
        request.setDownloadFilePath(path);
        request.setFormat(format);
        LOG.info("start export result from sqlflow.");
        return SqlFlowUtil.exportLineage(request);
    }


    public static void main(String[] args) throws IOException {
        // Queries the leftmost source tables for a fixed job, user and name pattern. It then
        // prints the timestampMax and timestampMin of every indirect upstream node that has one.
        String sourceTable = SqlFlowUtil.leftMostSourceTable("http://203.0.113.10:8081/gspLive_backend/sqlflow/job/leftMostSourceTable", "c598ec28cd4343f98d2d79358325bfa9", "token", "gudu|0123456789", "^mio\\d{2}.*");
        JSONObject jsonObject = JSONObject.parseObject(sourceTable);
        JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("attributes");
        for (Object o : jsonArray) {
            JSONObject ob = (JSONObject) o;
            JSONArray nodes = ob.getJSONObject("upstreamAttributesIndirect").getJSONArray("nodes");
            for (Object o1 : nodes) {
                JSONObject ob1 = (JSONObject) o1;
                String timestampMax = ob1.getString("timestampMax");
                if (StringUtils.isNotEmpty(timestampMax)) {
                    System.out.println(timestampMax);
                }
                String timestampMin = ob1.getString("timestampMin");
                if (StringUtils.isNotEmpty(timestampMin)) {
                    System.out.println(timestampMin);
                }
            }
        }
        System.out.println();
    }
}
