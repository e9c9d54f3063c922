/*
 * Lets the user pick a local directory of SQL scripts, runs the directory processing on it, and on
 * success opens the "DatabaselocalSQL" page. fileClick opens a directory chooser that starts at
 * the download save path when it exists, or otherwise at the user's home, and keeps the choice in
 * fileInfo and on the button text. nextOnclick needs that choice. It runs the .sql refresh and
 * GrabitHandler.dirCase on the shared pool, and every UI change after that goes back to the FX
 * thread through Platform.runLater. The directory reaches later pages through static fields of
 * StageUtil.
 */
package com.evriro.grabit.controller.impl;

import com.evriro.grabit.controller.ControllerStage;
import com.evriro.grabit.model.LocalDirHistoryInfo;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.util.AlertUtil;
import com.evriro.grabit.util.ExecutorUtil;
import com.evriro.grabit.util.FileNameUtil;
import com.evriro.grabit.util.FileUtil;
import com.evriro.grabit.util.GrabitHandler;
import com.evriro.grabit.util.StageUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LocalDirController implements ControllerStage, Initializable {
    private static final Logger LOG = LogManager.getLogger(LocalDirController.class);

    /**
     * Set by setStageController; both page switches go through it.
     */
    private StageUtil myController;

    @FXML
    private Button nextButton;

    @FXML
    private Button file;

    @FXML
    private Button returnButton;

    /**
     * Last chosen directory, null until a choice is made. A cancelled chooser sets it back to
     * null, because showDialog returns null in that case.
     */
    private File fileInfo;

    @FXML
    void fileClick(ActionEvent event) throws IOException {
        Stage stage = new Stage();
        DirectoryChooser dirChooser = new DirectoryChooser();
        File downloadDir = new File(FileNameUtil.DOWNLOAD_SAVE_PATH);
        if (!downloadDir.exists()) {
            dirChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        } else {
            dirChooser.setInitialDirectory(downloadDir);
        }
        dirChooser.setTitle("Choose Directory");
        fileInfo = dirChooser.showDialog(stage);
        if (null != fileInfo) {
            file.setText(fileInfo.getPath());
        }
    }

    @FXML
    void nextOnclick(ActionEvent event) throws IOException {
        // This is set before the null check, so the marker changes even when the alert stops the
        // run.
        StageUtil.show = "LocalFile";
        if (null == fileInfo) {
            AlertUtil.failAlert("Please Choose Directory.");
            return;
        }
        //下面逻辑太长，开子线程执行
        nextButton.setText("processing...");
        // Both buttons stay disabled while the worker runs, so a second run or a page change
        // cannot start. Each outcome below re-enables them on the FX thread.
        nextButton.setDisable(true);
        returnButton.setDisable(true);
        // The worker reads this copy, as the chooser may change fileInfo while it runs.
        File dir = fileInfo;
        ExecutorUtil.POOL.execute(() -> {
            try {
                //刷新文件夹列表
                if (dir != null) {
                    // Called with the .sql extension and the current database type before dirCase
                    // runs on the same path.
                    FileUtil.refreshFileList(dir, ".sql", StageUtil.dbType, false);
                }
                String directoryPath = dir.getPath();
                LocalDirHistoryInfo localDirHistoryInfo = new LocalDirHistoryInfo();
                localDirHistoryInfo.setDirectoryPath(directoryPath);
                // These StageUtil fields are written before dirCase, so they hold this directory
                // even when dirCase then fails.
                StageUtil.sqlLocalJsonflag = true;
                StageUtil.localDirHistoryInfo = localDirHistoryInfo;
                LOG.info("local Directory , path is " + directoryPath);
                GrabitHandler grabitHandler = new GrabitHandler();
                // A failed Result stops here and its message is shown. The target page is only
                // prepared after a success.
                Result<String> result = grabitHandler.dirCase(directoryPath, "0", StageUtil.dbType, false, false, true);
                if (!result.success()) {
                    Platform.runLater(() -> {
                        nextButton.setText("next");
                        nextButton.setDisable(false);
                        returnButton.setDisable(false);
                        AlertUtil.failAlert(result.getMsg());
                    });
                    return;
                }
                // Hands the directory to the next page from the worker thread, before the
                // FX-thread switch below shows that page.
                StageUtil.getStageByName("DatabaselocalSQL").change(directoryPath);
                Platform.runLater(() -> {
                    nextButton.setText("next");
                    nextButton.setDisable(false);
                    returnButton.setDisable(false);
                    // Resets the button label and icon for a later visit. fileInfo itself keeps
                    // the directory.
                    file.setText("Choose Directory");
                    setImg();
                    myController.setStage("DatabaselocalSQL", "LocalFile");
                });
            } catch (Exception e) {
                // Any exception, including one thrown by change on the next page, ends in a
                // generic alert after the buttons are re-enabled.
                e.printStackTrace();
                Platform.runLater(() -> {
                    nextButton.setText("next");
                    nextButton.setDisable(false);
                    returnButton.setDisable(false);
                    AlertUtil.failAlert("local directory failed.");
                });
            }
        });

    }

    @FXML
    void returnOnclick(ActionEvent event) {
        StageUtil.show = "LocalFile";
        myController.setStage("Index", "LocalFile");
    }

    @Override
    public void setStageController(StageUtil stageController) {
        this.myController = stageController;
    }

    /**
     * Nothing is passed to this page, so the call is ignored.
     */
    @Override
    public void change(String text) {

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        setImg();
    }

    /**
     * Loads upload.jpg from the classpath and sets it as the chooser button's graphic, scaled to
     * 15 by 15. On a read error the ImageView gets a null image.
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
