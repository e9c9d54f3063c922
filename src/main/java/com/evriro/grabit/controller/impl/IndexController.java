package com.evriro.grabit.controller.impl;

import com.evriro.grabit.controller.ControllerStage;
import com.evriro.grabit.util.FileNameUtil;
import com.evriro.grabit.util.StageUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;

/**
 * Start screen. Each button starts a new job and opens the first screen of its route; those
 * screens' return buttons come back here.
 */
public class IndexController implements ControllerStage, Initializable {

    private StageUtil myController;

    @FXML
    void databaseOnclick(ActionEvent event) {
        start("Database");
    }

    @FXML
    void githubOnclick(ActionEvent event) {
        start("Github");
    }

    @FXML
    void bitbucketOnclick(ActionEvent event) {
        start("Bitbucket");
    }

    @FXML
    void localDirOnclick(ActionEvent event) {
        start("LocalFile");
    }

    @FXML
    void localFileOnclick(ActionEvent event) {
        start("LocalFileT");
    }

    /** Each route started here is a new job, with a job folder of its own. */
    private void start(String route) {
        FileNameUtil.refresh();
        StageUtil.show = "Index";
        myController.setStage(route, "Index");
    }

    @Override
    public void setStageController(StageUtil stageUtil) {
        this.myController = stageUtil;
    }

    @Override
    public void change(String text) {

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }
}
