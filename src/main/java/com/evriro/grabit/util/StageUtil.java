/*
 * Holds application-wide UI state in public static fields that controllers read and write, and
 * manages JavaFX windows by name. loadStage loads an FXML resource, registers its ControllerStage
 * controller in controllerStages, and builds a Stage stored in stages. setStage shows a stored
 * window by name, optionally closing another first. unloadStage drops a name from stages. A name
 * must be loaded or set as primary before setStage uses it, because getStage returns null for
 * unknown names and show then throws.
 */
package com.evriro.grabit.util;

import com.evriro.grabit.controller.ControllerStage;
import com.evriro.grabit.model.DataBaseInfo;
import com.evriro.grabit.model.LocalDirHistoryInfo;
import com.evriro.grabit.model.LocalFileHistoryInfo;
import com.evriro.grabit.model.Neo4jConnection;
import com.evriro.grabit.model.RepoHistoryInfo;
import com.evriro.grabit.model.SQLFlowHistoryInfo;

import java.net.URL;
import java.util.HashMap;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * 窗口工具类
 */
public class StageUtil {
    public static String dbTypeOne= null;//一级目录的数据源。
    public static String dbType = "couchbase";
    public static String dbSource = "Database";
    public static String show= "Index";
    public static String showOne= "Index";
    public static String showTwo= "Index";
    public static String showThree= "Index";
    public static String getMetadataInJSONFromDatabase= "SqlFlow";
    public static String taskName= "";
    public static String jobId= "";
    public static String detailText="";
    public static String csvDetailText="";
    public static String token= "";
    public static String ip= "";
    public static String port= "";
    public static String userId= "";
    //jobStatus 任务状态，0：禁用 1 启动
    public static Integer jobStatus= 1;
    //optionType 操作类型 1：新增 2 修改
    public static Integer optionType= 1;
    public static String SQLScriptSource= null;
    public static Integer enableGetMetadataInJSONFromDatabase= 0;

    /**
     * These flags are volatile, so a write from one thread is visible to reads in others. The
     * plain static fields above carry no such guarantee.
     */
    public static volatile boolean  dbTypeflag = false;//是否选择数据源,默认false未选择。
    public static volatile boolean  dataBaseHistoryInfoflag = false;//是否选择数据库的历史表，默认false未选择。
    public static volatile boolean  sqlFlowHistoryInfoflag = false;//是否选择sqlFlow的历史表，默认false未选择。
    public static volatile boolean  neo4jInfoflag = false;//是否选择验证【neo4j】的历史表，默认false未选择。

    public static volatile boolean  sqlFlowJsonflag = false;//是否选择json入参的债源为sqlflow。
    public static volatile boolean  sqlGithubJsonflag = false;//是否选择json入参的债源为githup。
    public static volatile boolean  sqlLocalJsonflag = false;//是否选择json入参的债源为sqlLocalJsonflag。
    public static volatile boolean  sqlBitJsonflag = false;//是否选择json入参的债源为bit。

    public static volatile boolean bitRepoHistoryInfoflag = false;//是否选择bit json入参的历史表，默认false未选择。
    public static volatile boolean repoHistoryInfoflag = false;//是否选择github json入参的历史表，默认false未选择。
    public static DataBaseInfo  dataBaseHistoryInfo = null;//获取数据源【数据库连接】表格里面的一条记录。
    public static SQLFlowHistoryInfo  sqlFlowHistoryInfo = null;//获取数据源【SQLFLOW】表格里面的一条记录。
    public static RepoHistoryInfo  bitRepoHistoryInfo = null;//获取 入参的bit【本地-目录】表格里面的一条记录。
    public static RepoHistoryInfo  repoHistoryInfo = null;//获取 入参的github【本地-目录】表格里面的一条记录。
    public static LocalDirHistoryInfo  localDirHistoryInfo = null;//获取 入参的【本地-目录】表格里面的一条记录。
    public static LocalFileHistoryInfo   localFileHistoryInfo = null;//获取 入参的【本地-文件】表格里面的一条记录。
    public static Neo4jConnection neo4jConnection = null;//获取neo4j的验证记录表
    /**
     * 默认场景。
     */
    public static HashMap<String, Stage> stages = new HashMap<>();

    /**
     * 自定义场景。
     */
    public static HashMap<String, ControllerStage> controllerStages = new HashMap<>();

    /**
     * 自定义场景类实例。
     * @param name
     * @return
     */
    public static ControllerStage getStageByName (String name){
        // Returns null for a name that loadStage never registered.
        return controllerStages.get(name);
    }

    /**
     * stages is static, so every StageUtil instance adds to and reads from the same map.
     */
    private void addStage(String name, Stage stage) {
        this.stages.put(name, stage);
    }

    private Stage getStage(String name) {
        return stages.get(name);
    }

    /**
     * Registering the primary window under a name lets setStage(stageName, name) close it by that
     * name.
     */
    public void setPrimaryStage(String primaryStageName, Stage primaryStage) {
        addStage(primaryStageName, primaryStage);
    }

    /**
     * 构建场景。
     *
     */
    public boolean loadStage(String name, String resources, StageStyle... style) {
        // Returns false on any failure. The controller is stored in controllerStages before the Stage is
        // built, so a later failure leaves it there with no matching window.
        try {
            // 加载资源文件
            FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource(resources));
            // A missing resource makes load fail. The catch below then returns false before
            // anything is registered.
            Pane tempPane = loader.load();

            // 得到页面渲染类
            ControllerStage controlledStage = loader.getController();

            // 把当前场景工具绑定到渲染类。
            controlledStage.setStageController(this);

            // 场景加入
            controllerStages.put(name, controlledStage);

            Scene tempScene = new Scene(tempPane);

            Stage tempStage = new Stage();

            // logo.png must be on the classpath. If it is missing, url is null and the next line
            // throws; the method returns false, but the controller has already been put in
            // controllerStages.
            URL url = getClass().getClassLoader().getResource("logo.png");

            tempStage.getIcons().add(new Image(url.toExternalForm()));
            tempStage.setScene(tempScene);
            tempStage.setTitle("Grabit: www.vendor.example  v3.1.8 20220730");
            // Styles must be set before the window is shown, which holds here because the stage is
            // new. Passing no style leaves the JavaFX default.
            for (StageStyle s : style){
                tempStage.initStyle(s);
            }
            // Reusing a name replaces the earlier Stage in the map without closing it.
            this.addStage(name, tempStage);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 显示窗口
     * @param stageName
     * @return
     */
    public boolean setStage(String stageName) {
        // Throws NullPointerException for a name not in stages; otherwise it always returns true.
        this.getStage(stageName).show();
        return true;
    }

    /**
     * 显示窗口，并且关闭源窗口。
     * @param stageName
     * @param name
     * @return
     */
    public boolean setStage(String stageName, String name) {
        // The source window is closed before the target is looked up. If stageName is unknown, the
        // source is already closed when the exception is thrown.
        this.getStage(name).close();
        setStage(stageName);
        return true;
    }

    /**
     * 关闭窗口。
     * @param name
     * @return
     */
    public boolean unloadStage(String name) {
        // Removes only from stages. The window is not closed and its controllerStages entry stays.
        if (this.stages.remove(name) == null)
            return false;
        return true;
    }
}
