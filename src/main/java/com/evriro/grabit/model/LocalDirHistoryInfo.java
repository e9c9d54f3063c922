/*
 * Settings for reading SQL from a local directory. Alongside the directory path it holds a custom
 * switch kept as the string "0" by default, a redshiftLog flag starting at 0 and a CSV metadata
 * path. downloadFilePath and fileName are parsed from JSON and settable but never written back
 * out; the other fields are serialized. No getter substitutes a default for null.
 */
package com.evriro.grabit.model;

import com.alibaba.fastjson.annotation.JSONField;

public class LocalDirHistoryInfo {
    private String directoryPath;
    private String custom = "0";
    @JSONField(serialize = false)
    private String downloadFilePath;
    @JSONField(serialize = false)
    private String fileName;
    private Integer redshiftLog = 0;
    private String csvMetadataPath;

    public String getCsvMetadataPath() {
        return csvMetadataPath;
    }

    public void setCsvMetadataPath(String csvMetadataPath) {
        this.csvMetadataPath = csvMetadataPath;
    }

    public Integer getRedshiftLog() {
        return redshiftLog;
    }

    public void setRedshiftLog(Integer redshiftLog) {
        this.redshiftLog = redshiftLog;
    }

    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public void setDirectoryPath(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDownloadFilePath() {
        return downloadFilePath;
    }

    public void setDownloadFilePath(String downloadFilePath) {
        this.downloadFilePath = downloadFilePath;
    }
}
