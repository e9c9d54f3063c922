// Stand-in for the SQL parser library's lineage model (evriro.gsqlparser): the source end of a
// relationship.
package evriro.gsqlparser.dlineage.dataflow.model.xml;

public class sourceColumn {
    private String source_id;

    public String getSource_id() {
        return source_id;
    }

    public void setSource_id(String source_id) {
        this.source_id = source_id;
    }
}
