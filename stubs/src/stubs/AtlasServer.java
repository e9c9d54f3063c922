// Stand-in for an Atlas metadata server (REST API v2), the part that grabit's AtlasClient calls:
// registering entity types and saving entities in bulk. In-memory, HTTP on 127.0.0.1 only.
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * {@code java -cp <classpath> stubs.AtlasServer <port> <user:password>} (port 0 picks a free one).
 * <ul>
 * <li>{@code POST /api/atlas/v2/types/typedefs} registers the entityDefs it is given (409 when one
 * exists already, 400 when a super type or attribute type is unknown).</li>
 * <li>{@code POST /api/atlas/v2/entity/bulk} checks basic auth, refuses the request (and stores
 * none of it) when an entity's type is not registered, an attribute is not defined for it, a
 * required one is missing or a referenced guid is neither stored nor in the request; otherwise it
 * stores every entity (one with the same type and qualifiedName as a stored one replaces it and keeps
 * its guid) and answers guidAssignments: temporary guid to stored guid.</li>
 * </ul>
 * Every request needs the basic auth of the user given at start. Each stored entity is logged.
 */
public class AtlasServer {

    private static final List<String> PRIMITIVES = Arrays.asList("string", "int", "long", "short", "byte",
            "boolean", "float", "double", "date", "bigdecimal", "biginteger");

    /** Entity type name to its definition: superTypes and attributeDefs, as posted. */
    private final Map<String, JSONObject> types = new HashMap<>();
    /** Stored guid to entity {guid, typeName, attributes}, in the order stored. */
    private final Map<String, JSONObject> entities = new LinkedHashMap<>();
    private final String authorization;
    private final HttpServer server;

    private AtlasServer(int port, String user, String password) throws IOException {
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        // Only these four base types exist at start, with only the attributes given here; a real
        // Atlas server also loads its bundled model typedefs at start, so entities of those types
        // are refused here unless their types are posted first.
        type("Referenceable", new String[0], "qualifiedName", "string", false);
        type("Asset", new String[]{"Referenceable"}, "name", "string", false,
                "description", "string", true, "owner", "string", true);
        type("DataSet", new String[]{"Asset"});
        type("Process", new String[]{"Asset"}, "inputs", "array<DataSet>", true,
                "outputs", "array<DataSet>", true);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/atlas/v2/", this::handle);
        server.start();
    }

    public static AtlasServer start(int port, String user, String password) throws IOException {
        return new AtlasServer(port, user, password);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2 || !args[1].contains(":")) {
            System.err.println("usage: stubs.AtlasServer <port> <user:password>");
            System.exit(2);
        }
        int i = args[1].indexOf(':');
        AtlasServer s = start(Integer.parseInt(args[0]), args[1].substring(0, i), args[1].substring(i + 1));
        System.out.println("atlas stand-in listening on http://127.0.0.1:" + s.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Copies of the stored entities, in the order stored. */
    public synchronized List<JSONObject> entities() {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject e : entities.values()) {
            r.add(JSON.parseObject(e.toJSONString()));
        }
        return r;
    }

    private void type(String name, String[] superTypes, Object... attrs) {
        JSONArray defs = new JSONArray();
        for (int i = 0; i < attrs.length; i += 3) {
            defs.add(new JSONObject().fluentPut("name", attrs[i]).fluentPut("typeName", attrs[i + 1])
                    .fluentPut("isOptional", attrs[i + 2]));
        }
        types.put(name, new JSONObject().fluentPut("name", name)
                .fluentPut("superTypes", Arrays.asList(superTypes)).fluentPut("attributeDefs", defs));
    }

