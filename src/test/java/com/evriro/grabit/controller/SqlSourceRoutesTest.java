/*
 * Drives the real screens through FxScreens, starting each route from a source button on Index. A
 * route fills the source screen, picks a database type, passes the metadata option and connect
 * screens, and submits to the HTTP server started before all tests. It then exports the lineage
 * CSV and returns screen by screen to Index. The server and the FX toolkit start once per class,
 * while the download path is set per test from that test's TempDir. The screens and StageUtil's
 * static fields are shared by all tests, so tests reset the options they change and hide what they
 * open.
 */
package com.evriro.grabit.controller;

import static com.evriro.grabit.controller.FxScreens.SQL;
import static com.evriro.grabit.controller.FxScreens.awaitEnabled;
import static com.evriro.grabit.controller.FxScreens.awaitMessage;
import static com.evriro.grabit.controller.FxScreens.awaitScreen;
import static com.evriro.grabit.controller.FxScreens.choose;
import static com.evriro.grabit.controller.FxScreens.fire;
import static com.evriro.grabit.controller.FxScreens.fx;
import static com.evriro.grabit.controller.FxScreens.node;
import static com.evriro.grabit.controller.FxScreens.returnAlong;
import static com.evriro.grabit.controller.FxScreens.select;
import static com.evriro.grabit.controller.FxScreens.shown;
import static com.evriro.grabit.controller.FxScreens.submitAndExportCsv;
import static com.evriro.grabit.controller.FxScreens.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evriro.grabit.util.FileNameUtil;
import com.evriro.grabit.util.StageUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;
import javafx.scene.control.Button;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Bitbucket, local folder and local file routes through the real screens, each from Index to
 * an exported lineage of the SQL it started from, and back to Index.
 */
class SqlSourceRoutesTest {

    /**
     * Answers the screens' SqlFlow requests; its bound port is read back through getAddress and
     * typed into the SqlFlow screen.
     */
    private static HttpServer sqlflow;

    @TempDir
    Path tmp;

    @BeforeAll
    static void start() throws Exception {
        sqlflow = stubs.SqlFlowServer.start(0);
        FxScreens.start();
    }

    @AfterAll
    static void stop() {
        // HttpServer.stop(0) stops at once, without waiting for exchanges still in progress.
        sqlflow.stop(0);
    }

    @BeforeEach
    void data() {
        // Points the application's downloads and exports into this test's TempDir, which JUnit
        // makes anew for every test.
        FileNameUtil.DOWNLOAD_SAVE_PATH = tmp.resolve("data") + File.separator;
    }

    @Test
    void chosenPathsShowWhole() throws Exception {
        // Each pair is a button on Index and the screen that button opens.
        String[][] routes = {{"bitbucketButton", "Bitbucket"}, {"githubButton", "Github"},
            {"localDirButton", "LocalFile"}, {"localFileButton", "LocalFileT"}};
        for (String[] route : routes) {
            fire("Index", route[0]);
            awaitScreen(route[1], 10);
            Button file = node(route[1], "file");
            // The label is saved so it can be put back, since later tests reuse the same screen.
            String text = fx(file::getText);
            // As the screen's fileClick sets it from the chooser.
            fx(() -> { file.setText("/tmp/x/id_dummy"); return null; });
            // shown lays the scene out and reads the rendered Text node, so this fails if the
            // button cuts the path short, even though getText would still return it whole.
            assertEquals("/tmp/x/id_dummy", shown(route[1], "file"), route[1]);
            fx(() -> { file.setText(text); return null; });
            // returnAlong asserts that the route screen is hidden and Index is showing, ready for
            // the next pair.
            returnAlong(route[1], "Index");
        }
    }

