// Stand-in for the SQL parser library's Greenplum data source (sqlenv): Greenplum speaks
// PostgreSQL's protocol and catalog, so it reads the database as the PostgreSQL source does.
package evriro.gsqlparser.sqlenv;

public class TGreenplumSQLDataSource extends TPostgreSQLDataSource {

    public TGreenplumSQLDataSource(String hostName, String port, String account, String password, String database) {
        super(hostName, port, account, password, database);
    }

    @Override
    protected String getDialect() {
        return "greenplum";
    }
}
