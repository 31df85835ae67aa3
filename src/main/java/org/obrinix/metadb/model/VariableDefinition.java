/*
 * Maps a variable name defined for a process; the tests expect only traced variables with a
 * defined name to be kept as VariableInstance rows.
 */
package org.obrinix.metadb.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A variable that a process defines.
 */
@Entity
public class VariableDefinition
{
    @Id
    @GeneratedValue
    private long idVariableDefinition;
    @ManyToOne
    private Process process;
    /**
     * Matched together with the process ID by AuditDBUtils.getVariableDefinition.
     */
    private String name;

    public void setProcess(Process process)
    {
        this.process = process;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
