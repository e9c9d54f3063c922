/*
 * Reads an exported lineage file and indexes its tables, views and processes by id in one map. It
 * then writes to Neo4j inside a single write transaction: first one node per map entry, then one
 * edge for each source id and target id that both resolve through the map. The map is the only
 * state the two phases share, and an edge whose ends are not in it is skipped. Labels come only
 * from collect's three fixed strings; every property value goes in as a query parameter.
 */
package com.evriro.grabit.neo4j;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.util.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Session;

/**
 * Loads an exported lineage JSON ({"code":200,"data":{tables, views, processes, relationships}})
 * into Neo4j: a Table, View or Process node per object keyed by database, schema and name, and a
 * DATAFLOW relationship per source -> target pair. Everything is merged, so loading the same file
 * again adds nothing.
 */
public class SqlFlowToNeo4j {

    private static final Logger LOG = LogManager.getLogger(SqlFlowToNeo4j.class);

    /**
     * Returns false when the file cannot be read, the server cannot be reached or refuses the
     * credentials, or the load fails; nothing is written in that case.
     */
    public static boolean toNeo4j(String userName, String password, String url, String path) {
        JSONObject dataflow;
        try {
            // readFileContent gives null on a read error, and parsing null or bad text leads to an
            // exception here, so both cases end in the catch.
            JSONObject json = JSONObject.parseObject(FileUtil.readFileContent(new File(path)));
            dataflow = json.getJSONObject("data");
        } catch (Exception e) {
            LOG.error("read lineage json failed: " + path + ", " + e);
            return false;
        }
        if (null == dataflow) {
            LOG.error("lineage json has no data: " + path);
            return false;
        }
        // id -> [label, database, schema, name]
        Map<String, String[]> nodes = new HashMap<>();
        // All three arrays share one map, so an id listed twice keeps the later entry; an id that
        // appears in both tables and views is stored as a View.
        collect(nodes, dataflow.getJSONArray("tables"), "Table");
        collect(nodes, dataflow.getJSONArray("views"), "View");
        collect(nodes, dataflow.getJSONArray("processes"), "Process");
        // verifyConnectivity throws before any session opens when the server is unreachable or
        // rejects the credentials; try-with-resources closes the driver on every path.
        try (Driver driver = GraphDatabase.driver(url, AuthTokens.basic(userName, password))) {
            driver.verifyConnectivity();
            try (Session session = driver.session()) {
                // The lambda runs as one transaction, so a failure in any statement commits
                // nothing; the driver may rerun it on transient errors, and MERGE keeps a rerun
                // harmless.
                session.executeWriteWithoutResult(tx -> {
                    for (String[] node : nodes.values()) {
                        // Cypher parameters cannot stand for a label, so the label is joined into
                        // the query text, while database, schema and name are sent as parameters
                        // from params(node, "").
                        tx.run("MERGE (n:" + node[0] + " {database: $database, schema: $schema, name: $name})",
                                params(node, ""));
                    }
                    JSONArray relationships = dataflow.getJSONArray("relationships");
                    for (int i = 0; null != relationships && i < relationships.size(); i++) {
                        JSONObject relationship = relationships.getJSONObject(i);
                        JSONObject target = relationship.getJSONObject("target");
                        // A relationship without a target object, or whose target_id matched no
                        // node, is skipped as a whole.
                        String[] t = null == target ? null : nodes.get(target.getString("target_id"));
                        JSONArray sources = relationship.getJSONArray("sources");
                        if (null == t || null == sources) {
                            continue;
                        }
                        for (int j = 0; j < sources.size(); j++) {
                            String[] s = nodes.get(sources.getJSONObject(j).getString("source_id"));
                            if (null == s) {
                                continue;
                            }
                            // The s and t prefixes keep the two ends apart in one parameter map,
                            // e.g. sname and tname.
                            Map<String, Object> p = params(s, "s");
                            p.putAll(params(t, "t"));
                            // type is part of the MERGE pattern, so the same pair with two
                            // different types gets two edges, and a missing type is stored as "".
                            p.put("type", value(relationship, "type"));
                            tx.run("MATCH (s:" + s[0] + " {database: $sdatabase, schema: $sschema, name: $sname}) "
                                    + "MATCH (t:" + t[0] + " {database: $tdatabase, schema: $tschema, name: $tname}) "
                                    + "MERGE (s)-[:DATAFLOW {type: $type}]->(t)", p);
                        }
                    }
                });
            }
            LOG.info("upload json to neo4j successful: " + path);
            return true;
        } catch (Exception e) {
            LOG.error("neo4j refused or could not be reached: " + e.getMessage());
            return false;
        }
    }

    private static void collect(Map<String, String[]> nodes, JSONArray objects, String label) {
        for (int i = 0; null != objects && i < objects.size(); i++) {
            JSONObject o = objects.getJSONObject(i);
            // Neo4j cannot merge on a null property, so a missing part is stored as "".
            nodes.put(o.getString("id"), new String[]{label, value(o, "database"), value(o, "schema"), value(o, "name")});
        }
    }

    private static String value(JSONObject o, String key) {
        String v = o.getString(key);
        return null == v ? "" : v;
    }

    private static Map<String, Object> params(String[] node, String prefix) {
        Map<String, Object> m = new HashMap<>();
        m.put(prefix + "database", node[1]);
        m.put(prefix + "schema", node[2]);
        m.put(prefix + "name", node[3]);
        return m;
    }
}
