// Stand-in for the SQLFlow server (the lineage service grabit submits its jobs to), which cannot be
// had. It answers only the calls grabit makes: POSTs of form fields, with the zip as the multipart
// part "sqlfiles", answered in JSON whose code is 200 when done, 201 while running, else an error.
// It unpacks each uploaded zip, reads the SQL (.sql/.txt files, metadata JSON queries, .csv object
// code by csvFormat), computes table-level lineage with the parser stand-in's DataFlowAnalyzer,
// keeps the jobs in memory and exports a job's lineage as JSON, CSV or GraphML.
// Start: java -cp <classpath> stubs.SqlFlowServer <port>
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import evriro.gsqlparser.EDbVendor;
import evriro.gsqlparser.TGSqlParser;
import evriro.gsqlparser.dlineage.DataFlowAnalyzer;
import evriro.gsqlparser.dlineage.dataflow.model.xml.dataflow;
import evriro.gsqlparser.dlineage.dataflow.model.xml.relationship;
import evriro.gsqlparser.dlineage.dataflow.model.xml.sourceColumn;
import evriro.gsqlparser.dlineage.dataflow.model.xml.table;
import evriro.gsqlparser.dlineage.util.ProcessUtility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SqlFlowServer {

    private static final String PATH = "/gspLive_backend/";

    /** One job: its uploads live in dir, flattened; the lineage is recomputed over dir after each. */
    static class Job {
        String id;
        String name;
        String status;
        String errorMessage = "";
        EDbVendor vendor;
        File dir;
        int statements;
        int failed;
        dataflow flow;
    }

    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private final File root;
    private int uploads;

    private SqlFlowServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("SQLFlow stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Port 0 takes a free port; the caller stops the returned server. Requests are served one at a time. */
    public static HttpServer start(int port) throws IOException {
        SqlFlowServer flow = new SqlFlowServer(Files.createTempDirectory("sqlflow-jobs").toFile());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(flow.root)));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, flow::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        Object reply;
        try {
            Map<String, byte[]> form = readForm(ex);
            String call = ex.getRequestURI().getPath().substring(PATH.length());
            reply = answer(call, form);
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        byte[] body = reply instanceof byte[] ? (byte[]) reply : JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        int code = reply instanceof JSONObject ? ((JSONObject) reply).getIntValue("code") : 200;
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Object answer(String call, Map<String, byte[]> form) throws Exception {
        if ("user/generateToken".equals(call)) {
            if (isEmpty(text(form, "userId"))) {
                return error(400, "userId is required.");
            }
            // Any non-empty userId gets a fresh random token, whatever secret key is sent, and no
            // later call checks it, so every call succeeds with or without a token in this stub.
            JSONObject r = ok(null);
            r.put("token", UUID.randomUUID().toString().replace("-", ""));
            return r;
        }
        if ("sqlflow/job/submitUserJob".equals(call) || "sqlflow/job/submitPersistJob".equals(call)) {
            Job job;
            String jobId = text(form, "jobId");
            if (!isEmpty(jobId)) {
                job = jobs.get(jobId);
                if (null == job) {
                    return error(404, "job " + jobId + " does not exist.");
                }
            } else {
                EDbVendor vendor;
                try {
                    vendor = EDbVendor.valueOf(text(form, "dbvendor"));
                } catch (Exception e) {
                    return error(400, "dbvendor is not valid: " + text(form, "dbvendor"));
                }
                job = new Job();
                job.id = UUID.randomUUID().toString().replace("-", "");
                job.name = isEmpty(text(form, "jobName")) ? job.id : text(form, "jobName");
                job.vendor = vendor;
                job.dir = new File(root, job.id);
                job.dir.mkdirs();
                jobs.put(job.id, job);
            }
            Object r = upload(job, form);
            if (null != r) {
                return r;
            }
            JSONObject data = new JSONObject();
            data.put("jobId", job.id);
            data.put("jobName", job.name);
            return ok(data);
        }
        if ("sqlflow/job/submitTableAffectSQLJob".equals(call)) {
            Job job = jobs.get(text(form, "jobId"));
            if (null == job) {
                return error(404, "job " + text(form, "jobId") + " does not exist.");
            }
            Object r = upload(job, form);
            if (null != r) {
                return r;
            }
            JSONObject data = new JSONObject();
            data.put("jobId", job.id);
            data.put("batchId", "batch" + uploads);
            return ok(data);
        }
        Job job = find(text(form, "jobId"), text(form, "jobName"));
        if (null == job) {
            return error(404, "job does not exist.");
        }
        switch (call) {
            case "sqlflow/job/displayUserJobSummary":
                JSONObject data = new JSONObject();
                data.put("jobId", job.id);
                data.put("jobName", job.name);
                data.put("status", job.status);
                data.put("errorMessage", job.errorMessage);
                return ok(data);
            case "sqlflow/job/deleteUserJob":
                jobs.remove(job.id);
                delete(job.dir);
                return ok(null);
            case "sqlflow/job/exportLineageAsJson":
                JSONObject flow = (JSONObject) JSON.toJSON(job.flow);
                flow.put("jobId", job.id);
                return ok(flow);
            case "sqlflow/job/exportFullLineageAsCsv":
                return csv(job.flow).getBytes(StandardCharsets.UTF_8);
            case "sqlflow/job/exportLineageAsGraphml":
                return graphml(job).getBytes(StandardCharsets.UTF_8);
            default:
                return error(404, "unknown call " + call);
        }
    }

    /** The job named by jobId, or else the latest job of that name. */
    private Job find(String jobId, String jobName) {
        if (!isEmpty(jobId)) {
            return jobs.get(jobId);
        }
        Job found = null;
        for (Job job : jobs.values()) {
            if (!isEmpty(jobName) && jobName.equals(job.name)) {
                found = job;
            }
        }
        return found;
    }

    /** Unpacks the part into the job, reads its statements and recomputes the job's lineage. */
    private Object upload(Job job, Map<String, byte[]> form) throws IOException {
        byte[] zip = form.get("sqlfiles");
        if (null == zip) {
            return error(400, "sqlfiles is required.");
        }
        int part = ++uploads;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; null != (e = in.getNextEntry()); ) {
                String name = e.getName().replaceAll("[/\\\\:]", "_");
                String lower = name.toLowerCase();
                if (e.isDirectory()) {
                    continue;
                }
                byte[] bytes = in.readAllBytes();
                if (lower.endsWith(".csv")) {
                    bytes = csvToMetadata(new String(bytes, StandardCharsets.UTF_8), text(form, "csvFormat"),
                            text(form, "objectCodeEncloseChar"), text(form, "objectCodeEscapeChar"));
                    name = name + ".json";
                    lower = ".json";
                }
                if (lower.endsWith(".sql") || lower.endsWith(".txt") || lower.endsWith(".json")) {
                    Files.write(new File(job.dir, part + "_" + name).toPath(), bytes);
                    count(job, name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }
        // Lineage is computed synchronously inside the upload request and only at table level, so
        // a job's status is final by the time submit returns and a summary never reports it as
        // running; the real service runs jobs in the background and also yields column-level
        // lineage.
        try {
            DataFlowAnalyzer analyzer = new DataFlowAnalyzer(job.dir, job.vendor, false);
            analyzer.generateDataFlow();
            job.flow = ProcessUtility.generateTableLevelLineage(analyzer, analyzer.getDataFlow());
            job.status = job.failed == 0 ? "success" : job.failed < job.statements ? "partial_success" : "fail";
        } catch (Exception e) {
            job.status = "fail";
            job.errorMessage += e + "\n";
        }
        return null;
    }

    /** Counts the statements of a .sql/.txt file, or of a metadata JSON's queries, and those that do not parse. */
    private void count(Job job, String name, String text) {
        List<String> codes = new ArrayList<>();
        if (name.toLowerCase().endsWith(".json")) {
            try {
                JSONArray queries = JSON.parseObject(text).getJSONArray("queries");
                for (int i = 0; null != queries && i < queries.size(); i++) {
                    codes.add(queries.getJSONObject(i).getString("sourceCode"));
                }
            } catch (RuntimeException e) {
                job.statements++;
                job.failed++;
                job.errorMessage += name + ": not a metadata JSON file.\n";
            }
        } else {
            codes.add(text);
        }
        for (String code : codes) {
            if (isEmpty(code)) {
                continue;
            }
            TGSqlParser parser = new TGSqlParser(job.vendor);
            parser.sqltext = code;
            int failed = parser.parse();
            job.statements += Math.max(parser.getSqlstatements().size(), failed);
            job.failed += failed;
            if (failed > 0) {
                job.errorMessage += name + ": " + parser.getErrormessage() + "\n";
            }
        }
    }

    /**
     * CSV of object code to metadata JSON queries. The k-th digit of csvFormat is the column of the
     * k-th field: database, schema, object name, object type, object code, notes. The first row is
     * the header.
     */
    static byte[] csvToMetadata(String csv, String csvFormat, String enclose, String escape) {
        String format = isEmpty(csvFormat) ? "123456" : csvFormat;
        char q = isEmpty(enclose) ? '"' : enclose.charAt(0);
        char esc = isEmpty(escape) ? '"' : escape.charAt(0);
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (quoted) {
                if (c == esc && i + 1 < csv.length() && (csv.charAt(i + 1) == q || esc != q)) {
                    cell.append(csv.charAt(++i));
                } else if (c == q) {
                    quoted = false;
                } else {
                    cell.append(c);
                }
            } else if (c == q) {
                quoted = true;
            } else if (c == ',') {
                row.add(cell.toString());
                cell.setLength(0);
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < csv.length() && csv.charAt(i + 1) == '\n') {
                    i++;
                }
                row.add(cell.toString());
                cell.setLength(0);
                rows.add(row);
                row = new ArrayList<>();
            } else {
                cell.append(c);
            }
        }
        if (cell.length() > 0 || !row.isEmpty()) {
            row.add(cell.toString());
            rows.add(row);
        }
        String[] keys = {"database", "schema", "name", "type", "sourceCode"};
        JSONArray queries = new JSONArray();
        for (int r = 0; r < rows.size(); r++) {
            JSONObject query = new JSONObject();
            for (int k = 0; k < keys.length && k < format.length(); k++) {
                int col = format.charAt(k) - '1';
                query.put(keys[k], col < rows.get(r).size() ? rows.get(r).get(col).trim() : "");
            }
            String code = query.getString("sourceCode");
            if (r == 0 || isEmpty(code)) {
                continue;
            }
            queries.add(query);
        }
        JSONObject metadata = new JSONObject();
        metadata.put("queries", queries);
        return metadata.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    /** One row per source table -> target table through a process. */
    private static String csv(dataflow flow) {
        Map<String, table> objects = objects(flow);
        StringBuilder out = new StringBuilder("source_database,source_table,process,target_database,target_table\n");
        for (evriro.gsqlparser.dlineage.dataflow.model.xml.process p : flow.getProcesses()) {
            for (relationship in : flow.getRelationships()) {
                if (!p.getId().equals(in.getTarget().getTarget_id())) {
                    continue;
                }
                for (sourceColumn s : in.getSources()) {
                    table source = objects.get(s.getSource_id());
                    for (relationship outRel : flow.getRelationships()) {
                        table target = objects.get(outRel.getTarget().getTarget_id());
                        boolean fromP = outRel.getSources().stream().anyMatch(o -> p.getId().equals(o.getSource_id()));
                        if (null != source && null != target && fromP) {
                            out.append(cell(source.getDatabase())).append(',').append(cell(source.getName())).append(',')
                                    .append(cell(p.getName())).append(',').append(cell(target.getDatabase())).append(',')
                                    .append(cell(target.getName())).append('\n');
                        }
                    }
                }
            }
        }
        return out.toString();
    }

    /** A node per table, view and process, an edge per relationship source. */
    private static String graphml(Job job) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\">\n"
                + "  <key id=\"name\" for=\"node\" attr.name=\"name\" attr.type=\"string\"/>\n"
                + "  <key id=\"type\" for=\"node\" attr.name=\"type\" attr.type=\"string\"/>\n"
                + "  <key id=\"database\" for=\"node\" attr.name=\"database\" attr.type=\"string\"/>\n"
                + "  <graph id=\"" + xml(job.id) + "\" edgedefault=\"directed\">\n");
        for (table t : objects(job.flow).values()) {
            node(out, t.getId(), t.getName(), t.getType(), t.getDatabase());
        }
        for (evriro.gsqlparser.dlineage.dataflow.model.xml.process p : job.flow.getProcesses()) {
            node(out, p.getId(), p.getName(), p.getType(), p.getDatabase());
        }
        for (relationship r : job.flow.getRelationships()) {
            for (sourceColumn s : r.getSources()) {
                out.append("    <edge id=\"").append(xml(r.getId() + "_" + s.getSource_id())).append("\" source=\"")
                        .append(xml(s.getSource_id())).append("\" target=\"").append(xml(r.getTarget().getTarget_id())).append("\"/>\n");
            }
        }
        return out.append("  </graph>\n</graphml>\n").toString();
    }

    private static void node(StringBuilder out, String id, String name, String type, String database) {
        out.append("    <node id=\"").append(xml(id)).append("\"><data key=\"name\">").append(xml(name))
                .append("</data><data key=\"type\">").append(xml(type)).append("</data><data key=\"database\">")
                .append(xml(database)).append("</data></node>\n");
    }

    private static Map<String, table> objects(dataflow flow) {
        Map<String, table> objects = new LinkedHashMap<>();
        flow.getTables().forEach(t -> objects.put(t.getId(), t));
        flow.getViews().forEach(t -> objects.put(t.getId(), t));
        return objects;
    }

    private static String cell(String v) {
        String s = null == v ? "" : v;
        return s.contains(",") || s.contains("\"") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    private static String xml(String v) {
        return null == v ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Form fields of a urlencoded or multipart POST; a file part is kept under its field name. */
    private static Map<String, byte[]> readForm(HttpExchange ex) throws IOException {
        Map<String, byte[]> form = new HashMap<>();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        // ISO-8859-1 maps each byte to one char, so indexes into the text are indexes into the bytes.
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : raw.split(java.util.regex.Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0) {
                    continue;
                }
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, end));
                if (m.find()) {
                    String value = part.substring(end + 4, part.length() - 2);
                    form.put(m.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        } else {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return form;
    }

    private static String text(Map<String, byte[]> form, String name) {
        byte[] v = form.get(name);
        return null == v ? null : new String(v, StandardCharsets.UTF_8);
    }

    private static boolean isEmpty(String s) {
        return null == s || s.isEmpty();
    }

    private static JSONObject ok(Object data) {
        JSONObject r = new JSONObject();
        r.put("code", 200);
        if (null != data) {
            r.put("data", data);
        }
        return r;
    }

    private static JSONObject error(int code, String message) {
        JSONObject r = new JSONObject();
        r.put("code", code);
        r.put("error", message);
        return r;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (null != children) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
