// Stand-in for the SQL parser library's database data source (sqlenv): connects over JDBC and
// exports the database's metadata as the metadata JSON that Metadata serialises to: databases with their
// tables, columns and synonyms, and the source code of views and routines as queries.
package evriro.gsqlparser.sqlenv;

import com.alibaba.fastjson.JSON;

import evriro.gsqlparser.sqlenv.metadata.Metadata;
import evriro.gsqlparser.sqlenv.metadata.model.Column;
import evriro.gsqlparser.sqlenv.metadata.model.Database;
import evriro.gsqlparser.sqlenv.metadata.model.Query;
import evriro.gsqlparser.sqlenv.metadata.model.Synonym;
import evriro.gsqlparser.sqlenv.metadata.model.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * One database server. testConnection opens and closes a JDBC connection; exportJSON walks the
 * schemas the filters keep and reads tables and views with their columns through DatabaseMetaData,
 * and view, procedure and function source (and synonyms) through the vendor's catalog views.
 */
public abstract class TSQLDataSource {

    private static final Logger LOG = LogManager.getLogger(TSQLDataSource.class);

    protected String hostName;
    protected String port;
    protected String account;
    protected String password;
    protected String database;

    /** Schema filters: "database/schema" or a bare name, '*' as wildcard (see matchesSchema). */
    protected String[] extractedDbsSchemas;
    protected String[] excludedDbsSchemas;
    /** Object filters: "database.schema.name" patterns, '*' as wildcard. */
    protected String[] extractedViews;
    protected String[] extractedStoredProcedures;

    private Connection connection;

    public TSQLDataSource(String hostName, String port, String account, String password, String database) {
        this.hostName = hostName;
        this.port = port;
        this.account = account;
        this.password = password;
        this.database = database;
    }

    /** Vendor name written as "dialect". */
    protected abstract String getDialect();

    protected abstract String getJdbcUrl();

    /**
     * The [database, schema] pairs the server holds (system schemas left out), before filtering.
     */
    protected abstract List<String[]> listSchemas(Connection conn) throws SQLException;

    protected Properties getConnectionProperties() {
        Properties props = new Properties();
        if (account != null) {
            props.setProperty("user", account);
        }
        if (password != null) {
            props.setProperty("password", password);
        }
        return props;
    }

    protected Connection openConnection() throws SQLException {
        return DriverManager.getConnection(getJdbcUrl(), getConnectionProperties());
    }

