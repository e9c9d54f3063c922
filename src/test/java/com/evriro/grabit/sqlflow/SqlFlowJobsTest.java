/*
 * Runs SQLFlow jobs against a server from SqlFlowServer, in three ways: through GrabitHandler,
 * through SqlFlowUtil, and through the grabit command line via FxScreens.grabit, whose captured
 * output ends with the exit status. The server starts once on a port the system picks, and every
 * test shares that port as a string. Each test writes its inputs into its own temp directory with
 * dir or submit. It then reads back the exported graphml, CSV or JSON, or the
 * data-lineage-result.json of a run. Names are compared as sets, so the order in which the server
 * emits objects is never checked.
 */
package com.evriro.grabit.sqlflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.controller.FxScreens;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.util.GrabitHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.SqlFlowServer;

/** The SQLFlow jobs through GrabitHandler against the stand-in server; command line modes run as child processes. */
class SqlFlowJobsTest {

    /**
     * Two sources joined into one target, so the lineage is sales.orders and crm.customers into
     * insert-1, then into dw.fact_orders.
     */
    private static final String INSERT = "insert into dw.fact_orders (id, amount)\n"
            + "select o.id, c.amount from sales.orders o join crm.customers c on o.customer_id = c.id;\n";
    /**
     * Reads the table that INSERT fills, so together the two scripts form a chain ending in
     * report.v_big.
     */
    private static final String VIEW = "create view report.v_big as select id from dw.fact_orders where amount > 100;\n";

    /**
     * Started once and shared by all tests; stop closes it after the last one.
     */
    private static HttpServer server;
    /**
     * Kept as text because the handler and the command-line arguments take the port as a string.
     */
    private static String port;

