/*
 * Checks that starting the application builds every screen. For each of 31 screen names, the test
 * compares the class of the controller that StageUtil.getStageByName returns with the expected
 * class in com.evriro.grabit.controller.impl, and checks that StageUtil.stages holds a window
 * under that name. It then checks that StageUtil.controllerStages has 31 entries. FxScreens.start
 * runs Luncher.start at most once per JVM, on the FX thread, and records whether Index was showing
 * at that moment.
 */
package com.evriro.grabit.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evriro.grabit.util.StageUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Luncher.start loads every screen from its FXML file with the controller the file names, and
 * shows Index.
 */
class LuncherTest {

    @Test
    void allScreensLoadWithTheirControllers() throws Exception {
        // If another test in the JVM already started the toolkit, this returns at once, so only
        // registration is checked here, not a fresh start.
        FxScreens.start();
        // A LinkedHashMap keeps the screens in the listed order, and each screen's name is passed
        // as the assertion message, so a failure names the screen.
        Map<String, String> screens = new LinkedHashMap<>();
        screens.put("Index", "IndexController");
        screens.put("Database", "DatabaseController");
        screens.put("Databaset", "DatabaseGithubController");
        screens.put("Databaselocal", "DatabaseFileController");
        // Two screens share DatabaseFileController, so the count below is of screens, not of
        // distinct controller classes.
        screens.put("DatabaselocalT", "DatabaseFileController");
        screens.put("Databasebit", "DatabasebitController");
        screens.put("SqlFlow", "SqlFlowController");
        screens.put("Github", "GithubController");
        screens.put("Bitbucket", "BitbucketController");
        screens.put("LocalFile", "LocalDirController");
        screens.put("LocalFileT", "LocalFileController");
        screens.put("Detail", "DetailController");
        screens.put("lineageselect", "lineageselectController");
        screens.put("neo4j", "Neo4jController");
        screens.put("Connect", "ConnectController");
        screens.put("ConnectGit", "ConnectGitController");
        screens.put("ConnectBit", "ConnectBitController");
        screens.put("ConnectFile", "ConnectFileController");
        screens.put("ConnectDir", "ConnectDirController");
        screens.put("ConnectSnow", "ConnectSnowController");
        screens.put("ConnectGitSnow", "ConnectGitSnowController");
        screens.put("ConnectBitSnow", "ConnectBitSnowController");
        screens.put("ConnectFileSnow", "ConnectFileSnowController");
        screens.put("ConnectDirSnow", "ConnectDirSnowController");
        screens.put("DatabasetSQL", "DatabaseGithubSQLController");
        screens.put("DatabaselocalSQL", "DatabaseDirSQLController");
        screens.put("DatabaselocalTSQL", "DatabaseFileSQLController");
        screens.put("DatabasebitSQL", "DatabasebitSQLController");
        screens.put("MetaDataOption", "MetadataOptionController");
        screens.put("MetaDataOptionSpark", "MetadataOptionSparkController");
        screens.put("Atlas", "AtlasController");
        // Guards the list itself: a repeated key would overwrite an entry and leave the map below
        // 31.
        assertEquals(31, screens.size());
        for (Map.Entry<String, String> e : screens.entrySet()) {
            assertEquals("com.evriro.grabit.controller.impl." + e.getValue(),
                    StageUtil.getStageByName(e.getKey()).getClass().getName(), e.getKey());
            // A window exists only when the whole load went through, icon included.
            assertTrue(StageUtil.stages.containsKey(e.getKey()), e.getKey());
        }
        assertEquals(31, StageUtil.controllerStages.size());
        // The flag was set right after Luncher.start, before any test could move between screens.
        assertTrue(FxScreens.indexShownAtStart);
    }
}
