/*
 * Plain bean for a single-file script source: where the file is, which database name goes with it,
 * two numeric flags and three CSV-related texts. Nothing here reads the file or checks a value.
 */
package com.evriro.grabit.model;

/**
 * Single file source settings. redshiftLog and dumpDDL are Integers defaulting to 0, so a config
 * that omits them still compares as 0.
 */
public class LocalFileHistoryInfo {
    /**
     * filePath and fileName are stored separately; nothing here joins or checks them.
     */
    private String filePath;
    private String fileName;
    private String databaseName;
    /**
     * The setters accept null and replace the default, so a value that is explicitly set to null
     * is not 0.
     */
    private Integer redshiftLog = 0;
    private Integer dumpDDL = 0;
    /**
     * SqlFlowUtil.submitJob takes parameters with these three names and leaves out of its request
     * any one that is null.
     */
    private String csvFormat;
    private String objectCodeEncloseChar;
    private String objectCodeEscapeChar;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public Integer getRedshiftLog() {
        return redshiftLog;
    }

    public void setRedshiftLog(Integer redshiftLog) {
        this.redshiftLog = redshiftLog;
    }

    public Integer getDumpDDL() {
        return dumpDDL;
    }

    public void setDumpDDL(Integer dumpDDL) {
        this.dumpDDL = dumpDDL;
    }

    public String getCsvFormat() {
        return csvFormat;
    }

    public void setCsvFormat(String csvFormat) {
        this.csvFormat = csvFormat;
    }

    public String getObjectCodeEncloseChar() {
        return objectCodeEncloseChar;
    }

    public void setObjectCodeEncloseChar(String objectCodeEncloseChar) {
        this.objectCodeEncloseChar = objectCodeEncloseChar;
    }

    public String getObjectCodeEscapeChar() {
        return objectCodeEscapeChar;
    }

    public void setObjectCodeEscapeChar(String objectCodeEscapeChar) {
        this.objectCodeEscapeChar = objectCodeEscapeChar;
    }
}
