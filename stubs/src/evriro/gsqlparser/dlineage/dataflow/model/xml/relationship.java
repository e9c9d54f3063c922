// Stand-in for the SQL parser library's lineage model (evriro.gsqlparser): data flowing from its
// sources to its target; type "fdd".
package evriro.gsqlparser.dlineage.dataflow.model.xml;

import java.util.ArrayList;
import java.util.List;

public class relationship {
    private String id;
    private String type;
    private List<sourceColumn> sources = new ArrayList<>();
    private targetColumn target;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<sourceColumn> getSources() {
        return sources;
    }

    public void setSources(List<sourceColumn> sources) {
        this.sources = sources;
    }

    public targetColumn getTarget() {
        return target;
    }

    public void setTarget(targetColumn target) {
        this.target = target;
    }
}
