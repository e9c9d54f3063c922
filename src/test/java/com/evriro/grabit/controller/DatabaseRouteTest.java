package com.evriro.grabit.controller;

import static com.evriro.grabit.controller.FxScreens.awaitEnabled;
import static com.evriro.grabit.controller.FxScreens.awaitMessage;
import static com.evriro.grabit.controller.FxScreens.awaitScreen;
import static com.evriro.grabit.controller.FxScreens.fire;
import static com.evriro.grabit.controller.FxScreens.freePort;
import static com.evriro.grabit.controller.FxScreens.fx;
import static com.evriro.grabit.controller.FxScreens.node;
import static com.evriro.grabit.controller.FxScreens.returnAlong;
import static com.evriro.grabit.controller.FxScreens.select;
import static com.evriro.grabit.controller.FxScreens.shown;
import static com.evriro.grabit.controller.FxScreens.text;
import static com.evriro.grabit.controller.FxScreens.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evriro.grabit.model.DataBaseInfo;
import com.evriro.grabit.model.SQLFlowHistoryInfo;
import com.evriro.grabit.util.FileNameUtil;
import com.evriro.grabit.util.StageUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.dbms.api.DatabaseManagementService;

/**
 * The database route as a person clicks it: Index -> Database (mysql) -> Connect -> SqlFlow ->
 * Detail -> lineage -> Neo4j, against MariaDB, the SQLFlow stand-in and an embedded Neo4j, then
 * back along the return buttons to Index; then, in the same window, the GitHub route without a
 * database, whose lineage must hold the repository's tables alone.
 */
class DatabaseRouteTest {

    /**
     * Holds the job outputs and the embedded Neo4j store; JUnit removes it after the test.
     */
    @TempDir
    Path tmp;

