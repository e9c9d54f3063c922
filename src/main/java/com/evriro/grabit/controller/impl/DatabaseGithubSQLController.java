/*
 * Lets the user pick a database type and goes to a metadata-option screen, with "Github" as the
 * way back. nextOnclick writes the selection into both StageUtil.dbType and dbTypeOne and records
 * this screen in showOne. It then picks "MetaDataOptionSpark" for "hive" or "sparksql" and
 * "MetaDataOption" otherwise before switching through myController. setStageController must have
 * supplied myController first.
 */
package com.evriro.grabit.controller.impl;

import com.evriro.grabit.constant.DbConstant;
import com.evriro.grabit.controller.ControllerStage;
import com.evriro.grabit.util.StageUtil;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

public class DatabaseGithubSQLController implements ControllerStage, Initializable {

    /**
     * Injected by setStageController and used by both handlers, so it must be set before any
     * click.
     */
    StageUtil myController;

    @FXML
    private ComboBox<String> type;
    @FXML
    private Label textt;

    @FXML
    void nextOnclick(ActionEvent event) {
        StageUtil.dbType = type.getSelectionModel().getSelectedItem();
        StageUtil.dbTypeOne = type.getSelectionModel().getSelectedItem();
        StageUtil.showOne = "DatabasetSQL";
        // The constant-first equals calls let a null selection through, and it falls to
        // "MetaDataOption"; for example, "hive" gives "MetaDataOptionSpark".
        if ("hive".equals(StageUtil.dbType) || "sparksql".equals(StageUtil.dbType)){
            StageUtil.getMetadataInJSONFromDatabase = "MetaDataOptionSpark";
        }else{
            StageUtil.getMetadataInJSONFromDatabase = "MetaDataOption";
        }
        myController.setStage(StageUtil.getMetadataInJSONFromDatabase, "DatabasetSQL");
    }

    @FXML
    void returnOnclick(ActionEvent event) {
        StageUtil.showOne = "DatabasetSQL";
        myController.setStage("Github", "DatabasetSQL");
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        this.initSelects(type, DbConstant.dbs);
    }

    @Override
    public void setStageController(StageUtil stageUtil) {
        this.myController = stageUtil;
    }

    @Override
    public void change(String dbType) {
        // The label shows the type passed in, but the box selects the shared StageUtil.dbType; the
        // two can differ.
        textt.setText("A zip file is created under " + dbType);
        ObservableList options = FXCollections.observableArrayList(DbConstant.dbs);
        type.setItems(options);
        type.getSelectionModel().select(StageUtil.dbType);
        // nextOnclick overwrites this name on every click, so the reset only matters to code that
        // reads it before then.
        StageUtil.getMetadataInJSONFromDatabase = "SqlFlow";
    }

    private void initSelects(ComboBox<String> comboBox, List items) {
        ObservableList options = FXCollections.observableArrayList(items);
        comboBox.setItems(options);
        // The first item is preselected, so nextOnclick reads a non-null type unless
        // DbConstant.dbs is empty.
        comboBox.getSelectionModel().selectFirst();
    }
}
