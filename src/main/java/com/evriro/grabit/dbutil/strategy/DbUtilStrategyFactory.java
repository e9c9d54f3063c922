/*
 * Maps type keys to prebuilt DbUtilService helpers. A static initializer fills a ConcurrentHashMap
 * with twelve JSON-export helpers when the class loads, and getDbUtilStrategy looks a key up.
 * newInstance returns a lazily created singleton, but the map it reads is static. Every lookup of
 * one key therefore returns the same helper object, along with any state that helper holds.
 */
package com.evriro.grabit.dbutil.strategy;

import com.evriro.grabit.dbutil.DbUtilService;
import com.evriro.grabit.dbutil.strategy.json.impl.AzureJSONUtil;
import com.evriro.grabit.dbutil.strategy.json.impl.GreenplumJSONUtil;
import com.evriro.grabit.dbutil.strategy.json.impl.HiveJSONUtil;
import com.evriro.grabit.dbutil.strategy.json.impl.ImpalaJSONUtil;
import com.evriro.grabit.dbutil.strategy.json.impl.MySQLJSONUtil;
import com.evriro.grabit.dbutil.strategy.json.impl.NetezzaJSONUtil;
import com.evriro.grabit.dbutil.strategy.json.impl.OracleJSONUtil;
import com.evriro.grabit.dbutil.strategy.json.impl.PostgresqlJSONUtil;
import com.evriro.grabit.dbutil.strategy.json.impl.RedshiftJSONUtil;
import com.evriro.grabit.dbutil.strategy.json.impl.SnowflakeJSONUtil;
import com.evriro.grabit.dbutil.strategy.json.impl.SqlServerJSONUtil;
import com.evriro.grabit.dbutil.strategy.json.impl.TeradataJSONUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DbUtilStrategyFactory {

    /**
     * Keys are matched exactly and case-sensitively; "mysql2JSON" is found, but "MySQL2JSON"
     * returns null.
     */
    private static final Map<String, DbUtilService> strategyMap = new ConcurrentHashMap<>();

    static {
        strategyMap.put("mysql2JSON", new MySQLJSONUtil());
        strategyMap.put("oracle2JSON", new OracleJSONUtil());
        strategyMap.put("sqlserver2JSON", new SqlServerJSONUtil());
        strategyMap.put("snowflake2JSON", new SnowflakeJSONUtil());
        strategyMap.put("postgresql2JSON", new PostgresqlJSONUtil());
        strategyMap.put("teradata2JSON", new TeradataJSONUtil());
        strategyMap.put("azure2JSON", new AzureJSONUtil());
        strategyMap.put("netezza2JSON", new NetezzaJSONUtil());
        strategyMap.put("greenplum2JSON", new GreenplumJSONUtil());
        strategyMap.put("redshift2JSON", new RedshiftJSONUtil());
        strategyMap.put("hive2JSON", new HiveJSONUtil());
        strategyMap.put("impala2JSON", new ImpalaJSONUtil());
    }

    /**
     * Holder idiom: the JVM creates the instance once, on the first newInstance call, and class
     * loading makes that thread-safe without locks.
     */
    private static class LazyHolder {
        private static final DbUtilStrategyFactory factory = new DbUtilStrategyFactory();
    }

    private DbUtilStrategyFactory() {
    }

    public static DbUtilStrategyFactory newInstance() {
        return LazyHolder.factory;
    }

    public DbUtilService getDbUtilStrategy(String dbType) {

        // An unregistered key returns null. A null dbType throws NullPointerException, because
        // ConcurrentHashMap rejects null keys.
        return strategyMap.get(dbType);
    }
}