    public boolean testConnection() {
        try (Connection conn = openConnection()) {
            return conn != null;
        } catch (Throwable e) {
            LOG.error("connect to " + getDialect() + " " + hostName + ":" + port + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * The connection later steps (queries from a table, query history) run on; opened on first use.
     */
    public Connection getConnection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = openConnection();
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("connect to " + getDialect() + " failed: " + e.getMessage(), e);
        }
    }

    public void setExtractedDbsSchemas(String[] extractedDbsSchemas) {
        this.extractedDbsSchemas = extractedDbsSchemas;
    }

    public void setExcludedDbsSchemas(String[] excludedDbsSchemas) {
        this.excludedDbsSchemas = excludedDbsSchemas;
    }

    public void setExtractedViews(String[] extractedViews) {
        this.extractedViews = extractedViews;
    }

    public void setExtractedStoredProcedures(String[] extractedStoredProcedures) {
        this.extractedStoredProcedures = extractedStoredProcedures;
    }

    /**
     * Reads the database and returns the metadata JSON text, or null when reading failed.
     */
    public String exportJSON() {
        long start = System.currentTimeMillis();
        Map<String, Database> databases = new LinkedHashMap<>();
        List<Query> queries = new ArrayList<>();
        try {
            Connection conn = getConnection();
            for (String[] dbSchema : listSchemas(conn)) {
                String db = dbSchema[0];
                String schema = dbSchema[1];
                if (!keepSchema(db, schema)) {
                    continue;
                }
                Database database = databases.computeIfAbsent(db, k -> {
                    Database d = new Database();
                    d.setName(k);
                    return d;
                });
                for (Table table : readTables(conn, db, schema)) {
                    if ("true".equals(table.getIsView()) && !matchesObject(extractedViews, db, schema, table.getName())) {
                        continue;
                    }
                    database.appendTable(table);
                }
                for (String name : readSynonyms(conn, db, schema)) {
                    Synonym synonym = new Synonym();
                    synonym.setDatabase(db);
                    synonym.setSchema(schema);
                    synonym.setName(name);
                    database.appendSynonym(synonym);
                }
                for (String[] source : readSources(conn, db, schema)) {
                    // source: name, type (view, procedure, function), code
                    String[] filter = "view".equals(source[1]) ? extractedViews : extractedStoredProcedures;
                    if (!matchesObject(filter, db, schema, source[0])) {
                        continue;
                    }
                    Query query = new Query();
                    query.setDatabase(db);
                    query.setSchema(schema);
                    query.setName(source[0]);
                    query.setType(source[1]);
                    query.setGroupName("");
                    query.setSourceCode(source[2]);
                    queries.add(query);
                }
            }
        } catch (Exception e) {
            LOG.error("export " + getDialect() + " metadata failed.", e);
            return null;
        } finally {
            closeConnection();
        }
        Metadata metadata = new Metadata();
        metadata.setDialect(getDialect());
        metadata.setExportId(UUID.randomUUID().toString());
        metadata.setExportTime(System.currentTimeMillis() - start);
        metadata.setPhysicalInstance(hostName + ":" + port);
        metadata.setUserAccountId(account);
        metadata.appendDatabases(new ArrayList<>(databases.values()));
        metadata.appendQueries(queries);
        return JSON.toJSONString(metadata);
    }

    private void closeConnection() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            // already gone
        }
        connection = null;
    }

    /** Table types read through DatabaseMetaData.getTables; the ones that are views are isViewType. */
    protected String[] tableTypes() {
        return new String[]{"TABLE", "VIEW"};
    }

    protected boolean isViewType(String tableType) {
        return tableType != null && tableType.toUpperCase().contains("VIEW");
    }

    /** The catalog argument of DatabaseMetaData calls for this schema. */
    protected String metaCatalog(String db) {
        return null;
    }

    /** The schema argument of DatabaseMetaData calls for this schema. */
    protected String metaSchema(String schema) {
        return schema;
    }

    /** Tables and views of one schema, each with its columns in order. */
    protected List<Table> readTables(Connection conn, String db, String schema) throws SQLException {
        DatabaseMetaData meta = conn.getMetaData();
        Map<String, Table> tables = new LinkedHashMap<>();
        try (ResultSet rs = meta.getTables(metaCatalog(db), metaSchema(schema), "%", tableTypes())) {
            while (rs.next()) {
                tables.put(rs.getString("TABLE_NAME"), table(db, schema, rs.getString("TABLE_NAME"), isViewType(rs.getString("TABLE_TYPE"))));
            }
        }
        try (ResultSet rs = meta.getColumns(metaCatalog(db), metaSchema(schema), "%", "%")) {
            while (rs.next()) {
                Table table = tables.get(rs.getString("TABLE_NAME"));
                if (table != null) {
                    table.appendColumn(column(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"), rs.getString("REMARKS")));
                }
            }
        }
        return new ArrayList<>(tables.values());
    }

    protected static Table table(String db, String schema, String name, boolean isView) {
        Table table = new Table();
        table.setDatabase(db);
        table.setSchema(schema);
        table.setName(name);
        table.setIsView(String.valueOf(isView));
        return table;
    }

    protected static Column column(String name, String dataType, String comment) {
        Column column = new Column();
        column.setName(name);
        column.setDataType(dataType);
        column.setComment(comment == null ? "" : comment);
        return column;
    }

    /** Synonym names of one schema; none unless the vendor has them. */
    protected List<String> readSynonyms(Connection conn, String db, String schema) throws SQLException {
        return new ArrayList<>();
    }

    /** View and routine source of one schema as {name, type, code}; none unless the vendor offers it. */
    protected List<String[]> readSources(Connection conn, String db, String schema) throws SQLException {
        return new ArrayList<>();
    }

    /** Runs sql with the given string parameters and returns each row's first n columns. */
    protected static List<String[]> rows(Connection conn, String sql, int n, String... params) throws SQLException {
        List<String[]> rows = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String[] row = new String[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getString(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** A schema is kept when an extracted pattern (if any) matches and no excluded one does. */
    protected boolean keepSchema(String db, String schema) {
        if (excludedDbsSchemas != null) {
            for (String pattern : excludedDbsSchemas) {
                if (matchesSchema(pattern, db, schema)) {
                    return false;
                }
            }
        }
        if (extractedDbsSchemas == null || extractedDbsSchemas.length == 0) {
            return true;
        }
        for (String pattern : extractedDbsSchemas) {
            if (matchesSchema(pattern, db, schema)) {
                return true;
            }
        }
        return false;
    }

    /**
     * "database/schema" matches both parts; a bare name (mysql in backticks, oracle and teradata
     * schema names) matches the schema.
     */
    protected boolean matchesSchema(String pattern, String db, String schema) {
        String[] parts = pattern.replace("`", "").trim().split("/");
        if (parts.length >= 2) {
            return wildcard(parts[0], db) && wildcard(parts[1], schema);
        }
        return wildcard(parts[0], schema);
    }

    /** No patterns keep everything; otherwise one "database.schema.name" pattern must match. */
    protected static boolean matchesObject(String[] patterns, String db, String schema, String name) {
        if (patterns == null || patterns.length == 0) {
            return true;
        }
        for (String pattern : patterns) {
            String[] parts = pattern.replace("`", "").trim().split("\\.");
            if (parts.length == 3 && wildcard(parts[0], db) && wildcard(parts[1], schema) && wildcard(parts[2], name)) {
                return true;
            }
        }
        return false;
    }

    /** '*' stands for any text; names compare without regard to case. */
    protected static boolean wildcard(String pattern, String value) {
        if (value == null) {
            value = "";
        }
        String[] pieces = pattern.trim().split("\\*", -1);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pieces.length; i++) {
            if (i > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(pieces[i]));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    /** Quotes an identifier with the given quote character, doubling it inside. */
    protected static String quote(String name, String q) {
        return q + name.replace(q, q + q) + q;
    }

    protected static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
