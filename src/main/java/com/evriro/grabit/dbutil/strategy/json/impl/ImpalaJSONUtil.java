/*
 * Fits the shared JSON export to a database handled only by name. usrSql builds a lowercase use
 * statement and exportHistory returns false. testConnection validates the database name and
 * nothing more.
 */
package com.evriro.grabit.dbutil.strategy.json.impl;

import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.dbutil.strategy.json.AbstractJSONUtil;
import com.evriro.grabit.model.DataSource;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.util.StrUtil;

import java.sql.Connection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ImpalaJSONUtil extends AbstractJSONUtil {

    private static final Logger LOG = LogManager.getLogger(ImpalaJSONUtil.class);

    @Override
    protected String usrSql(String database) {
        // A blank name gets the literal "failed" in place of a statement.
        if (StrUtil.isBlank(database)) {
            return "failed";
        }
        return "use " + database;
    }

    @Override
    protected boolean exportHistory(String queryHistorySqlType, Integer min, Connection connection, JSONObject var, String database, String excludedHistoryDbsSchemas, int duplicateQueryHistory) {
        // 暂时不实现
        return false;
    }

    @Override
    public Result<Boolean> testConnection(DataSource dataSource) {
        // A blank name is the only failure. Nothing is stored in tsqlDataSource here, so it keeps
        // whatever value it had before.
        if (StrUtil.isBlank(dataSource.getDatabase())) {
            LOG.error("db connect failed. database can't be empty.");
            return new Result<Boolean>().error("db connect failed. database can't be empty.");
        }
        // 不实际连接，也不设置数据源，只校验数据库名
        return new Result<Boolean>().ok(true);
    }

}