    @TempDir
    Path tmp;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 binds to any free port; the port actually used is then read back from the bound
        // address.
        server = SqlFlowServer.start(0);
        port = String.valueOf(server.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void configFileJobExportsTheLineageOfItsSqlInEachFormat() throws Exception {
        // The result is a folder holding load.sql and views.sql.
        Path sql = dir("sql", "load.sql", INSERT, "views.sql", VIEW);
        Path graphml = tmp.resolve("out/lineage.graphml");
        // The config points the directory source at that folder and names the graphml file to
        // write; the server entry uses the shared port.
        Files.writeString(tmp.resolve("config.json"), "{\"SQLScriptSource\":\"directory\",\"databaseType\":\"postgresql\","
                + "\"lineageReturnFormat\":\"graphml\",\"lineageReturnOutputFile\":\"" + graphml + "\","
                + "\"SQLInDirectory\":{\"directoryPath\":\"" + sql + "\"},"
                + "\"SQLFlowServer\":{\"server\":\"http://127.0.0.1\",\"serverPort\":\"" + port + "\",\"userId\":\"u1\"}}");
        // The config path is relative, so it resolves against tmp, which is the working directory
        // given to grabit.
        String out = FxScreens.grabit(tmp, "-f", "config.json");
        assertTrue(out.contains("grabit executed successfully.") && out.endsWith("exit status 0"), out);
        String xml = Files.readString(graphml);
        // Six names: the four tables and views plus the two process names, collected from every
        // name data element.
        assertEquals(Set.of("crm.customers", "sales.orders", "dw.fact_orders", "report.v_big", "insert-1", "create_view-2"),
                all(Pattern.compile("<data key=\"name\">([^<]*)<").matcher(xml)));
        // Splitting on "<edge " gives one more piece than there are edges: orders and customers
        // into insert-1, insert-1 into fact_orders, fact_orders into create_view-2, and
        // create_view-2 into v_big make 5.
        assertEquals(5, xml.split("<edge ").length - 1, xml);

        // The job id printed by the run above is reused to export the same lineage in the other
        // formats.
        Matcher id = Pattern.compile("job id is: (\\w+)").matcher(out);
        assertTrue(id.find(), out);
        GrabitHandler handler = new GrabitHandler();
        Path csv = tmp.resolve("out/lineage.csv");
        assertTrue(handler.toSqlFlowExportResult("127.0.0.1", port, 0, "t", id.group(1), "u1", "csv", csv.toString()).success());
        // A header plus one row per source, process and target; the database columns are empty
        // here, and comparing as a set ignores row order.
        assertEquals(Set.of("source_database,source_table,process,target_database,target_table",
                ",crm.customers,insert-1,,dw.fact_orders", ",sales.orders,insert-1,,dw.fact_orders",
                ",dw.fact_orders,create_view-2,,report.v_big"), Set.copyOf(Files.readAllLines(csv)));
        Path json = tmp.resolve("out/lineage.json");
        assertTrue(handler.toSqlFlowExportResult("127.0.0.1", port, 0, "t", id.group(1), "u1", "json", json.toString()).success());
        // objects reads only tables and views, so the two process names do not appear.
        assertEquals(Set.of("crm.customers", "sales.orders", "dw.fact_orders", "report.v_big"), objects(json));
    }

    @Test
    void unreadableSqlGivesFailStatusAndWrongAddressFailsToConnect() throws Exception {
        // Submitted through submitUserJob with text that cannot be parsed; the status query for
        // that job is expected to report fail.
        String jobId = submit("submitUserJob", "bad", "this is not sql;");
        Result<String> status = new GrabitHandler().getJobStatus("127.0.0.1", port, "u1", "t", jobId);
        assertEquals("fail", status.getData());

        // This port is not the server's, so the call is expected to fail with the connection
        // message rather than throw.
        int closed = FxScreens.freePort();
        Result<String> r = new GrabitHandler().toSqlFlow("127.0.0.1", String.valueOf(closed), "u1", "", tmp + "/x.zip", "mysql",
                null, null, null, false, "simple", false, false, null, null, false);
        assertEquals("connection to sqlflow failed.", r.getMsg());
    }

    @Test
    void serverPersistJobWithCsvFirstAndASecondRunJoinTheNamedJob() throws Exception {
        Path sql = dir("sql", "load.sql", INSERT);
        // The code field is quoted and spans two lines, and its view reads crm.people, so the
        // second result below can show that the CSV objects reached the job.
        Path csv = dir("csv", "objects.csv", "database,schema,name,type,code,notes\n"
                + "dev,report,v_names,view,\"create view report.v_names as\nselect name from crm.people\",\n");
        Path run1 = Files.createDirectories(tmp.resolve("run1"));
        String out = FxScreens.grabit(run1, "/server", "127.0.0.1", "/serverPort", port, "/up", "0", "/dir", sql.toString(), "/simple", "1",
                "/jobName", "persist_it", "/csvPath", csv.toString());
        // The log line names the file saved under data/job_..., and the csv.zip shows the CSV part
        // was sent as well.
        assertTrue(out.contains("submit part1 job to sqlflow successfully.file path: data/job_") && out.contains("csv.zip"), out);
        assertTrue(out.contains("grabit regular executed successfully."), out);

        // The second run uses different SQL but the same jobName.
        Path sql2 = dir("sql2", "returns.sql", "insert into dw.fact_returns select r.id from sales.returns r;");
        Path run2 = Files.createDirectories(tmp.resolve("run2"));
        out = FxScreens.grabit(run2, "/server", "127.0.0.1", "/serverPort", port, "/up", "0", "/dir", sql2.toString(), "/simple", "1",
                "/jobName", "persist_it");
        assertTrue(out.contains("grabit regular executed successfully.") && out.endsWith("exit status 0"), out);
        // The third run names a folder that does not exist and must end with status 1 and that
        // message.
        out = FxScreens.grabit(run2, "/server", "127.0.0.1", "/serverPort", port, "/up", "0", "/dir", tmp.resolve("none").toString(), "/simple", "1",
                "/jobName", "persist_it");
        assertTrue(out.contains("directory is no exist.") && out.endsWith("exit status 1"), out);
        // Each run keeps its own data folder, so the two lineage results can be compared.
        Path first = result(run1);
        Path second = result(run2);
        // Equal job ids show that the second run joined the job created by the first.
        assertEquals(JSONObject.parseObject(Files.readString(first)).getJSONObject("data").getString("jobId"),
                JSONObject.parseObject(Files.readString(second)).getJSONObject("data").getString("jobId"));
        // The second result holds everything so far: crm.people and report.v_names from the CSV,
        // the INSERT objects from run 1, and sales.returns and dw.fact_returns from run 2.
        assertEquals(Set.of("crm.people", "report.v_names", "crm.customers", "sales.orders", "dw.fact_orders",
                "sales.returns", "dw.fact_returns"), objects(second));
    }

    @Test
    void delRemovesTheJobOfThatName() throws Exception {
        submit("submitPersistJob", "del_it", INSERT);
        // After deleting by name, the summary request for del_it is expected to come back with
        // code 404.
        new GrabitHandler().del("127.0.0.1", port, "del_it");
        String status = SqlFlowUtil.getStatus("http://127.0.0.1:" + port + "/gspLive_backend/sqlflow/job/displayUserJobSummary",
                "u1", "t", null, "del_it");
        assertEquals(404, JSONObject.parseObject(status).getIntValue("code"), status);
    }

    @Test
    void affectJobJoinsTheNamedJobAndWritesItsIds() throws Exception {
        String jobId = submit("submitPersistJob", "affect_it", INSERT);
        // The folder also holds a non-SQL file; the expected objects come only from the persisted
        // INSERT and a.sql.
        Path affect = dir("affect", "a.sql", "insert into dw.audit select * from dw.fact_orders;", "notes.md", "not sql");
        Path run = Files.createDirectories(tmp.resolve("run"));
        String out = FxScreens.grabit(run, "/server", "127.0.0.1", "/serverPort", port, "/affect", "/dir", affect.toString(),
                "/jobName", "affect_it");
        assertTrue(out.contains("grabit affect executed successfully."), out);
        // Line one holds the jobId of the named job and line two a batchId, each as key=value.
        String[] ids = Files.readString(run.resolve("data/affect_ids.txt")).split("\n");
        assertEquals("jobId=" + jobId, ids[0]);
        assertTrue(ids[1].matches("batchId=\\S+"), ids[1]);
        assertEquals(Set.of("crm.customers", "sales.orders", "dw.fact_orders", "dw.audit"), objects(result(run)));
    }

    /** Submits one SQL file as a job through the client; returns the jobId. */
    private String submit(String call, String name, String sql) throws Exception {
        // One entry under sqlfiles/ named after the job, holding the SQL in UTF-8.
        File zip = tmp.resolve(name + ".zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("sqlfiles/" + name + ".sql"));
            out.write(sql.getBytes(StandardCharsets.UTF_8));
        }
        String url = "http://127.0.0.1:" + port + "/gspLive_backend/sqlflow/job/" + call;
        // submitUserJob goes through submitJob with the postgresql type; any other call goes
        // through submitPersistJob with the redshift type.
        String reply = "submitUserJob".equals(call)
                ? SqlFlowUtil.submitJob(zip.getPath(), url, "dbvpostgresql", "u1", "t", name, null, null, null, false)
                : SqlFlowUtil.submitPersistJob(zip.getPath(), url, "dbvredshift", "u1", "t", name, false, null, false);
        // The jobId is read from the reply's data object.
        return JSONObject.parseObject(reply).getJSONObject("data").getString("jobId");
    }

    /**
     * Arguments alternate file name and content; an odd count makes files[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private Path dir(String name, String... files) throws Exception {
        Path dir = Files.createDirectories(tmp.resolve(name));
        for (int i = 0; i < files.length; i += 2) {
            Files.writeString(dir.resolve(files[i]), files[i + 1]);
        }
        return dir;
    }

    private static Path result(Path cwd) throws Exception {
        try (Stream<Path> files = Files.walk(cwd.resolve("data"))) {
            // findFirst takes the first match the walk yields; if there is none, orElseThrow fails
            // the test.
            return files.filter(p -> p.endsWith("data-lineage-result.json")).findFirst().orElseThrow();
        }
    }

    /** Names of the tables and views of an exported lineage JSON. */
    private static Set<String> objects(Path json) throws Exception {
        // The TreeSet result equals a Set.of with the same names, because set equality ignores the
        // implementation.
        JSONObject data = JSONObject.parseObject(Files.readString(json)).getJSONObject("data");
        return Stream.of("tables", "views").flatMap(k -> data.getJSONArray(k).stream())
                .map(o -> ((JSONObject) o).getString("name")).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Set<String> all(Matcher m) {
        // Collects group 1 of every match; repeated names count once.
        Set<String> found = new TreeSet<>();
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }
}
