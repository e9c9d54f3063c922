package com.evriro.grabit.controller;

import com.evriro.grabit.controller.lunch.Luncher;
import com.evriro.grabit.util.StageUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.eclipse.jgit.api.Git;

/**
 * Starts the JavaFX toolkit and Luncher once per test JVM and drives the screens by fx:id, as a
 * person would: typing into fields, firing buttons, reading the message boxes.
 */
public final class FxScreens {

    private static boolean started;

    /** Whether Index was the window showing right after Luncher.start. */
    public static boolean indexShownAtStart;

    private FxScreens() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Platform.startup(() -> { });
        // The screens close and open windows; the toolkit must stay up between them.
        Platform.setImplicitExit(false);
        fx(() -> {
            new Luncher().start(new Stage());
            indexShownAtStart = StageUtil.stages.get("Index").isShowing();
            return null;
        });
        started = true;
    }

    public static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(call.call());
            } catch (Throwable e) {
                f.completeExceptionally(e);
            }
        });
        return f.get(60, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(String stage, String fxId) {
        Node n = StageUtil.stages.get(stage).getScene().lookup("#" + fxId);
        if (null == n) {
            throw new IllegalArgumentException(stage + " has no #" + fxId);
        }
        return (T) n;
    }

    public static void type(String stage, String fxId, String text) throws Exception {
        fx(() -> {
            ((TextInputControl) node(stage, fxId)).setText(text);
            return null;
        });
    }

    public static String text(String stage, String fxId) throws Exception {
        return fx(() -> ((TextInputControl) node(stage, fxId)).getText());
    }

    public static void fire(String stage, String fxId) throws Exception {
        fx(() -> {
            ((ButtonBase) node(stage, fxId)).fire();
            return null;
        });
    }

    public static boolean showing(String stage) throws Exception {
        return fx(() -> StageUtil.stages.get(stage).isShowing());
    }

    /** Waits until the screen is the only one of the route showing. */
    public static void awaitScreen(String stage, long seconds) throws Exception {
        await(() -> {
            try {
                return showing(stage);
            } catch (Exception e) {
                return false;
            }
        }, seconds, "screen " + stage);
    }

    public static void await(BooleanSupplier cond, long seconds, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(200);
        }
    }

    @SuppressWarnings("unchecked")
    public static void select(String stage, String fxId, String item) throws Exception {
        fx(() -> {
            ((ComboBox<String>) node(stage, fxId)).getSelectionModel().select(item);
            return null;
        });
    }

    public static void awaitEnabled(String stage, String fxId) throws InterruptedException {
        await(() -> {
            try {
                return fx(() -> !node(stage, fxId).isDisabled());
            } catch (Exception e) {
                return false;
            }
        }, 60, stage + " #" + fxId + " enabled");
    }

    /** Sets what a file or folder chooser of the screen would have handed back. */
    public static void choose(String stage, File file) throws Exception {
        Object controller = StageUtil.getStageByName(stage);
        Field f = controller.getClass().getDeclaredField("fileInfo");
        f.setAccessible(true);
        f.set(controller, file);
    }

    /** What the repository of repo() holds in load.sql. */
    public static final String SQL = "INSERT INTO it_gui_dw.sales SELECT id, amount FROM it_gui_src.orders;\n";

    /** A bare git repository under tmp holding load.sql (SQL) and a README; returns its file:// url. */
    public static String repo(Path tmp) throws Exception {
        File work = tmp.resolve("work").toFile();
        try (Git git = Git.init().setDirectory(work).call()) {
            Files.writeString(work.toPath().resolve("load.sql"), SQL);
            Files.writeString(work.toPath().resolve("README.md"), "not SQL");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("load").setAuthor("t", "t@example.org").setCommitter("t", "t@example.org").call();
        }
        File bare = tmp.resolve("repo.git").toFile();
        Git.cloneRepository().setURI(work.toURI().toString()).setDirectory(bare).setBare(true).call().close();
        return bare.toURI().toString();
    }

    /** The text a button shows once laid out: cut short where it has no room, less a mnemonic's "_". */
    public static String shown(String stage, String fxId) throws Exception {
        return fx(() -> {
            Node n = node(stage, fxId);
            n.getScene().getRoot().applyCss();
            n.getScene().getRoot().layout();
            return ((Text) n.lookup(".text")).getText();
        });
    }

    /**
     * From the SqlFlow screen: fills the preset with the stand-in's port, submits, goes on from
     * Detail to the lineage screen and exports the CSV; returns the CSV's text.
     */
    public static String submitAndExportCsv(int sqlflowPort) throws Exception {
        fire("SqlFlow", "loadConfigButton2");
        type("SqlFlow", "serverPort", String.valueOf(sqlflowPort));
        fire("SqlFlow", "exportButton");
        awaitScreen("Detail", 120);
        fire("Detail", "nextButton");
        awaitScreen("lineageselect", 10);
        awaitEnabled("lineageselect", "bitbucketButton1");
        fire("lineageselect", "bitbucketButton1");
        String csv = awaitMessage(60).replaceFirst(".*downloaded file path is : ", "");
        return Files.readString(Path.of(csv));
    }

    /** Fires the return buttons from screen to screen; the last one must be showing. */
    public static void returnAlong(String... screens) throws Exception {
        for (int i = 0; i + 1 < screens.length; i++) {
            awaitEnabled(screens[i], "returnButton");
            fire(screens[i], "returnButton");
            awaitScreen(screens[i + 1], 10);
            if (showing(screens[i])) {
                throw new AssertionError(screens[i] + " still showing");
            }
        }
    }

    /** Runs grabit's command line in cwd; its output, then "exit status N". */
    public static String grabit(Path cwd, String... args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] cmd = Stream.concat(Stream.of(java, "-cp", System.getProperty("java.class.path"), "com.evriro.grabit.MainApp"),
                Stream.of(args)).toArray(String[]::new);
        Process process = new ProcessBuilder(cmd).directory(cwd.toFile()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            throw new AssertionError("grabit still running: " + out);
        }
        return out + "exit status " + process.exitValue();
    }

    /** Runs the statements in order as the user grabit. */
    public static void sql(String url, String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "grabit", "grabit"); Statement st = c.createStatement()) {
            for (String statement : statements) {
                st.execute(statement);
            }
        }
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Texts of the message boxes showing now; they are closed. */
    public static List<String> messages() throws Exception {
        return fx(() -> {
            List<String> texts = new ArrayList<>();
            for (Window w : new ArrayList<>(Window.getWindows())) {
                Node pane = null == w.getScene() ? null : w.getScene().getRoot().lookup(".dialog-pane");
                if (pane instanceof DialogPane && w.isShowing()) {
                    texts.add(((DialogPane) pane).getContentText());
                    ((Stage) w).close();
                }
            }
            return texts;
        });
    }

    /** Waits for a message box and returns its text. */
    public static String awaitMessage(long seconds) throws Exception {
        List<String> found = new ArrayList<>();
        await(() -> {
            try {
                found.addAll(messages());
            } catch (Exception e) {
                return false;
            }
            return !found.isEmpty();
        }, seconds, "a message");
        return String.join(" | ", found);
    }
}