    @Test
    void bitbucketWithDatabase() throws Exception {
        String url = FxScreens.repo(tmp);
        // The database is dropped first, so a copy left by an interrupted run does not make CREATE
        // DATABASE fail.
        FxScreens.sql("jdbc:mysql://127.0.0.1:3306/", "DROP DATABASE IF EXISTS it_gui_bit", "CREATE DATABASE it_gui_bit",
                "CREATE TABLE it_gui_bit.orders (id INT PRIMARY KEY, amount DECIMAL(10,2))",
                "CREATE VIEW it_gui_bit.v_big_orders AS SELECT id, amount FROM it_gui_bit.orders WHERE amount > 100");
        try {
            fire("Index", "bitbucketButton");
            awaitScreen("Bitbucket", 10);
            type("Bitbucket", "url", url);
            fire("Bitbucket", "nextButton");
            awaitScreen("DatabasebitSQL", 60);
            select("DatabasebitSQL", "type", "mysql");
            fire("DatabasebitSQL", "nextButton");
            awaitScreen("MetaDataOption", 10);
            // rd1 stays selected on the shared MetaDataOption screen, so the finally block selects
            // rd2 again whatever happens in between.
            fire("MetaDataOption", "rd1");
            fire("MetaDataOption", "nextButton");
            awaitScreen("ConnectBit", 10);
            // Back to the type by way of the Snowflake form; "connect to the database" still holds.
            returnAlong("ConnectBit", "MetaDataOption", "DatabasebitSQL");
            // hive leads to MetaDataOptionSpark instead, where snowflake opens ConnectBitSnow; the
            // route follows the type chosen last.
            select("DatabasebitSQL", "type", "hive");
            fire("DatabasebitSQL", "nextButton");
            awaitScreen("MetaDataOptionSpark", 10);
            select("MetaDataOptionSpark", "type", "snowflake");
            fire("MetaDataOptionSpark", "nextButton");
            awaitScreen("ConnectBitSnow", 10);
            returnAlong("ConnectBitSnow", "MetaDataOptionSpark", "DatabasebitSQL");
            // MetaDataOption still has rd1 from before, so next goes straight on to ConnectBit
            // without firing rd1 again.
            select("DatabasebitSQL", "type", "mysql");
            fire("DatabasebitSQL", "nextButton");
            awaitScreen("MetaDataOption", 10);
            fire("MetaDataOption", "nextButton");
            awaitScreen("ConnectBit", 10);
            // The preset is loaded first, then only the password and the schema to extract are
            // typed over it.
            fire("ConnectBit", "loadConfigButton");
            type("ConnectBit", "password", "grabit");
            type("ConnectBit", "extractSchema", "it_gui_bit");
            fire("ConnectBit", "nextButton");
            awaitScreen("SqlFlow", 120);
            String csv = submitAndExportCsv(sqlflow.getAddress().getPort());
            // The repository's SQL and the database's view, in one job.
            assertTrue(csv.contains("sales") && csv.contains("v_big_orders"), csv);
            // The whole route back; at each step it checks that the screen left is hidden and the
            // one before it is showing.
            returnAlong("lineageselect", "Detail", "SqlFlow", "ConnectBit", "MetaDataOption", "DatabasebitSQL",
                    "Bitbucket", "Index");
        } finally {
            // Runs even when the route failed: it puts MetaDataOption back to rd2 for later tests
            // and drops the test database.
            fire("MetaDataOption", "rd2");
            FxScreens.sql("jdbc:mysql://127.0.0.1:3306/", "DROP DATABASE IF EXISTS it_gui_bit");
        }
    }

    @Test
    void typePagesRouteByTheTypeChosenLast() throws Exception {
        // Each pair is a type page and the connect screen that mysql with rd1 must open from it.
        String[][] pages = {{"DatabaselocalT", "ConnectFile"}, {"Databaset", "ConnectGit"}, {"Databasebit", "ConnectBit"}};
        for (String[] p : pages) {
            // As an earlier snowflake pass leaves it.
            StageUtil.dbType = "snowflake";
            // The type pages are shown directly instead of being reached through a source screen.
            fx(() -> { StageUtil.stages.get(p[0]).show(); return null; });
            fire(p[0], "rd1");
            select(p[0], "type", "mysql");
            fire(p[0], "nextButton");
            awaitScreen(p[1], 10);
            // Only the connect screen is hidden; rd2 then puts the type page's option back for
            // other tests.
            fx(() -> { StageUtil.stages.get(p[1]).hide(); return null; });
            fire(p[0], "rd2");
        }
    }

