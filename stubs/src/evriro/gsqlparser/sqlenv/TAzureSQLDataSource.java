// Stand-in for the SQL parser library's Azure SQL data source (sqlenv): an Azure SQL database is
// read as a SQL Server database, over an encrypted connection with the server's certificate checked.
package evriro.gsqlparser.sqlenv;

public class TAzureSQLDataSource extends TMssqlSQLDataSource {

    public TAzureSQLDataSource(String hostName, String port, String account, String password, String database) {
        super(hostName, port, account, password, database);
    }

    @Override
    protected String getDialect() {
        return "azuresql";
    }

    @Override
    protected String getJdbcUrl() {
        return "jdbc:sqlserver://" + hostName + ":" + port + ";databaseName=" + database
                + ";encrypt=true;trustServerCertificate=false;hostNameInCertificate=*.database.windows.net;loginTimeout=30";
    }
}
