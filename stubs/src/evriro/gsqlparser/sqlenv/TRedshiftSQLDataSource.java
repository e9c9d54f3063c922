// Stand-in for the SQL parser library's Redshift data source (sqlenv): Redshift speaks
// PostgreSQL's protocol, so it connects with the PostgreSQL driver.
package evriro.gsqlparser.sqlenv;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * As the PostgreSQL source, but Redshift has no pg_get_functiondef: routine source is put
 * together from pg_proc (name, argument types, return type, language, body).
 */
public class TRedshiftSQLDataSource extends TPostgreSQLDataSource {

    public TRedshiftSQLDataSource(String hostName, String port, String account, String password, String database) {
        super(hostName, port, account, password, database);
    }

    @Override
    protected String getDialect() {
        return "redshift";
    }

    @Override
    protected String[] tableTypes() {
        return new String[]{"TABLE", "VIEW"};
    }

    @Override
    protected List<String[]> readSources(Connection conn, String db, String schema) throws SQLException {
        List<String[]> sources = readViewSources(conn, schema);
        for (String[] routine : rows(conn, "select p.proname, oidvectortypes(p.proargtypes), format_type(p.prorettype, null), l.lanname, p.prosrc"
                + " from pg_proc p join pg_namespace n on n.oid = p.pronamespace join pg_language l on l.oid = p.prolang"
                + " where n.nspname = ? and not exists (select 1 from pg_aggregate a where a.aggfnoid = p.oid) order by p.proname", 5, schema)) {
            // a Redshift function always returns a value: one returning void is a stored procedure
            boolean procedure = "void".equals(routine[2]);
            String code = "create or replace " + (procedure ? "procedure " : "function ") + quote(schema, "\"") + "." + quote(routine[0], "\"")
                    + "(" + routine[1] + ")" + (procedure ? "" : " returns " + routine[2]) + " as $$" + routine[4] + "$$ language " + routine[3];
            sources.add(new String[]{routine[0], procedure ? "procedure" : "function", code});
        }
        return sources;
    }
}
