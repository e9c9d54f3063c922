// Stand-in for the SQL parser library's Oracle data source (sqlenv): reads an Oracle database
// over JDBC (ojdbc) into the metadata JSON.
package evriro.gsqlparser.sqlenv;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The database given is the service name (none: the listener's default service). Schemas are the
 * users Oracle does not maintain itself; view text comes from ALL_VIEWS, routine text from
 * ALL_SOURCE, synonyms from ALL_SYNONYMS.
 */
public class TOracleSQLDataSource extends TSQLDataSource {

    public TOracleSQLDataSource(String hostName, String port, String account, String password) {
        this(hostName, port, account, password, null);
    }

    public TOracleSQLDataSource(String hostName, String port, String account, String password, String database) {
        super(hostName, port, account, password, database);
    }

    /** Filters are bare schema names. */
    public void setExtractedSchemas(String[] extractedSchemas) {
        setExtractedDbsSchemas(extractedSchemas);
    }

    public void setExcludedSchemas(String[] excludedSchemas) {
        setExcludedDbsSchemas(excludedSchemas);
    }

    @Override
    protected String getDialect() {
        return "oracle";
    }

    @Override
    protected String getJdbcUrl() {
        return "jdbc:oracle:thin:@//" + hostName + ":" + port + (isBlank(database) ? "" : "/" + database);
    }

    @Override
    protected Properties getConnectionProperties() {
        Properties props = super.getConnectionProperties();
        // column comments are only returned as REMARKS with this set
        props.setProperty("remarksReporting", "true");
        props.setProperty("oracle.net.CONNECT_TIMEOUT", "10000");
        return props;
    }

    @Override
    protected List<String[]> listSchemas(Connection conn) throws SQLException {
        String db = rows(conn, "select sys_context('USERENV', 'DB_NAME') from dual", 1).get(0)[0];
        List<String[]> schemas = new ArrayList<>();
        for (String[] row : rows(conn, "select username from all_users where oracle_maintained = 'N' order by username", 1)) {
            schemas.add(new String[]{db, row[0]});
        }
        return schemas;
    }

    @Override
    protected List<String> readSynonyms(Connection conn, String db, String schema) throws SQLException {
        List<String> synonyms = new ArrayList<>();
        for (String[] row : rows(conn, "select synonym_name from all_synonyms where owner = ? order by synonym_name", 1, schema)) {
            synonyms.add(row[0]);
        }
        return synonyms;
    }

    @Override
    protected List<String[]> readSources(Connection conn, String db, String schema) throws SQLException {
        List<String[]> sources = new ArrayList<>();
        for (String[] view : rows(conn, "select view_name, text from all_views where owner = ? order by view_name", 2, schema)) {
            sources.add(new String[]{view[0], "view", "create or replace view " + quote(schema, "\"") + "." + quote(view[0], "\"") + " as " + view[1]});
        }
        // ALL_SOURCE holds each routine line by line, the first line starting at its kind.
        String name = null;
        String type = null;
        StringBuilder code = new StringBuilder();
        for (String[] line : rows(conn, "select name, type, text from all_source where owner = ? and type in ('PROCEDURE', 'FUNCTION') order by name, type, line", 3, schema)) {
            if (!line[0].equals(name) || !line[1].equals(type)) {
                if (name != null) {
                    sources.add(new String[]{name, type.toLowerCase(), code.toString()});
                }
                name = line[0];
                type = line[1];
                code.setLength(0);
                code.append("create or replace ");
            }
            code.append(line[2]);
        }
        if (name != null) {
            sources.add(new String[]{name, type.toLowerCase(), code.toString()});
        }
        return sources;
    }
}
