/*
 * Mutable bean holding the attribute values of one lineage process entity. inputs and outputs are
 * lists of Model references that carry only a guid, so every source or target table needs a guid
 * before the process is built. Each field is null until set.
 */
package com.evriro.grabit.atlas.model.atlasentity;

import java.util.List;

/**
 * Attributes of a lineage process entity: the tables it reads and the tables it writes.
 */
public class RdbmsProcess {
    private String name;
    private String qualifiedName;
    /**
     * Among the attribute beans here, clusterName and queryId appear only on the process.
     */
    private String clusterName;
    private String contact_info;
    private String type;
    private String queryId;
    /**
     * Both lists are stored by reference as the setters receive them, not copied, so later changes
     * to the caller's list show through; a null list stays null.
     */
    private List<Model> inputs;
    private List<Model> outputs;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQualifiedName() {
        return qualifiedName;
    }

    public void setQualifiedName(String qualifiedName) {
        this.qualifiedName = qualifiedName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getContact_info() {
        return contact_info;
    }

    public void setContact_info(String contact_info) {
        this.contact_info = contact_info;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getQueryId() {
        return queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public List<Model> getInputs() {
        return inputs;
    }

    public void setInputs(List<Model> inputs) {
        this.inputs = inputs;
    }

    public List<Model> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<Model> outputs) {
        this.outputs = outputs;
    }
}
