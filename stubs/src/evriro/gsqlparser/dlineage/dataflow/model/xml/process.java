// Stand-in for the SQL parser library's lineage model (evriro.gsqlparser): a statement that moves
// data; type names its kind (insert, update, ...).
package evriro.gsqlparser.dlineage.dataflow.model.xml;

public class process {
    private String id;
    private String database;
    private String schema;
    private String name;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
