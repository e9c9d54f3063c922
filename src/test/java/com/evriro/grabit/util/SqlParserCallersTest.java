package com.evriro.grabit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.atlas.AtlasHandler;
import com.evriro.grabit.atlas.model.Atlas;
import com.evriro.grabit.atlas.model.metadata.Metadata;
import com.evriro.grabit.atlas.model.metadata.Table;

import evriro.gsqlparser.EDbVendor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.AtlasServer;

/**
 * The parser stand-in as the program's callers use it: statement split with leading comments,
 * sections that do not parse, $$ bodies, and lineage from queries.
 */
class SqlParserCallersTest {

    @TempDir
    Path dir;

    @Test
    void redshiftEntryWithTwoStatementsGivesEachTheHeaderAndKeepsTheComment() throws Exception {
        Path log = dir.resolve("useractivitylog.log");
        Files.writeString(log, "'2022-03-01T10:00:01Z UTC [ db=dev user=etl pid=8 ]' LOG: insert into sales.summary\n"
                + "select id from sales.orders;\n"
                + "-- second step\n"
                + "delete from sales.stage where note = 'a;b';\n");
        String out = RedshiftLogUtil.extractSQL(log.toFile());

        String header = "-- time=2022-03-01T10:00:01Z UTC, db-instance=default_server, db=dev, user=etl, pid=8\n";
        assertEquals(header + "insert into sales.summary \nselect id from sales.orders; \n\n"
                + header + "-- second step\ndelete from sales.stage where note = 'a;b';\n\n\n", Files.readString(Path.of(out)));
        assertFalse(Files.exists(log));
    }

    @Test
    void pgDumpSectionThatDoesNotParseIsLeftOutAndDollarBodyStaysWhole() throws Exception {
        Path dump = dir.resolve("dump.sql");
        Files.writeString(dump, "-- Dumped by pg_dump version 15.18 (Debian)\n\n"
                + section("broken", "TABLE", "CREATE TABLE sales.broken (\n    id integer,\n    amount numeric(10,\n);")
                + section("orders", "TABLE", "CREATE TABLE sales.orders (\n    id integer NOT NULL,\n    tags text[]\n);")
                + section("touch()", "FUNCTION", "CREATE FUNCTION sales.touch() RETURNS void\n    LANGUAGE plpgsql\n"
                        + "    AS $_$ begin update sales.orders set id = id; delete from sales.orders where tags = '{;}'; end $_$;")
                + "--\n");
        Metadata metadata = new AnalysisDDLUtil().collect(dump.toString(), "shop", "postgresql");

        // the broken section still adds a database entry, without tables
        assertEquals(2, metadata.getDatabases().size());
        List<Table> tables = metadata.getDatabases().stream().filter(d -> d.getTables() != null)
                .flatMap(d -> d.getTables().stream()).collect(Collectors.toList());
        assertEquals("orders:[id integer, tags text[]]", tables.stream().map(t -> t.getName() + ":" + t.getColumns().stream()
                .map(c -> c.getName() + " " + c.getDataType()).collect(Collectors.toList())).collect(Collectors.joining("|")));
        assertEquals(1, metadata.getQueries().size());
        assertEquals("CREATE FUNCTION sales.touch() RETURNS void    LANGUAGE plpgsql    AS $_$ begin update sales.orders set id = id;"
                + " delete from sales.orders where tags = '{;}'; end $_$;", metadata.getQueries().get(0).getSourceCode());
    }

    private static String section(String name, String type, String ddl) {
        return "--\n-- Name: " + name + "; Type: " + type + "; Schema: sales; Owner: grabit\n--\n\n" + ddl
                + "\n\n\nALTER " + type + " sales." + name + " OWNER TO grabit;\n\n";
    }

    @Test
    void lineageOfRoutineBodyAndViewReachesAtlasAsProcesses() throws Exception {
        String table = "{\"database\":\"shop\",\"schema\":\"%s\",\"name\":\"%s\",\"isView\":\"%s\",\"columns\":[]}";
        String query = "{\"database\":\"shop\",\"schema\":\"%s\",\"name\":\"%s\",\"type\":\"%s\",\"sourceCode\":\"%s\"}";
        File file = dir.resolve("metadata.json").toFile();
        Files.writeString(file.toPath(), "{\"dialect\":\"postgresql\",\"physicalInstance\":\"127.0.0.1:5432\",\"databases\":[{\"name\":\"shop\",\"tables\":["
                + String.format(table, "sales", "orders", "false") + "," + String.format(table, "sales", "items", "false") + ","
                + String.format(table, "sales", "summary", "false") + "," + String.format(table, "rpt", "v_big", "true") + "]}],\"queries\":["
                + String.format(query, "sales", "load", "procedure", "CREATE PROCEDURE load() LANGUAGE plpgsql AS $$ BEGIN "
                        + "WITH o AS (SELECT * FROM orders) INSERT INTO summary SELECT o.id, count(*) FROM o JOIN sales.items i "
                        + "ON i.order_id = o.id GROUP BY o.id; END $$") + ","
                + String.format(query, "rpt", "v_big", "view", "SELECT id FROM sales.summary WHERE total > 10") + "]}");
        AtlasServer atlas = AtlasServer.start(0, "admin", "secret");
        try {
            AtlasHandler.create().saveMetadata(file, new Atlas("127.0.0.1", String.valueOf(atlas.port()), "admin", "secret"),
                    EDbVendor.dbvpostgresql);

            Map<String, String> names = new HashMap<>();
            atlas.entities().forEach(e -> names.put(e.getString("guid"), e.getJSONObject("attributes").getString("name")));
            List<String> processes = atlas.entities().stream().filter(e -> e.getString("typeName").equals("postgresql_rdbms_process"))
                    .map(e -> e.getJSONObject("attributes"))
                    .map(a -> refs(a, "inputs", names) + "->" + refs(a, "outputs", names)).collect(Collectors.toList());
            assertEquals(List.of("[items, orders]->[summary]", "[summary]->[v_big]"), processes);
        } finally {
            atlas.stop();
        }
    }

    private static TreeSet<String> refs(JSONObject attributes, String key, Map<String, String> names) {
        return attributes.getJSONArray(key).stream().map(o -> names.get(((JSONObject) o).getString("guid")))
                .collect(Collectors.toCollection(TreeSet::new));
    }
}
