/*
 * Loads presets.properties once, when the class is first used, into three static maps: per-type
 * connection presets, the single SQLFlow preset and the single Neo4j preset. The fixed type lists
 * the screens show sit beside them. A missing or unreadable file is only logged and the maps are
 * still built, so connectionInfos stays empty and the SQLFlow and Neo4j entries carry null values.
 * The maps are public, mutable HashMaps shared by every reader.
 */
package com.evriro.grabit.constant;

import com.evriro.grabit.model.DataSource;
import com.evriro.grabit.model.Neo4jConnection;
import com.evriro.grabit.model.SqlFlowDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Type lists of the GUI screens and the presets of the "load config" buttons. The presets come
 * from presets.properties on the class path.
 */
public class DbConstant {
    private static final Logger LOG = LogManager.getLogger(DbConstant.class);

    public static final String PRESETS_FILE = "presets.properties";

    /**
     * The database types the type screens offer.
     */
    public static final List<String> dbs = Arrays.asList("athena", "azure", "bigquery", "couchbase", "databricks", "db2",
            "greenplum", "hana", "hive", "impala", "informix", "mdx", "mysql", "netezza", "openedge", "oracle",
            "postgresql", "presto", "redshift", "snowflake", "sparksql", "sqlserver", "sybase", "teradata", "vertica");

    /**
     * The metastore types the Hive data source reads, after the entry that skips the database.
     */
    public static final List<String> dbsForSpark = Arrays.asList("Don't connect to a database", "mysql");

    /** database type -> connection preset */
    public static final Map<String, DataSource> connectionInfos = new HashMap<>();

    /** "sqlflow" -> SQLFlow server preset */
    public static final Map<String, SqlFlowDataSource> sqlFlowInfos = new HashMap<>();

    /** "neo4j" -> Neo4j preset */
    public static final Map<String, Neo4jConnection> neo4jInfos = new HashMap<>();

    static {
        Properties presets = new Properties();
        // try-with-resources closes the stream; getResourceAsStream returns null rather than
        // throwing when the file is absent, hence the null check.
        try (InputStream in = DbConstant.class.getClassLoader().getResourceAsStream(PRESETS_FILE)) {
            if (null != in) {
                // Reading through a UTF-8 reader keeps non-Latin-1 values intact, which
                // Properties.load on a raw InputStream would decode as ISO-8859-1.
                presets.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } else {
                LOG.error(PRESETS_FILE + " is not on the class path.");
            }
        } catch (IOException e) {
            LOG.error("read " + PRESETS_FILE + " failed.", e);
        }
        // Each connection.<type>.hostname key names one database type with a preset.
        for (String key : presets.stringPropertyNames()) {
            if (!key.startsWith("connection.") || !key.endsWith(".hostname")) {
                continue;
            }
            // Strips the fixed prefix and suffix, so connection.mysql.hostname gives type mysql
            // and prefix connection.mysql. for the other keys.
            String type = key.substring("connection.".length(), key.length() - ".hostname".length());
            String prefix = "connection." + type + ".";
            // Only port falls back to an empty string when its key is missing; a missing username,
            // password or database becomes null.
            DataSource dataSource = new DataSource(presets.getProperty(key), presets.getProperty(prefix + "port", ""),
                    presets.getProperty(prefix + "username"), presets.getProperty(prefix + "password"),
                    presets.getProperty(prefix + "database"), type);
            dataSource.setExtractedDbsSchemas(presets.getProperty(prefix + "extractedDbsSchemas"));
            dataSource.setExcludedDbsSchemas(presets.getProperty(prefix + "excludedDbsSchemas"));
            connectionInfos.put(type, dataSource);
        }
        // These entries are put even when their keys are absent, so each map always has its one
        // key, possibly with null values.
        sqlFlowInfos.put("sqlflow", new SqlFlowDataSource(presets.getProperty("sqlflow.ip"),
                presets.getProperty("sqlflow.port"), presets.getProperty("sqlflow.userId")));
        neo4jInfos.put("neo4j", new Neo4jConnection(presets.getProperty("neo4j.url"),
                presets.getProperty("neo4j.userName"), presets.getProperty("neo4j.password")));
    }
}
