// Stand-in for the SQL parser library's Snowflake data source (sqlenv): reads a Snowflake account
// over JDBC (snowflake-jdbc) into the metadata JSON.
package evriro.gsqlparser.sqlenv;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Every database the role sees (or only the one given), each with its schemas except
 * INFORMATION_SCHEMA. Signs in with the password, or with the private key file when one is set.
 * View, procedure and function text come from each database's INFORMATION_SCHEMA.
 */
public class TSnowflakeSQLDataSource extends TSQLDataSource {

    private String role;
    private String privateKeyFile;
    private String privateKeyFilePwd;

    public TSnowflakeSQLDataSource(String hostName, String port, String account, String password) {
        this(hostName, port, account, password, null);
    }

    public TSnowflakeSQLDataSource(String hostName, String port, String account, String password, String database) {
        super(hostName, port, account, password, database);
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setPrivateKeyFile(String privateKeyFile) {
        this.privateKeyFile = privateKeyFile;
    }

    public void setPrivateKeyFilePwd(String privateKeyFilePwd) {
        this.privateKeyFilePwd = privateKeyFilePwd;
    }

    @Override
    protected String getDialect() {
        return "snowflake";
    }

    @Override
    protected String getJdbcUrl() {
        return "jdbc:snowflake://" + hostName + (isBlank(port) ? "" : ":" + port) + "/";
    }

    @Override
    protected Properties getConnectionProperties() {
        Properties props = new Properties();
        props.setProperty("user", account);
        if (!isBlank(privateKeyFile)) {
            props.setProperty("private_key_file", privateKeyFile);
            if (!isBlank(privateKeyFilePwd)) {
                props.setProperty("private_key_file_pwd", privateKeyFilePwd);
            }
        } else if (password != null) {
            props.setProperty("password", password);
        }
        if (!isBlank(database)) {
            props.setProperty("db", database);
        }
        if (!isBlank(role)) {
            props.setProperty("role", role);
        }
        props.setProperty("loginTimeout", "30");
        return props;
    }

    @Override
    protected List<String[]> listSchemas(Connection conn) throws SQLException {
        List<String> databases = new ArrayList<>();
        if (!isBlank(database)) {
            databases.add(database);
        } else {
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("show databases")) {
                while (rs.next()) {
                    databases.add(rs.getString("name"));
                }
            }
        }
        List<String[]> schemas = new ArrayList<>();
        for (String db : databases) {
            for (String[] row : rows(conn, "select schema_name from " + quote(db, "\"") + ".information_schema.schemata where schema_name <> 'INFORMATION_SCHEMA' order by schema_name", 1)) {
                schemas.add(new String[]{db, row[0]});
            }
        }
        return schemas;
    }

    @Override
    protected String metaCatalog(String db) {
        return db;
    }

    @Override
    protected List<String[]> readSources(Connection conn, String db, String schema) throws SQLException {
        String infoSchema = quote(db, "\"") + ".information_schema.";
        List<String[]> sources = new ArrayList<>();
        for (String[] view : rows(conn, "select table_name, view_definition from " + infoSchema + "views where table_schema = ? order by table_name", 2, schema)) {
            sources.add(new String[]{view[0], "view", view[1]});
        }
        for (String[] proc : rows(conn, "select procedure_name, argument_signature, data_type, procedure_language, procedure_definition from " + infoSchema
                + "procedures where procedure_schema = ? order by procedure_name", 5, schema)) {
            sources.add(new String[]{proc[0], "procedure", "create or replace procedure " + db + "." + schema + "." + proc[0] + proc[1]
                    + " returns " + proc[2] + " language " + proc[3] + " as $$" + proc[4] + "$$"});
        }
        for (String[] function : rows(conn, "select function_name, argument_signature, data_type, function_language, function_definition from " + infoSchema
                + "functions where function_schema = ? order by function_name", 5, schema)) {
            sources.add(new String[]{function[0], "function", "create or replace function " + db + "." + schema + "." + function[0] + function[1]
                    + " returns " + function[2] + " language " + function[3] + " as $$" + function[4] + "$$"});
        }
        return sources;
    }
}
