/*
 * Exports metadata from databases that the class builds in local MariaDB and PostgreSQL, then
 * checks the JSON the export writes. Runs driven by a config file go through GrabitHandler.handler
 * with an Info parsed from JSON. Runs driven by the connect screens go through
 * GrabitHandler.dataBaseCase with a DataSource. Both return a Result whose data is the path of the
 * written JSON file, which is read back. tables and names reduce that JSON to strings, so a single
 * assertEquals checks its whole shape.
 */
package com.evriro.grabit.dbutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.controller.FxScreens;
import com.evriro.grabit.model.DataSource;
import com.evriro.grabit.model.Info;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.util.ExportUtil;
import com.evriro.grabit.util.FileNameUtil;
import com.evriro.grabit.util.GrabitHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Database metadata export against the local MariaDB (3306) and PostgreSQL (5432), user grabit,
 * on databases the test makes and drops (it_export_*).
 */
class DatabaseExportTest {

    /**
     * allowMultiQueries lets the MySQL driver accept several statements in one execute call.
     */
    private static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/?allowMultiQueries=true";
    /**
     * The url has no database, so each use appends either postgres or it_export_pg.
     */
    private static final String PG = "jdbc:postgresql://localhost:5432/";

    @TempDir
    Path dir;

    @BeforeAll
    static void createDatabases() throws Exception {
        // Drops first, so setup starts from nothing even when an earlier run stopped before
        // AfterAll.
        dropDatabases();
        // FxScreens.sql runs these statements in order on one connection as user grabit, so each
        // table exists before the inserts and views that use it.
        FxScreens.sql(MYSQL, "create database it_export_shop", "create database it_export_other", "create database it_export_hive",
                "create table it_export_shop.customers (id int primary key, name varchar(50) comment 'customer name')",
                "create table it_export_shop.orders (id int primary key, customer_id int, amount decimal(10,2))",
                "create table it_export_shop.saved_sql (title varchar(20), body text)",
                "insert into it_export_shop.saved_sql values ('load', 'insert into orders select id, id, 1 from customers')",
                "create view it_export_shop.v_orders as select o.id, c.name from it_export_shop.orders o join it_export_shop.customers c on c.id = o.customer_id",
                "create procedure it_export_shop.p_fill() insert into orders select id, id, 1 from customers",
                "create function it_export_shop.f_total() returns int reads sql data return (select count(*) from orders)",
                "create table it_export_other.junk (x int)",
                // a Hive metastore: databases sales and tmp, a table and a view in sales
                "create table it_export_hive.DBS (DB_ID bigint, NAME varchar(128))",
                "create table it_export_hive.SDS (SD_ID bigint, CD_ID bigint)",
                "create table it_export_hive.TBLS (TBL_ID bigint, DB_ID bigint, SD_ID bigint, TBL_NAME varchar(256), TBL_TYPE varchar(128), VIEW_ORIGINAL_TEXT mediumtext)",
                "create table it_export_hive.COLUMNS_V2 (CD_ID bigint, COLUMN_NAME varchar(767), TYPE_NAME mediumtext, COMMENT varchar(256), INTEGER_IDX int)",
                "insert into it_export_hive.DBS values (1, 'sales'), (2, 'tmp')",
                "insert into it_export_hive.SDS values (10, 100), (11, 101), (12, 102)",
                "insert into it_export_hive.TBLS values (1, 1, 10, 'orders', 'MANAGED_TABLE', null),"
                        + " (2, 1, 11, 'v_big', 'VIRTUAL_VIEW', 'select id from sales.orders where amount > 10'), (3, 2, 12, 'junk', 'MANAGED_TABLE', null)",
                "insert into it_export_hive.COLUMNS_V2 values (100, 'id', 'int', null, 0), (100, 'amount', 'double', 'order amount', 1),"
                        + " (101, 'id', 'int', null, 0), (102, 'x', 'int', null, 0)");
        // it_export_pg is created from the postgres database, then filled through a new connection
        // to it.
        FxScreens.sql(PG + "postgres", "create database it_export_pg");
        // Schema scratch and its table junk exist only to be left out when the export is limited
        // to schema sales.
        FxScreens.sql(PG + "it_export_pg", "create schema sales", "create schema scratch",
                "create table sales.customers (id int primary key, name varchar(50))",
                "comment on column sales.customers.name is 'customer name'",
                "create table sales.orders (id int, customer_id int)",
                "create table sales.saved_sql (body text)",
                "insert into sales.saved_sql values ('insert into sales.orders select id, id from sales.customers')",
                "create view sales.v_orders as select o.id, c.name from sales.orders o join sales.customers c on c.id = o.customer_id",
                "create function sales.f_count() returns bigint language sql as $$ select count(*) from sales.orders $$",
                "create procedure sales.p_fill() language sql as $$ insert into sales.orders select id, id from sales.customers $$",
                "create table scratch.junk (x int)");
    }

