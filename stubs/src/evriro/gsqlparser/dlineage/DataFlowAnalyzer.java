// Stand-in for the SQL parser library's lineage analyser (evriro.gsqlparser). It reads the SQL of
// a metadata JSON file (its queries' sourceCode), of a .sql/.txt file, or of every such file in a
// folder, and builds table-level lineage: each statement that moves data from tables (INSERT ...
// SELECT, CREATE TABLE ... AS SELECT, CREATE VIEW, UPDATE, MERGE, SELECT INTO) is one process, with
// a relationship from each table it reads to the process and one from the process to its target.
package evriro.gsqlparser.dlineage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import evriro.gsqlparser.EDbVendor;
import evriro.gsqlparser.TCustomSqlStatement;
import evriro.gsqlparser.TGSqlParser;
import evriro.gsqlparser.dlineage.dataflow.model.xml.dataflow;
import evriro.gsqlparser.dlineage.dataflow.model.xml.process;
import evriro.gsqlparser.dlineage.dataflow.model.xml.relationship;
import evriro.gsqlparser.dlineage.dataflow.model.xml.sourceColumn;
import evriro.gsqlparser.dlineage.dataflow.model.xml.table;
import evriro.gsqlparser.dlineage.dataflow.model.xml.targetColumn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.function.CreateFunction;
import net.sf.jsqlparser.statement.create.procedure.CreateProcedure;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.create.view.CreateView;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.merge.Merge;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.util.TablesNamesFinder;

/**
 * Takes each statement that moves data and makes one process for it, using the tables that
 * JSqlParser's TablesNamesFinder returns as its sources. Each relationship is typed "fdd" and
 * links only the ids of an object and a process: this code sets just source_id and target_id, and
 * never a column. The library's analyser traces lineage down to columns, so a reader that looks
 * for column names in sourceColumn or targetColumn will not find them in this stub. Files,
 * metadata entries and statements that fail to read or analyse are skipped without any error.
 */
public class DataFlowAnalyzer {
    private static final Pattern DOLLAR_BODY = Pattern.compile("\\$([A-Za-z_0-9]*)\\$(.*?)\\$\\1\\$", Pattern.DOTALL);

    private final File sqlFile;
    private final EDbVendor dbVendor;
    private dataflow dataFlow;
    /** Tables and views by their lower-cased "database|schema.name". */
    private final Map<String, table> objects = new LinkedHashMap<>();
    private final Set<String> viewKeys = new HashSet<>();
    private int lastId;

    /** The file is a metadata JSON file, a .sql/.txt file, or a folder of those. The lineage here is
     *  table-level either way, so simpleOutput changes nothing. */
    public DataFlowAnalyzer(File sqlFile, EDbVendor dbVendor, boolean simpleOutput) {
        this.sqlFile = sqlFile;
        this.dbVendor = dbVendor;
    }

    public void generateDataFlow() {
        dataFlow = new dataflow();
        objects.clear();
        viewKeys.clear();
        lastId = 0;
        List<File> files = new ArrayList<>();
        collect(sqlFile, files);
        for (File file : files) {
            try {
                read(file);
            } catch (IOException | RuntimeException e) {
                // a file that cannot be read adds nothing
            }
        }
        for (Map.Entry<String, table> entry : objects.entrySet()) {
            table object = entry.getValue();
            if (viewKeys.contains(entry.getKey())) {
                object.setType("view");
                dataFlow.getViews().add(object);
            } else {
                object.setType("table");
                dataFlow.getTables().add(object);
            }
        }
    }

    public dataflow getDataFlow() {
        return dataFlow;
    }

