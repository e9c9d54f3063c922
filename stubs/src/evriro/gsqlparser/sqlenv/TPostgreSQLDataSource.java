// Stand-in for the SQL parser library's PostgreSQL data source (sqlenv): reads one PostgreSQL
// database over JDBC (the PostgreSQL driver) into the metadata JSON.
package evriro.gsqlparser.sqlenv;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The schemas of the connected database, without pg_* and information_schema. Views and
 * materialized views count as views; view source comes from pg_get_viewdef, routine source from
 * pg_get_functiondef.
 */
public class TPostgreSQLDataSource extends TSQLDataSource {

    public TPostgreSQLDataSource(String hostName, String port, String account, String password, String database) {
        super(hostName, port, account, password, database);
    }

    @Override
    protected String getDialect() {
        return "postgresql";
    }

    @Override
    protected String getJdbcUrl() {
        return "jdbc:postgresql://" + hostName + ":" + port + "/" + database + "?connectTimeout=10";
    }

    @Override
    protected List<String[]> listSchemas(Connection conn) throws SQLException {
        List<String[]> schemas = new ArrayList<>();
        String db = rows(conn, "select current_database()", 1).get(0)[0];
        for (String[] row : rows(conn, "select nspname from pg_namespace where nspname not like 'pg\\_%' and nspname <> 'information_schema' order by nspname", 1)) {
            schemas.add(new String[]{db, row[0]});
        }
        return schemas;
    }

    @Override
    protected String[] tableTypes() {
        return new String[]{"TABLE", "PARTITIONED TABLE", "VIEW", "MATERIALIZED VIEW"};
    }

    @Override
    protected List<String[]> readSources(Connection conn, String db, String schema) throws SQLException {
        List<String[]> sources = readViewSources(conn, schema);
        for (String[] routine : rows(conn, "select p.proname, pg_get_functiondef(p.oid) from pg_proc p join pg_namespace n on n.oid = p.pronamespace"
                + " where n.nspname = ? and not exists (select 1 from pg_aggregate a where a.aggfnoid = p.oid) order by p.proname", 2, schema)) {
            String type = routine[1].trim().toUpperCase().startsWith("CREATE OR REPLACE PROCEDURE") ? "procedure" : "function";
            sources.add(new String[]{routine[0], type, routine[1]});
        }
        return sources;
    }

    /** View source as "create [materialized] view schema.name as ...". */
    protected List<String[]> readViewSources(Connection conn, String schema) throws SQLException {
        List<String[]> sources = new ArrayList<>();
        for (String[] view : rows(conn, "select c.relname, c.relkind, pg_get_viewdef(c.oid, true) from pg_class c join pg_namespace n on n.oid = c.relnamespace"
                + " where n.nspname = ? and c.relkind in ('v', 'm') order by c.relname", 3, schema)) {
            String kind = "m".equals(view[1]) ? "create materialized view " : "create view ";
            sources.add(new String[]{view[0], "view", kind + quote(schema, "\"") + "." + quote(view[0], "\"") + " as\n" + view[2]});
        }
        return sources;
    }
}
