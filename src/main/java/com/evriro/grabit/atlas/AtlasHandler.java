/*
 * Publishes parsed database metadata and its table-level lineage to Atlas. saveMetadata first
 * registers the type definitions, then saves the instance, its databases, their tables and their
 * columns in chained bulk calls, each one linking to guids returned by the previous call. Returned
 * guids are matched back to metadata entries purely by position, so every pass must walk databases
 * and tables in the same order. resolverTables fills a shared table-key-to-guid map that
 * setProcessEntity then reads to attach lineage processes to their input and output tables.
 */
package com.evriro.grabit.atlas;

import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.atlas.model.Atlas;
import com.evriro.grabit.atlas.model.EntityType;
import com.evriro.grabit.atlas.model.atlasentity.AtlasEntity;
import com.evriro.grabit.atlas.model.atlasentity.BaseEntity;
import com.evriro.grabit.atlas.model.atlasentity.Instance;
import com.evriro.grabit.atlas.model.atlasentity.Model;
import com.evriro.grabit.atlas.model.atlasentity.RdbmsColumn;
import com.evriro.grabit.atlas.model.atlasentity.RdbmsDb;
import com.evriro.grabit.atlas.model.atlasentity.RdbmsInstance;
import com.evriro.grabit.atlas.model.atlasentity.RdbmsProcess;
import com.evriro.grabit.atlas.model.metadata.Column;
import com.evriro.grabit.atlas.model.metadata.Database;
import com.evriro.grabit.atlas.model.metadata.Metadata;
import com.evriro.grabit.atlas.model.metadata.Table;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.util.FileUtil;

import evriro.gsqlparser.EDbVendor;
import evriro.gsqlparser.dlineage.DataFlowAnalyzer;
import evriro.gsqlparser.dlineage.dataflow.model.xml.dataflow;
import evriro.gsqlparser.dlineage.dataflow.model.xml.process;
import evriro.gsqlparser.dlineage.dataflow.model.xml.sourceColumn;
import evriro.gsqlparser.dlineage.dataflow.model.xml.targetColumn;
import evriro.gsqlparser.dlineage.util.ProcessUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.util.Pair;

