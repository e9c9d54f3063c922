/*
 * Offers a choice of database type for Spark output and picks the next page from that type and
 * from the page recorded in StageUtil.showOne. The chosen type is stored in StageUtil.dbType. Each
 * of the four known source pages maps to a connect page, with a "Snow" variant for snowflake.
 * change reloads the list, selects the current dbType, and shows on the label where the zip file
 * was created.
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

public class MetadataOptionSparkController implements ControllerStage, Initializable {

    StageUtil myController;

    @FXML
    private ComboBox<String> type;
    @FXML
    private Label textt;

    @FXML
    void nextOnclick(ActionEvent event) {
        // The selection becomes the global dbType for every later page, including when it is
        // "Don't connect to a database".
        StageUtil.dbType = type.getSelectionModel().getSelectedItem();
        if(!"Don't connect to a database".equals(StageUtil.dbType)){
            if ("snowflake".equals(StageUtil.dbType)) {
                // For example, dbType "snowflake" coming from "DatabaselocalSQL" routes to
                // "ConnectDirSnow", and any other type from there routes to "ConnectDir". A
                // showOne outside the four names leaves the route as it was, which change sets to
                // "SqlFlow".
                if(StageUtil.showOne.equals("DatabasetSQL")){
                    StageUtil.getMetadataInJSONFromDatabase = "ConnectGitSnow";
                }else if(StageUtil.showOne.equals("DatabasebitSQL")){
                    StageUtil.getMetadataInJSONFromDatabase = "ConnectBitSnow";
                }else if(StageUtil.showOne.equals("DatabaselocalSQL")){
                    StageUtil.getMetadataInJSONFromDatabase = "ConnectDirSnow";
                }else if(StageUtil.showOne.equals("DatabaselocalTSQL")){
                    StageUtil.getMetadataInJSONFromDatabase = "ConnectFileSnow";
                }
            }
            else {
                if(StageUtil.showOne.equals("DatabasetSQL")){
                    StageUtil.getMetadataInJSONFromDatabase = "ConnectGit";
                }else if(StageUtil.showOne.equals("DatabasebitSQL")){
                    StageUtil.getMetadataInJSONFromDatabase = "ConnectBit";
                }else if(StageUtil.showOne.equals("DatabaselocalSQL")){
                    StageUtil.getMetadataInJSONFromDatabase = "ConnectDir";
                }else if(StageUtil.showOne.equals("DatabaselocalTSQL")){
                    StageUtil.getMetadataInJSONFromDatabase = "ConnectFile";
                }
            }
        }
        else{
            // The no-database option always goes straight to "SqlFlow".
            StageUtil.getMetadataInJSONFromDatabase = "SqlFlow";
        }
        StageUtil.showTwo = "MetaDataOptionSpark";
        StageUtil.show = "MetaDataOptionSpark";
        myController.setStage(StageUtil.getMetadataInJSONFromDatabase, "MetaDataOptionSpark");
    }

    @FXML
    void returnOnclick(ActionEvent event) {
        StageUtil.show = "MetaDataOptionSpark";
        StageUtil.showTwo = "MetaDataOptionSpark";
        myController.setStage(StageUtil.showOne, "MetaDataOptionSpark");
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Until change runs, the first entry of dbsForSpark is selected.
        initSelects(type, DbConstant.dbsForSpark);
    }

    @Override
    public void setStageController(StageUtil stageUtil) {
        this.myController = stageUtil;
    }

    @Override
    public void change(String text) {
        textt.setText("A zip file is created under " + text);
        ObservableList options = FXCollections.observableArrayList(DbConstant.dbsForSpark);
        type.setItems(options);
        // Preselects the type chosen on earlier pages, so next keeps it unless the user picks
        // another.
        type.getSelectionModel().select(StageUtil.dbType);
        StageUtil.getMetadataInJSONFromDatabase = "SqlFlow";
    }

    /**
     * The raw List is copied into a new observable list, so later changes to items do not reach
     * the box.
     */
    private void initSelects(ComboBox<String> comboBox, List items) {
        ObservableList options = FXCollections.observableArrayList(items);
        comboBox.setItems(options);
        comboBox.getSelectionModel().selectFirst();
    }
}