    @AfterAll
    static void dropDatabases() throws Exception {
        FxScreens.sql(MYSQL, "drop database if exists it_export_shop", "drop database if exists it_export_other", "drop database if exists it_export_hive");
        // the export leaves the connection AbstractJSONUtil read the SQL table on open
        FxScreens.sql(PG + "postgres", "drop database if exists it_export_pg with (force)");
    }

    @BeforeEach
    void jobUnderTempDir() {
        // DOWNLOAD_SAVE_PATH and jobName are static, so every test sets them before exporting;
        // FileNameUtil.jsonPath in the connection test is read under these values.
        FileNameUtil.DOWNLOAD_SAVE_PATH = dir + "/";
        FileNameUtil.jobName = "export";
    }

    /** -f with SQLScriptSource database: filters, a procedure filter and SQL kept in a table. */
    @Test
    void mysqlConfigExportsWhatTheFiltersKeep() throws Exception {
        // it_export_other is both extracted and excluded, so only it_export_shop's objects remain,
        // and only p_fill is named among stored procedures; saved_sql gives code from body and
        // names from title.
        JSONObject metadata = runConfig("mysql", "{hostname:'127.0.0.1',port:'3306',username:'grabit',password:'grabit',database:'it_export_shop',"
                + "extractedDbsSchemas:'it_export_shop,it_export_other',excludedDbsSchemas:'it_export_other',extractedStoredProcedures:'it_export_shop.p_fill',"
                + "sqlsourceTableName:'saved_sql',sqlsourceColumnQuerySource:'body',sqlsourceColumnQueryName:'title'}");

        // The column comment on customers.name also appears on the view's name column, which is
        // selected from it.
        assertEquals("[it_export_shop.customers(id:INT,name:VARCHAR customer name), it_export_shop.orders(id:INT,customer_id:INT,amount:DECIMAL),"
                + " it_export_shop.saved_sql(title:VARCHAR,body:TEXT), it_export_shop.v_orders view(id:INT,name:VARCHAR customer name)]", tables(metadata));
        JSONArray queries = metadata.getJSONArray("queries");
        // f_total, which was created but is not named in extractedStoredProcedures, is not among
        // the queries; the saved row titled load becomes "fromTable load".
        assertEquals("[view v_orders, procedure p_fill, fromTable load]", names(queries));
        assertTrue(queries.getJSONObject(0).getString("sourceCode").matches("(?s)create view `it_export_shop`.`v_orders` as select .*join.*"));
        assertTrue(queries.getJSONObject(1).getString("sourceCode").contains("PROCEDURE `p_fill`()"));
        assertEquals("insert into orders select id, id, 1 from customers", queries.getJSONObject(2).getString("sourceCode"));
        assertEquals("grabit v3.1.8", metadata.getString("createdBy"));
        // the connect screen asks for the schema list at "test connection" and again at "next"
        DataSource twice = new DataSource("127.0.0.1", "3306", "grabit", "grabit", "it_export_shop", "mysql", "it_export_shop", null, null, null);
        // The same object is asked twice; the second call must still give one pair of backticks,
        // not quote the quoted name again.
        assertArrayEquals(new String[]{"`it_export_shop`"}, twice.getExtractedDbsSchemas());
        assertArrayEquals(new String[]{"`it_export_shop`"}, twice.getExtractedDbsSchemas());
    }

