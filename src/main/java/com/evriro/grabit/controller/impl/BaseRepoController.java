/*
 * Checks a repository URL and credentials, then runs GrabitHandler.remoteWarehouseCase on the pool
 * to fetch the repository to a local path. Along the way it records the url, username and local
 * paths in one of two global RepoHistoryInfo records. Every outcome ends in a runLater that
 * re-enables the buttons, resets the file button to "Choose File" with the icon from setImg, and
 * clears the stored ssh key path, so a chosen key file is used for one attempt only.
 */
package com.evriro.grabit.controller.impl;

import com.evriro.grabit.model.RepoHistoryInfo;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.util.AlertUtil;
import com.evriro.grabit.util.ExecutorUtil;
import com.evriro.grabit.util.GrabitHandler;
import com.evriro.grabit.util.StageUtil;
import com.evriro.grabit.util.StrUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Shared logic for the repository screens. bitbucket picks the global history record: true uses
 * bitRepoHistoryInfo and false uses repoHistoryInfo.
 */
public class BaseRepoController {
    private static final Logger LOG = LogManager.getLogger(BaseRepoController.class);

    /**
     * url is required. url, username and password are trimmed when not blank. On success the local
     * path is recorded and sent to the toStage and "SqlFlow" stages, then the view switches to
     * toStage. fromStage is kept in StageUtil.show.
     */
    public void  next(String url, String username, String password, Button nextButton, Button returnButton, Button file,  String fromStage,  String toStage, StageUtil myController,boolean bitbucket) {
        if (StrUtil.isBlank(url)) {
            LOG.error("repo url cannot be empty.");
            AlertUtil.failAlert("repo url cannot be empty.");
            return;
        } else {
            // Only url is required; username and password stay as given, null included, when
            // blank.
            url = url.trim();
        }
        if (!StrUtil.isBlank(username)) {
            username = username.trim();
        }

        if (!StrUtil.isBlank(password)) {
            password = password.trim();
        }
        // Only next and return are locked; the file button stays usable while the fetch runs.
        nextButton.setText("processing...");
        nextButton.setDisable(true);

        returnButton.setDisable(true);
        // Copies into new locals because url, username and password were reassigned above, and a
        // lambda may capture only effectively final variables.
        String finalUrlText = url;
        String finalPasswordText = password;
        String finalUsernameText = username;
        ExecutorUtil.POOL.execute(() -> {
            try {
                RepoHistoryInfo repoHistoryInfo;
                if(bitbucket){
                    repoHistoryInfo   = StageUtil.bitRepoHistoryInfo;

                }else{
                    repoHistoryInfo   = StageUtil.repoHistoryInfo;
                }

                // A record is created on first use and written back to StageUtil at once, so the
                // runLater blocks below always find a non-null record when they clear the ssh key
                // path.
                if (null == repoHistoryInfo) {
                    repoHistoryInfo = new RepoHistoryInfo();
                }
                repoHistoryInfo.setUrl(finalUrlText);
                repoHistoryInfo.setUsername(finalUsernameText);

                if(bitbucket){
                    StageUtil.bitRepoHistoryInfo = repoHistoryInfo;
                }else{
                    StageUtil.repoHistoryInfo = repoHistoryInfo;
                }
                // The password is passed to the handler but never stored in the record; the ssh
                // key path comes from the record, where the file chooser puts it.
                Result<String> result = new GrabitHandler().remoteWarehouseCase(StageUtil.dbType, finalUrlText, finalUsernameText, finalPasswordText, repoHistoryInfo.getSshkeyPath());
                if (!result.success()) {
                    // On failure the alert always carries the same fixed text; the handler's
                    // message is not shown.
                    Platform.runLater(() -> {
                        nextButton.setText("next");
                        nextButton.setDisable(false);
                        returnButton.setDisable(false);
                        file.setText("Choose File");
                        setImg(file);
                        if(!bitbucket){
                            StageUtil.repoHistoryInfo.setSshkeyPath(null);
                        }else{
                            StageUtil.bitRepoHistoryInfo.setSshkeyPath(null);
                        }
                        AlertUtil.failAlert("connection bo failed，repourl is the http URL ");
                    });
                    return;
                }
                // On success the result data is the local path of the fetched repository.
                String localPath=result.getData();
                LOG.info("github pull start.url is " + finalUrlText);
                StageUtil.show = fromStage;
                repoHistoryInfo.setDownloadFilePath(localPath);
                repoHistoryInfo.setOldPath(localPath);
                // The record is written back again, now holding the download path and old path,
                // both set to the same local path.
                StageUtil.sqlGithubJsonflag = true;
                if(!bitbucket){
                    StageUtil.repoHistoryInfo = repoHistoryInfo;
                }else{
                    StageUtil.bitRepoHistoryInfo = repoHistoryInfo;
                }
                // These change calls run on the pool thread, before the runLater below, so both
                // target stages receive the path before the view switches.
                StageUtil.getStageByName(toStage).change(localPath);
                StageUtil.getStageByName("SqlFlow").change(localPath);
                Platform.runLater(() -> {
                    nextButton.setText("next");
                    nextButton.setDisable(false);
                    returnButton.setDisable(false);
                    file.setText("Choose File");
                    setImg(file);
                    if(!bitbucket){
                        StageUtil.repoHistoryInfo.setSshkeyPath(null);
                    }else{
                        StageUtil.bitRepoHistoryInfo.setSshkeyPath(null);
                    }
                    // The switch to toStage comes last, after the controls are unlocked and the
                    // key path is cleared.
                    myController.setStage(toStage, fromStage);
                });
            }catch (Exception e) {
                LOG.error("github pull failed.", e);
                Platform.runLater(() -> {
                    nextButton.setText("next");
                    nextButton.setDisable(false);
                    returnButton.setDisable(false);
                    file.setText("Choose File");
                    setImg(file);
                    if(!bitbucket){
                        StageUtil.repoHistoryInfo.setSshkeyPath(null);
                    }else{
                        StageUtil.bitRepoHistoryInfo.setSshkeyPath(null);
                    }
                    AlertUtil.failAlert("github pull failed.");
                });
            }
        });
    }



    /**
     * Loads upload.jpg from the classpath and sets it as the button's graphic at 15 by 15; on an
     * IOException the stack trace is printed and the view is built with a null image.
     */
    public void setImg(Button file) {
        URL url = getClass().getClassLoader().getResource("upload.jpg");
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
