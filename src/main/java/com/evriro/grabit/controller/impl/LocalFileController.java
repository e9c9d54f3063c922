/*
 * Lets the user pick one local file, processes it with GrabitHandler.singleFileCase, and opens the
 * "DatabaselocalTSQL" page with the file's path. Unlike the directory page, all the work runs
 * inside the FX handler, so the UI thread waits until processing and the copy are done. The chosen
 * file is held in fileInfo between fileClick and nextOnclick. It is recorded for later pages in
 * StageUtil.localFileHistoryInfo.
 */
package com.evriro.grabit.controller.impl;

import com.evriro.grabit.controller.ControllerStage;
import com.evriro.grabit.model.LocalFileHistoryInfo;
import com.evriro.grabit.util.AlertUtil;
import com.evriro.grabit.util.FileNameUtil;
import com.evriro.grabit.util.FileUtil;
import com.evriro.grabit.util.GrabitHandler;
import com.evriro.grabit.util.StageUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LocalFileController implements ControllerStage, Initializable {
    private static final Logger LOG = LogManager.getLogger(LocalFileController.class);

    private StageUtil myController;

    @FXML
    private Button file;

    /**
     * Chosen file. It is null until a choice is made and becomes null again after a successful
     * next or a cancelled chooser.
     */
    private File fileInfo;


    @FXML
    void fileClick(ActionEvent event) throws IOException {
        Stage stage = new Stage();
        FileChooser fileChooser = new FileChooser();
        File downloadDir = new File(FileNameUtil.DOWNLOAD_SAVE_PATH);
        if (!downloadDir.exists()) {
            fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        } else {
            fileChooser.setInitialDirectory(downloadDir);
        }
        // The single filter matches every file name, so no file type is excluded.
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(" file", "*.*"));
        fileChooser.setTitle("Choose File.");
        fileInfo = fileChooser.showOpenDialog(stage);
        if (null != fileInfo) {
            file.setText(fileInfo.getPath());
        }
    }



    @FXML
    void nextOnclick(ActionEvent event) throws Exception {
        // This is set before the null check, so the marker changes even when no file is chosen.
        StageUtil.show = "LocalFileT";
        if (null == fileInfo) {
            AlertUtil.failAlert("please choose file.");
            return;
        }
        LocalFileHistoryInfo localFileHistoryInfo = new LocalFileHistoryInfo();
        String path = fileInfo.getPath();
        localFileHistoryInfo.setFilePath(path);
        localFileHistoryInfo.setFileName(fileInfo.getName());
        StageUtil.localFileHistoryInfo = localFileHistoryInfo;
        GrabitHandler grabitHandler = new GrabitHandler();
        // The returned value is not read here. Only an exception stops the steps below, and in
        // that case fileInfo stays set.
        grabitHandler.singleFileCase(path, StageUtil.dbType, false, false, "", false, true);
        file.setText("Choose File");
        setImg();
        LOG.info("local file path is  " + path);
        // After processing, the file is copied into the SQL file path under its own name. The path
        // passed to change below is the original location.
        FileUtil.copyFile(path, FileNameUtil.getSqlFilePath() + fileInfo.getName());
        // fileInfo is cleared, so a later next asks for a file again, as the button shows.
        fileInfo = null;
        // The page is switched first and then given the original file path through change.
        myController.setStage("DatabaselocalTSQL", "LocalFileT");
        StageUtil.getStageByName("DatabaselocalTSQL").change(path);
    }

    @FXML
    void returnOnclick(ActionEvent event) {
        StageUtil.show = "LocalFileT";
        myController.setStage("Index", "LocalFileT");
    }

    @Override
    public void setStageController(StageUtil stageController) {
        this.myController = stageController;
    }


    @Override
    public void change(String text) {

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        setImg();
    }

    /**
     * Applies the same 15 by 15 upload.jpg icon as the directory page and is reapplied after each
     * run.
     */
    private void setImg() {
        URL url = this.getClass().getClassLoader().getResource("upload.jpg");
        Image btnImg = null;
        try (InputStream in = url.openStream()) {
            btnImg = new Image(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ImageView imageView = new ImageView(btnImg);
        imageView.setFitWidth(15);
        imageView.setFitHeight(15);
        file.setGraphic(imageView);
    }
}