import okhttp3.Credentials;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AtlasHandler {

    private static final Logger LOG = LogManager.getLogger(AtlasHandler.class);

    public static AtlasHandler create() {
        return new AtlasHandler();
    }

    /*
     * 保存metadatata数据到atlas
     *
     * */
    public Result<Boolean> saveMetadata(File metaDataFile, Atlas atlas, EDbVendor dbvendor) {
        // Checks the connection parameters before the file, so an invalid Atlas config is reported
        // even when the file is null.
        if (!atlas.validation()) {
            return new Result<Boolean>().error("atlas connection params illegaled.");
        }

        if (null == metaDataFile) {
            return new Result<Boolean>().error("meta data file is empty.");
        }

        String metaData = FileUtil.readFileContent(metaDataFile);

        String server = atlas.server();
        LOG.info("start save entity to atlas.");

        String credential = Credentials.basic(atlas.getUsername(), atlas.getPassword());

        // Strips every "dbv" from the enum name, e.g. dbvsnowflake becomes "snowflake". The result
        // fills the %s in each EntityType name pattern and the typedef template.
        String dbv = dbvendor.name().replaceAll("dbv", "");
        // Type definitions are posted before any entity. The outcome is not checked, so saving
        // continues either way.
        AtlasClient.createModel(credential, dbv, server);

        Metadata metadata = JSONObject.parseObject(metaData, Metadata.class);
        AtlasEntity p = new AtlasEntity();
        List<BaseEntity> entities = new ArrayList<>();
        // The batch holds only the instance entity, so r.get(0) below is the instance's guid.
        entities.add(buildInstance(metadata, dbv));
        p.setEntities(entities);
        List<String> r = AtlasClient.saveEntity(server, credential, p);
        // Filled by resolverTables with table key to guid, and read by the lineage step.
        Map<String, String> tableGuids = new HashMap<>();
        if (r.size() > 0) {
            // Databases, tables and columns are saved only when the instance got a guid.
            resolverDbs(metadata, r.get(0), server, credential, dbv, tableGuids);
        }

        // Lineage runs even when the instance save failed. tableGuids is then empty, so processes
        // are saved with no resolvable inputs or outputs.
        setProcessEntity(server, credential, dbvendor, metaDataFile, tableGuids, dbv);

        // Reports failure when Atlas refused the instance; a refusal after that still reports
        // success.
        if (r.isEmpty()) {
            return new Result<Boolean>().error("save entity to atlas failed.");
        }
        return new Result<Boolean>().ok(true);
    }

    /**
     * Re-parses the metadata file with DataFlowAnalyzer and reduces the data flow to table-level
     * lineage. Lineage table and view ids are mapped to Atlas guids, relationships are grouped
     * into per-process input and output id sets, and each process is saved as its own entity. If
     * no lineage is produced, nothing is saved.
     */
    private void setProcessEntity(String server, String credential, EDbVendor dbvendor,
                                  File metaDataFile, Map<String, String> tableGuids, String dbv) {
        DataFlowAnalyzer dlineage = new DataFlowAnalyzer(metaDataFile, dbvendor, false);
        dlineage.generateDataFlow();
        dataflow r = ProcessUtility.generateTableLevelLineage(dlineage,dlineage.getDataFlow());
        if (null != r) {

            List<evriro.gsqlparser.dlineage.dataflow.model.xml.table> tables = r.getTables();
            List<evriro.gsqlparser.dlineage.dataflow.model.xml.process> processes = r.getProcesses();
            // Indexes processes by id. Collectors.toMap throws IllegalStateException if two
            // processes share an id.
            Map<String, evriro.gsqlparser.dlineage.dataflow.model.xml.process> map = processes.stream()
                    .collect(Collectors.toMap(evriro.gsqlparser.dlineage.dataflow.model.xml.process::getId , it -> it));
            // Maps lineage element ids to Atlas guids: tables and views first, then each process
            // id once that process is saved.
            Map<String, String> guids = new HashMap<>();
            if (null != tables && tables.size() > 0) {
                for (evriro.gsqlparser.dlineage.dataflow.model.xml.table table : tables) {
                    // Looked up as "database.name". Only tables whose key was written in that form
                    // by resolverTables get a guid.
                    String key = table.getDatabase() + "." + table.getName();
                    String guid = tableGuids.get(key);
                    if (null != guid) {
                        guids.put(table.getId(), guid);
                    }
                }
            }

            // Views resolve through the same "database.name" keys as tables.
            List<evriro.gsqlparser.dlineage.dataflow.model.xml.table> views = r.getViews();
            if (null != views && views.size() > 0) {
                for (evriro.gsqlparser.dlineage.dataflow.model.xml.table table : views) {
                    String key = table.getDatabase() + "." + table.getName();
                    String guid = tableGuids.get(key);
                    if (null != guid) {
                        guids.put(table.getId(), guid);
                    }
                }
            }

            List<evriro.gsqlparser.dlineage.dataflow.model.xml.relationship> relations = r.getRelationships();
            if (null != relations && relations.size() > 0) {
                // Per process id: key holds input (source) ids and value holds output (target)
                // ids. Insertion order fixes the order in which processes are saved.
                Map<String, Pair<Set<String>, Set<String>>> pair = new LinkedHashMap<>();
                for (evriro.gsqlparser.dlineage.dataflow.model.xml.relationship relation : relations) {
                    List<sourceColumn> sources = relation.getSources();
                    targetColumn target = relation.getTarget();
                    String targetId = target.getTarget_id();
                    // A relationship whose target is a process contributes its source ids as that
                    // process's inputs, merged across relationships. For example t1→p1 then t2→p1
                    // gives p1 = ({t1, t2}, null).
                    process tp = map.get(targetId);
                    if (null != tp) {
                        Set<String> v = sources.stream().map(evriro.gsqlparser.dlineage.dataflow.model.xml.sourceColumn::getSource_id).collect(Collectors.toSet());
                        Pair<Set<String>, Set<String>> p = pair.get(targetId);
                        if (null == p) {
                            pair.put(targetId, new Pair<>(v, null));
                        } else {
                            p.getKey().addAll(v);
                            pair.put(targetId, p);
                        }
                    } else {
                        // Otherwise each source that is a process gains this target as an output,
                        // but only if that process already has an entry. A process→table
                        // relationship that appears before any relationship feeding that process
                        // is dropped.
                        if (null != sources && sources.size() > 0) {
                            for (sourceColumn sourceColumn : sources) {
                                String sourceId = sourceColumn.getSource_id();
                                evriro.gsqlparser.dlineage.dataflow.model.xml.process process = map.get(sourceId);
                                Pair<Set<String>, Set<String>> pr = pair.get(sourceId);
                                if (null != process && null != pr) {
                                    Set<String> right = pr.getValue();
                                    if (null != right) {
                                        right.add(targetId);
                                    } else {
                                        right = new HashSet<>();
                                        right.add(targetId);
                                    }
                                    // javafx Pair is immutable, so a new pair replaces the entry
                                    // to carry a newly created output set.
                                    pair.put(sourceId, new Pair<>(pr.getKey(), right));
                                }
                            }
                        }
                    }
                }
                // One bulk save per process, in the order the processes were first seen.
                for (Map.Entry<String, Pair<Set<String>, Set<String>>> entry : pair.entrySet()) {
                    AtlasEntity p = new AtlasEntity();
                    List<BaseEntity> entities = new ArrayList<>();
                    String k = entry.getKey();
                    Pair<Set<String>, Set<String>> v = entry.getValue();
                    process process = map.get(k);
                    BaseEntity entity = new BaseEntity();
                    entity.setTypeName(String.format(EntityType.RDBMS_PROCESS.getName(), dbv));
                    RdbmsProcess attributes = new RdbmsProcess();
                    attributes.setName(process.getName());
                    attributes.setClusterName("primary");
                    if(null != process.getSchema()) {
                        // Includes the schema when present, e.g. database "sales", schema "dbo",
                        // process "p" gives "sales.dbo.p@primary". Without a schema it gives
                        // "sales.p@primary".
                        attributes.setQualifiedName(process.getDatabase() + "." + process.getSchema() + "." + process.getName() + "@primary");
                    }else {
                        attributes.setQualifiedName(process.getDatabase() + "." + process.getName() + "@primary");
                    }
                    Set<String> key = v.getKey();
                    // The key set is always set when an entry is created. Ids with no known guid
                    // are skipped silently, so inputs can end up empty.
                    if(null != key) {
                        List<Model> models = new ArrayList<>();
                        for (String it : key) {
                            String guid = guids.get(it);
                            if (null != guid) {
                                Model model = new Model();
                                model.setGuid(guid);
                                models.add(model);
                            }
                        }
                        attributes.setInputs(models);
                    }
                    Set<String> value = v.getValue();
                    // Outputs stay unset for processes that never received a target in the
                    // grouping loop.
                    if(null != value) {
                        List<Model> models = new ArrayList<>();
                        for (String it : value) {
                            String guid = guids.get(it);
                            if (null != guid) {
                                Model model = new Model();
                                model.setGuid(guid);
                                models.add(model);
                            }
                        }

                        attributes.setOutputs(models);
                    }
                    attributes.setContact_info("process");
                    attributes.setType(process.getType());
                    // The lineage process id is stored as queryId.
                    attributes.setQueryId(process.getId());
                    entity.setAttributes(attributes);
                    entities.add(entity);

                    p.setEntities(entities);
                    List<String> list = AtlasClient.saveEntity(server,credential,p);
                    if(list.size() > 0){
                        // Recording the saved process's guid under its lineage id lets a later
                        // process whose input or output ids include this one resolve it.
                        guids.put(k,list.get(0));
                    }
                }
            }
        }
    }

    /**
     * Builds the single instance entity. The physical instance string serves as name, hostname and
     * the base of the qualified name, e.g. "host1" becomes "host1@primary". Platform is the OS of
     * the machine running this code, read from os.name.
     */
    private BaseEntity buildInstance(Metadata metadata, String dbv) {
        BaseEntity r = new BaseEntity();
        String instance = metadata.getPhysicalInstance();
        String dialect = metadata.getDialect();
        r.setTypeName(String.format(EntityType.RDBMS_INSTANCE.getName(), dbv));
        RdbmsInstance attributes = new RdbmsInstance();
        attributes.setName(instance);
        attributes.setQualifiedName(instance + "@primary");
        attributes.setContact_info("server");
        attributes.setType("instance");
        attributes.setHostname(instance);
        attributes.setCreatedBy(metadata.getCreatedBy());
        attributes.setRdbms_type(dialect);
        attributes.setPlatform(System.getProperties().getProperty("os.name"));
        r.setAttributes(attributes);
        return r;
    }

    /**
     * Saves one database entity per metadata database in a single bulk call, each linked to the
     * instance guid. The returned guids are matched to databases by list position in
     * resolverTables. If no database is saved, tables and columns are skipped.
     */
    private void resolverDbs(Metadata metadata, String guid, String server, String credential, String dbv, Map<String, String> tableGuids) {
        List<Database> databases = metadata.getDatabases();
        if (null != databases && databases.size() > 0) {
            AtlasEntity p = new AtlasEntity();
            List<BaseEntity> entities = new ArrayList<>();
            for (Database database : databases) {
                BaseEntity entity = new BaseEntity();
                entity.setTypeName(String.format(EntityType.RDBMS_DB.getName(), dbv));
                RdbmsDb attributes = new RdbmsDb();
                String name = database.getName();
                attributes.setName(name);
                attributes.setQualifiedName(name + "@primary");
                attributes.setContact_info("database");
                attributes.setType("db");
                attributes.setCreatedBy(metadata.getCreatedBy());
                Instance instance = new Instance();
                instance.setGuid(guid);
                instance.setTypeName(String.format(EntityType.RDBMS_INSTANCE.getName(), dbv));
                attributes.setInstance(instance);
                entity.setAttributes(attributes);
                entities.add(entity);
            }
            p.setEntities(entities);
            List<String> r = AtlasClient.saveEntity(server, credential, p);
            if (r.size() > 0) {
                resolverTables(metadata, r, server, credential, dbv, tableGuids);
            }
        }
    }

    private void resolverTables(Metadata metadata, List<String> guids, String server, String credential, String dbv, Map<String, String> tableGuids) {
        String creator = metadata.getCreatedBy();
        AtlasEntity p = new AtlasEntity();
        List<BaseEntity> entities = new ArrayList<>();
        // The i-th database takes the i-th guid returned by the database save.
        for (int i = 0; i< metadata.getDatabases().size(); i++) {
            Database database = metadata.getDatabases().get(i);
            List<Table> tables = database.getTables();
            String guid = guids.get(i);
            for (Table table : tables) {
                String isView = table.getIsView();
                BaseEntity entity = new BaseEntity();
                com.evriro.grabit.atlas.model.atlasentity.RdbmsTable attributes = new com.evriro.grabit.atlas.model.atlasentity.RdbmsTable();
                entity.setTypeName(String.format(EntityType.RDBMS_TABLE.getName(), dbv));
                // Only the exact string "true" marks a view. Null or any other value gives
                // "table".
                if ("true".equals(isView)) {
                    attributes.setType("view");
                } else {
                    attributes.setType("table");
                }
                String name = table.getName();
                if(null != table.getSchema() && !"".equals(table.getSchema())) {
                    // A non-empty schema adds a segment: database "sales", schema "dbo", table
                    // "orders" gives "sales.dbo.orders@primary", and with no schema
                    // "sales.orders@primary".
                    attributes.setQualifiedName(database.getName() + "." + table.getSchema() + "." + name + "@primary");
                }else {
                    attributes.setQualifiedName(database.getName() + "." + name + "@primary");
                }
                attributes.setName(name);
                attributes.setContact_info("table");
                // Owner is the schema as given, which may be null or empty.
                attributes.setOwner(table.getSchema());
                attributes.setCreatedBy(creator);
                Instance instance = new Instance();
                instance.setGuid(guid);
                instance.setTypeName(String.format(EntityType.RDBMS_DB.getName(), dbv));
                attributes.setDb(instance);
                entity.setAttributes(attributes);
                entities.add(entity);
            }
        }
        p.setEntities(entities);
        // The pass below walks databases and tables in the same order the entities were added,
        // taking one guid per table by position. Without a guid for every table (the save
        // failed), no keys and no columns are written.
        List<String> r = AtlasClient.saveEntity(server, credential, p);
        if (r.size() < entities.size()) {
            return;
        }
        int index = 0;
        for (int i = 0; i< metadata.getDatabases().size(); i++) {
            Database database = metadata.getDatabases().get(i);
            List<Table> tables = database.getTables();
            for (Table table : tables) {
                String name = table.getName();
                if(null != table.getSchema() && !"".equals(table.getSchema())) {
                    // Keys omit the "@primary" suffix, e.g. "sales.dbo.orders". A table with the
                    // same key in a later position overwrites the earlier guid.
                    tableGuids.put(database.getName() + "." + table.getSchema() + "." + name, r.get(index++));
                }else {
                    tableGuids.put(database.getName() + "." + name, r.get(index++));
                }
            }
        }
        // Passes the whole table guid list, which resolverColumns consumes by the same positional
        // walk.
        resolverColumns(metadata, r, server, credential, dbv);
    }

    /*
     * 解析Column
     * */
    private void resolverColumns(Metadata metadata, List<String> guids, String server, String credential, String dbv) {
        // Builds one column entity per column, linked by guid to its owning table, and saves all
        // columns in a single bulk call. Qualified names extend the table's with the column name,
        // e.g. "sales.dbo.orders.id@primary".
        String creator = metadata.getCreatedBy();
        AtlasEntity p = new AtlasEntity();
        List<BaseEntity> entities = new ArrayList<>();
        int index = 0;
        for (int i = 0; i< metadata.getDatabases().size(); i++) {
            Database database = metadata.getDatabases().get(i);
            List<Table> tables = database.getTables();
            for (int i1 = 0; i1 < tables.size(); i1++) {
                Table table = tables.get(i1);
                List<Column> columns = table.getColumns();
                // Takes one guid per table, in the same traversal order as resolverTables. The
                // index advances even for tables with no columns, which keeps later tables
                // aligned.
                String guid = guids.get(index++);
                for (Column column : columns) {
                    BaseEntity entity = new BaseEntity();
                    entity.setTypeName(String.format(EntityType.RDBMS_COLUMN.getName(), dbv));
                    RdbmsColumn attributes = new RdbmsColumn();
                    String name = column.getName();
                    attributes.setName(name);
                    if(null != table.getSchema() && !"".equals(table.getSchema())) {
                        attributes.setQualifiedName(database.getName() + "." + table.getSchema() + "." +
                                table.getName() + "." + name + "@primary");
                    }else {
                        attributes.setQualifiedName(database.getName() + "." + table.getName() + "." + name + "@primary");
                    }
                    attributes.setContact_info("column");
                    attributes.setType("column");
                    attributes.setCreatedBy(creator);
                    // Comment and data type are copied as given and may be null.
                    attributes.setComment(column.getComment());
                    attributes.setData_type(column.getDataType());
                    Instance instance = new Instance();
                    instance.setGuid(guid);
                    instance.setTypeName(String.format(EntityType.RDBMS_TABLE.getName(), dbv));
                    attributes.setTable(instance);
                    entity.setAttributes(attributes);
                    entities.add(entity);
                }
            }
        }
        p.setEntities(entities);
        // The returned guids are discarded, so a failed column save is not reported to
        // saveMetadata.
        AtlasClient.saveEntity(server, credential, p);
    }

    /**
     * Runs saveMetadata once with fixed connection values and a fixed file, ignores its result,
     * and prints the elapsed milliseconds.
     */
    public static void main(String[] args) {
        Long t1 = System.currentTimeMillis();
        Atlas atlas = new Atlas("203.0.113.10", "21000",
                "<username>", "<password>");
        File file = new File("/Users/demo/projects/lineage/data/job_20210620094309/metadata/metadata.json");
        AtlasHandler atlasHandler = new AtlasHandler();
        atlasHandler.saveMetadata(file, atlas, EDbVendor.dbvsnowflake);
        Long t2 = System.currentTimeMillis();
        System.out.println(t2 - t1);
    }
}
