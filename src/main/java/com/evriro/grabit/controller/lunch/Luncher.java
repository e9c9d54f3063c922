/*
 * Starts the JavaFX desktop UI. start creates one StageUtil, gives it the primary stage, registers
 * each FXML screen under a string key, and then selects the "Index" screen. stop logs a message
 * and ends the process.
 */
package com.evriro.grabit.controller.lunch;

import com.evriro.grabit.util.StageUtil;

import javafx.application.Application;
import javafx.stage.Stage;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Luncher extends Application {
	private final static Logger LOG = LogManager.getLogger(Luncher.class);

	/**
	 * Assigned in start; null until JavaFX calls start.
	 */
	private StageUtil stageUtil;

	/**
	 * Application.launch blocks until the UI exits. JavaFX calls start on a new instance that it
	 * creates itself, not on this object.
	 */
	public void run(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage primaryStage) {
		LOG.info("================= Grabit: www.vendor.example  v3.1.8 20220730 ==================");
		stageUtil = new StageUtil();
		stageUtil.setPrimaryStage("primaryStage", primaryStage);
		// A key need not match its file name; for example, key "Databaset" loads
		// DatabaseGithub.fxml. Refer to a screen by its key.
		stageUtil.loadStage("Index", "Index.fxml");
		stageUtil.loadStage("Database", "Database.fxml");
		//加载github界面
		stageUtil.loadStage("Databaset", "DatabaseGithub.fxml");
		//加载localtable界面
		stageUtil.loadStage("Databaselocal", "DatabaselocalDir.fxml");
		//加载localsql界面
		stageUtil.loadStage("DatabaselocalT", "DatabaselocalFile.fxml");
		//加载bitbucket界面
		stageUtil.loadStage("Databasebit", "Databasebit.fxml");
		stageUtil.loadStage("SqlFlow", "SqlFlow.fxml");

		stageUtil.loadStage("Github", "Github.fxml");
		stageUtil.loadStage("Bitbucket", "Bitbucket.fxml");
		//加载localfile界面
		stageUtil.loadStage("LocalFile", "LocalDir.fxml");
		//加载localsql界面
		stageUtil.loadStage("LocalFileT", "LocalFile.fxml");
		stageUtil.loadStage("Detail", "Detail-old.fxml");

		stageUtil.loadStage("lineageselect", "lineageselect.fxml");
		stageUtil.loadStage("neo4j", "Neo4j.fxml");
		stageUtil.loadStage("Connect", "Connect.fxml");

		stageUtil.loadStage("ConnectGit", "ConnectGit.fxml");
		stageUtil.loadStage("ConnectBit", "ConnectBit.fxml");
		//加载localfile界面
		stageUtil.loadStage("ConnectFile", "ConnectFile.fxml");
		stageUtil.loadStage("ConnectDir", "ConnectDIr.fxml");

		stageUtil.loadStage("ConnectSnow", "Connect-snow.fxml");

		stageUtil.loadStage("ConnectGitSnow", "ConnectGit-snow.fxml");
		stageUtil.loadStage("ConnectBitSnow", "ConnectBit-snow.fxml");
		//加载localfile界面
		stageUtil.loadStage("ConnectFileSnow", "ConnectFile-snow.fxml");
		stageUtil.loadStage("ConnectDirSnow", "ConnectDIr-snow.fxml");

		stageUtil.loadStage("DatabasetSQL", "DatabaseGithubSQL.fxml");
		//加载localtable界面
		stageUtil.loadStage("DatabaselocalSQL", "DatabaselocalDirSQL.fxml");
		//加载localsql界面
		stageUtil.loadStage("DatabaselocalTSQL", "DatabaselocalFileSQL.fxml");
		//加载bitbucket界面
		stageUtil.loadStage("DatabasebitSQL", "DatabasebitSQL.fxml");

		//加载metadata option界面
		stageUtil.loadStage("MetaDataOption", "MetadataOption.fxml");

		stageUtil.loadStage("MetaDataOptionSpark", "MetadataOptionSpark.fxml");

		stageUtil.loadStage("Atlas", "Atlas.fxml");


		// Called only after every loadStage call, with a key registered above.
		stageUtil.setStage("Index");
	}

	@Override
	public void stop() {
		LOG.info("=================  stop ui grabit ==================");
		// Ends the whole JVM once the UI stops, along with any threads still running.
		System.exit(1);
	}

}
