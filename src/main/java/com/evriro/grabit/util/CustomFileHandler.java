/*
 * Walks a directory tree of JSON files, builds metadata from them and returns it as a JSON string.
 * collect groups file contents by the directory holding them; resolver then turns each file with a
 * "structures" array into a Database named "default" and each file with a "query" field into a
 * query. A group's queries take the dataset name from that group's structure file as their schema.
 */
package com.evriro.grabit.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import evriro.gsqlparser.sqlenv.metadata.Metadata;
import evriro.gsqlparser.sqlenv.metadata.model.Column;
import evriro.gsqlparser.sqlenv.metadata.model.Database;
import evriro.gsqlparser.sqlenv.metadata.model.Query;
import evriro.gsqlparser.sqlenv.metadata.model.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CustomFileHandler {


    public String handler(File dir) {
        Map<String, List<String>> map = new HashMap<>();
        collect(dir, map);

        List<Database> databases = new ArrayList<>();
        List<Query> queries = new ArrayList<>();
        // HashMap iteration order is unspecified, so the order of databases and queries across
        // directories is not fixed.
        map.forEach((k, v) -> resolver(v, databases, queries));

        Metadata metadata = new Metadata();
        metadata.setDialect("bigquery");
        metadata.setExportId(UUID.randomUUID().toString());
        // Export time is the current wall-clock time in milliseconds.
        metadata.setExportTime(System.currentTimeMillis());
        metadata.setCreatedBy("grabit v3.1.8");
        metadata.appendQueries(queries);
        metadata.appendDatabases(databases);

        return JSONObject.toJSONString(metadata);
    }

    /**
     * 收集文件，按所在目录分组
     */
    private void collect(File dir, Map<String, List<String>> map) {
        File[] files = dir.listFiles();
        if (null == files) {
            return;
        }
        for (File file : files) {
            String absolutePath = file.getAbsolutePath();
            if (file.isDirectory()) {
                collect(new File(absolutePath), map);
                continue;
            }
            String content = FileUtil.readFileContent(file);
            // The key is the absolute path with the file name cut off, so "/data/ds1/a.json"
            // groups under "/data/ds1/", trailing separator included.
            String key = absolutePath.substring(0, absolutePath.length() - file.getName().length());
            List<String> v = map.get(key);
            if(null == v){
                v = new ArrayList<>();
            }
            v.add(content);
            map.put(key, v);
        }
    }

    /**
     * 解析同一目录下的文件内容
     */
    private void resolver(List<String> contents, List<Database> databases, List<Query> queries) {

        List<Query> q = new ArrayList<>();
        // With several structure files in a group, the last one read sets the schema for all of
        // the group's queries; with none, queries get a null schema.
        String database = null;
        for(String content : contents){
            // Any exception while reading one file skips that file silently, after whatever it had
            // already added.
            try {
                JSONObject object = JSONObject.parseObject(content);
                JSONArray structures = object.getJSONArray("structures");
                if (null != structures) {
                    database = mergeDatabase(structures, databases);
                    continue;
                }
                String query = object.getString("query");
                if (StrUtil.isBlank(query)) {
                    continue;
                }
                q.add(mergeQuery(query, object.getString("type"), queries));
            } catch (Exception e) {
            }
        }

        // These are the same Query objects mergeQuery already put in the shared list, so setting
        // database and schema here updates that list.
        for(Query query : q){
            query.setDatabase("default");
            query.setSchema(database);
        }
    }

    private Query mergeQuery(String querySql, String type, List<Query> queries) {
        Query query = new Query();
        query.setType(type);
        query.setSourceCode(querySql);
        query.setGroupName(null);
        queries.add(query);
        return query;
    }

    private String mergeDatabase(JSONArray structures, List<Database> databases) {
        // An empty structures array adds no database and returns an empty schema; otherwise the
        // schema is the dataset of the last table entry.
        String schema = "";
        if(structures.size() > 0) {
            Database db = new Database();
            db.setName("default");
            List<Table> tables = new ArrayList<>();
            for (Object structure : structures) {
                JSONObject tableObject = (JSONObject) structure;
                schema = tableObject.getString("dataset");
                String table = tableObject.getString("tablename");
                Table t = new Table();
                t.setDatabase("default");
                t.setIsView("false");
                t.setName(table);
                t.setSchema(schema);

                // The database holds this same list object, so tables added after this call still
                // belong to it.
                db.setTables(tables);

                List<Column> columns = new ArrayList<>();
                t.setColumns(columns);

                tables.add(t);

                JSONArray fields = tableObject.getJSONArray("fields");
                // A table with no fields stays in the list with an empty column list.
                if (null == fields || fields.size() <= 0) {
                    continue;
                }
                for (Object field : fields) {
                    JSONObject f = (JSONObject) field;
                    Column column = new Column();
                    column.setName(f.getString("name"));
                    column.setDataType(f.getString("fieldType"));
                    columns.add(column);
                }
            }
            databases.add(db);
        }
        return schema;
    }


}
