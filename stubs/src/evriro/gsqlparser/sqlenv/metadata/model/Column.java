// Stand-in for the SQL parser library's metadata model (evriro.gsqlparser): a column of the
// metadata JSON.
package evriro.gsqlparser.sqlenv.metadata.model;

public class Column {
    private String name;
    private String dataType;
    private String comment;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
