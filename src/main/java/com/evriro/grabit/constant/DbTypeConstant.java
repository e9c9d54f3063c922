package com.evriro.grabit.constant;

import evriro.gsqlparser.EDbVendor;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each database type name the program uses (GUI lists, the config's databaseType) to the
 * parser vendor. String.valueOf of the vendor is the dbvendor sent to SQLFlow.
 */
public class DbTypeConstant {

    /**
     * The type last chosen on a Connect screen. AzureJSONUtil reads it to pick its parser.
     */
    public static String dataBaseType;

    public static final Map<String, EDbVendor> dbTypes = new HashMap<>();

    static {
        dbTypes.put("athena", EDbVendor.dbvathena);
        dbTypes.put("azure", EDbVendor.dbvazuresql);
        dbTypes.put("bigquery", EDbVendor.dbvbigquery);
        dbTypes.put("couchbase", EDbVendor.dbvcouchbase);
        dbTypes.put("databricks", EDbVendor.dbvdatabricks);
        dbTypes.put("db2", EDbVendor.dbvdb2);
        dbTypes.put("greenplum", EDbVendor.dbvgreenplum);
        dbTypes.put("hana", EDbVendor.dbvhana);
        dbTypes.put("hive", EDbVendor.dbvhive);
        dbTypes.put("impala", EDbVendor.dbvimpala);
        dbTypes.put("informix", EDbVendor.dbvinformix);
        dbTypes.put("mdx", EDbVendor.dbvmdx);
        dbTypes.put("mssql", EDbVendor.dbvmssql);
        dbTypes.put("sqlserver", EDbVendor.dbvmssql);
        dbTypes.put("mysql", EDbVendor.dbvmysql);
        dbTypes.put("netezza", EDbVendor.dbvnetezza);
        dbTypes.put("openedge", EDbVendor.dbvopenedge);
        dbTypes.put("oracle", EDbVendor.dbvoracle);
        dbTypes.put("postgresql", EDbVendor.dbvpostgresql);
        dbTypes.put("presto", EDbVendor.dbvpresto);
        dbTypes.put("redshift", EDbVendor.dbvredshift);
        dbTypes.put("snowflake", EDbVendor.dbvsnowflake);
        dbTypes.put("spark", EDbVendor.dbvsparksql);
        dbTypes.put("sparksql", EDbVendor.dbvsparksql);
        dbTypes.put("sybase", EDbVendor.dbvsybase);
        dbTypes.put("teradata", EDbVendor.dbvteradata);
        dbTypes.put("vertica", EDbVendor.dbvvertica);
    }
}