    /** The Hive route: metaStore hive over a MySQL metastore database; database tmp left out. */
    @Test
    void hiveMetastoreExport() throws Exception {
        // metaStore hive reads the Hive metastore tables stored in it_export_hive, not that
        // database's own tables as tables.
        JSONObject metadata = runConfig("mysql", "{hostname:'127.0.0.1',port:'3306',username:'grabit',password:'grabit',database:'it_export_hive',"
                + "metaStore:'hive',excludedDbsSchemas:'tmp'}");

        assertEquals("hive", metadata.getString("dialect"));
        // Trace: orders has SD_ID 10, which gives CD_ID 100, which gives columns id and amount;
        // v_big has SD 11, which gives CD 101, which gives id. junk sits in DB 2 (tmp), which is
        // excluded.
        assertEquals("[sales.orders(id:int,amount:double order amount), sales.v_big view(id:int)]", tables(metadata));
        JSONArray queries = metadata.getJSONArray("queries");
        // Only the VIRTUAL_VIEW row, which has VIEW_ORIGINAL_TEXT, becomes a query; the managed
        // tables give none.
        assertEquals("[view v_big]", names(queries));
        // The stored view text is wrapped in a create view statement, with the database and view
        // names in backticks.
        assertEquals("create view `sales`.`v_big` as select id from sales.orders where amount > 10", queries.getJSONObject(0).getString("sourceCode"));
    }

    /**
     * The connect screens' "next": one schema of a PostgreSQL database, with view and routine
     * source, and SQL kept in a table (PostgreSQL has no database switch).
     */
    @Test
    void postgresqlSchemaExport() {
        // pgSource limits the export to schema sales, so scratch.junk is left out.
        DataSource dataSource = pgSource("postgresql");
        // No query-name column is set, so the row's name comes out as QUERY_NAME1 in the assertion
        // below.
        dataSource.setSqlsourceTableName("sales.saved_sql");
        dataSource.setSqlsourceColumnQuerySource("body");
        JSONObject metadata = dataBaseCase(dataSource);

        // PostgreSQL reports int4 and varchar, and here the view's name column carries no comment,
        // unlike in MySQL.
        assertEquals("[sales.customers(id:int4,name:varchar customer name), sales.orders(id:int4,customer_id:int4),"
                + " sales.saved_sql(body:text), sales.v_orders view(id:int4,name:varchar)]", tables(metadata));
        JSONArray queries = metadata.getJSONArray("queries");
        assertEquals("[view v_orders, function f_count, procedure p_fill, fromTable QUERY_NAME1]", names(queries));
        // The query taken from the SQL table keeps the schema of the table it came from.
        assertEquals("sales", queries.getJSONObject(3).getString("schema"));
        assertTrue(queries.getJSONObject(0).getString("sourceCode").matches("(?s)create view \"sales\".\"v_orders\" as\\s+SELECT o.id,.*JOIN sales.customers.*"));
        assertTrue(queries.getJSONObject(1).getString("sourceCode").startsWith("CREATE OR REPLACE FUNCTION sales.f_count()"));
        // A SQL-source table that does not exist makes the whole export fail with a message,
        // instead of skipping that source.
        dataSource.setSqlsourceTableName("sales.no_such");
        assertEquals("export metadata failed.", new GrabitHandler().dataBaseCase(dataSource).getMsg());
    }

    /** Redshift has no pg_get_functiondef: routine source is put together from pg_proc. */
    @Test
    void redshiftRoutinesFromPgProc() {
        // The same database read as redshift; with no SQL-source table set, only the view and the
        // two routines come back.
        JSONArray queries = dataBaseCase(pgSource("redshift")).getJSONArray("queries");

        assertEquals("[view v_orders, function f_count, procedure p_fill]", names(queries));
        // The rebuilt text quotes schema and name and puts language sql after the body, for
        // example "f_count"() returns bigint as $$ ... $$ language sql.
        assertEquals("create or replace function \"sales\".\"f_count\"() returns bigint as $$ select count(*) from sales.orders $$ language sql",
                queries.getJSONObject(1).getString("sourceCode"));
        assertEquals("create or replace procedure \"sales\".\"p_fill\"() as $$ insert into sales.orders select id, id from sales.customers $$ language sql",
                queries.getJSONObject(2).getString("sourceCode"));
    }

