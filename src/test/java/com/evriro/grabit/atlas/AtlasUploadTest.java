package com.evriro.grabit.atlas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.atlas.model.Atlas;
import com.evriro.grabit.controller.FxScreens;
import com.evriro.grabit.model.Info;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.util.FileNameUtil;
import com.evriro.grabit.util.GrabitHandler;
import com.sun.net.httpserver.HttpServer;

import evriro.gsqlparser.EDbVendor;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import okhttp3.Credentials;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.AtlasServer;
import stubs.SqlFlowServer;

/**
 * A -f job on a MariaDB database with a view over two tables, uploading to the Atlas stand-in.
 */
class AtlasUploadTest {

    /**
     * The database is dropped and created again at the start, so each run begins from an empty
     * schema.
     */
    private static final String DB = "it_atlas_shop";

    /**
     * JUnit creates and removes this directory for the test; job outputs go here.
     */
    @TempDir
    Path dir;

    @Test
    void databaseJobUploadsMetadataAndViewProcessAndWrongPasswordStoresNothing() throws Exception {
        // The view joins both tables, which gives the single process checked below.
        FxScreens.sql("jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowPublicKeyRetrieval=true",
                "DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB,
                "CREATE TABLE " + DB + ".orders (id INT PRIMARY KEY, customer_id INT, amount DECIMAL(10,2))",
                "CREATE TABLE " + DB + ".customers (id INT PRIMARY KEY, name VARCHAR(40))",
                "CREATE VIEW " + DB + ".v_order_names AS SELECT o.id, c.name, o.amount FROM "
                        + DB + ".orders o JOIN " + DB + ".customers c ON o.customer_id = c.id");
        // Port 0 lets each server take a free port; the test reads the real ports back.
        HttpServer flow = SqlFlowServer.start(0);
        AtlasServer atlas = AtlasServer.start(0, "admin", "atlas-secret");
        // Second Atlas server with a different password, used only for the later checks, so its
        // entity list starts empty.
        AtlasServer other = AtlasServer.start(0, "admin", "other-secret");
        String savePath = FileNameUtil.DOWNLOAD_SAVE_PATH;
        FileNameUtil.DOWNLOAD_SAVE_PATH = dir + File.separator;
        try {
            Info info = JSONObject.parseObject("{\"SQLScriptSource\":\"database\",\"databaseType\":\"mysql\","
                    + "\"lineageReturnFormat\":\"json\",\"isUploadAtlas\":1,"
                    + "\"databaseServer\":{\"hostname\":\"127.0.0.1\",\"port\":\"3306\",\"username\":\"grabit\","
                    + "\"password\":\"grabit\",\"extractedDbsSchemas\":\"" + DB + "/*\"},"
                    + "\"SQLFlowServer\":{\"server\":\"http://127.0.0.1\",\"serverPort\":\"" + flow.getAddress().getPort()
                    + "\",\"userId\":\"gudu|0123456789\",\"userSecret\":\"\"},"
                    + "\"atlasServer\":{\"host\":\"127.0.0.1\",\"port\":\"" + atlas.port()
                    + "\",\"username\":\"admin\",\"password\":\"atlas-secret\"}}", Info.class);
            Result<String> r = new GrabitHandler().handler(info);
            assertTrue(r.success(), r.getMsg());

            // Groups received entities by typeName; the set check below also fails if any other
            // type was sent.
            Map<String, List<JSONObject>> byType = atlas.entities().stream()
                    .collect(Collectors.groupingBy(e -> e.getString("typeName")));
            assertEquals(Set.of("mysql_rdbms_instance", "mysql_rdbms_db", "mysql_rdbms_table", "mysql_rdbms_column",
                    "mysql_rdbms_process"), byType.keySet());
            assertEquals(1, byType.get("mysql_rdbms_instance").size());
            assertEquals(List.of(DB), names(byType.get("mysql_rdbms_db")));
            Map<String, String> tables = new HashMap<>();
            for (JSONObject t : byType.get("mysql_rdbms_table")) {
                // guid to table name map, used to resolve the references in columns and the
                // process.
                tables.put(t.getString("guid"), t.getJSONObject("attributes").getString("name"));
            }
            assertEquals(new TreeSet<>(List.of("customers", "orders", "v_order_names")), new TreeSet<>(tables.values()));
            // id, customer_id, amount + id, name + id, name, amount, each pointing at its table
            assertEquals(8, byType.get("mysql_rdbms_column").size());
            // Columns are tied to orders through their table guid, so a column pointing at the
            // wrong table changes this list.
            assertEquals(List.of("amount", "customer_id", "id"), byType.get("mysql_rdbms_column").stream()
                    .filter(col -> "orders".equals(tables.get(col.getJSONObject("attributes").getJSONObject("table").getString("guid"))))
                    .map(col -> col.getJSONObject("attributes").getString("name")).sorted().collect(Collectors.toList()));

            List<JSONObject> processes = byType.get("mysql_rdbms_process");
            assertEquals(1, processes.size());
            JSONObject process = processes.get(0).getJSONObject("attributes");
            // Inputs and outputs are compared as sets, so order does not matter: the two base
            // tables feed the view.
            assertEquals(Set.of("customers", "orders"), refs(process, "inputs", tables));
            assertEquals(Set.of("v_order_names"), refs(process, "outputs", tables));

            // Atlas refuses the credentials: nothing is stored, and the upload reports failure.
            File metadata = new File(FileNameUtil.jsonPath());
            // Sends the first server's password to the second server, which expects a different
            // one.
            Atlas wrong = new Atlas("127.0.0.1", String.valueOf(other.port()), "admin", "atlas-secret");
            assertFalse(AtlasHandler.create().saveMetadata(metadata, wrong, EDbVendor.dbvmysql).success());
            assertEquals(List.of(), other.entities());

            // Atlas already has the instance and db types only, so it refuses the tables: the save goes on.
            JSONObject model = JSONObject.parseObject(Files.readString(Path.of("create_model.txt")).replace("'${DB_VENDOR}'", "mysql"));
            // Keeping the first two entityDefs registers only the instance and db types on the
            // second server.
            model.put("entityDefs", model.getJSONArray("entityDefs").subList(0, 2));
            // Typedefs are posted straight to the server's REST path with basic auth; the response
            // is discarded.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + other.port() + "/api/atlas/v2/types/typedefs"))
                    .header("Authorization", Credentials.basic("admin", "other-secret")).POST(HttpRequest.BodyPublishers.ofString(model.toJSONString()))
                    .build(), HttpResponse.BodyHandlers.discarding());
            // The result is not asserted; only what the server stored is checked.
            AtlasHandler.create().saveMetadata(metadata, new Atlas("127.0.0.1", String.valueOf(other.port()), "admin", "other-secret"), EDbVendor.dbvmysql);
            // List equality also checks order: instance, then db, and nothing after them.
            assertEquals(List.of("mysql_rdbms_instance", "mysql_rdbms_db"), other.entities().stream().map(e -> e.getString("typeName")).collect(Collectors.toList()));
        } finally {
            // Restoring the static keeps other tests on the earlier save path.
            FileNameUtil.DOWNLOAD_SAVE_PATH = savePath;
            flow.stop(0);
            atlas.stop();
            other.stop();
        }
    }

    private static List<String> names(List<JSONObject> entities) {
        return entities.stream().map(e -> e.getJSONObject("attributes").getString("name")).collect(Collectors.toList());
    }

    /**
     * Maps each guid reference under key to a table name; a guid not in tables becomes null.
     */
    private static Set<String> refs(JSONObject attributes, String key, Map<String, String> tables) {
        return attributes.getJSONArray(key).stream().map(o -> tables.get(((JSONObject) o).getString("guid")))
                .collect(Collectors.toSet());
    }
}
