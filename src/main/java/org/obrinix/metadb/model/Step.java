/*
 * Maps a step of a process by namespace and name, the pair that AuditDBUtils looks it up by; the
 * rules attached to it come through StepRule rows.
 */
package org.obrinix.metadb.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * A step of a process, named processName.localPart_v_version in its namespace.
 */
@Entity
public class Step
{
    @Id
    @GeneratedValue
    private long idStep;
    private String name;
    private String namespace;
    @ManyToOne
    private Process process;
    /**
     * Mapped by StepRule.step, so a link is stored by setting that field, not by adding to this
     * set; it starts empty so the getter never gives null on a new Step.
     */
    @OneToMany(mappedBy = "step")
    private Set<StepRule> stepRules = new HashSet<StepRule>();

    public void setName(String name)
    {
        this.name = name;
    }

    public void setNamespace(String namespace)
    {
        this.namespace = namespace;
    }

    public Process getProcess()
    {
        return process;
    }

    public void setProcess(Process process)
    {
        this.process = process;
    }

    public Set<StepRule> getStepRules()
    {
        return stepRules;
    }
}