    /** A wrong password, and Netezza without its driver on the class path, cannot connect. */
    @Test
    void noConnectionIsDbConnectFailed() throws Exception {
        // A six-argument DataSource with a wrong password; both the test-connection path and the
        // export path must report the same failure.
        DataSource wrong = new DataSource("127.0.0.1", "3306", "grabit", "wrong", "it_export_shop", "mysql");
        assertEquals("db connect failed.", ExportUtil.testConnection(wrong).getMsg());
        assertEquals("db connect failed.", new GrabitHandler().dataBaseCase(wrong).getMsg());
        DataSource netezza = new DataSource("127.0.0.1", "5480", "admin", "password", "system", "netezza");
        assertEquals("db connect failed.", ExportUtil.exportMetaData(netezza).getMsg());
        // Nothing reached the point of writing, so no JSON file exists for job export under this
        // test's TempDir.
        assertTrue(Files.notExists(Path.of(FileNameUtil.jsonPath())));
    }

    /**
     * donotConnectToSQLFlowServer 1 keeps the run to the export, and databaseServer is inlined as
     * a nested object; fastjson accepts the single quotes and unquoted keys.
     */
    private JSONObject runConfig(String databaseType, String databaseServer) throws Exception {
        String config = "{SQLScriptSource:'database',databaseType:'" + databaseType + "',donotConnectToSQLFlowServer:1,databaseServer:" + databaseServer + "}";
        Info info = JSONObject.toJavaObject(JSONObject.parseObject(config), Info.class);
        Result<String> result = new GrabitHandler().handler(info);
        // 200 marks success; otherwise the Result's message is shown as the failure text.
        assertEquals(200, result.getCode(), result.getMsg());
        // The Result's data is the path of the metadata JSON that the export wrote.
        return JSONObject.parseObject(Files.readString(Path.of(result.getData())));
    }

    private static DataSource pgSource(String dbType) {
        return new DataSource("localhost", "5432", "grabit", "grabit", "it_export_pg", dbType, "sales", null, null, null);
    }

    private JSONObject dataBaseCase(DataSource dataSource) {
        Result<String> result = new GrabitHandler().dataBaseCase(dataSource);
        assertEquals(200, result.getCode(), result.getMsg());
        // Files.readString throws a checked IOException, which is rethrown as an AssertionError so
        // that callers need no throws clause.
        try {
            return JSONObject.parseObject(Files.readString(Path.of(result.getData())));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Each table as schema.name[ view](column:type[ comment],...), sorted. */
    private static String tables(JSONObject metadata) {
        // A TreeSet sorts and deduplicates, so the order in which the export lists databases and
        // tables does not affect the result.
        TreeSet<String> tables = new TreeSet<>();
        for (Object db : metadata.getJSONArray("databases")) {
            for (Object t : ((JSONObject) db).getJSONArray("tables")) {
                JSONObject table = (JSONObject) t;
                List<String> columns = new ArrayList<>();
                for (Object c : table.getJSONArray("columns")) {
                    JSONObject column = (JSONObject) c;
                    // Every column is read as having a comment string; only a non-empty one is
                    // appended after a space.
                    String comment = column.getString("comment");
                    columns.add(column.getString("name") + ":" + column.getString("dataType") + (comment.isEmpty() ? "" : " " + comment));
                }
                // isView is compared as text; for example customers gives
                // "it_export_shop.customers(id:INT,name:VARCHAR customer name)".
                tables.add(table.getString("schema") + "." + table.getString("name") + ("true".equals(table.getString("isView")) ? " view" : "")
                        + "(" + String.join(",", columns) + ")");
            }
        }
        return tables.toString();
    }

    private static String names(JSONArray queries) {
        // Unlike tables, this keeps the export's order, so the assertions also check the order of
        // the queries.
        List<String> names = new ArrayList<>();
        for (Object q : queries) {
            names.add(((JSONObject) q).getString("type") + " " + ((JSONObject) q).getString("name"));
        }
        return names.toString();
    }
}
