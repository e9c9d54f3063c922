/*
 * The contract each database helper meets: test a connection, export metadata to a file path, and
 * close an AutoCloseable, skipping null and printing any close failure instead of throwing it.
 */
package com.evriro.grabit.dbutil;

import com.evriro.grabit.model.DataSource;
import com.evriro.grabit.model.Result;

public interface DbUtilService {

    //测试数据库连接
    Result<Boolean> testConnection(DataSource dataSource) throws Exception;

    //导出metadata
    Result<String> export(DataSource dataSource, String filePath);

    //通用关闭数据库连接的方法
    default void close(AutoCloseable closeable) {
        try {
            if (null != closeable) {
                closeable.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
