// Stand-in for the SQL parser library's Hive metastore data source (sqlenv): reads the tables
// of a Hive metastore database (DBS, TBLS, SDS, COLUMNS_V2) over the MySQL protocol.
package evriro.gsqlparser.sqlenv;

import evriro.gsqlparser.sqlenv.metadata.model.Table;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The database given is the metastore's own database on the MySQL server. Each Hive database is
 * its own schema; views are the tables of type VIRTUAL_VIEW or MATERIALIZED_VIEW, and their text
 * (TBLS.VIEW_ORIGINAL_TEXT) is the view source.
 */
public class THiveMetadataDataSource extends TMysqlSQLDataSource {

    public THiveMetadataDataSource(String hostName, String port, String account, String password, String database) {
        super(hostName, port, account, password, database);
    }

    @Override
    protected String getDialect() {
        return "hive";
    }

    public void setExtractedDatabases(String[] extractedDatabases) {
        setExtractedDbsSchemas(extractedDatabases);
    }

    public void setExcludedDatabases(String[] excludedDatabases) {
        setExcludedDbsSchemas(excludedDatabases);
    }

    /** A filter names a Hive database; a "metastore/name" prefix added by the caller is ignored. */
    @Override
    protected boolean matchesSchema(String pattern, String db, String schema) {
        String[] parts = pattern.replace("`", "").trim().split("/");
        return wildcard(parts[parts.length - 1], db);
    }

    @Override
    protected List<String[]> listSchemas(Connection conn) throws SQLException {
        List<String[]> schemas = new ArrayList<>();
        for (String[] row : rows(conn, "select NAME from DBS order by NAME", 1)) {
            schemas.add(new String[]{row[0], row[0]});
        }
        return schemas;
    }

    @Override
    protected List<Table> readTables(Connection conn, String db, String schema) throws SQLException {
        Map<String, Table> tables = new LinkedHashMap<>();
        for (String[] row : rows(conn, "select t.TBL_NAME, t.TBL_TYPE, c.COLUMN_NAME, c.TYPE_NAME, c.COMMENT from TBLS t join DBS d on d.DB_ID = t.DB_ID"
                + " left join SDS s on s.SD_ID = t.SD_ID left join COLUMNS_V2 c on c.CD_ID = s.CD_ID"
                + " where d.NAME = ? order by t.TBL_NAME, c.INTEGER_IDX", 5, db)) {
            Table table = tables.computeIfAbsent(row[0], name -> table(db, schema, name, isViewType(row[1])));
            if (row[2] != null) {
                table.appendColumn(column(row[2], row[3], row[4]));
            }
        }
        return new ArrayList<>(tables.values());
    }

    @Override
    protected List<String[]> readSources(Connection conn, String db, String schema) throws SQLException {
        List<String[]> sources = new ArrayList<>();
        for (String[] view : rows(conn, "select t.TBL_NAME, t.VIEW_ORIGINAL_TEXT from TBLS t join DBS d on d.DB_ID = t.DB_ID"
                + " where d.NAME = ? and t.TBL_TYPE in ('VIRTUAL_VIEW', 'MATERIALIZED_VIEW') order by t.TBL_NAME", 2, db)) {
            if (view[1] != null) {
                sources.add(new String[]{view[0], "view", "create view " + quote(db, "`") + "." + quote(view[0], "`") + " as " + view[1]});
            }
        }
        return sources;
    }
}