    @Test
    void localFolderAsHiveWithoutMetastore() throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("scripts"));
        Files.writeString(dir.resolve("load.sql"), SQL);
        fire("Index", "localDirButton");
        awaitScreen("LocalFile", 10);
        // With nothing chosen, next only shows a message and stays on LocalFile.
        fire("LocalFile", "nextButton");
        // awaitMessage closes every box it reads, so later waits cannot pick up this message
        // again.
        assertEquals("Please Choose Directory.", awaitMessage(10));
        // The chosen folder is gone by the time next is clicked.
        choose("LocalFile", tmp.resolve("gone").toFile());
        fire("LocalFile", "nextButton");
        assertEquals("directory is no exist.", awaitMessage(30));
        // Next can be disabled while the screen checks the folder; the test waits until it can be
        // fired again.
        awaitEnabled("LocalFile", "nextButton");
        // choose writes the controller's fileInfo field by reflection, in place of what a chooser
        // dialog would return.
        choose("LocalFile", dir.toFile());
        fire("LocalFile", "nextButton");
        awaitScreen("DatabaselocalSQL", 60);
        select("DatabaselocalSQL", "type", "hive");
        fire("DatabaselocalSQL", "nextButton");
        awaitScreen("MetaDataOptionSpark", 10);
        select("MetaDataOptionSpark", "type", "snowflake");
        fire("MetaDataOptionSpark", "nextButton");
        awaitScreen("ConnectDirSnow", 10);
        returnAlong("ConnectDirSnow", "MetaDataOptionSpark");
        // Choosing not to connect to a database leads straight to SqlFlow, skipping every connect
        // screen.
        select("MetaDataOptionSpark", "type", "Don't connect to a database");
        fire("MetaDataOptionSpark", "nextButton");
        awaitScreen("SqlFlow", 10);
        String csv = submitAndExportCsv(sqlflow.getAddress().getPort());
        // The exported lineage holds both the source table and the target table of the SQL in the
        // script.
        assertTrue(csv.contains("orders") && csv.contains("sales"), csv);
        returnAlong("lineageselect", "Detail", "SqlFlow", "MetaDataOptionSpark", "DatabaselocalSQL", "LocalFile", "Index");
    }

    @Test
    void localCsvFile() throws Exception {
        // One header row and one procedure row, whose code column holds SQL after trim drops the
        // newline and replace drops the semicolon, giving "INSERT INTO it_gui_dw.sales SELECT id,
        // amount FROM it_gui_src.orders".
        Path file = tmp.resolve("objects.csv");
        Files.writeString(file, "database,schema,name,type,code,notes\n\"it_gui_src\",\"it_gui_src\",\"load_sales\",\"procedure\",\""
                + SQL.trim().replace(";", "") + "\",\"\"\n");
        fire("Index", "localFileButton");
        awaitScreen("LocalFileT", 10);
        fire("LocalFileT", "nextButton");
        assertEquals("please choose file.", awaitMessage(10));
        choose("LocalFileT", file.toFile());
        fire("LocalFileT", "nextButton");
        awaitScreen("DatabaselocalTSQL", 60);
        select("DatabaselocalTSQL", "type", "hive");
        fire("DatabaselocalTSQL", "nextButton");
        awaitScreen("MetaDataOptionSpark", 10);
        // mysql chosen on the Spark options screen leads to ConnectFile.
        select("MetaDataOptionSpark", "type", "mysql");
        fire("MetaDataOptionSpark", "nextButton");
        awaitScreen("ConnectFile", 10);
        // With query history off, the minutes field is not read: next goes on to the checks.
        fire("ConnectFile", "rd1");
        type("ConnectFile", "s2", "");
        fire("ConnectFile", "rd2");
        // The hostname was never typed in this form, so next stops at the first field check and
        // shows a message.
        fire("ConnectFile", "nextButton");
        assertEquals("hostname cannot be empty.", awaitMessage(10));
        // Back to the type page, to take the mysql route this time.
        returnAlong("ConnectFile", "MetaDataOptionSpark", "DatabaselocalTSQL");
        select("DatabaselocalTSQL", "type", "mysql");
        fire("DatabaselocalTSQL", "nextButton");
        awaitScreen("MetaDataOption", 10);
        // From here next goes straight to SqlFlow, with no connect screen in between.
        fire("MetaDataOption", "nextButton");
        awaitScreen("SqlFlow", 10);
        // Read by csvFormat 123456, which SqlFlowController sends for a .csv file.
        String csv = submitAndExportCsv(sqlflow.getAddress().getPort());
        assertTrue(csv.contains("orders") && csv.contains("sales"), csv);
        returnAlong("lineageselect", "Detail", "SqlFlow", "MetaDataOption", "DatabaselocalTSQL", "LocalFileT", "Index");
    }
}