    private void handle(HttpExchange ex) throws IOException {
        int code;
        JSONObject reply;
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
                reply = error("ATLAS-401-00-001", path + ": wrong or missing credentials, nothing stored");
            } else if (!"POST".equals(ex.getRequestMethod())) {
                code = 405;
                reply = error("ATLAS-405-00-001", "only POST is served");
            } else if ("/api/atlas/v2/types/typedefs".equals(path)) {
                Object[] r = typedefs(JSON.parseObject(body));
                code = (Integer) r[0];
                reply = (JSONObject) r[1];
            } else if ("/api/atlas/v2/entity/bulk".equals(path)) {
                Object[] r = bulk(JSON.parseObject(body));
                code = (Integer) r[0];
                reply = (JSONObject) r[1];
            } else {
                // Only the two POST paths exist here; every other Atlas v2 resource, such as
                // reading an entity by guid or searching, answers 404.
                code = 404;
                reply = error("ATLAS-404-00-005", "no such resource: " + path);
            }
        } catch (RuntimeException e) {
            code = 400;
            reply = error("ATLAS-400-00-001", "bad request: " + e.getMessage());
        }
        if (code != 200) {
            System.out.println("[atlas] " + code + " " + reply.getString("errorMessage"));
        }
        byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject error(String errorCode, String message) {
        return new JSONObject().fluentPut("errorCode", errorCode).fluentPut("errorMessage", message);
    }

    private synchronized Object[] typedefs(JSONObject req) {
        // Enum, struct, classification and relationship definitions are refused with 400, although
        // Atlas registers them along with entity definitions.
        for (String other : new String[]{"enumDefs", "structDefs", "classificationDefs", "relationshipDefs"}) {
            JSONArray a = req.getJSONArray(other);
            if (null != a && !a.isEmpty()) {
                return new Object[]{400, error("ATLAS-400-00-001", other + " are not served by this stand-in")};
            }
        }
        JSONArray defs = req.getJSONArray("entityDefs");
        Map<String, JSONObject> given = new LinkedHashMap<>();
        for (int i = 0; null != defs && i < defs.size(); i++) {
            JSONObject def = defs.getJSONObject(i);
            String name = def.getString("name");
            if (types.containsKey(name) || given.containsKey(name)) {
                return new Object[]{409, error("ATLAS-409-00-001", "Given type " + name + " already exists")};
            }
            given.put(name, def);
        }
        for (JSONObject def : given.values()) {
            JSONArray supers = def.getJSONArray("superTypes");
            for (int i = 0; null != supers && i < supers.size(); i++) {
                if (!known(supers.getString(i), given)) {
                    return new Object[]{400, error("ATLAS-400-00-002", def.getString("name") + ": unknown super type " + supers.getString(i))};
                }
            }
            JSONArray attrs = def.getJSONArray("attributeDefs");
            for (int i = 0; null != attrs && i < attrs.size(); i++) {
                String t = attrs.getJSONObject(i).getString("typeName");
                // Only array<...> is unwrapped, so a map<...> attribute type is reported here as
                // unknown, whereas Atlas accepts map types.
                String element = t.startsWith("array<") && t.endsWith(">") ? t.substring(6, t.length() - 1) : t;
                if (!PRIMITIVES.contains(element) && !known(element, given)) {
                    return new Object[]{400, error("ATLAS-400-00-002", def.getString("name") + ": unknown attribute type " + t)};
                }
            }
        }
        types.putAll(given);
        for (String name : given.keySet()) {
            System.out.println("[atlas] registered type " + name);
        }
        return new Object[]{200, new JSONObject().fluentPut("entityDefs", new ArrayList<>(given.values()))};
    }

    private boolean known(String type, Map<String, JSONObject> given) {
        return types.containsKey(type) || given.containsKey(type);
    }

    private JSONObject attributeDef(String type, String attribute) {
        JSONObject def = types.get(type);
        JSONArray attrs = def.getJSONArray("attributeDefs");
        for (int i = 0; null != attrs && i < attrs.size(); i++) {
            if (attribute.equals(attrs.getJSONObject(i).getString("name"))) {
                return attrs.getJSONObject(i);
            }
        }
        for (Object s : def.getJSONArray("superTypes")) {
            JSONObject r = attributeDef((String) s, attribute);
            if (null != r) {
                return r;
            }
        }
        return null;
    }

    private boolean isA(String type, String of) {
        if (type.equals(of)) {
            return true;
        }
        for (Object s : types.get(type).getJSONArray("superTypes")) {
            if (isA((String) s, of)) {
                return true;
            }
        }
        return false;
    }

    private void requiredAttributes(String type, JSONObject attributes, List<String> missing) {
        JSONObject def = types.get(type);
        JSONArray attrs = def.getJSONArray("attributeDefs");
        for (int i = 0; null != attrs && i < attrs.size(); i++) {
            JSONObject a = attrs.getJSONObject(i);
            if (!a.getBooleanValue("isOptional") && null == attributes.get(a.getString("name"))) {
                missing.add(a.getString("name"));
            }
        }
        for (Object s : def.getJSONArray("superTypes")) {
            requiredAttributes((String) s, attributes, missing);
        }
    }

    private synchronized Object[] bulk(JSONObject req) {
        // Only the entities list is read: referredEntities in the request are neither stored nor
        // usable as reference targets here, unlike Atlas, which creates them in the same call.
        JSONArray list = req.getJSONArray("entities");
        if (null == list || list.isEmpty()) {
            return new Object[]{400, error("ATLAS-400-00-001", "no entities given")};
        }
        // Pass 1: every entity's type, and the guid each one will be stored under.
        Map<String, String> assignments = new LinkedHashMap<>();
        Map<String, String> typeOf = new HashMap<>();
        List<String> finalGuids = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            JSONObject e = list.getJSONObject(i);
            String type = e.getString("typeName");
            if (null == type || !types.containsKey(type)) {
                return new Object[]{404, error("ATLAS-404-00-001", "Given typename " + type + " was invalid")};
            }
            JSONObject attributes = e.getJSONObject("attributes");
            if (null == attributes) {
                attributes = new JSONObject();
                e.put("attributes", attributes);
            }
            String guid = e.getString("guid");
            String stored = null;
            if (null != guid && !guid.startsWith("-") && entities.containsKey(guid)) {
                stored = guid;
            }
            for (JSONObject old : entities.values()) {
                if (null == stored && type.equals(old.getString("typeName")) && null != attributes.get("qualifiedName")
                        && attributes.get("qualifiedName").equals(old.getJSONObject("attributes").get("qualifiedName"))) {
                    stored = old.getString("guid");
                }
            }
            if (null == stored) {
                stored = UUID.randomUUID().toString();
            }
            if (null != guid && guid.startsWith("-")) {
                if (assignments.containsKey(guid)) {
                    return new Object[]{400, error("ATLAS-400-00-001", "temporary guid " + guid + " given twice")};
                }
                assignments.put(guid, stored);
                typeOf.put(guid, type);
            }
            finalGuids.add(stored);
        }
        // Pass 2: attributes, with references resolved to stored guids.
        List<JSONObject> toStore = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            JSONObject e = list.getJSONObject(i);
            String type = e.getString("typeName");
            JSONObject attributes = e.getJSONObject("attributes");
            List<String> missing = new ArrayList<>();
            requiredAttributes(type, attributes, missing);
            if (!missing.isEmpty()) {
                return new Object[]{400, error("ATLAS-400-00-01A", type + ": required attributes missing " + missing)};
            }
            JSONObject resolved = new JSONObject(true);
            for (Map.Entry<String, Object> a : attributes.entrySet()) {
                if (null == a.getValue()) {
                    continue;
                }
                JSONObject def = attributeDef(type, a.getKey());
                if (null == def) {
                    return new Object[]{400, error("ATLAS-400-00-02B", type + ": unknown attribute " + a.getKey())};
                }
                String t = def.getString("typeName");
                boolean array = t.startsWith("array<");
                String element = array ? t.substring(6, t.length() - 1) : t;
                // A primitive value is stored as sent, checked only for not being an object or
                // array; Atlas converts and validates it against the attribute's type, so a
                // non-numeric string for an int attribute fails there but is kept here.
                if (PRIMITIVES.contains(element) && !array) {
                    if (a.getValue() instanceof JSONObject || a.getValue() instanceof JSONArray) {
                        return new Object[]{400, error("ATLAS-400-00-01B", type + "." + a.getKey() + " must be " + t)};
                    }
                    resolved.put(a.getKey(), a.getValue());
                    continue;
                }
                List<Object> values = array ? attributes.getJSONArray(a.getKey()) : List.of(a.getValue());
                JSONArray refs = new JSONArray();
                for (Object v : values) {
                    // A reference must carry a guid; Atlas also accepts an object id given by
                    // typeName and uniqueAttributes such as qualifiedName, which this stub rejects
                    // with 400.
                    if (!(v instanceof JSONObject) || null == ((JSONObject) v).getString("guid")) {
                        return new Object[]{400, error("ATLAS-400-00-01B", type + "." + a.getKey() + " must reference entities by guid")};
                    }
                    String ref = ((JSONObject) v).getString("guid");
                    String refGuid = assignments.containsKey(ref) ? assignments.get(ref) : ref;
                    String refType = typeOf.containsKey(ref) ? typeOf.get(ref)
                            : entities.containsKey(ref) ? entities.get(ref).getString("typeName") : null;
                    if (null == refType) {
                        return new Object[]{404, error("ATLAS-404-00-00A", type + "." + a.getKey() + ": referenced entity " + ref + " is not found")};
                    }
                    if (!isA(refType, element)) {
                        return new Object[]{400, error("ATLAS-400-00-01B", type + "." + a.getKey() + ": " + refType + " is not a " + element)};
                    }
                    refs.add(new JSONObject(true).fluentPut("guid", refGuid).fluentPut("typeName", refType));
                }
                resolved.put(a.getKey(), array ? refs : refs.get(0));
            }
            // The stored entity keeps only guid, typeName and the resolved attributes;
            // classifications, relationshipAttributes, status and timestamps, which Atlas records
            // and returns, are dropped.
            toStore.add(new JSONObject(true).fluentPut("guid", finalGuids.get(i)).fluentPut("typeName", type)
                    .fluentPut("attributes", resolved));
        }
        JSONArray created = new JSONArray();
        JSONArray updated = new JSONArray();
        for (JSONObject e : toStore) {
            String guid = e.getString("guid");
            (entities.containsKey(guid) ? updated : created).add(new JSONObject(true).fluentPut("guid", guid)
                    .fluentPut("typeName", e.getString("typeName")));
            System.out.println("[atlas] " + (entities.containsKey(guid) ? "updated " : "stored ") + e.getString("typeName")
                    + " " + guid + " " + e.getJSONObject("attributes").toJSONString());
            entities.put(guid, e);
        }
        JSONObject mutated = new JSONObject(true);
        if (!created.isEmpty()) {
            mutated.put("CREATE", created);
        }
        if (!updated.isEmpty()) {
            mutated.put("UPDATE", updated);
        }
        return new Object[]{200, new JSONObject(true).fluentPut("mutatedEntities", mutated)
                .fluentPut("guidAssignments", new JSONObject(new LinkedHashMap<>(assignments)))};
    }
}
