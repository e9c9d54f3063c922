/*
 * Asks whether metadata should come from a database (rd1) or not (rd2), then routes next to the
 * page named in StageUtil.getMetadataInJSONFromDatabase. The radio listeners, change and
 * nextOnclick all write that shared static field, so whichever wrote it last decides the target.
 */
package com.evriro.grabit.controller.impl;

import com.evriro.grabit.controller.ControllerStage;
import com.evriro.grabit.util.StageUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.RadioButton;

public class MetadataOptionController implements ControllerStage, Initializable {

    StageUtil myController;

    @FXML
    private RadioButton rd1;

    @FXML
    private RadioButton rd2;

    @FXML
    void nextOnclick(ActionEvent event) {
        StageUtil.show = "MetaDataOption";
        StageUtil.showTwo = "MetaDataOption";
        // The route follows rd1 as it shows now: the type pages set it to "MetaDataOption" before
        // a later visit, and the rd1 listener does not fire again while rd1 stays selected. For
        // snowflake this goes to "ConnectFileSnow", not the "ConnectBitSnow" of the listener.
        if(rd1.isSelected()){
            StageUtil.getMetadataInJSONFromDatabase = "snowflake".equals(StageUtil.dbType) ? "ConnectFileSnow" : "ConnectBit";
        }
        // The target page gets dbType before it is shown. The route is "SqlFlow" when rd2 is
        // selected, or when nothing has set it since the last change.
        StageUtil.getStageByName(StageUtil.getMetadataInJSONFromDatabase).change(StageUtil.dbType);
        myController.setStage(StageUtil.getMetadataInJSONFromDatabase, "MetaDataOption");

    }

    @FXML
    void returnOnclick(ActionEvent event) {
        StageUtil.show = "MetaDataOption";
        StageUtil.showTwo = "MetaDataOption";
        // Goes back to the page recorded in StageUtil.showOne.
        myController.setStage(StageUtil.showOne, "MetaDataOption");
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // This is the default route until a radio button changes it.
        StageUtil.getMetadataInJSONFromDatabase = "SqlFlow";
        rd1.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (observable.getValue()) {
                if("snowflake".equals(StageUtil.dbType)){
                    StageUtil.getMetadataInJSONFromDatabase = "ConnectBitSnow";
                }else {
                    StageUtil.getMetadataInJSONFromDatabase = "ConnectBit";
                }
                // Only rd1 sets this flag, and selecting rd2 later leaves it at 1.
                StageUtil.enableGetMetadataInJSONFromDatabase = 1;
            }
        });
        rd2.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (observable.getValue()) {
                StageUtil.getMetadataInJSONFromDatabase = "SqlFlow";
            }
        });

    }

    @Override
    public void setStageController(StageUtil stageUtil) {
        this.myController = stageUtil;
    }

    @Override
    public void change(String text) {
        // Each call resets the route to "SqlFlow" but does not touch the radio buttons.
        StageUtil.getMetadataInJSONFromDatabase = "SqlFlow";
    }
}
