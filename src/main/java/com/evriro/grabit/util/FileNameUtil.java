/*
 * Builds the relative paths used by a grabit job, all rooted at "data" plus the platform
 * separator. Most of them sit inside a per-job folder named "job_" followed by jobName, a
 * timestamp that DateUtil formats when the class loads. The getters rebuild their strings on every
 * call, so after refresh() every later path points at a new job folder. Paths obtained earlier
 * keep the old folder.
 */
package com.evriro.grabit.util;

import java.io.File;

public class FileNameUtil {
    public static final String jsonFileName = "metadata.json";

    public static final String jsonFileEnd = ".json";

    public static String resultFileName = "data-lineage-result.%s";

    public static String DOWNLOAD_SAVE_PATH ="data"+File.separator;

    /**
     * Computed once at class load, so a later change to DOWNLOAD_SAVE_PATH does not reach it.
     */
    public static String FILEPATH = DOWNLOAD_SAVE_PATH + "json"+File.separator;

    public static String jobName = DateUtil.timeStamp2DateDetail(System.currentTimeMillis());

    public static void refresh(){
        jobName = DateUtil.timeStamp2DateDetail(System.currentTimeMillis());
    }

    public static String jsonPath(){
        // With jobName X on a Unix-like system this gives data/job_X/metadata/metadata.json.
        return DOWNLOAD_SAVE_PATH + "job_"+jobName + File.separator +"metadata"+File.separator+jsonFileName;
    }

    public static String getGrabitJobName(){
        return "grabit_"+jobName ;
    }

    public static String getMetadataPath(){
        return DOWNLOAD_SAVE_PATH + "job_"+jobName + File.separator +"metadata" + File.separator +"sqlfiles";
    }
    public static String getResultPath(){
        return DOWNLOAD_SAVE_PATH + "job_"+jobName + File.separator +"result" +File.separator;
    }

    public static String getSubmitPath(){
        return getSourcePath()+File.separator+"metadata.zip";
    }

    public static String getSubmitCsvPath(){
        return "metadata.zip";
    }

    public static String getSubmitCsvJSONPath(){
        return getSourcePath()+File.separator+"csv"+File.separator;
    }

    public static String getSqlFilePath(){
        return DOWNLOAD_SAVE_PATH + "job_"+jobName + File.separator +"metadata" +File.separator + "sqlfiles" +File.separator;
    }
    public static String getAffectSqlFilePath(){
        return DOWNLOAD_SAVE_PATH + "job_"+jobName + File.separator +"metadataAffect" +File.separator + "sqlfiles" +File.separator;
    }
    public static String getSourcePath(){
        return DOWNLOAD_SAVE_PATH + "job_"+jobName;
    }
    public static String getDataPath(){
        return DOWNLOAD_SAVE_PATH + "job_"+jobName+ File.separator +"metadata" +File.separator;
    }

    public static String getAffectIdPath(){
        // Not tied to jobName, so every job shares this one file.
        return DOWNLOAD_SAVE_PATH + "affect_ids.txt";
    }

    public static String getAffectDataPath(){
        return DOWNLOAD_SAVE_PATH + "job_"+jobName + File.separator +"metadataAffect"+ File.separator;
    }
}
