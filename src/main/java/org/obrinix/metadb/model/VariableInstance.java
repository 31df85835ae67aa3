/*
 * Maps the kept value of a defined variable in one run; the tests expect one row per name, updated
 * in place by later traces.
 */
package org.obrinix.metadb.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * The current value of a variable that the process defines, in one process instance.
 */
@Entity
public class VariableInstance
{
    @Id
    @GeneratedValue
    private long idVariableInstance;
    @ManyToOne
    private ProcessInstance processInstance;
    @ManyToOne
    private VariableDefinition variableDefinition;
    private String name;
    @Column(columnDefinition = "text")
    private String value;

    /**
     * For Hibernate, which builds rows through a no-argument constructor.
     */
    protected VariableInstance()
    {
    }

    public VariableInstance(ProcessInstance processInstance, VariableDefinition variableDefinition,
            String name, String value)
    {
        this.processInstance = processInstance;
        this.variableDefinition = variableDefinition;
        this.name = name;
        this.value = value;
    }

    /**
     * The only mutator, so the row's run, definition and name are fixed at construction.
     */
    public void setValue(String value)
    {
        this.value = value;
    }
}
