/*
 * Runs the -f jobs that read SQL from a single file, a folder or a git repository. Each job is
 * built as a JSON config, turned into Info and passed to GrabitHandler.handler, with
 * donotConnectToSQLFlowServer set, and each must return code 200. FileNameUtil's static save path
 * and jobName are pointed at the temp directory before each test and set back after it, so the job
 * folder is data/job_test under tmp. Because these statics are shared, the tests rely on that
 * before-and-after order and must not overlap.
 */
package com.evriro.grabit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.atlas.model.metadata.Metadata;
import com.evriro.grabit.atlas.model.metadata.Query;
import com.evriro.grabit.atlas.model.metadata.Table;
import com.evriro.grabit.model.Info;
import com.evriro.grabit.model.Result;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The -f jobs that read SQL from a file, a folder or a git repository, run as Grabit.run runs a
 * config, and stopped before the SQLFlow server. Job folders go under a temp dir.
 */
class SqlSourceJobsTest {

    @TempDir
    Path tmp;

    /**
     * Where the tests expect copied or generated SQL files to land for the job named test.
     */
    private Path sqlfiles;

    @BeforeEach
    void jobUnderTemp() {
        // The job folder is built from these statics, so with jobName test it becomes
        // tmp/data/job_test.
        FileNameUtil.DOWNLOAD_SAVE_PATH = tmp.resolve("data") + File.separator;
        FileNameUtil.jobName = "test";
        sqlfiles = tmp.resolve("data/job_test/metadata/sqlfiles");
    }

    @AfterEach
    void restore() {
        // Resets the relative default so later code in the same JVM does not keep writing under
        // the temp directory, which is deleted after the test.
        FileNameUtil.DOWNLOAD_SAVE_PATH = "data" + File.separator;
        FileNameUtil.refresh();
    }

    private Result<String> run(String source, String settings) throws Exception {
        return run(source, "postgresql", settings);
    }

    private Result<String> run(String source, String dbType, String settings) throws Exception {
        // settings is spliced in as raw JSON members, so each caller must pass valid name:value
        // pairs.
        String config = "{\"SQLScriptSource\":\"" + source + "\",\"databaseType\":\"" + dbType + "\","
                + "\"donotConnectToSQLFlowServer\":1," + settings + "}";
        Info info = JSONObject.toJavaObject(JSONObject.parseObject(config), Info.class);
        Result<String> result = new GrabitHandler().handler(info);
        // On failure the handler's message is shown.
        assertEquals(200, result.getCode(), result.getMsg());
        return result;
    }

    private static String path(Path p) {
        // Produces a quoted, escaped JSON string, so paths with backslashes stay valid inside the
        // config.
        return JSONObject.toJSONString(p.toString());
    }

    private Path write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    @Test
    void singleFileIsCopiedIntoTheJob() throws Exception {
        Path sql = write(tmp.resolve("in/load.sql"), "insert into t select * from s;");
        Result<String> r = run("singleFile", "\"SQLInSingleFile\":{\"filePath\":" + path(sql) + "}");

        // The result data is the path of the copy inside the job's sqlfiles folder, and the
        // original file is left in place.
        assertEquals(sqlfiles.resolve("load.sql").toString(), r.getData());
        assertEquals("insert into t select * from s;", Files.readString(sqlfiles.resolve("load.sql")));
        assertTrue(Files.exists(sql));
    }

