/*
 * Holds the settings of one run as a fastjson bean. It groups sections for a database server, a
 * git server, a single SQL file, a directory, a SQLFlow server, Atlas and Neo4j, together with
 * switches that shape the job. Annotated ordinals set the key order of written JSON, and explicit
 * names pin the keys of the SQL-prefixed fields. Fields marked serialize = false are read from
 * JSON but kept out of what is written. Five Integer getters map null to 0; upload and jobNameToId
 * do not.
 */
package com.evriro.grabit.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.evriro.grabit.atlas.model.Atlas;

public class Info {

    /**
     * No ordinal is given, so it takes fastjson's default of 0 and is written ahead of the
     * numbered fields.
     */
    @JSONField
    private DataBaseInfo databaseServer;
    /**
     * Only gitServer is written out; the two repo entries of the same type are read but never
     * serialized.
     */
    @JSONField(serialize = false)
    private RepoHistoryInfo githubRepo;
    @JSONField(serialize = false)
    private RepoHistoryInfo bitbucketRepo;

    @JSONField(ordinal = 1)
    private RepoHistoryInfo gitServer;

    /**
     * The explicit name fixes the JSON key to this exact spelling instead of leaving it to the
     * name fastjson derives from the getter.
     */
    @JSONField(ordinal = 2,name = "SQLInSingleFile")
    private LocalFileHistoryInfo SQLInSingleFile;
    @JSONField(ordinal = 3,name = "SQLInDirectory")
    private LocalDirHistoryInfo SQLInDirectory;
    @JSONField(ordinal = 4,name = "SQLFlowServer")
    private SQLFlowHistoryInfo SQLFlowServer;

    @JSONField(ordinal = 5)
    private Atlas atlasServer;
    @JSONField(ordinal = 6)
    private Neo4jConnection neo4jConnection;
    /**
     * Read from JSON but never written, and 0 by default; its getter also turns null into 0, as
     * resultType's does.
     */
    @JSONField(serialize = false)
    private Integer optionType = 0;
    @JSONField(ordinal = 7,name = "SQLScriptSource")
    private String SQLScriptSource;
    @JSONField(serialize = false)
    private Integer resultType = 0;
    @JSONField(ordinal = 8)
    private String lineageReturnFormat;
    @JSONField(ordinal = 9)
    private String databaseType;
    /**
     * An Integer switch starting at 0; the getter returns 0 for null, so readers can unbox it
     * without a null check.
     */
    @JSONField(ordinal = 10)
    private Integer isUploadNeo4j = 0;
    @JSONField(ordinal = 11)
    private Integer enableGetMetadataInJSONFromDatabase= 0;
    @JSONField(serialize = false)
    private String dataSource;
    @JSONField(ordinal = 12)
    private Integer isUploadAtlas = 0;
    @JSONField(ordinal = 13)
    private String lineageReturnOutputFile; //lineage return save to file
    /**
     * A primitive int, so a missing key leaves 0.
     */
    @JSONField(ordinal = 14)
    private int donotConnectToSQLFlowServer = 0; //only parse sql offline, do not connect to sqlflow server.
    /**
     * Defaults to "simple" and is serialized, so a written config carries a job type unless it was
     * set to null, since fastjson omits null values by default.
     */
    @JSONField(ordinal = 15)
    private String jobType ="simple";

    @JSONField(serialize = false)
    private String  taskName;

    /**
     * jobNameToId and upload have no null fallback in their getters, unlike the flags above;
     * columnLevel is a primitive that defaults to false.
     */
    private Integer jobNameToId = 0;

    private boolean columnLevel = false;

    private Integer upload =0;

    public Integer getUpload() {
        return upload;
    }

    public boolean isColumnLevel() {
        return columnLevel;
    }

    public void setColumnLevel(boolean columnLevel) {
        this.columnLevel = columnLevel;
    }

    public void setUpload(Integer upload) {
        this.upload = upload;
    }

    public Integer getJobNameToId() {
        return jobNameToId;
    }

