// Stand-in for the SQL parser library's MySQL data source (sqlenv): reads a MySQL or MariaDB
// server over JDBC (mysql-connector-j) into the metadata JSON.
package evriro.gsqlparser.sqlenv;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every database of the server except the system ones; a MySQL database is its own schema, so
 * each pair is [name, name]. The database given to the five-argument constructor is only the
 * connection's default database.
 */
public class TMysqlSQLDataSource extends TSQLDataSource {

    private static final List<String> SYSTEM_DATABASES = Arrays.asList("information_schema", "mysql", "performance_schema", "sys");

    public TMysqlSQLDataSource(String hostName, String port, String account, String password) {
        this(hostName, port, account, password, null);
    }

    public TMysqlSQLDataSource(String hostName, String port, String account, String password, String database) {
        super(hostName, port, account, password, database);
    }

    @Override
    protected String getDialect() {
        return "mysql";
    }

    @Override
    protected String getJdbcUrl() {
        return "jdbc:mysql://" + hostName + ":" + port + "/" + (isBlank(database) ? "" : database)
                + "?connectTimeout=10000&useSSL=false&allowPublicKeyRetrieval=true&useInformationSchema=true";
    }

    @Override
    protected List<String[]> listSchemas(Connection conn) throws SQLException {
        List<String[]> schemas = new ArrayList<>();
        try (ResultSet rs = conn.getMetaData().getCatalogs()) {
            while (rs.next()) {
                String db = rs.getString("TABLE_CAT");
                if (!SYSTEM_DATABASES.contains(db.toLowerCase())) {
                    schemas.add(new String[]{db, db});
                }
            }
        }
        return schemas;
    }

    @Override
    protected String metaCatalog(String db) {
        return db;
    }

    @Override
    protected String metaSchema(String schema) {
        return null;
    }

    @Override
    protected List<String[]> readSources(Connection conn, String db, String schema) throws SQLException {
        List<String[]> sources = new ArrayList<>();
        for (String[] view : rows(conn, "select TABLE_NAME, VIEW_DEFINITION from information_schema.VIEWS where TABLE_SCHEMA = ? order by TABLE_NAME", 2, db)) {
            sources.add(new String[]{view[0], "view", "create view " + quote(db, "`") + "." + quote(view[0], "`") + " as " + view[1]});
        }
        for (String[] routine : rows(conn, "select ROUTINE_NAME, ROUTINE_TYPE, ROUTINE_DEFINITION from information_schema.ROUTINES where ROUTINE_SCHEMA = ? order by ROUTINE_NAME", 3, db)) {
            String type = routine[1].toLowerCase();
            String code = null;
            // SHOW CREATE gives the whole statement with its parameters; the body alone is the fallback.
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("show create " + type + " " + quote(db, "`") + "." + quote(routine[0], "`"))) {
                if (rs.next()) {
                    code = rs.getString(3);
                }
            } catch (SQLException e) {
                code = null;
            }
            sources.add(new String[]{routine[0], type, code != null ? code : routine[2]});
        }
        return sources;
    }
}
