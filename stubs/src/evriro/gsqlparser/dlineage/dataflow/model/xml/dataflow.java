// Stand-in for the SQL parser library's lineage model (evriro.gsqlparser): the table-level
// lineage: tables, views, processes and the relationships between them.
package evriro.gsqlparser.dlineage.dataflow.model.xml;

import java.util.ArrayList;
import java.util.List;

public class dataflow {
    private List<table> tables = new ArrayList<>();
    private List<table> views = new ArrayList<>();
    private List<process> processes = new ArrayList<>();
    private List<relationship> relationships = new ArrayList<>();

    public List<table> getTables() {
        return tables;
    }

    public List<table> getViews() {
        return views;
    }

    public List<process> getProcesses() {
        return processes;
    }

    public List<relationship> getRelationships() {
        return relationships;
    }
}
