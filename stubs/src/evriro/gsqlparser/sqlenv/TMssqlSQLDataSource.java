// Stand-in for the SQL parser library's SQL Server data source (sqlenv): reads one SQL Server
// database over JDBC (mssql-jdbc) into the metadata JSON.
package evriro.gsqlparser.sqlenv;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The schemas of the connected database that users own (not sys, INFORMATION_SCHEMA, guest or
 * the db_* role schemas). View and routine text come from sys.sql_modules, synonyms from
 * sys.synonyms.
 */
public class TMssqlSQLDataSource extends TSQLDataSource {

    public TMssqlSQLDataSource(String hostName, String port, String account, String password, String database) {
        super(hostName, port, account, password, database);
    }

    @Override
    protected String getDialect() {
        return "mssql";
    }

    @Override
    protected String getJdbcUrl() {
        return "jdbc:sqlserver://" + hostName + ":" + port + ";databaseName=" + database + ";encrypt=true;trustServerCertificate=true;loginTimeout=10";
    }

    @Override
    protected List<String[]> listSchemas(Connection conn) throws SQLException {
        String db = rows(conn, "select db_name()", 1).get(0)[0];
        List<String[]> schemas = new ArrayList<>();
        for (String[] row : rows(conn, "select name from sys.schemas where schema_id < 16384 and name not in ('sys', 'INFORMATION_SCHEMA', 'guest') order by name", 1)) {
            schemas.add(new String[]{db, row[0]});
        }
        return schemas;
    }

    @Override
    protected String metaCatalog(String db) {
        return db;
    }

    @Override
    protected List<String> readSynonyms(Connection conn, String db, String schema) throws SQLException {
        List<String> synonyms = new ArrayList<>();
        for (String[] row : rows(conn, "select name from sys.synonyms where schema_name(schema_id) = ? order by name", 1, schema)) {
            synonyms.add(row[0]);
        }
        return synonyms;
    }

    @Override
    protected List<String[]> readSources(Connection conn, String db, String schema) throws SQLException {
        List<String[]> sources = new ArrayList<>();
        for (String[] module : rows(conn, "select o.name, o.type, m.definition from sys.sql_modules m join sys.objects o on o.object_id = m.object_id"
                + " where schema_name(o.schema_id) = ? and o.type in ('V', 'P', 'FN', 'IF', 'TF') order by o.name", 3, schema)) {
            String type = module[1].trim();
            sources.add(new String[]{module[0], "V".equals(type) ? "view" : "P".equals(type) ? "procedure" : "function", module[2]});
        }
        return sources;
    }
}