    private void collect(File file, List<File> files) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isFile()) {
            files.add(file);
            return;
        }
        File[] children = file.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            String name = child.getName().toLowerCase();
            if (child.isDirectory() || name.endsWith(".sql") || name.endsWith(".txt") || name.endsWith(".json")) {
                collect(child, files);
            }
        }
    }

    private void read(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        if (!file.getName().toLowerCase().endsWith(".json")) {
            analyze(text, new Context(null, null, null, null));
            return;
        }
        JSONObject metadata = JSON.parseObject(text);
        JSONArray databases = metadata.getJSONArray("databases");
        for (int i = 0; databases != null && i < databases.size(); i++) {
            JSONObject database = databases.getJSONObject(i);
            JSONArray tables = database.getJSONArray("tables");
            for (int j = 0; tables != null && j < tables.size(); j++) {
                JSONObject t = tables.getJSONObject(j);
                if ("true".equals(t.getString("isView"))) {
                    String db = t.getString("database") != null ? t.getString("database") : database.getString("name");
                    viewKeys.add(key(db, t.getString("schema"), t.getString("name")));
                }
            }
        }
        JSONArray queries = metadata.getJSONArray("queries");
        for (int i = 0; queries != null && i < queries.size(); i++) {
            JSONObject query = queries.getJSONObject(i);
            String sourceCode = query.getString("sourceCode");
            if (sourceCode != null) {
                analyze(sourceCode, new Context(query.getString("database"), query.getString("schema"),
                        query.getString("name"), query.getString("type")));
            }
        }
    }

    /** Adds the lineage of every statement of the text that JSqlParser reads. */
    private void analyze(String sql, Context context) {
        TGSqlParser parser = new TGSqlParser(dbVendor);
        parser.sqltext = sql;
        parser.parse();
        for (TCustomSqlStatement raw : parser.getSqlstatements()) {
            Statement statement = raw.getParsedStatement();
            if (statement == null) {
                continue;
            }
            try {
                lineage(statement, context);
            } catch (Exception e) {
                continue;
            }
            if (statement instanceof CreateFunction || statement instanceof CreateProcedure) {
                // The statements of a $$ body, without its BEGIN ... END.
                Matcher body = DOLLAR_BODY.matcher(raw.rootNode.toString());
                if (body.find()) {
                    analyze(body.group(2).replaceFirst("(?is)^\\s*begin\\b", "").replaceFirst("(?is)\\bend\\s*;?\\s*$", ""), context);
                }
            }
        }
    }

    private void lineage(Statement statement, Context context) {
        TablesNamesFinder finder = new TablesNamesFinder();
        Table target = null;
        Set<String> sources = new TreeSet<>();
        String kind = null;
        boolean view = false;
        if (statement instanceof Insert) {
            Insert insert = (Insert) statement;
            target = insert.getTable();
            if (insert.getSelect() != null) {
                // the whole statement, so that a WITH before INSERT counts; the target only
                // when the query reads it too
                sources.addAll(finder.getTables(statement));
                if (!new TablesNamesFinder().getTables((Statement) insert.getSelect()).contains(target.getFullyQualifiedName())) {
                    sources.remove(target.getFullyQualifiedName());
                }
            }
            kind = "insert";
        } else if (statement instanceof CreateTable && ((CreateTable) statement).getSelect() != null) {
            target = ((CreateTable) statement).getTable();
            sources.addAll(finder.getTables((Statement) ((CreateTable) statement).getSelect()));
            kind = "create_table";
        } else if (statement instanceof CreateView) {
            target = ((CreateView) statement).getView();
            sources.addAll(finder.getTables((Statement) ((CreateView) statement).getSelect()));
            kind = "create_view";
            view = true;
        } else if (statement instanceof Update) {
            target = ((Update) statement).getTable();
            sources.addAll(finder.getTables(statement));
            sources.remove(target.getFullyQualifiedName());
            kind = "update";
        } else if (statement instanceof Merge) {
            target = ((Merge) statement).getTable();
            sources.addAll(finder.getTables(statement));
            sources.remove(target.getFullyQualifiedName());
            kind = "merge";
        } else if (statement instanceof PlainSelect && ((PlainSelect) statement).getIntoTables() != null
                && !((PlainSelect) statement).getIntoTables().isEmpty()) {
            target = ((PlainSelect) statement).getIntoTables().get(0);
            sources.addAll(finder.getTables(statement));
            kind = "select_into";
        } else if (statement instanceof Select && "view".equalsIgnoreCase(context.type) && context.name != null) {
            // a view's source given as its bare query: the view is the query's own object
            target = new Table(context.name);
            sources.addAll(finder.getTables(statement));
            kind = "create_view";
            view = true;
        }
        if (target == null || sources.isEmpty()) {
            return;
        }
        table targetTable = object(target.getFullyQualifiedName(), context);
        if (view) {
            viewKeys.add(key(targetTable.getDatabase(), null, targetTable.getName()));
        }
        process process = new process();
        process.setId(nextId());
        process.setDatabase(targetTable.getDatabase());
        process.setSchema(targetTable.getSchema());
        process.setName(kind + "-" + (dataFlow.getProcesses().size() + 1));
        process.setType(kind);
        dataFlow.getProcesses().add(process);
        for (String source : sources) {
            relate(object(source, context).getId(), process.getId());
        }
        relate(process.getId(), targetTable.getId());
    }

    private void relate(String sourceId, String targetId) {
        relationship relationship = new relationship();
        relationship.setId(nextId());
        relationship.setType("fdd");
        sourceColumn source = new sourceColumn();
        source.setSource_id(sourceId);
        relationship.setSources(new ArrayList<>(Collections.singletonList(source)));
        targetColumn target = new targetColumn();
        target.setTarget_id(targetId);
        relationship.setTarget(target);
        dataFlow.getRelationships().add(relationship);
    }

    /**
     * The table of a (qualified) name: database.schema.name, or schema.name (for vendors whose
     * database is the schema, database.name), or name; parts the SQL leaves out come from the
     * query's database and schema. Its name carries the schema when there is one.
     */
    private table object(String qualifiedName, Context context) {
        List<String> parts = splitName(qualifiedName);
        String name = parts.get(parts.size() - 1);
        String database;
        String schema;
        if (parts.size() >= 3) {
            database = parts.get(parts.size() - 3);
            schema = parts.get(parts.size() - 2);
        } else if (parts.size() == 2) {
            schema = parts.get(0);
            database = databaseIsSchema() ? schema : context.database;
        } else {
            schema = context.schema;
            database = context.database;
        }
        String key = key(database, schema, name);
        table object = objects.get(key);
        if (object == null) {
            object = new table();
            object.setId(nextId());
            object.setDatabase(database);
            object.setSchema(schema);
            object.setName(schema == null || schema.isEmpty() ? name : schema + "." + name);
            objects.put(key, object);
        }
        return object;
    }

    private static String key(String database, String schema, String name) {
        return (database + "|" + (schema == null || schema.isEmpty() ? name : schema + "." + name)).toLowerCase();
    }

    private boolean databaseIsSchema() {
        return dbVendor == EDbVendor.dbvmysql || dbVendor == EDbVendor.dbvhive || dbVendor == EDbVendor.dbvsparksql
                || dbVendor == EDbVendor.dbvimpala || dbVendor == EDbVendor.dbvteradata;
    }

    /** The parts of a dotted name, without their quotes. */
    private static List<String> splitName(String qualifiedName) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        char close = 0;
        for (char c : qualifiedName.toCharArray()) {
            if (close != 0) {
                if (c == close) {
                    close = 0;
                } else {
                    part.append(c);
                }
            } else if (c == '"' || c == '`') {
                close = c;
            } else if (c == '[') {
                close = ']';
            } else if (c == '.') {
                parts.add(part.toString());
                part = new StringBuilder();
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString());
        return parts;
    }

    private String nextId() {
        return String.valueOf(++lastId);
    }

    /** Where a piece of SQL comes from: the metadata query's database, schema, name and type. */
    private static class Context {
        final String database;
        final String schema;
        final String name;
        final String type;

        Context(String database, String schema, String name, String type) {
            this.database = database;
            this.schema = schema;
            this.name = name;
            this.type = type;
        }
    }
}
