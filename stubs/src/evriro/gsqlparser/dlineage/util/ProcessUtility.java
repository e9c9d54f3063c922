// Stand-in for the SQL parser library's lineage helpers (evriro.gsqlparser). DataFlowAnalyzer
// already builds table-level lineage, so the table-level view is the dataflow itself.
package evriro.gsqlparser.dlineage.util;

import evriro.gsqlparser.dlineage.DataFlowAnalyzer;
import evriro.gsqlparser.dlineage.dataflow.model.xml.dataflow;

public class ProcessUtility {

    public static dataflow generateTableLevelLineage(DataFlowAnalyzer analyzer, dataflow dataflow) {
        return dataflow;
    }
}
