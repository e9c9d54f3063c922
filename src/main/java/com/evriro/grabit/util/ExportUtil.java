/*
 * Maps a database type to a DbUtilService from DbUtilFactory and hands it connection tests and
 * metadata exports. Each method builds the lookup key by appending "2JSON" to the type, so "mysql"
 * becomes "mysql2JSON". A null service from the factory is treated as an unsupported database.
 */
package com.evriro.grabit.util;

import com.evriro.grabit.dbutil.DbUtilFactory;
import com.evriro.grabit.dbutil.DbUtilService;
import com.evriro.grabit.model.DataSource;
import com.evriro.grabit.model.Result;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ExportUtil {
    private static final Logger LOG = LogManager.getLogger(ExportUtil.class);

    public static Result<Boolean> testConnection(DataSource dataSource) throws Exception {
        DbUtilService dbUtilService= DbUtilFactory.getDbUtilService(String.join("",dataSource.getDbType(),"2JSON"));
        if(null==dbUtilService){
            LOG.error("This database is not currently supported.");
            return new Result<>().error("This database is not currently supported.");
        }
        return dbUtilService.testConnection(dataSource);
    }

    public static Result<String> exportMetaData(DataSource dataSource){
        DbUtilService dbUtilService= DbUtilFactory.getDbUtilService(String.join("",dataSource.getDbType(),"2JSON"));
        if(null==dbUtilService){
            LOG.error("This database is not currently supported.");
            return new Result<>().error("This database is not currently supported.");
        }
        // The target is FileNameUtil.jsonPath(), which depends on the current job name, so a
        // FileNameUtil.refresh() before this call gives the export its own job directory.
        return  dbUtilService.export(dataSource, FileNameUtil.jsonPath());
    }

    /**
     * Only checks that a service is registered for the key; no connection is attempted.
     */
    public static boolean matchDatabase(String dbType){
        DbUtilService dbUtilService= DbUtilFactory.getDbUtilService(String.join("",dbType,"2JSON"));
        if(null==dbUtilService){
            LOG.error("This database is not currently supported.");
            return false;
        }
        return true;
    }
}
