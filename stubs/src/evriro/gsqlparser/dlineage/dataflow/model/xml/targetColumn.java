// Stand-in for the SQL parser library's lineage model (evriro.gsqlparser): the target end of a
// relationship.
package evriro.gsqlparser.dlineage.dataflow.model.xml;

public class targetColumn {
    private String target_id;

    public String getTarget_id() {
        return target_id;
    }

    public void setTarget_id(String target_id) {
        this.target_id = target_id;
    }
}