    @Test
    void pgDumpBecomesMetadataJson() throws Exception {
        Path dump = write(tmp.resolve("in/shop.sql"), String.join("\n",
                "-- Dumped by pg_dump version 15.18 (Debian 15.18-0+deb12u1)", "",
                "--", "-- Name: order_count(); Type: FUNCTION; Schema: sales; Owner: grabit", "--", "",
                "CREATE FUNCTION sales.order_count() RETURNS bigint", "    LANGUAGE plpgsql", "    AS $$",
                "begin", "-- all of them", "return (select count(*) from sales.orders);", "end", "$$;", "",
                "--", "-- Name: orders; Type: TABLE; Schema: sales; Owner: grabit", "--", "",
                "CREATE TABLE sales.orders (", "    id integer NOT NULL,", "    amount numeric(10,2)", ");", "",
                "ALTER TABLE sales.orders OWNER TO grabit;", "",
                "--", "-- Name: v_big; Type: VIEW; Schema: sales; Owner: grabit", "--", "",
                "CREATE VIEW sales.v_big AS", " SELECT o.id AS order_id", "   FROM sales.orders o", "  WHERE (o.amount > 100);",
                "", "--", "-- PostgreSQL database dump complete", "--", ""));
        // dumpDDL treats the file as a pg_dump, and databaseName supplies the database the dump
        // does not name.
        Result<String> r = run("singleFile", "\"SQLInSingleFile\":{\"filePath\":" + path(dump)
                + ",\"dumpDDL\":1,\"databaseName\":\"shop\"}");

        // The result is the metadata JSON written into the job's metadata folder.
        assertTrue(r.getData().startsWith(tmp.resolve("data/job_test/metadata") + File.separator), r.getData());
        // A file with the same name must not appear in the working folder.
        assertFalse(new File(new File(r.getData()).getName()).exists(), "nothing is left in the working folder");
        Metadata metadata = JSONObject.parseObject(Files.readString(Path.of(r.getData())), Metadata.class);
        // Matches the Owner value in the dump's header comments.
        assertEquals("grabit", metadata.getUserAccountId());
        List<Table> tables = new ArrayList<>();
        metadata.getDatabases().forEach(d -> tables.addAll(d.getTables()));
        // The table keeps typed columns; the view lists only its output column order_id, with no
        // type; the schema comes from the dump and the database from databaseName.
        assertEquals("orders:false:shop:sales:[id integer, amount numeric(10,2)]|v_big:true:shop:sales:[order_id]",
                tables.stream().map(t -> t.getName() + ":" + t.getIsView() + ":" + t.getDatabase() + ":" + t.getSchema() + ":"
                        + t.getColumns().stream().map(c -> c.getName() + (c.getDataType() == null ? "" : " " + c.getDataType()))
                        .collect(Collectors.toList())).collect(Collectors.joining("|")));
        List<Query> queries = metadata.getQueries();
        // Only the function and the view become queries; the table does not.
        assertEquals("order_count():FUNCTION|v_big:VIEW",
                queries.stream().map(q -> q.getName() + ":" + q.getType()).collect(Collectors.joining("|")));
        // The source runs from CREATE to the closing $$; and keeps the comment inside the body,
        // while the dump's header comments are dropped.
        assertEquals("CREATE FUNCTION sales.order_count() RETURNS bigint\n    LANGUAGE plpgsql\n    AS $$\nbegin\n-- all of them\n"
                + "return (select count(*) from sales.orders);\nend\n$$;", queries.get(0).getSourceCode());
    }

    @Test
    void directoryCopiesScriptsKeepingTheirFolders() throws Exception {
        Path dir = tmp.resolve("scripts");
        write(dir.resolve("a.sql"), "select 1;");
        write(dir.resolve("etl/b.SQL"), "select 2;");
        write(dir.resolve("etl/job.py"), "q = \"select 3\"");
        write(dir.resolve("notes.md"), "not sql");
        // custom 0 copies scripts as they are, with no BigQuery parsing.
        run("directory", "\"SQLInDirectory\":{\"directoryPath\":" + path(dir) + ",\"custom\":\"0\"}");

        List<String> copied = new ArrayList<>();
        Files.walk(sqlfiles).filter(Files::isRegularFile).forEach(f -> copied.add(sqlfiles.relativize(f).toString()));
        copied.sort(null);
        // .sql files of either case and the .py file are copied with their subfolders; the .md
        // file is not.
        assertEquals(List.of("a.sql", "etl/b.SQL", "etl/job.py"), copied);
        // Copying leaves all four of the user's files in place.
        assertEquals(4, Files.walk(dir).filter(Files::isRegularFile).count(), "the user's folder stays as it was");
    }

    @Test
    void customDirectoryReadsBigQueryJsonIntoMetadata() throws Exception {
        Path dir = tmp.resolve("bq");
        write(dir.resolve("tables.json"), "{\"structures\":[{\"dataset\":\"sales\",\"tablename\":\"orders\","
                + "\"fields\":[{\"name\":\"id\",\"fieldType\":\"INTEGER\"},{\"name\":\"amount\",\"fieldType\":\"NUMERIC\"}]}]}");
        write(dir.resolve("load.json"), "{\"query\":\"insert into sales.big select * from sales.orders\",\"type\":\"procedure\"}");
        // Every query of the folder gets its schema, also from a copied file's name; an empty file is passed over.
        write(dir.resolve("load (1).json"), "{\"query\":\"insert into sales.old select * from sales.orders\",\"type\":\"procedure\"}");
        write(dir.resolve("refresh.json"), "{\"query\":\"insert into sales.sum select id from sales.orders\",\"type\":\"procedure\"}");
        write(dir.resolve("draft.json"), "");
        // custom 1 reads the folder as BigQuery JSON and writes metadata to FileNameUtil.jsonPath.
        run("directory", "\"SQLInDirectory\":{\"directoryPath\":" + path(dir) + ",\"custom\":\"1\"}");

        Metadata metadata = JSONObject.parseObject(Files.readString(Path.of(FileNameUtil.jsonPath())), Metadata.class);
        Table table = metadata.getDatabases().get(0).getTables().get(0);
        // No database is named anywhere in the folder, so it comes out as default.
        assertEquals("default.sales.orders", table.getDatabase() + "." + table.getSchema() + "." + table.getName());
        assertEquals("id INTEGER,amount NUMERIC", table.getColumns().stream()
                .map(c -> c.getName() + " " + c.getDataType()).collect(Collectors.joining(",")));
        // Sorted before joining, so the order in which files are read does not matter.
        assertEquals("default.sales:procedure:insert into sales.big select * from sales.orders|"
                + "default.sales:procedure:insert into sales.old select * from sales.orders|"
                + "default.sales:procedure:insert into sales.sum select id from sales.orders", metadata.getQueries().stream()
                .map(q -> q.getDatabase() + "." + q.getSchema() + ":" + q.getType() + ":" + q.getSourceCode()).sorted()
                .collect(Collectors.joining("|")));
    }