    @Test
    void databaseRouteThenGithubRoute() throws Exception {
        // The view sums orders per customer name, so its name shows up in the metadata, lineage
        // CSV and Neo4j checks below.
        FxScreens.sql("jdbc:mysql://127.0.0.1:3306/", "DROP DATABASE IF EXISTS it_gui_shop", "CREATE DATABASE it_gui_shop",
                "CREATE TABLE it_gui_shop.customers (id INT PRIMARY KEY, name VARCHAR(40))",
                "CREATE TABLE it_gui_shop.orders (id INT PRIMARY KEY, customer_id INT, amount DECIMAL(10,2))",
                "CREATE VIEW it_gui_shop.v_customer_total AS SELECT c.name, SUM(o.amount) AS total"
                        + " FROM it_gui_shop.orders o JOIN it_gui_shop.customers c ON c.id = o.customer_id GROUP BY c.name");
        // All job outputs go under the temp directory through this shared static.
        FileNameUtil.DOWNLOAD_SAVE_PATH = tmp + File.separator;
        int boltPort = freePort();
        DatabaseManagementService neo4j = stubs.Neo4jLauncher.start(tmp.resolve("neo4j"), boltPort, "password123");
        HttpServer sqlflow = stubs.SqlFlowServer.start(0);
        try {
            FxScreens.start();
            fire("Index", "databaseButton");
            awaitScreen("Database", 10);
            select("Database", "type", "mysql");
            fire("Database", "nextButton");
            awaitScreen("Connect", 10);
            // The last attempt's record, raised for the form, fills the port field.
            DataBaseInfo last = new DataBaseInfo();
            last.setPort("3307");
            StageUtil.dataBaseHistoryInfo = last;
            // Raising the flag hands the record to the Connect screen; the wait ends when the
            // screen clears the flag, which shows it took the record.
            StageUtil.dataBaseHistoryInfoflag = true;
            FxScreens.await(() -> !StageUtil.dataBaseHistoryInfoflag, 10, "the record taken");
            assertEquals("3307", text("Connect", "port"));

            // Loading the saved configuration refills the fields, giving host and user.
            fire("Connect", "loadConfigButton");
            assertEquals("127.0.0.1", text("Connect", "hostname"));
            assertEquals("grabit", text("Connect", "username"));
            // An empty hostname is refused with a message within the short 10-second wait.
            type("Connect", "hostname", "");
            fire("Connect", "testCon");
            assertEquals("hostname cannot be empty.", awaitMessage(10));
            type("Connect", "hostname", "127.0.0.1");
            // A wrong password must fail; the longer wait covers the connect attempt, and testCon
            // is enabled again before the next try.
            type("Connect", "password", "wrong");
            fire("Connect", "testCon");
            assertEquals("Connect failed!", awaitMessage(60));
            awaitEnabled("Connect", "testCon");
            type("Connect", "password", "grabit");
            fire("Connect", "testCon");
            assertEquals("Connect successfully!", awaitMessage(60));
            awaitEnabled("Connect", "nextButton");
            // Limits extraction to the test schema; SqlFlow appears only after the metadata is
            // written, which the next lines read back.
            type("Connect", "extractSchema", "it_gui_shop");
            fire("Connect", "nextButton");
            awaitScreen("SqlFlow", 120);
            String metadata = Files.readString(Path.of(FileNameUtil.jsonPath()));
            assertTrue(metadata.contains("v_customer_total"), metadata);

            fire("SqlFlow", "loadConfigButton2");
            assertEquals("http://127.0.0.1", text("SqlFlow", "serverIp"));
            // The loaded configuration gives the host; the port is typed to reach the SQLFlow
            // server started on port 0.
            type("SqlFlow", "serverPort", String.valueOf(sqlflow.getAddress().getPort()));
            fire("SqlFlow", "exportButton");
            awaitScreen("Detail", 120);
            assertTrue(fx(() -> ((TextArea) node("Detail", "detail")).getText()).contains(StageUtil.jobId));

            fire("Detail", "nextButton");
            awaitScreen("lineageselect", 10);
            // Clearing sqlFlowHistoryInfo drives each export button into its failure branch; the
            // saved record is put back after the loop.
            SQLFlowHistoryInfo server = StageUtil.sqlFlowHistoryInfo;
            StageUtil.sqlFlowHistoryInfo = null;
            for (String button : new String[] {"githubButton", "bitbucketButton", "bitbucketButton1"}) {
                assertEquals(fx(() -> ((Button) node("lineageselect", button)).getText()), shown("lineageselect", button));
                // Without the job's server record the export fails, says so and gives the buttons back.
                fire("lineageselect", button);
                assertTrue(awaitMessage(10).startsWith("export"));
                awaitEnabled("lineageselect", button);
            }
            StageUtil.sqlFlowHistoryInfo = server;
            fire("lineageselect", "bitbucketButton1");
            // The message ends with the downloaded path; dropping everything up to that label
            // leaves the file path to check.
            String csv = awaitMessage(60).replaceFirst(".*downloaded file path is : ", "");
            assertTrue(csv.endsWith(".csv") && Files.readString(Path.of(csv)).contains("v_customer_total"), csv);
            awaitEnabled("lineageselect", "bitbucketButton");
            fire("lineageselect", "bitbucketButton");
            String graphml = awaitMessage(60).replaceFirst(".*downloaded file path is : ", "");
            assertTrue(graphml.endsWith(".graphml") && Files.readString(Path.of(graphml)).contains("<graphml"), graphml);
            // Waiting for each button to be enabled makes sure the previous export has finished.
            awaitEnabled("lineageselect", "githubButton");
            fire("lineageselect", "githubButton");
            awaitScreen("neo4j", 60);
            // The neo4j screen's label must end with the JSON result path, built from the result
            // directory and the resultFileName pattern.
            String json = FileNameUtil.getResultPath() + String.format(FileNameUtil.resultFileName, "json");
            assertTrue(fx(() -> ((Label) node("neo4j", "textt")).getText()).endsWith(json));

            type("neo4j", "serverIp", "bolt://127.0.0.1:" + boltPort);
            type("neo4j", "userid", "neo4j");
            type("neo4j", "token", "password123");
            fire("neo4j", "exportButton");
            assertEquals("submit json to neo4j successful.", awaitMessage(120));
            // Queries the embedded database directly: at least one node whose name contains the
            // view name must exist.
            Object nodes = neo4j.database("neo4j").executeTransactionally(
                    "MATCH (n) WHERE n.name CONTAINS 'v_customer_total' RETURN count(n) AS c", Map.of(),
                    r -> r.next().get("c"));
            assertTrue(((Number) nodes).longValue() > 0);

            // Walks the return buttons back to Index, so the same window can start the next route.
            returnAlong("neo4j", "lineageselect", "Detail", "SqlFlow", "Connect", "Database", "Index");
            // Kept to show that the GitHub job gets a different source path.
            String databaseJob = FileNameUtil.getSourcePath();

            // The GitHub route without a database, next in the same window: a job of its own.
            String url = FxScreens.repo(tmp);
            fire("Index", "githubButton");
            awaitScreen("Github", 10);
            // Next with an empty URL must be refused first.
            fire("Github", "nextButton");
            assertEquals("repo url cannot be empty.", awaitMessage(10));
            type("Github", "url", url);
            fire("Github", "nextButton");
            awaitScreen("DatabasetSQL", 60);
            select("DatabasetSQL", "type", "mysql");
            fire("DatabasetSQL", "nextButton");
            awaitScreen("MetaDataOption", 10);
            // "no database" is the choice at start.
            fire("MetaDataOption", "nextButton");
            awaitScreen("SqlFlow", 10);
            // The CSV must hold the repository's orders and sales but not the database's view or
            // customers table, so nothing from the earlier job leaks into this one.
            String githubCsv = FxScreens.submitAndExportCsv(sqlflow.getAddress().getPort());
            assertTrue(githubCsv.contains("orders") && githubCsv.contains("sales"), githubCsv);
            assertFalse(githubCsv.contains("v_customer_total") || githubCsv.contains("customers"), githubCsv);
            assertNotEquals(databaseJob, FileNameUtil.getSourcePath());
            returnAlong("lineageselect", "Detail", "SqlFlow", "MetaDataOption", "DatabasetSQL", "Github", "Index");
        } finally {
            // Cleanup runs even when an assertion fails; the test database is dropped last.
            sqlflow.stop(0);
            neo4j.shutdown();
            FxScreens.sql("jdbc:mysql://127.0.0.1:3306/", "DROP DATABASE IF EXISTS it_gui_shop");
        }
    }
}