    public void setJobNameToId(Integer jobNameToId) {
        this.jobNameToId = jobNameToId;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public int getDonotConnectToSQLFlowServer() {
        return donotConnectToSQLFlowServer;
    }

    public void setDonotConnectToSQLFlowServer(int donotConnectToSQLFlowServer) {
        this.donotConnectToSQLFlowServer = donotConnectToSQLFlowServer;
    }

    public String getLineageReturnOutputFile() {
        return lineageReturnOutputFile;
    }

    public void setLineageReturnOutputFile(String lineageReturnOutputFile) {
        this.lineageReturnOutputFile = lineageReturnOutputFile;
    }

    //format: json, csv, graphml
    public String getLineageReturnFormat() {
        return lineageReturnFormat;
    }

    public void setLineageReturnFormat(String lineageReturnFormat) {
        this.lineageReturnFormat = lineageReturnFormat;
    }

    public RepoHistoryInfo getGitServer() {
        return gitServer;
    }

    public void setGitServer(RepoHistoryInfo gitServer) {
        this.gitServer = gitServer;
    }

    public String getSQLScriptSource() {
        return SQLScriptSource;
    }

    public void setSQLScriptSource(String SQLScriptSource) {
        this.SQLScriptSource = SQLScriptSource;
    }

    public Atlas getAtlasServer() {
        return atlasServer;
    }

    public void setAtlasServer(Atlas atlasServer) {
        this.atlasServer = atlasServer;
    }

    /**
     * Example: JSON with "isUploadAtlas": null stores null and this returns 0; with 1 it returns
     * 1.
     */
    public Integer getIsUploadAtlas() {
        return null == isUploadAtlas ? 0 :isUploadAtlas;
    }

    public void setIsUploadAtlas(Integer isUploadAtlas) {
        this.isUploadAtlas = isUploadAtlas;
    }


    public Integer getEnableGetMetadataInJSONFromDatabase() {
        return null == enableGetMetadataInJSONFromDatabase ? 0 :enableGetMetadataInJSONFromDatabase;
    }

    public void setEnableGetMetadataInJSONFromDatabase(Integer enableGetMetadataInJSONFromDatabase) {
        this.enableGetMetadataInJSONFromDatabase = enableGetMetadataInJSONFromDatabase;
    }

    public DataBaseInfo getDatabaseServer() {
        return databaseServer;
    }

    public void setDatabaseServer(DataBaseInfo databaseServer) {
        this.databaseServer = databaseServer;
    }

    public SQLFlowHistoryInfo getSQLFlowServer() {
        return SQLFlowServer;
    }

    public void setSQLFlowServer(SQLFlowHistoryInfo sqlFlowServer) {
        this.SQLFlowServer = sqlFlowServer;
    }

    public RepoHistoryInfo getGithubRepo() {
        return githubRepo;
    }

    public void setGithubRepo(RepoHistoryInfo githubRepo) {
        this.githubRepo = githubRepo;
    }

    public RepoHistoryInfo getBitbucketRepo() {
        return bitbucketRepo;
    }

    public void setBitbucketRepo(RepoHistoryInfo bitbucketRepo) {
        this.bitbucketRepo = bitbucketRepo;
    }

    public LocalFileHistoryInfo getSQLInSingleFile() {
        return SQLInSingleFile;
    }

    public void setSQLInSingleFile(LocalFileHistoryInfo SQLInSingleFile) {
        this.SQLInSingleFile = SQLInSingleFile;
    }

    public LocalDirHistoryInfo getSQLInDirectory() {
        return SQLInDirectory;
    }

    public void setSQLInDirectory(LocalDirHistoryInfo SQLInDirectory) {
        this.SQLInDirectory = SQLInDirectory;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    public Integer getOptionType() {
        return null == optionType ? 0 :optionType;
    }

    public void setOptionType(Integer optionType) {
        this.optionType = optionType;
    }

    public Integer getResultType() {
        return null == resultType ? 0 :resultType;
    }

    public void setResultType(Integer resultType) {
        this.resultType = resultType;
    }

    public Integer getIsUploadNeo4j() {
        return null == isUploadNeo4j ? 0 :isUploadNeo4j;
    }

    public void setIsUploadNeo4j(Integer isUploadNeo4j) {
        this.isUploadNeo4j = isUploadNeo4j;
    }

    public Neo4jConnection getNeo4jConnection() {
        return neo4jConnection;
    }

    public void setNeo4jConnection(Neo4jConnection neo4jConnection) {
        this.neo4jConnection = neo4jConnection;
    }
}