    @Test
    void redshiftLogsBecomeSqlStatements() throws Exception {
        Path dir = tmp.resolve("logs");
        // A record starts with a quoted header and LOG:, and a statement continues on the
        // following lines until the next record.
        Path log = write(dir.resolve("useractivity.log"), String.join("\n",
                "'2022-03-01T10:00:00Z UTC [ db=dev user=etl pid=42 userid=100 xid=7 ]' LOG: insert into sales.big",
                "select * from sales.orders;",
                "'2022-03-01T10:00:03Z UTC [ db=dev user=etl pid=42 userid=100 xid=8 ]' LOG: insert into sales.audit values ('LOG: done'),",
                "('LOG: again');",
                "'2022-03-01T10:00:05Z UTC [ db=dev user=etl pid=42 userid=100 xid=8 ]' LOG: fetch 100 in cursor;", ""));
        run("directory", "\"SQLInDirectory\":{\"directoryPath\":" + path(dir) + ",\"redshiftLog\":1}");

        // The log is not copied; its statements go to useractivity_sql.sql instead.
        assertFalse(Files.exists(sqlfiles.resolve("useractivity.log")));
        String sql = Files.readString(sqlfiles.resolve("useractivity_sql.sql"));
        // Each statement is preceded by a comment built from the header: time, default_server as
        // instance, db and user.
        assertTrue(sql.startsWith("-- time=2022-03-01T10:00:00Z UTC, db-instance=default_server, db=dev, user=etl"), sql);
        assertTrue(sql.contains("insert into sales.big") && sql.contains("select * from sales.orders;"), sql);
        // LOG: inside a string literal does not start a new record, and the wrapped line is joined
        // with ", \n".
        assertTrue(sql.contains("insert into sales.audit values ('LOG: done'), \n('LOG: again');"), sql);
        // The fetch statement is left out of the output.
        assertFalse(sql.contains("fetch"), sql);
        assertTrue(Files.exists(log));
    }

    @Test
    void snowflakeGitRepositoryIsClonedKeepingSqlAndScriptSql() throws Exception {
        // A bare repository with one pushed commit acts as the remote, and its local path serves
        // as the URL.
        Path bare = tmp.resolve("repo.git");
        Path work = tmp.resolve("work");
        git(tmp, "init", "-q", "--bare", bare.toString());
        git(tmp, "clone", "-q", bare.toString(), work.toString());
        write(work.resolve("models/orders.sql"), "create view v as select * from orders;");
        write(work.resolve("jobs/load.py"), "q = \"insert into big select id from orders\"\ncur.execute(q)\n");
        write(work.resolve("README.md"), "docs");
        git(work, "add", ".");
        // Gives the commit an identity without relying on any global git configuration.
        git(work, "-c", "user.name=t", "-c", "user.email=t@example.com", "commit", "-q", "-m", "init");
        git(work, "push", "-q", "origin", "HEAD");

        // snowflake is passed as the database type, so scripts are also scanned for SQL strings.
        Result<String> r = run("gitserver", "snowflake", "\"gitServer\":{\"url\":" + path(bare) + "}");

        // The result data is the sqlfiles folder of the job, not a single file.
        assertEquals(sqlfiles.toString(), r.getData());
        assertEquals("create view v as select * from orders;", Files.readString(sqlfiles.resolve("models/orders.sql")));
        // The repository's non-SQL files are not kept.
        assertFalse(Files.exists(sqlfiles.resolve("README.md")));
        // The script's SQL is taken out of its quotes by the Snowflake file handler.
        assertEquals("insert into big select id from orders", Files.readString(sqlfiles.resolve("jobs/load_sqlfile_0.sql")));
        assertFalse(Files.exists(sqlfiles.resolve("jobs/load.py")));
    }

    private static void git(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        // Stderr is merged into stdout so a failed command shows all of its output in the
        // assertion.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps a full pipe from blocking the child process.
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), out);
    }
}
