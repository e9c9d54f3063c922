// Stand-in for the SQL parser library's Teradata data source (sqlenv): reads a Teradata system
// over JDBC (terajdbc) into the metadata JSON.
package evriro.gsqlparser.sqlenv;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Teradata database is its own schema, so each pair is [name, name]; the database given is only
 * the session's default. View text comes from DBC.TablesV.RequestText, procedure and function
 * text from SHOW PROCEDURE / SHOW FUNCTION.
 */
public class TTeradataSQLDataSource extends TSQLDataSource {

    private static final List<String> SYSTEM_DATABASES = Arrays.asList("all", "console", "crashdumps", "dbc", "dbcmngr", "default",
            "external_ap", "extuser", "locklogshredder", "public", "sqlj", "sysadmin", "sysbar", "sysjdbc", "syslib", "sysspatial",
            "systemfe", "sysudtlib", "sysuif", "sys_calendar", "tdmaps", "tdpuser", "tdqcd", "tdstats", "tdwm", "td_server_db",
            "td_sysfnlib", "td_sysgpl", "td_sysxml", "tdbcmgmt", "td_analytics_db", "val");

    public TTeradataSQLDataSource(String hostName, String port, String account, String password) {
        this(hostName, port, account, password, null);
    }

    public TTeradataSQLDataSource(String hostName, String port, String account, String password, String database) {
        super(hostName, port, account, password, database);
    }

    /** Filters are bare database names. */
    public void setExtractedSchemas(String[] extractedSchemas) {
        setExtractedDbsSchemas(extractedSchemas);
    }

    public void setExcludedSchemas(String[] excludedSchemas) {
        setExcludedDbsSchemas(excludedSchemas);
    }

    @Override
    protected String getDialect() {
        return "teradata";
    }

    @Override
    protected String getJdbcUrl() {
        return "jdbc:teradata://" + hostName + "/DBS_PORT=" + (isBlank(port) ? "1025" : port) + ",CHARSET=UTF8"
                + (isBlank(database) ? "" : ",DATABASE=" + database);
    }

    @Override
    protected List<String[]> listSchemas(Connection conn) throws SQLException {
        List<String[]> schemas = new ArrayList<>();
        for (String[] row : rows(conn, "select trim(DatabaseName) from DBC.DatabasesV where DBKind in ('D', 'U') order by 1", 1)) {
            if (!SYSTEM_DATABASES.contains(row[0].toLowerCase())) {
                schemas.add(new String[]{row[0], row[0]});
            }
        }
        return schemas;
    }

    @Override
    protected List<String[]> readSources(Connection conn, String db, String schema) throws SQLException {
        List<String[]> sources = new ArrayList<>();
        for (String[] object : rows(conn, "select trim(TableName), TableKind, RequestText from DBC.TablesV where DatabaseName = ? and TableKind in ('V', 'P', 'F') order by 1", 3, db)) {
            if ("V".equals(object[1].trim())) {
                sources.add(new String[]{object[0], "view", object[2]});
                continue;
            }
            boolean procedure = "P".equals(object[1].trim());
            StringBuilder code = new StringBuilder();
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery((procedure ? "show procedure " : "show function ") + quote(db, "\"") + "." + quote(object[0], "\""))) {
                while (rs.next()) {
                    code.append(rs.getString(1));
                }
            }
            sources.add(new String[]{object[0], procedure ? "procedure" : "function", code.toString()});
        }
        return sources;
    }
}
