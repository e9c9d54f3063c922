// Stand-in for the SQL parser library's Netezza data source (sqlenv): reads one Netezza database
// over JDBC. The Netezza driver (org.netezza.Driver) is not served by a registry: the user puts
// it on the class path, and without it no connection can be made.
package evriro.gsqlparser.sqlenv;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The schemas of the connected database; view text comes from _V_VIEW, procedure text from
 * _V_PROCEDURE, synonyms from _V_SYNONYM.
 */
public class TNetezzaSQLDataSource extends TSQLDataSource {

    public TNetezzaSQLDataSource(String hostName, String port, String account, String password, String database) {
        super(hostName, port, account, password, database);
    }

    @Override
    protected String getDialect() {
        return "netezza";
    }

    @Override
    protected String getJdbcUrl() {
        return "jdbc:netezza://" + hostName + ":" + port + "/" + database;
    }

    @Override
    protected List<String[]> listSchemas(Connection conn) throws SQLException {
        List<String[]> schemas = new ArrayList<>();
        for (String[] row : rows(conn, "select schema from _v_schema where database = current_catalog order by schema", 1)) {
            schemas.add(new String[]{database.toUpperCase(), row[0]});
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
        for (String[] row : rows(conn, "select synonym_name from _v_synonym where schema = ? order by synonym_name", 1, schema)) {
            synonyms.add(row[0]);
        }
        return synonyms;
    }

    @Override
    protected List<String[]> readSources(Connection conn, String db, String schema) throws SQLException {
        List<String[]> sources = new ArrayList<>();
        for (String[] view : rows(conn, "select viewname, definition from _v_view where schema = ? order by viewname", 2, schema)) {
            sources.add(new String[]{view[0], "view", "create or replace view " + schema + "." + view[0] + " as " + view[1]});
        }
        for (String[] proc : rows(conn, "select procedure, proceduresignature, returns, proceduresource from _v_procedure where schema = ? order by procedure", 4, schema)) {
            sources.add(new String[]{proc[0], "procedure", "create or replace procedure " + schema + "." + proc[1] + " returns " + proc[2]
                    + " language nzplsql as begin_proc\n" + proc[3] + "\nend_proc"});
        }
        return sources;
    }
}
