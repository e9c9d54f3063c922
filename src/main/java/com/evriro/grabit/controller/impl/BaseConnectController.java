/*
 * Drives the database connection screens: it checks the connection fields, locks the form's
 * controls, then runs either a connection test or a metadata export on the shared
 * ExecutorUtil.POOL, and unlocks the controls again on the JavaFX thread. The database type comes
 * from the static StageUtil.dbTypeOne and StageUtil.dbType. An export stores its DataBaseInfo in
 * StageUtil.dataBaseHistoryInfo, which setStage later reads back to refill the form, while
 * loadConfig fills the form from DbConstant.connectionInfos keyed by StageUtil.dbType. The
 * password passes through EncryptUtil.generate before it leaves the form, and both refill methods
 * blank the password field rather than restore it.
 */
package com.evriro.grabit.controller.impl;

import com.evriro.grabit.constant.DbConstant;
import com.evriro.grabit.constant.DbTypeConstant;
import com.evriro.grabit.model.DataBaseInfo;
import com.evriro.grabit.model.DataSource;
import com.evriro.grabit.model.Info;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.util.AlertUtil;
import com.evriro.grabit.util.EncryptUtil;
import com.evriro.grabit.util.ExecutorUtil;
import com.evriro.grabit.util.ExportUtil;
import com.evriro.grabit.util.GrabitHandler;
import com.evriro.grabit.util.StageUtil;
import com.evriro.grabit.util.StrUtil;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class BaseConnectController {
    private static final Logger LOG = LogManager.getLogger(BaseConnectController.class);

    /**
     * Checks input and locks the form, then runs the metadata export on ExecutorUtil.POOL. All
     * unlocking goes through Platform.runLater because the task runs off the FX thread. Only
     * success moves on to the "SqlFlow" stage, closing fromStage. role may be null.
     */
    public void toJson(String hostname, String port, String username, String password, String database, String extractSchema, String excludedSchema
            , String extractedStoredProcedures, String extractedViews, boolean enableQueryHistory, Integer queryHistoryBlockOfTimeInMinutes, Button nextButton,
                       Button testCon, Button returnButton, Button loadConfigButton, RadioButton rd1, RadioButton rd2, TextField s2,
                       StageUtil myController, String fromStage, TextField role, String queryHistorySqlType) {

        // 不连接数据库
        if ("Don't connect to a database".equals(StageUtil.dbTypeOne)) {
            // Returns before validation or locking, so nothing is exported and the form stays as
            // it was.
            return;
        }

        // 参数校验
        if (StrUtil.isBlank(hostname)) {
            // Checks run in the order hostname, username, password and stop at the first blank
            // one, so only one alert shows; port and database are not checked and may be blank.
            LOG.error("db connection hostname cannot be empty.");
            AlertUtil.failAlert("hostname cannot be empty.");
            return;
        } else if (StrUtil.isBlank(username)) {
            LOG.error("db connection username cannot be empty.");
            AlertUtil.failAlert("username cannot be empty.");
            return;
        } else if (StrUtil.isBlank(password)) {
            LOG.error("db connection password cannot be empty.");
            AlertUtil.failAlert("password cannot be empty.");
            return;
        }

        // Locks every control the user could use to resubmit or change the form; each of the three
        // outcomes in the task below re-enables this same set and restores the "next" label.
        nextButton.setText("processing...");
        nextButton.setDisable(true);
        returnButton.setDisable(true);
        testCon.setDisable(true);
        // Resets the "test connection..." label that testConnection sets and never restores.
        testCon.setText("test connection");
        loadConfigButton.setDisable(true);
        rd1.setDisable(true);
        rd2.setDisable(true);
        s2.setDisable(true);

        // Of this object only the database type is read again, when the DataSource is built inside
        // the task.
        Info info = new Info();

        DataBaseInfo databaseServer = new DataBaseInfo();
        databaseServer.setHostname(hostname);
        databaseServer.setPort(port);
        databaseServer.setUsername(username);
        // The stored password is the output of EncryptUtil.generate, and the DataSource below is
        // built from this field, so the export never receives the raw text.
        databaseServer.setPassword(EncryptUtil.generate(password));
        databaseServer.setDatabase(database);
        // The schema, procedure and view filters are kept as the raw strings typed in the form.
        databaseServer.setExcludedDbsSchemas(excludedSchema);

        databaseServer.setExtractedDbsSchemas(extractSchema);
        databaseServer.setExtractedStoredProcedures(extractedStoredProcedures);
        databaseServer.setExtractedViews(extractedViews);
        databaseServer.setEnableQueryHistory(enableQueryHistory);
        databaseServer.setQueryHistoryBlockOfTimeInMinutes(queryHistoryBlockOfTimeInMinutes);
        databaseServer.setQueryHistorySqlType(queryHistorySqlType);
        // role is passed only by forms that have a default-role field; a null leaves the default
        // role unset.
        if (null != role) {
            databaseServer.setSnowflakeDefaultRole(role.getText());
        }
        info.setDatabaseServer(databaseServer);
        // If dbTypeOne is set, it is the database type and dbType becomes the metastore type.
        // Otherwise dbType alone is the type. testConnection applies the same rule.
        if (!StrUtil.isBlank(StageUtil.dbTypeOne)) {
            info.setDatabaseType(StageUtil.dbTypeOne);
            databaseServer.setMetaStore(StageUtil.dbType);
        } else {
            info.setDatabaseType(StageUtil.dbType);
        }
        // Static shared value, set on the FX thread before the task is queued.
        DbTypeConstant.dataBaseType = StageUtil.dbType;
        // Runs off the FX thread; the lambda uses the method's parameters and locals, which are
        // never reassigned and so are effectively final.
        ExecutorUtil.POOL.execute(() -> {
            try {
                // Saved before the export is attempted, so setStage refills the form with these
                // values even when the export later fails.
                StageUtil.dataBaseHistoryInfo = databaseServer;
                LOG.info("db connection and export metadata in json start.");

                // The type here is info's type, so with dbTypeOne set to some type X, the export
                // connects as X and dbType goes in as the metastore type.
                DataSource dataSource = new DataSource(databaseServer.getHostname(), databaseServer.getPort(), databaseServer.getUsername(),
                        databaseServer.getPassword(), databaseServer.getDatabase(), info.getDatabaseType(), databaseServer.getExtractedDbsSchemas(),
                        databaseServer.getExcludedDbsSchemas(), databaseServer.getExtractedStoredProcedures(), databaseServer.getExtractedViews());

                dataSource.setSnowflakeDefaultRole(databaseServer.getSnowflakeDefaultRole());
                dataSource.setEnableQueryHistory(databaseServer.getEnableQueryHistory());
                // setMin receives the query history block of time in minutes.
                dataSource.setMin(databaseServer.getQueryHistoryBlockOfTimeInMinutes());
                dataSource.setQueryHistorySqlType(queryHistorySqlType);
                dataSource.setMetaStoreDbType(databaseServer.getMetaStore());

                // The handler does the connection and export; its Result success flag chooses
                // between the failure and success branches, and its message is copied to a final
                // local for the lambdas.
                Result<String> result = new GrabitHandler().dataBaseCase(dataSource);

                final String msg = result.getMsg();
                if (!result.success()) {
                    LOG.error(msg);
                    // Failure shows the handler's own message after the controls are unlocked.
                    Platform.runLater(() -> {
                        nextButton.setText("next");
                        nextButton.setDisable(false);
                        testCon.setDisable(false);
                        returnButton.setDisable(false);
                        loadConfigButton.setDisable(false);
                        rd1.setDisable(false);
                        rd2.setDisable(false);
                        s2.setDisable(false);
                        AlertUtil.failAlert(msg);
                    });
                } else {
                    // The view switches to "SqlFlow" only after the controls are unlocked; the log
                    // line after this block runs on the pool thread and may be written before the
                    // switch happens.
                    Platform.runLater(() -> {
                        nextButton.setText("next");
                        nextButton.setDisable(false);
                        testCon.setDisable(false);
                        returnButton.setDisable(false);
                        loadConfigButton.setDisable(false);
                        rd1.setDisable(false);
                        rd2.setDisable(false);
                        s2.setDisable(false);
                        myController.setStage("SqlFlow", fromStage);
                    });
                    LOG.info("export metadata in json successful.");
                }
            } catch (Exception e) {
                // Any exception from building the source or running the export lands here and gets
                // one generic alert; the cause is only logged, in the line below this block.
                Platform.runLater(() -> {
                    nextButton.setText("next");
                    nextButton.setDisable(false);
                    returnButton.setDisable(false);
                    testCon.setDisable(false);
                    loadConfigButton.setDisable(false);
                    rd1.setDisable(false);
                    rd2.setDisable(false);
                    s2.setDisable(false);
                    LOG.error("export metadata in json exception.the connection information is incorrect.");
                    AlertUtil.failAlert("the connection information is incorrect.");
                });
                LOG.error("export metadata in json exception.", e);
            }
        });

    }

    /**
     * Uses the same blank checks as toJson but has no "Don't connect" shortcut. The schema,
     * procedure and view filters are null because only connectivity is tested. Both outcomes are
     * shown through failAlert.
     */
    public void testConnection(String hostname
            , String port
            , String username
            , String password
            , String database
            , Button nextButton
            , Button testCon
            , Button returnButton
            , Button loadConfigButton
            , RadioButton rd1
            , RadioButton rd2
            , TextField s2) {

        if (StrUtil.isBlank(hostname)) {
            LOG.error("db connection hostname cannot be empty.");
            AlertUtil.failAlert("hostname cannot be empty.");
            return;
        } else if (StrUtil.isBlank(username)) {
            LOG.error("db connection username cannot be empty.");
            AlertUtil.failAlert("username cannot be empty.");
            return;
        } else if (StrUtil.isBlank(password)) {
            LOG.error("db connection password cannot be empty.");
            AlertUtil.failAlert("password cannot be empty.");
            return;
        }
        // The same type rule as in toJson: with dbTypeOne set, it is the connection type and
        // dbType becomes the metastore type; otherwise dbType alone is used.
        String dbType;
        if (!StrUtil.isBlank(StageUtil.dbTypeOne)) {
            dbType = StageUtil.dbTypeOne;
        } else {
            dbType = StageUtil.dbType;
        }
        DataSource dataSource = new DataSource(hostname, port, username, EncryptUtil.generate(password), database, dbType, null, null, null, null);

        if (!StrUtil.isBlank(StageUtil.dbTypeOne)) {
            dataSource.setMetaStoreDbType(StageUtil.dbType);
        }
        // Validation and building the DataSource happen before the lock, so a blank field returns
        // with the form still usable.
        nextButton.setDisable(true);
        returnButton.setDisable(true);
        testCon.setDisable(true);
        testCon.setText("test connection...");
        loadConfigButton.setDisable(true);
        rd1.setDisable(true);
        rd2.setDisable(true);
        s2.setDisable(true);
        ExecutorUtil.POOL.execute(() -> {
            try {
                LOG.info("start test connection.");
                Result<Boolean> result = ExportUtil.testConnection(dataSource);
                // Success is judged by the code 200 rather than by success() as in toJson.
                if (result.getCode() == 200) {
                    LOG.info("test connection successful.");
                    // The success message is also shown through failAlert.
                    Platform.runLater(() -> AlertUtil.failAlert("Connect successfully!"));
                } else {
                    LOG.error(result.getMsg());
                    Platform.runLater(() -> AlertUtil.failAlert("Connect failed!"));
                }
            } catch (Exception e) {
                LOG.error("test connection failed.", e);
                Platform.runLater(() -> AlertUtil.failAlert("Connect failed!"));
            } finally {
                // Runs after success, failure or exception alike, so the form is re-enabled on
                // every outcome, on the FX thread after the message.
                Platform.runLater(() -> {
                    nextButton.setText("next");
                    nextButton.setDisable(false);
                    testCon.setDisable(false);
                    returnButton.setDisable(false);
                    loadConfigButton.setDisable(false);
                    rd1.setDisable(false);
                    rd2.setDisable(false);
                    s2.setDisable(false);
                });
            }
        });
    }

    /**
     * Copies a saved connection for the current dbType into the form; when there is no entry for
     * that type, no field changes.
     */
    public void loadConfig(TextField hostname, PasswordField password, TextField username, TextField sid, TextField port, TextField extractSchema, TextField excludedSchema) {
        DataSource dataSource = DbConstant.connectionInfos.get(StageUtil.dbType);
        if (null != dataSource) {
            hostname.setText(dataSource.getHostName());
            port.setText(dataSource.getPort());
            // The saved password is not shown; the field is cleared and must be typed again.
            password.setText("");
            // The username field is filled from the saved account.
            username.setText(dataSource.getAccount());
            sid.setText(dataSource.getDatabase());
            // Schema arrays are joined with commas, so {"a","b"} becomes "a,b"; a null or empty
            // array leaves the field's current text in place.
            if (null != dataSource.getExtractedDbsSchemas() && dataSource.getExtractedDbsSchemas().length > 0) {
                extractSchema.setText(String.join(",", dataSource.getExtractedDbsSchemas()));
            }
            if (null != dataSource.getExcludedDbsSchemas() && dataSource.getExcludedDbsSchemas().length > 0) {
                excludedSchema.setText(String.join(",", dataSource.getExcludedDbsSchemas()));
            }
        }
    }

    /**
     * Refills the form from StageUtil.dataBaseHistoryInfo, which toJson sets once validation
     * passes, so that record must be non-null before this is called; each value goes through
     * StrUtil.dealNullStr before setText.
     */
    public void setStage(TextField hostname, PasswordField password, TextField username, TextField sid, TextField port, TextField extractSchema, TextField excludedSchema) {
        hostname.setText(StrUtil.dealNullStr(StageUtil.dataBaseHistoryInfo.getHostname()));
        port.setText(StrUtil.dealNullStr(StageUtil.dataBaseHistoryInfo.getPort()));
        password.setText("");
        username.setText(StrUtil.dealNullStr(StageUtil.dataBaseHistoryInfo.getUsername()));
        sid.setText(StrUtil.dealNullStr(StageUtil.dataBaseHistoryInfo.getDatabase()));
        // Here the schema filters are plain strings, as typed, not arrays as in loadConfig.
        excludedSchema.setText(StrUtil.dealNullStr(StageUtil.dataBaseHistoryInfo.getExcludedDbsSchemas()));
        extractSchema.setText(StrUtil.dealNullStr(StageUtil.dataBaseHistoryInfo.getExtractedDbsSchemas()));
    }

    /**
     * Opens the help page in the system's default browser through java.awt.Desktop; a bad URI or a
     * failed launch is thrown to the caller.
     */
    public void help() throws URISyntaxException, IOException {
        Desktop.getDesktop().browse(new URI("https://github.com/sqlparser/sqlflow_public/tree/master/databases"));
    }
}
